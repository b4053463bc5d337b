package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * <p>Field Sheets Extension
 *
 * <p>This class provides the application with the ability to extend the capabilities of the
 * field sheets printing system by adding additional printers. For example, a custom
 * printer might implement a totals sheet.
 *
 * <p>Each extension implements printers that each have their own ID.
 *
 */
public abstract class FieldSheetsExtension implements ExtensionFrameworkComponent
{
    @Override
    public final String getExtensionName()
    {
        return "Field Sheets";
    }

    /**
     * Initializes the extension.
     * @param config the application configuration.
     * @throws Exception that should be shown to user.
     */
    public abstract void init(Configuration config) throws Exception;

    /**
     * Attains a list of declared printers.
     * @return the printer names that are only the ones declared by the extending class.
     */
    public abstract String[] getPrinterIDs();

    /**
     * Obtains the name of a printer class that can print a site based on its ID.
     * @param printerID
     * @return the printer class name
     */
    public abstract String getPrinterClassname(String printerID);
    /**
     * Obtains an optional tag converter class that can convert a given tag for 
     * the printer declared by the id <code>printerID</code>.
     * @param printerID
     * @return the tag converter class name, or null if there is none
     */
    public String getTagConverterClassname(String printerID)
    {
        return null;
    }
    
    /**
     * Obtains a proper description of the printer using <code>NameDescriptionInterface</code>.
     * @param printerID the printer ID.
     * @exception Exception that most likely relates to class instantiation.
     * @return the description.
     */
    public String getPrinterDescription(String printerID) throws Exception
    {
        // The printer class needs a no-argument constructor and must implement
        // NameDescriptionInterface, otherwise this throws.
        NameDescriptionInterface ndi = (NameDescriptionInterface) 
          Class.forName(this.getPrinterClassname(printerID)).newInstance();
        return ndi.getDescription();
    }
}
