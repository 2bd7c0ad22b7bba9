package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.betterplace.R;

/**
 * The profile: ProfileEditFragment. With EXTRA_FINISH_AFTER_SAVE the screen closes once the
 * profile is saved; otherwise it stays and shows the saved data.
 */
public class ScrSettings extends BaseActivity {

    public boolean finishAfterSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_settings);
        finishAfterSave = getIntent().getBooleanExtra("EXTRA_FINISH_AFTER_SAVE", false);
        if (savedInstanceState == null) replaceFragment(new ProfileEditFragment(), R.id.flContainer);
    }
}
