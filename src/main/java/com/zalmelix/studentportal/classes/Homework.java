/*
 * Holds one homework entry in public fields that start as 0 and empty strings. The full
 * constructor takes its arguments in field order and stores picture and file through
 * Common.getDecodedUrl. compareTo orders entries by descending iHomework.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class Homework implements Serializable, Comparable<Homework> {
    public int iHomework;
    public String sTitle;
    public String sDate;
    public String sNotice;
    public String sDescription;
    public String sPicture;
    public String sFile;

    public Homework() {
        iHomework = 0;
        sTitle = "";
        sDate = "";
        sNotice = "";
        sDescription = "";
        sPicture = "";
        sFile = "";
    }

    public Homework(int Homework, String Title, String Date, String Notice, String Description, String Picture, String File) {
        iHomework = Homework;
        sTitle = Title;
        sDate = Date;
        sNotice = Notice;
        sDescription = Description;
        sPicture = Common.getDecodedUrl(Picture);
        sFile = Common.getDecodedUrl(File);
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(Homework c) {
        // Collections.sort on a list of these puts the highest id first; for example, 8 against 3
        // returns -1.
        return iHomework > c.iHomework ? -1 : iHomework == c.iHomework ? 0 : 1;
    }
}
