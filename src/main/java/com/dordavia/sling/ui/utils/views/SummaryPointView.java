package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.StringUtils;

/**
 * One point of a plan's summary: a bullet in the point's highlight colour and its text.
 */
public class SummaryPointView extends LinearLayout {

    private ImageView bulletView;
    private android.widget.TextView pointView;

    public SummaryPointView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_summary_point, this, true);
        bulletView = findViewById(R.id.ivSummaryBullet);
        pointView = findViewById(R.id.tvSummaryPoint);
    }

    public void setPointText(String point) {
        pointView.setText(point);
    }

    /**
     * @param color a colour such as "#2E7D32"; an empty one keeps the bullet's own colour
     */
    public void setColor(String color) {
        if (StringUtils.isNotEmpty(color)) {
            bulletView.setColorFilter(Color.parseColor(color));
        }
    }
}
