/*
 * Holds one album record in public fields, which default to 0 and empty strings. The full
 * constructor stores the picture after passing it through Common.getDecodedUrl, and compareTo
 * orders albums by descending iAlbum.
 */
package com.zalmelix.studentportal.classes;

import com.zalmelix.studentportal.Common;

import java.io.Serializable;

public class Album implements Serializable, Comparable<Album> {
    public int iAlbum;
    public String sTitle;
    public String sDetails;
    public String sDate;
    public String sPicture;

    public Album () {
        iAlbum = 0;
        sTitle = "";
        sDetails = "";
        sDate = "";
        sPicture = "";
    }

    public Album (int Album, String Title, String Details, String Date, String Picture) {
        iAlbum = Album;
        sTitle = Title;
        sDetails = Details;
        sDate = Date;
        sPicture = Common.getDecodedUrl(Picture);
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(Album c) {
        // Reverses numeric order so that sorting puts the highest id first: iAlbum 5 against 3
        // returns -1, and equal ids return 0.
        return iAlbum > c.iAlbum ? -1 : iAlbum == c.iAlbum ? 0 : 1;
    }
}
