package com.wellalin.traffic;

/**
 * Defines the behaviour of the Extensibility Framework.
 */
public interface ExtensionFrameworkComponent
{

    /***
     * Assigns a user frienly name to the enablement of an extension.
     * @return the name.
     */
    public String getExtensionName();

    /**
     * Assigns a user friendly desprition to an extension.
     * @return the description.
     */
    public String getExtensionDescription();

    /**
     * Determines whether this feature should be enabled or not.
     * @return true if it should be.
     */
    public boolean isExtended();

}
