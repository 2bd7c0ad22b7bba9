package com.dordavia.sling.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.dordavia.betterplace.R;

/** Plans and payment: PlansFragment, then UpgradePlanFragment and the coupon and success screens. */
public class ScrMyPlan extends BaseActivity {

    private final ToolbarHelper toolbarHelper = new ToolbarHelper();
    private final ActionBarHelper actionBarHelper = new ActionBarHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_my_plan);
        if (savedInstanceState == null) replaceFragment(new PlansFragment(), R.id.flContainer);
    }

    public ToolbarHelper getToolbarHelper() {
        return toolbarHelper;
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    /** While locked, the screen's action bar gives way to the toolbar of the fragment shown. */
    public class ToolbarHelper {

        public void lock() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }

        public void unlock() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    }

    /** The action bar's own shadow; the screen's vShadow view stands in for it when hidden. */
    public class ActionBarHelper {

        public void hide() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setElevation(0);
        }
    }
}
