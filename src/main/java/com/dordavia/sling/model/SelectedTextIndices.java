package com.dordavia.sling.model;

/**
 * A range of characters in a text: from startIndex (inclusive) to endIndex (exclusive).
 */
public class SelectedTextIndices {

    private int startIndex;
    private int endIndex;

    public SelectedTextIndices(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
