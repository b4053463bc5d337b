package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;

/**
 * Data entry box of a property value plus
 * an comment etc, as a small editing window,
 * to record historical values for this property that later
 * entries may override for example.
 * 
 * For WIM calibration use this would be changing codes etc
 */
public class PopupPropertyEditor
{
   
   public class PopupPropertyEditorOptions
   {
      /**
       * ID of any table rendered containing the code and text edit
       */
      public String tableID = "entercodetable";
      
      public String titleID = "entercodetablecaption"; 
      
      public String tableStyleClassname = "tbentercode";
      
      public String tableHeaderStyleClassname = "tdsubtitle";
      
      public String contextValueID = "tbcontextvalue";
  
      /**
       * These ids are derived from tableID, so changing tableID also changes the element ids that
       * DOM references from this class resolve to.
       */
      public String commentTextValueID()
      {
         return tableID+"T";
      }
      
      public String codeValueID()
      {
         return tableID+"C";
      }
      
      /**
       * Show a null (no value) option to select code?
       */
      public boolean addNullCode = true;
      
      /**
       * JS function to call when Ok button selected (with two parameters - code, text comment)
       */
      public String onClickOk = null;
      
      /**
       * JS function to call when Cancel button selected (no parameters)
       */
      public String onClickCancel = null;
      
      /**
       * The length of the text box to allow for the text
       */
      public int textBoxLength = 40;
      
      /**
       * Label of the ok button
       */
      public String okLabel = "Ok";
      
      /**
       * Label of hte cancel button
       */
      public String cancelLabel = "Cancel";
      
   }
   
   public final PopupPropertyEditorOptions options = new PopupPropertyEditorOptions();
   
   private String title;
   
   private String contextLabel;
   private String contextValue;
   
   private String codeLabel;
   
   private HTMLSelect codeValueSelection;
  
   private String textValueLabel;
   
   private HTMLInput  textValue;   
   
   public PopupPropertyEditor()
   {
      
   }
   

   public void setTitle(String value)
   {
      this.title = value;
   }

   /**
    * Set a value that identifies the context of the edit (e.g. the WIM serial
    * number).
    * 
    * @param label
    * @param value
    */
   public void setContext(String label, String value)
   {
      this.contextLabel = label;
      this.contextValue = value;
   }
   
   public void setCodeSelector(String label, Object[] codes, String[] codeLabels, Object selectedCode)
   {
      this.codeLabel = label;
      this.codeValueSelection  = new HTMLSelect("code");
      // The null item has to be added before the codes so that it comes first in the list.
      if(options.addNullCode)
      {
         this.codeValueSelection.addNullItem(false);
      }
      codeValueSelection.addItems(codes, codeLabels, null);
      
      if(selectedCode != null)
      {
         // Selection matches on the text form of the code, so toString() of selectedCode must
         // equal the text of one of the codes passed in.
         codeValueSelection.selectValue(selectedCode.toString());
      }
   }
   
   /**
    * Set the value of a comment/description etc of the change.
    * @param label
    * @param value
    */
   public void setTextValue(String label, String value)
   {
      this.textValueLabel = label;
      
      // Width comes from options at call time, so textBoxLength has to be set before this is
      // called.
      textValue = HTMLInput.newEdit("text", value, options.textBoxLength, -1);
   }
   
   private String error = null;
   
   private boolean hasError()
   {
      return error != null;
   }
   
