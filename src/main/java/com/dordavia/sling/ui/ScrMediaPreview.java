/*
 * Shows one image on the whole screen. It is decoded scaled to the display's pixel size rather
 * than at full resolution, the caption becomes the title and the time text becomes the action bar
 * subtitle.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.FileLimits;

/**
 * A chat picture on the whole screen (EXTRA_IMAGE_PATH), its caption (EXTRA_CAPTION) as the title
 * and its time (EXTRA_TIME_TEXT) below it.
 */
public class ScrMediaPreview extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_media_preview);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(FileLimits.loadScaledBitmap(
                getIntent().getStringExtra("EXTRA_IMAGE_PATH"), metrics.widthPixels, metrics.heightPixels));
        String caption = getIntent().getStringExtra("EXTRA_CAPTION");
        // A missing caption gives an empty title instead of leaving the activity's default label.
        setTitle(caption != null ? caption : "");
        // Whether there is an action bar depends on the theme, so it is checked before the
        // subtitle is set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getIntent().getStringExtra("EXTRA_TIME_TEXT"));
        }
    }
}
