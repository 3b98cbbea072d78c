/*
 * Holds one school's contact and location details in public fields, which the full constructor
 * stores as given with no decoding step. compareTo orders schools by descending iSchool.
 */
package com.zalmelix.studentportal.classes;

import java.io.Serializable;

public class School implements Serializable, Comparable<School> {
    public int iSchool;
    public String sName;
    public String sPhone;
    public String sEmail;
    public String sWebsite;
    public String sAddress;
    public String sCoordinates;
    public String sType;

    public School() {
        iSchool = 0;
        sName = "";
        sPhone = "";
        sEmail = "";
        sWebsite = "";
        sAddress = "";
        sCoordinates = "";
        sType = "";
    }

    /**
     * Arguments come in a different order from the fields: Type is third, right after Name, though
     * sType is declared last, so callers must pass it in that position.
     */
    public School(int School, String Name, String Type, String Phone, String Email, String Website, String Address, String Coordinates) {
        iSchool = School;
        sName = Name;
        sType = Type;
        sPhone = Phone;
        sEmail = Email;
        sWebsite = Website;
        sAddress = Address;
        sCoordinates = Coordinates;
    }

    public String getName() {
        return sName;
    }

    @Override
    public int compareTo(School c) {
        // School 12 against 30 returns 1, so 30 sorts first.
        return iSchool > c.iSchool ? -1 : iSchool == c.iSchool ? 0 : 1;
    }
}