   /**
    * Clearing onClickOk means an error table offers no Ok button even if toTable() is later
    * changed to render the button row. The cancel handler is left as it was.
    */
   public void setAsError(String value)
   {
      error = value;
      
      //no Ok button on an error table
      options.onClickOk = null;
   }
   
   
   /**
    * Render the option(s) as a table containing the input(s).
    * @return
    */
   public HTMLTable toTable()
   {
      // When an error is set, only the error cell is rendered and all editor fields are ignored.
      if(hasError())
      {
         HTMLTable result = new HTMLTable(0, 1, 0, 1);
         result.setBodyCell(0, 0, error);
         result.getTableStyle().backgroundStyle.setBackgroundColor("#FFE0E0");//alert red      
         return result;
      }
      // There is one row for each label that was set, plus one for the buttons, and always 2
      // columns.
      HTMLTable result = new HTMLTable(0, 
            (contextLabel != null ? 1 : 0)+
            (codeLabel != null ? 1 : 0)+
            (textValueLabel!= null ? 1 : 0)+
            1, 0, 2);
      result.setId(options.tableID);
      result.setStyleClass(options.tableStyleClassname);
   
      //add the caption (if set)
      if(title != null)
      {
         HTMLTable.HTMLTableCaption caption = result.setCaption(title);
         caption.setStyleClass(options.tableHeaderStyleClassname);
         caption.setId(options.titleID);
      }
      
      int rowId = 0;
      
      HTMLTableRow row = null;
      
      if(contextLabel != null)
      {
         row = result.getBodyRow(rowId++);

         row.getCell(0).setValue(contextLabel);         
         
         row.getCell(1).setValue(contextValue);
         row.getCell(1).setId(options.contextValueID);
      }

      
      if(codeLabel != null)
      {
         row = result.getBodyRow(rowId++);
         
         // The id is set here at render time, so the DOM reference getters return the final id
         // only after toTable() has run, or after the id has been set.
         codeValueSelection.setId(options.codeValueID());
         
         row.getCell(0).setValue(codeLabel);
         
         row.getCell(1).setValue(codeValueSelection);
      }
      
      if(textValueLabel != null)
      {
         row = result.getBodyRow(rowId++);
         
         textValue.setId(options.commentTextValueID());

         row.getCell(0).setValue(textValueLabel);
         
         row.getCell(1).setValue(textValue);
      }
      
      row = result.getBodyRow(rowId++);
      
      if(options.onClickOk != null)
      {
         
         //constuct call to function with editor values as parameters
         StringBuilder commentParams = new StringBuilder();
         // An editor part that was never set up is passed as an empty string literal, so the Ok
         // function always gets two arguments: code first, then comment.
         if(codeValueSelection != null)
         {
            commentParams.append(getCodeAsDOMReference());
         }
         else
         {
            commentParams.append("\"\"");
         }
         commentParams.append(", ");
         if(textValue != null)
         {
            commentParams.append(getTextAsDOMReference());
         }
         else
         {
            commentParams.append("\"\"");
         }
         
         // onClickOk is used as raw JavaScript text, e.g. "save" gives
         // save(document.getElementById("entercodetableC").value, "").
         String clickFn = options.onClickOk + "("+commentParams.toString()+")";
         
         HTMLInputButton btn = HTMLInput.newButton(options.okLabel, clickFn);
         btn.setSize(70);
         row.getCell(0).setValue( btn );
         row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
      }
      
      if(options.onClickCancel != null)
      {
         String clickFn = options.onClickCancel + "()";
         
         HTMLInputButton btn = HTMLInput.newButton(options.cancelLabel, clickFn);         
         btn.setSize(70);         
         row.getCell(1).setValue(btn);
         row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
      }   
      return result;
   }
   
   /**
    * Get a DOM reference to the selected code field as an element of this table
    * (need to call setCodeSelector() first to make this available).
    * 
    * For example of use have HTML to popup this table
    * as part of the onClick event for a table, or the row of a table), using the following form,
    * for inlining the code;
    * 
    * htmlTable.< strong >setAttribute< /strong >("onclick", "popupFN(document.getElementById(\"tbcellvalue\").value)");
    * 
    * @return
    */
   public String getCodeAsDOMReference()
   {
      // Throws NullPointerException if setCodeSelector() has not been called yet.
      StringBuilder result = new StringBuilder();
      result.append("document.getElementById(\"");
      result.append(this.codeValueSelection.getId());
      result.append("\").value");
      
      return result.toString();
   }
   
   /**
    * Get a DOM reference to the text entered to this table (needs to have
    * called setTextValue() first to make avaialbel)).
    * 
    * For example of use have HTML to popup this table
    * as part of the onClick event for a table, or the row of a table), using the following form:
    * 
    * htmlTable.< strong >setAttribute< /strong >("onclick", "popupFN( document.getElementById(\"tbcellvalue\").value, document.getElementById(\"entercodetableT\").value)");
    * 
    * (assuming the code and text field references are the default used in this
    * class)
    * @return
    */
   public String getTextAsDOMReference()
   {
      // Throws NullPointerException if setTextValue() has not been called yet.
      StringBuilder result = new StringBuilder();
      result.append("document.getElementById(\"");
      result.append(this.textValue.getId());
      result.append("\").value");
      
      return result.toString();
   }

}
