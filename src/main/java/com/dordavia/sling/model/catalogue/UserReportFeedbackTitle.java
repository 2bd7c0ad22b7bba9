package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.Item;

/**
 * Heading of a section of the report feedback list.
 */
public class UserReportFeedbackTitle implements Item {

    private String title;
    /**
     * 0 for the "improvement needed" section, 1 for the "proficient" one.
     */
    private int type;

    public UserReportFeedbackTitle(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
