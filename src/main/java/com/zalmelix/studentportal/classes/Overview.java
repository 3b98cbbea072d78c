/*
 * Holds one overview entry with the same field layout as Notice: id, title, notice text, date,
 * picture and file. Picture and file pass through Common.getDecodedUrl in the full constructor,
 * and compareTo orders by descending iOverview.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class Overview implements Serializable, Comparable<Overview> {
    public int iOverview;
    public String sTitle;
    public String sNotice;
    public String sDate;
    public String sPicture;
    public String sFile;

    public Overview () {
        iOverview = 0;
        sTitle = "";
        sNotice = "";
        sDate = "";
        sPicture = "";
        sFile = "";
    }

    public Overview (int Id, String Title, String Notice, String Date, String Picture, String File) {
        iOverview = Id;
        sTitle = Title;
        sNotice = Notice;
        sDate = Date;
        sPicture = Common.getDecodedUrl(Picture);
        sFile = Common.getDecodedUrl(File);
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(Overview c) {
        // Equal ids return 0, so a stable sort such as Collections.sort keeps their original
        // relative order.
        return iOverview > c.iOverview ? -1 : iOverview == c.iOverview ? 0 : 1;
    }
}
