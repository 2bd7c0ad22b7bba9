package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plan as the plan list shows it, with whether it is the chosen one and the points of its
 * summary.
 */
public class PlanItemViewModel {

    private Plan plan;
    private boolean isDefault;
    private ArrayList<SummaryPoint> summaryPoints;

    public PlanItemViewModel(Plan plan) {
        this.plan = plan;
    }

    public Plan getPlan() {
        return plan;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * The points of the plan's summary, which holds them as a JSON array such as
     * [{"point":"Unlimited live sessions","highlightColor":"#2E7D32"}]; none without a summary.
     */
    public ArrayList<SummaryPoint> getSummaryPoints() {
        if (summaryPoints == null) {
            summaryPoints = new ArrayList<>();
            String summary = plan.getSummary();
            if (StringUtils.isNotBlank(summary)) {
                summaryPoints.addAll(Arrays.asList(JsonMapper.fromJson(summary, SummaryPoint[].class)));
            }
        }
        return summaryPoints;
    }

    public static class SummaryPoint {

        private String point;
        private String highlightColor;

        public String getPoint() {
            return point;
        }

        public String getHighlightColor() {
            return highlightColor;
        }
    }
}
