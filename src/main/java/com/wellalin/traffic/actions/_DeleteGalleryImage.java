/*
 * Deletes one named file stored for a site, using the "siteid" and "_filename" parameters and the
 * requesting user, then returns "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteGalleryImage extends WIMNetAction
{
    public _DeleteGalleryImage()
    {
    }

    @Override
    public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        super.getWimnetService().getPs().getPsSite().getFiles().deleteFile(request.getUser(), request.assertInt("siteid"), request.assertString("_filename"));
        return "ok";
    }
}
