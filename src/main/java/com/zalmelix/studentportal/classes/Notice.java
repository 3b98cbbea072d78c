/*
 * Holds one notice in public fields that default to id 0 and empty strings. The full constructor
 * takes the id as Id and stores picture and file via Common.getDecodedUrl, and compareTo sorts
 * notices by descending iNotice.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class Notice implements Serializable, Comparable<Notice> {
    public int iNotice;
    public String sTitle;
    public String sNotice;
    public String sDate;
    public String sPicture;
    public String sFile;

    public Notice () {
        iNotice = 0;
        sTitle = "";
        sNotice = "";
        sDate = "";
        sPicture = "";
        sFile = "";
    }

    public Notice (int Id, String Title, String Notice, String Date, String Picture, String File) {
        iNotice = Id;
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
    public int compareTo(Notice c) {
        // Returns -1 when this id is larger, so notice 9 precedes notice 4 after sorting.
        return iNotice > c.iNotice ? -1 : iNotice == c.iNotice ? 0 : 1;
    }
}
