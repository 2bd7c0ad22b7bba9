/*
 * Holds one analytics hit, built through the nested builder. The builder collects category,
 * action, label and indexed dimensions, and build() copies them into an event that cannot change
 * afterwards; toString gives the text that gets logged.
 */
package com.dordavia.sling.analytics;

import java.util.Map;
import java.util.TreeMap;

/** An analytics hit: category, action and label, and custom dimensions by index. */
public class AnalyticsEvent {

    private final String category;
    private final String action;
    private final String label;
    private final Map<Integer, String> dimensions;

    private AnalyticsEvent(AnalyticsEventBuilder builder) {
        category = builder.category;
        action = builder.action;
        label = builder.label;
        // The dimensions are copied, so later withDimension calls on the same builder don't alter
        // events already built. The TreeMap keeps them sorted by index.
        dimensions = new TreeMap<>(builder.dimensions);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // For example, category "menu", action "tap", label "home" and dimension 1="en" give
        // "menu/tap/home {1=en}". With no dimensions the part after the label is left out. The
        // no-argument builder leaves category and action null, so they print as "null".
        return category + "/" + action + "/" + label + (dimensions.isEmpty() ? "" : " " + dimensions);
    }

    public static class AnalyticsEventBuilder {

        private String category;
        private String action;
        private String label;
        private final Map<Integer, String> dimensions = new TreeMap<>();

        /** A screen hit: only its label is set. */
        public AnalyticsEventBuilder() {
        }

        public AnalyticsEventBuilder(String category, String action, String label) {
            this.category = category;
            this.action = action;
            this.label = label;
        }

        public AnalyticsEventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public AnalyticsEventBuilder withDimension(int index, String value) {
            // Putting the same index twice keeps only the last value.
            dimensions.put(index, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }
    }
}
