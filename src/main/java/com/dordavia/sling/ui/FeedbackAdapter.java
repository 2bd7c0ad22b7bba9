/*
 * Items are a mixed list: a UserReportFeedbackTitle gets the title layout, and any other item gets
 * the report layout and is cast to UserReports when bound. Title rows take their colour from the
 * title's type. Report rows look up the topic name through CatalogueController by topic id and
 * show the normalized score with one decimal.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the report feedback list: section titles and, under them, one row per topic report with
 * its normalized score (0 to 10).
 */
public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.RowHolder> {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_REPORT = 1;

    private Context context;
    private ArrayList<Item> items;

    public FeedbackAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a title is treated as a report, so the list is expected to hold
        // only these two kinds.
        return items.get(position) instanceof UserReportFeedbackTitle ? TYPE_TITLE : TYPE_REPORT;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_TITLE ? R.layout.item_feedback_title : R.layout.item_feedback_report;
        return new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Item item = items.get(position);
        if (item instanceof UserReportFeedbackTitle) {
            UserReportFeedbackTitle title = (UserReportFeedbackTitle) item;
            holder.tvTitle.setText(title.getTitle());
            // Type 0 gets the improvement-needed colour; any other type gets the proficient
            // colour.
            holder.tvTitle.setTextColor(ContextCompat.getColor(context,
                    title.getType() == 0 ? R.color.report_improvement_needed : R.color.report_proficient));
        } else {
            UserReports report = (UserReports) item;
            Trend trend = CatalogueController.getInstance().getTrend(report.getTopicId());
            // If no trend is found for the topic, the name is left blank but the score still
            // shows.
            holder.tvTitle.setText(trend != null ? trend.getTopic() : "");
            // Locale.US keeps a dot as the decimal sign on every device; for example, 6.84 shows
            // as "6.8/10".
            holder.tvScore.setText(String.format(Locale.US, "%.1f/10", report.getRightCountNormalized()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One holder class serves both layouts, looking up the same two ids in each.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        /**
         * Written only for report rows.
         */
        TextView tvScore;

        RowHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvScore = itemView.findViewById(R.id.tvScore);
        }
    }
}
