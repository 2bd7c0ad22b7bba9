package com.dordavia.sling.ui;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments: their BaseActivity host, dialogs, and the click listener of their views and
 * dialogs. Clicks a fragment leaves alone go on to its host.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    public void showDialog(Dialog dialog) {
        BaseActivity.showDialog(dialog);
    }

    public void dismissDialog(Dialog dialog) {
        BaseActivity.dismissDialog(dialog);
    }

    @Override
    public void onClick(View v) {
        if (getActivity() instanceof BaseActivity) getHostActivity().onClick(v);
    }
}
