/*
 * Holds one post in public fields. The full constructor stores every value exactly as passed, with
 * no Common.getDecodedUrl step, unlike most of the other record types here. Ordering uses only the
 * integer iIndex and never the string sId.
 */
package com.zalmelix.studentportal.classes;

import java.io.Serializable;

public class FbPost implements Serializable, Comparable<FbPost> {
    public int iIndex;
    public String sId;
    public String sTitle;
    public String sDetails;
    public String sDateTime;
    public String sThumbnail;
    public String sPicture;
    public String sAttachments;

    public FbPost() {
        iIndex = 0;
        sId = "";
        sTitle = "";
        sDetails = "";
        sDateTime = "";
        sThumbnail = "";
        sPicture = "";
        sAttachments = "";
    }

    public FbPost(int Index, String Id, String Title, String Details, String DateTime, String Thumbnail, String Picture, String Attachments) {
        iIndex = Index;
        sId = Id;
        sTitle = Title;
        sDetails = Details;
        sDateTime = DateTime;
        sThumbnail = Thumbnail;
        sPicture = Picture;
        sAttachments = Attachments;
    }

    public String getTitle() {
        return sTitle;
    }

    @Override
    public int compareTo(FbPost c) {
        // Descending by iIndex: index 10 against 4 returns -1, so 10 comes first; two posts with
        // equal index but different sId compare as 0.
        return iIndex > c.iIndex ? -1 : iIndex == c.iIndex ? 0 : 1;
    }
}
