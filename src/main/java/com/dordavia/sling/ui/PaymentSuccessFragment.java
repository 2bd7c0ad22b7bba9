/*
 * Inflates the success layout and sends Continue to finish the host activity; any other click goes
 * to BaseFragment's handler.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordavia.betterplace.R;

/** Tells the user the payment went through; Continue closes the plans screen. */
public class PaymentSuccessFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_payment_success, container, false);
        rootView.findViewById(R.id.btnContinue).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // finish() ends the whole host activity, not just this fragment, so the user leaves the
        // plans flow entirely.
        if (v.getId() == R.id.btnContinue) getActivity().finish();
        else super.onClick(v);
    }
}
