/*
 * Only the apply button is handled here; other clicks go to BaseFragment, which passes them to the
 * host. The code is trimmed, and if it is empty an error is shown on the field; otherwise the
 * error is cleared, the keyboard is hidden, and a PaymentRequest of the code and plan id is passed
 * to PaymentManager as a coupon payment.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.PaymentManager;
import com.dordavia.sling.payment.PaymentRequest;
import com.dordavia.sling.util.ToastUtils;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Takes a coupon code for the plan in ARG_PLAN_ID and sends it through PaymentManager as a coupon
 * payment. It lies over UpgradePlanFragment, which shows the answer (225, 229/230, 231).
 */
public class CouponFragment extends BaseFragment {

    public static final String ARG_PLAN_ID = "ARG_PLAN_ID";

    private TextInputLayout couponLayout;
    private EditText couponInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_coupon, container, false);
        couponLayout = rootView.findViewById(R.id.tlCoupon);
        couponInput = rootView.findViewById(R.id.etCoupon);
        rootView.findViewById(R.id.btnApplyCoupon).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btnApplyCoupon) {
            super.onClick(v);
            return;
        }
        String coupon = couponInput.getText().toString().trim();
        if (coupon.isEmpty()) {
            couponLayout.setError(getString(R.string.error_enter_coupon_code));
            return;
        }
        // Clears an error left by an earlier empty submit.
        couponLayout.setError(null);
        getHostActivity().hideKeyboard();
        // Without ARG_PLAN_ID in the arguments, the plan id sent is "-1".
        PaymentRequest request = new PaymentRequest(coupon, getArguments().getString(ARG_PLAN_ID, "-1"));
        // A false return means the payment was not started, so only a general error toast is
        // shown.
        if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_COUPON, request, getHostActivity())) {
            ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
        }
    }
}
