/*
 * Lists the user's reports in two sections, those needing improvement and those counted as
 * proficient, each headed by a title item. loadFeedback copies UserReportManager's report map,
 * sorts each report by its normalised right count, and rebuilds feedbackItems, the same list the
 * adapter was given. The adapter is then told the data changed. It runs once from onCreateView,
 * after the adapter is attached.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.livechat.UserReportManager;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserReportFeedbackFragment extends BaseFragment {

    View rootView;
    RecyclerView scoreRecyclerView;
    FeedbackAdapter feedbackAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Scratch copy of the manager's map, emptied again by the loop in loadFeedback.
     */
    HashMap<Integer, UserReports> userReportsMap = new HashMap<>();
    ArrayList<Item> feedbackItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from XML are not applied against a
        // container.
        rootView = inflater.inflate(R.layout.frg_user_report_feedback, null);
        scoreRecyclerView = rootView.findViewById(R.id.rvScoreList);
        layoutManager = new LinearLayoutManager(getHostActivity());
        scoreRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this list, so loadFeedback changes it in place and then notifies
        // instead of creating a new adapter.
        feedbackAdapter = new FeedbackAdapter(getHostActivity(), feedbackItems);
        scoreRecyclerView.setAdapter(feedbackAdapter);
        loadFeedback();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getHostActivity(), "FrgUserReportFeedback", new AnalyticsEventBuilder()
                .setLabel(getString(R.string.anl_scr_user_report_feedback))
                .build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getHostActivity(), "FrgUserReportFeedback");
    }

    private void loadFeedback() {
        if (userReportsMap == null) {
            return;
        }
        if(UserReportManager.getInstance().getUserReportsMap() == null){
            return;
        }
        userReportsMap.clear();
        userReportsMap.putAll(UserReportManager.getInstance().getUserReportsMap());
        ArrayList<Item> incorrect = new ArrayList<>();
        ArrayList<Item> correct = new ArrayList<>();
        Iterator<Map.Entry<Integer, UserReports>> iterator = userReportsMap.entrySet().iterator();
        // Split reports by normalized score: above 5 counts as proficient
        while(iterator.hasNext()) {
            Map.Entry<Integer, UserReports> entry = iterator.next();
            UserReports userReports = entry.getValue();
            // A normalised count of exactly 5 or less goes to the improvement section. For
            // example, 6 is proficient and 5 is not.
            if(userReports.getRightCountNormalized() > 5) {
                correct.add(userReports);
            } else {
                incorrect.add(userReports);
            }
            // Each entry is removed once sorted, so the map is empty when the loop ends. Order
            // within a section follows HashMap iteration, not the report keys.
            iterator.remove();
        }
        // A heading is added only for a section with entries; feedbackItems is filled anew each
        // time the view is built.
        feedbackItems.clear();
        // The improvement section always comes before the proficient one. Its title carries 0 and
        // the proficient title carries 1.
        if(incorrect.isEmpty() == false) {
            feedbackItems.add(new UserReportFeedbackTitle(getHostActivity().getString(R.string.lbl_improvement_needed), 0));
            feedbackItems.addAll(incorrect);
        }
        if(correct.isEmpty() == false) {
            feedbackItems.add(new UserReportFeedbackTitle(getHostActivity().getString(R.string.lbl_proficient), 1));
            feedbackItems.addAll(correct);
        }
        feedbackAdapter.notifyDataSetChanged();
    }
}
