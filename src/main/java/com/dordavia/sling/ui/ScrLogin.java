package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.PreferenceStore;

/**
 * The launcher: the mobile-number sign-in (MobileNumberFragment, given the intent's extras as its
 * arguments: IS_BLOCKED, IS_FORCE_LOGOUT, USER_ID, KEY_INSTITUTION_CODE), or the catalogue for a
 * user already signed in.
 */
public class ScrLogin extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceStore.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            startActivity(new Intent(this, ScrCatalogue.class));
            finish();
            return;
        }
        setContentView(R.layout.scr_container);
        if (savedInstanceState == null) {
            MobileNumberFragment fragment = new MobileNumberFragment();
            fragment.setArguments(getIntent().getExtras());
            replaceFragment(fragment, R.id.flContainer);
        }
    }
}
