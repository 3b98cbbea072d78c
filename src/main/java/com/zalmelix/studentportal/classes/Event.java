/*
 * Holds one event record in public fields; the no-argument constructor leaves every string empty
 * and the id 0. The full constructor stores picture and file after Common.getDecodedUrl, and
 * compareTo gives a descending order by iEvent.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class Event implements Serializable, Comparable<Event> {
    public int iEvent;
    public String sTitle;
    public String sDetails;
    public String sDate;
    public String sPicture;
    public String sFile;

    public Event() {
        iEvent = 0;
        sTitle = "";
        sDetails = "";
        sDate = "";
        sPicture = "";
        sFile = "";
    }

    public Event(int Event, String Title, String Details, String Date, String Picture, String File) {
        iEvent = Event;
        sTitle = Title;
        sDetails = Details;
        sDate = Date;
        sPicture = Common.getDecodedUrl(Picture);
        sFile = Common.getDecodedUrl(File);
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(Event c) {
        // With iEvent 7 against 2 this returns -1, so 7 sorts ahead of 2.
        return iEvent > c.iEvent ? -1 : iEvent == c.iEvent ? 0 : 1;
    }
}
