package com.dordavia.sling.model;

/**
 * A row of the report feedback list: a section title or a report.
 */
public interface Item {
}
