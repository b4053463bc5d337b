/*
 * Lists the traffic output formats, each with a display label and, for some, a stored file tag.
 * Formats built from a message id give a localized label for the user, and the others return fixed
 * text.
 */
package org.selvovan.dg2002;

import bias.security.User;

import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.mepdg.StoredFilesEnum;
import com.wellalin.traffic.tagext.LanguageLabel;

public enum MEPDGFormat implements MessageLabel
{
    dgp(1532)
    ,
    dgtxt("M-E PDG default text files", StoredFilesEnum.DG2002_TEXT_ZIP)
    ,
    dgtraffic("M-E PDG default Traffic file (Traffic.dat)", null)
    ,
    trafload("Trafload output files", null)
    ,
    twrgbuilder(1183)
    ,
    darwinmexml("SELLERIOWare Pavement", StoredFilesEnum.DARWIN_PROJ)
    ,
    ltppplug("LTPP PLUG (MDB)", StoredFilesEnum.LTPPPLUG_MDB)
    ;

    private String desc;
    private int msgID;
    public StoredFilesEnum newFormatTag;

    /**
     * Leaves msgID at 0, so getDescription returns this text.
     */
    MEPDGFormat(String description, StoredFilesEnum newFormatTag)
    {
        this.desc = description;
        this.newFormatTag = newFormatTag;
    }

    /**
     * Leaves the description and newFormatTag null; the label comes from the message id.
     */
    MEPDGFormat(int messageId)
    {
        this.msgID = messageId;
    }

    public int getMessageID()
    {
        return msgID;
    }

    public String getDescription(User user)
    {
        if (msgID > 0)
        {
            return LanguageLabel.getMessage(msgID, user);
        }
        return desc;
    }

    public String getId()
    {
        return this.name();
    }
}
