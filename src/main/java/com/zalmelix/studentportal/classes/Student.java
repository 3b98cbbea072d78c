/*
 * Holds one student's profile as public string fields plus an integer id, all set by one
 * constructor or left empty by the no-argument one. Unlike the other record types here it
 * implements no ordering, and the picture is stored as given without passing through
 * Common.getDecodedUrl.
 */
package com.zalmelix.studentportal.classes;

import java.io.Serializable;

public class Student implements Serializable {
    public int iStudent;
    public String sName;
    public String sRollNo;
    public String sClass;
    public String sSection;
    public String sSchool;
    public String sGender;
    public String sStatus;
    public String sPicture;
    public String sWhatsAppNo;
    public String sPersonalInfo;
    public String sEmergencyInfo;
    public String sEmergencyInfo2;
    public String sFatherInfo;
    public String sMotherInfo;
    public String sMedicalInfo;
    public String sTaxPayerInfo;
    public String sVehiclesInfo;

    /**
     * Every string starts empty rather than null, so a default-constructed Student has no null
     * fields until one is assigned.
     */
    public Student () {
        iStudent = 0;
        sName = "";
        sRollNo = "";
        sClass = "";
        sSection = "";
        sSchool = "";
        sGender = "";
        sStatus = "";
        sPicture = "";
        sWhatsAppNo = "";
        sPersonalInfo = "";
        sEmergencyInfo = "";
        sEmergencyInfo2 = "";
        sFatherInfo = "";
        sMotherInfo = "";
        sMedicalInfo = "";
        sTaxPayerInfo = "";
        sVehiclesInfo = "";
    }

    /**
     * The eighteen parameters map one-to-one onto the fields in declaration order. Because most
     * are Strings, swapping two adjacent arguments such as FatherInfo and MotherInfo still
     * compiles and silently stores the data in the wrong field.
     */
    public Student(int Student, String Name, String RollNo, String Class, String Section, String School, String Gender, String Status, String Picture, String WhatsAppNo, String PersonalInfo, String EmergencyInfo, String EmergencyInfo2, String FatherInfo, String MotherInfo, String MedicalInfo, String TaxPayerInfo, String VehiclesInfo) {
        iStudent = Student;
        sName = Name;
        sRollNo = RollNo;
        sClass = Class;
        sSection = Section;
        sSchool = School;
        sGender = Gender;
        sStatus = Status;
        sPicture = Picture;
        sWhatsAppNo = WhatsAppNo;
        sPersonalInfo = PersonalInfo;
        sEmergencyInfo = EmergencyInfo;
        sEmergencyInfo2 = EmergencyInfo2;
        sFatherInfo = FatherInfo;
        sMotherInfo = MotherInfo;
        sMedicalInfo = MedicalInfo;
        sTaxPayerInfo = TaxPayerInfo;
        sVehiclesInfo = VehiclesInfo;
    }

    public String getName() {
        return sName;
    }
}
