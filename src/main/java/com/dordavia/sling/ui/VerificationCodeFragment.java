/*
 * Handles the code-entry step of sign-in. Verify and Resend both show the shared ProgressDialog
 * and call LoginController with the full number built from the selected country. The answers come
 * back as events on bus channel 8, which this fragment listens to only between onStart and onStop.
 * onEvent switches to the UI thread, closes the dialog and turns each event into a toast, a field
 * error or a switch to MobileNumberFragment.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.util.ToastUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

/**
 * Takes the code sent to the number MobileNumberFragment hands over ("mobileNumber") and has
 * LoginController verify it. A refused code (197, data the message's string id or null) shows under
 * the field. A verified one (199, login type 1) brings the mobile-number screen back, which replays
 * 199 on resume: it saves the number and signs in. A blocked user (234) goes back to it too, with
 * IS_BLOCKED.
 */
public class VerificationCodeFragment extends BaseFragment implements EventListener {

    /**
     * Trimmed once in onCreateView and then used for the label and for every request.
     */
    private String mobileNumber;
    private TextInputLayout otpLayout;
    private EditText otpInput;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_verification_code, container, false);
        // Missing arguments or a missing key give an empty number rather than null.
        mobileNumber = getArguments() != null ? getArguments().getString("mobileNumber", "").trim() : "";
        ((TextView) rootView.findViewById(R.id.tvCodeSentTo)).setText(
                getString(R.string.lbl_code_sent_to, getCountry().getCallingCode() + " " + mobileNumber));
        otpLayout = rootView.findViewById(R.id.tlOtp);
        otpInput = rootView.findViewById(R.id.etOtp);
        rootView.findViewById(R.id.btnVerify).setOnClickListener(this);
        rootView.findViewById(R.id.tvResendCode).setOnClickListener(this);
        // One non-cancelable dialog serves both requests; only onEvent dismisses it, so it stays
        // up until one of the listed events arrives.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events sent while this screen is stopped are missed; for a finished verification,
        // onResume makes up for it by checking the login type.
        EventBus.getInstance().forEvent(8).register(this, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Verified while this screen was stopped and missed the event.
        if (LoginController.getInstance().getLoginType() == 1) openMobileNumberScreen(null);
        else getHostActivity().showKeyboard(otpInput);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().forEvent(8).unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVerify:
                String otp = otpInput.getText().toString().trim();
                // Only emptiness is checked here; whether the code is correct comes back as event
                // 197 or 199.
                if (otp.isEmpty()) {
                    otpLayout.setError(getString(R.string.error_invalid_otp));
                    return;
                }
                // Clears the error from an earlier attempt before sending a new one.
                otpLayout.setError(null);
                getHostActivity().hideKeyboard();
                progressDialog.setMessage(getString(R.string.msg_verifying));
                showDialog(progressDialog);
                // Asynchronous: the answer arrives later through onEvent, which also dismisses the
                // dialog.
                LoginController.getInstance().verifyOtp(getFullNumber(), otp);
                break;
            case R.id.tvResendCode:
                progressDialog.setMessage(getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
                // Same flow as verify: the dialog stays up until event 194, 195 or another listed
                // event closes it.
                LoginController.getInstance().sendVerificationCode(getContext(), getFullNumber());
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private Country getCountry() {
        LoginController controller = LoginController.getInstance();
        // Expects the selected index to lie within getCountries(); an index out of range throws.
        return controller.getCountries().get(controller.getSelectedCountryIndex());
    }

    /** The number as MobileNumberFragment sends it: calling code digits, then the number. */
    private String getFullNumber() {
        return ToastUtils.formatCallingCode(getCountry().getCallingCode()) + mobileNumber;
    }

    private void openMobileNumberScreen(Bundle args) {
        MobileNumberFragment fragment = new MobileNumberFragment();
        // Null args give a plain mobile-number screen; only the blocked case passes a bundle.
        fragment.setArguments(args);
        // Replaces this fragment in the host's flContainer, so this screen stops receiving events
        // once it is removed.
        getHostActivity().replaceFragment(fragment, R.id.flContainer);
    }

    @Override
    public int onEvent(final int eventType, final Object data) {
        switch (eventType) {
            case 194:
            case 195:
            case 197:
            case 199:
            case 200:
            case 234:
                // Events arrive only while this fragment is registered between onStart and onStop,
                // so the activity is expected to be attached here; the UI work is posted to the
                // main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each listed event ends the pending request, so the dialog always closes
                        // first; for 194 nothing else happens.
                        dismissDialog(progressDialog);
                        switch (eventType) {
                            case 195:
                                ToastUtils.showToast(R.string.error_sending_verification_code_failed, Toast.LENGTH_SHORT);
                                break;
                            case 197:
                                // When present, data is a string resource id for the message;
                                // otherwise the generic invalid-code text is shown.
                                otpLayout.setError(getString(data != null ? (Integer) data : R.string.error_invalid_otp));
                                break;
                            case 199:
                                openMobileNumberScreen(null);
                                break;
                            case 200:
                                ToastUtils.showToast(R.string.error_something_went_wrong, Toast.LENGTH_SHORT);
                                break;
                            case 234:
                                Bundle args = new Bundle();
                                args.putBoolean("IS_BLOCKED", true);
                                // data is the blocked user's id, passed on as USER_ID together
                                // with IS_BLOCKED.
                                args.putString("USER_ID", (String) data);
                                openMobileNumberScreen(args);
                                break;
                        }
                    }
                });
                return 2;
        }
        return 3;
    }
}
