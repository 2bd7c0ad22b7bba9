/*
 * A chapter from a catalogue topics response, as Gson fills it: id, name, sort key and its Trend
 * topics, all read-only.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped chapter of a catalogue topics response, with its topics. */
public class TrendCategory {

    @SerializedName("chapterId")
    private int chapterId;
    @SerializedName("chapterName")
    private String chapterName;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("trends")
    private ArrayList<Trend> trends;

    public int getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * Returns the list itself, so changes made through it change this chapter; null if the JSON
     * had no trends.
     */
    public ArrayList<Trend> getTrends() {
        return trends;
    }
}
