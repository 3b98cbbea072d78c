/*
 * Holds one item inside an album in public fields that default to 0 and empty strings. The full
 * constructor runs both the picture and the video values through Common.getDecodedUrl before
 * storing them and keeps the other fields as given.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class AlbumItem implements Serializable, Comparable<AlbumItem> {
    public int iItem;
    public String sTitle;
    public String sDetails;
    public String sDate;
    public String sPicture;
    public String sVideo;

    public AlbumItem () {
        iItem = 0;
        sTitle = "";
        sDetails = "";
        sDate = "";
        sPicture = "";
        sVideo = "";
    }

    public AlbumItem (int Item, String Title, String Details, String Date, String Picture, String Video) {
        iItem = Item;
        sTitle = Title;
        sDetails = Details;
        sDate = Date;
        sPicture = Common.getDecodedUrl(Picture);
        sVideo = Common.getDecodedUrl(Video);
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(AlbumItem c) {
        // Descending by iItem, so a sorted list starts with the largest id; equal ids compare as
        // 0.
        return iItem > c.iItem ? -1 : iItem == c.iItem ? 0 : 1;
    }
}
