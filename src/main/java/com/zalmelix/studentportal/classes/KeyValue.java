/*
 * Pairs a string key with a string value and adds static helpers that build such lists from a JSON
 * object, filter them by a comma-separated key list and look one up by key. Two orderings exist:
 * compareTo, which sort uses, compares values case-sensitively, while compare ignores case; both
 * order by value and never by key.
 */
package com.zalmelix.studentportal.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Serializable {
    public String sKey;
    public String sValue;

    public KeyValue(String Key, String Value) {
        sKey = Key;
        sValue = Value;
    }

    public String getKey() {
        return sKey;
    }

    public String getValue() {
        return sValue;
    }

    /**
     * Splits Keys on commas plus any whitespace around them, then keeps, in input order, each
     * entry whose key matches one of the parts exactly, case included. An empty Keys string
     * matches only entries with an empty key.
     */
    public static List<KeyValue> filter(List<KeyValue> LstResults, String Keys) {
        List<String> lstKeys = Arrays.asList(Keys.split("\\s*,\\s*"));
        List<KeyValue> filtered = new ArrayList<>();
        for (int i = 0; i< LstResults.size(); i++) {
            if (lstKeys.contains(LstResults.get(i).getKey())) {
                filtered.add(LstResults.get(i));
            }
        }
        return filtered;
    }

    /**
     * Returns the first entry whose key equals Key ignoring case, or null when none does; any
     * exception raised during the scan is caught and also yields null.
     */
    public static KeyValue findByKey(String Key, ArrayList<KeyValue> LstResults) {
        KeyValue result = null;
        try {
            for (int i = 0; i < LstResults.size(); i++) {
                if (LstResults.get(i).getKey().equalsIgnoreCase(Key)) {
                    result = LstResults.get(i);
                    break;
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Entries come in whatever order the JSONObject yields its keys. Any JSONException, from
     * parsing or from reading a value, ends the loop and returns what was collected so far, so
     * malformed input gives an empty list rather than an error.
     */
    public static List<KeyValue> list(String Json) {
        List<KeyValue> list = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(Json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = obj.getString(key);
                list.add(new KeyValue(key, value));
            }
        } catch (JSONException e) {}
        return list;
    }

    public static List<KeyValue> sort(String Json) {
        List<KeyValue> list = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(Json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = obj.getString(key);
                list.add(new KeyValue(key, value));
            }
        } catch (JSONException e) {}
        // Natural order through compareTo, so values sort case-sensitively: "Banana" comes before
        // "apple" because uppercase letters compare lower.
        Collections.sort(list);
        return list;
    }

    @Override
    public String toString() {
        return sValue;
    }

    @Override
    public int compare(KeyValue objFirst, KeyValue objSecond) {
        // Unlike compareTo this ignores case, so "apple" sorts before "Banana" here.
        return objFirst.getValue().compareToIgnoreCase(objSecond.getValue());
    }

    @Override
    public int compareTo(KeyValue c) {
        return sValue.compareTo(c.getValue());
    }
}
