/*
 * Runs the phone-number sign-in screen. It binds a country selector, a number field and a next
 * button, checks the number against the selected country's format, and asks the shared
 * LoginController to validate the number and send a verification code. Results arrive later in
 * onEvent. Depending on the event, onEvent closes the progress dialog and then opens
 * VerificationCodeFragment, starts the catalogue activity, runs SignInTask or shows a dialog. Bus
 * listeners exist only between onStart and onStop. onResume restores the last entered number and
 * replays any blocked, forced-logout, login-type or OTP state held in arguments or
 * LoginController.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.network.ConnectionManager;
import com.dordavia.sling.livechat.ChatFeatureFlags;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.util.AppConfig;
import com.dordavia.sling.util.AppUpgradeInfo;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.google.android.material.textfield.TextInputLayout;

public class MobileNumberFragment extends BaseFragment implements EventListener {


    /**
     * Several methods overwrite this: updateNextButtonState stores trimmed field text,
     * validateAndProceed and sendOtp store untrimmed text, and openVerificationFragment reads it
     * from preferences. Its value therefore depends on which of these ran last.
     */
    private String mobileNumber;
    /**
     * Comes from the IS_BLOCKED or IS_FORCE_LOGOUT arguments or from event 234 data, and is added
     * to the support email body when non-empty. The suspended and forced-logout support paths
     * reset it to an empty string.
     */
    private String userId;
    
    /**
     * A clickable span placed over parts of the terms label. It draws in the primary colour with
     * anti-aliasing and no underline, and opens the terms URL when tapped.
     */
    public class TermsSpan extends ClickableSpan {

        Context context;

        TermsSpan(Context context) {
            this.context = context;
        }

        public void updateDrawState(TextPaint ds) {
            Typeface tf = Typeface.create("fonts/Roboto-Regular.ttf", Typeface.NORMAL);
            ds.setColor(context.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(tf);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // getString resolves through the enclosing fragment, so the fragment must still be
            // attached when the link is tapped.
            ToastUtils.openUrl(context, getString(R.string.utter_tos_url));
        }
    }

    /**
     * Set by a cast in onAttach, so a host that is not a BaseActivity fails there with
     * ClassCastException. onCreateView relies on it for the title and the options menu.
     */
    private BaseActivity hostActivity;
    private ProgressDialog progressDialog;
    private View rootView;
    private LinearLayout countryCodeLayout;
    private ImageView flagImage;
    private TextView countryHintText;
    private TextView callingCodeText;
    private TextView alreadyReceivedOtpText;
    /**
     * True from onStart until onStop, not from onResume. openVerificationFragment replaces the
     * fragment only while it is true.
     */
    private boolean isResumed;
    /**
     * Created in bindViews on the main thread, so its delayed posts from onEvent run on the UI
     * thread. onDestroyView sets it to null.
     */
    private Handler handler;
    private Handler clearErrorHandler;
    private TextInputLayout mobileNumberLayout;
    private EditText mobileNumberInput;
    private Button nextButton;
    private TextView termsText;
    
    /**
     * Makes the first country-picker dismissal reveal the country row and refresh the button
     * state; later dismissals skip that step.
     */
    private boolean countryPromptShown = false;
    private boolean listenersRegistered = false;
    /**
     * Holds the conflict data from event 198 until the dialog is answered. The positive button
     * opens its download URL, and both buttons set it back to null.
     */
    private AppLoginConflict loginConflict = null;
    private ConfirmDialog loginConflictDialog;
    private ConfirmDialog networkRetryDialog;
    private ConfirmDialog reminderDialog;
    private ConfirmDialog forcedLogoutDialog;
    private MediaPickerDialog upgradeDialog = null;
    private SuspendedDialog suspendedDialog;
    private ConfirmDialog errorDialog;

    /**
     * Written only by updateNextButtonState. It gates the keyboard Done action as well as the
     * enabled state of the next button.
     */
    private boolean isInputValid;
    /**
     * Records the login step that the reminder dialog interrupted, so that a Yes answer can resume
     * it through processDialogResult.
     */
    private String pendingAction;
    /**
     * Read from the arguments in onCreateView and passed on unchanged to VerificationCodeFragment;
     * it stays null when there are no arguments.
     */
    private String institutionCode;

    /**
     * Re-evaluates the next button after every edit; the before and on-change callbacks do
     * nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }
    };

    /**
     * Stores the host as a BaseActivity before onCreateView runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (BaseActivity) activity;
    }

    /**
     * Inflates the layout, reads the optional institution code, sets the title and the options
     * menu, and binds views. It then shows the upgrade dialog when AppUpgradeInfo reports one.
     * rootView must be assigned before bindViews runs, because every lookup goes through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_enter_mobile_number_to_verify, null);
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            institutionCode = bundle.getString("KEY_INSTITUTION_CODE");
        }

        hostActivity.setTitle(R.string.title_get_started);
        hostActivity.invalidateOptionsMenu();
        setHasOptionsMenu(true);

        bindViews();

        if (AppUpgradeInfo.isUpgradeAvailable()) showAppUpgradeDialog();
        
        return rootView;
    }

    /**
     * Builds a dialog that cannot be cancelled, so its action button is the only way out. Empty
     * text from AppUpgradeInfo falls back to a default message and to the store URL. The button
     * opens the URL and finishes the host, so the dialog offers no way back to this screen.
     */
    private void showAppUpgradeDialog() {
        upgradeDialog = new MediaPickerDialog(hostActivity);
        upgradeDialog.setContentView(R.layout.dlg_app_upgrade);
        String message = AppUpgradeInfo.getMessage();
        String msg = StringUtils.isEmpty(message) ? getString(R.string.dlg_msg_app_upgrade_default) : message;
        ((com.dordavia.sling.ui.utils.views.TextView) upgradeDialog.findViewById(R.id.tvAppUpgradeMessage)).setText(msg);
        upgradeDialog.findViewById(R.id.btnAppUpgradeAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeDialog.dismiss();
                // The listener is attached only to this button, so every click it receives passes
                // this check.
                if (v.getId() == R.id.btnAppUpgradeAction) {
                    String urlString = AppUpgradeInfo.getUrl();
                    String url = StringUtils.isEmpty(urlString) ? ApiEndpoints.Endpoint.SLING_APP_PLAY_STORE_URL.getUrl() : urlString;
                    ToastUtils.openUrl(hostActivity, url);
                    hostActivity.finish();
                }
            }
        });
        upgradeDialog.setCancelable(false);
        upgradeDialog.show();
    }

    /**
     * Registers for bus events and marks the fragment active; onStop undoes both, so bus events
     * arrive only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerOtpListeners();
        isResumed = true;
    }

    /**
     * Closes the analytics screen that onResume opens with trackScreen under the same name.
     */
    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(), "FrgMobileVerificationNumberInput");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterOtpListeners();
        isResumed = false;
    }


    /**
     * Resetting the OTP flag to false and the login type to -1 means a recreated screen's onResume
     * matches neither case in handleDialogAction and does not replay an OTP request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler = null;
        clearErrorHandler = null;
        LoginController.getInstance().setOtpRequested(false);
        LoginController.getInstance().setLoginType(-1);
    }

    /**
     * Each of the three ids is registered with the same second argument. The ids must match those
     * in unregisterOtpListeners, or the fragment stays subscribed after onStop.
     */
    private void registerOtpListeners() {
        EventBus.getInstance().forEvent(8).register(this, 1000);
        EventBus.getInstance().forEvent(3).register(this, 1000);
        EventBus.getInstance().forEvent(15).register(this, 1000);
    }

    private void unregisterOtpListeners() {
        EventBus.getInstance().forEvent(8).unregister(this);
        EventBus.getInstance().forEvent(3).unregister(this);
        EventBus.getInstance().forEvent(15).unregister(this);
    }

    /**
     * Treats the selected country's format as a regular expression, and String.matches requires it
     * to cover the whole input. An empty format accepts anything. Example: the format \d{10}
     * accepts 9876543210 but rejects " 9876543210", because validateAndProceed passes untrimmed
     * text. The selected index must be within the country list.
     */
    private boolean isValidMobileNumber(String mobileNumberInput) {
        String mobileNumberFormat = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getMobileNumberFormat();
        if (StringUtils.isEmpty(mobileNumberFormat)) return true;
        return mobileNumberInput.matches(mobileNumberFormat);
    }

    /**
     * Looks up every view from rootView and wires listeners. The flag and calling code come from
     * the selected country. When no USER_COUNTRY preference is stored, the country row starts
     * hidden, and updateNextButtonState then treats the input as invalid until a country is
     * picked.
     */
    private void bindViews() {
        flagImage = (ImageView) rootView.findViewById(R.id.ivCountryFlag);
        flagImage.setImageResource(LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getFlagResId());

        callingCodeText = (TextView) rootView.findViewById(R.id.tvCountryCode);
        callingCodeText.setText(LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getCallingCode());

        countryHintText = (TextView) rootView.findViewById(R.id.tvCountryHint);
        countryCodeLayout = (LinearLayout)rootView.findViewById(R.id.llCountryCode);
        alreadyReceivedOtpText = (TextView) rootView.findViewById(R.id.tvAlreadyReceivedOtp);
        alreadyReceivedOtpText.setOnClickListener(this);

        termsText = (TextView)rootView.findViewById(R.id.tvTermsOfService);
        setupTermsSpan();

        if(StringUtils.isEmpty(PreferenceStore.getInstance().getString("USER_COUNTRY", ""))) {
            setCountryVisible(false);
        } else {
            setCountryVisible(true);
        }

        countryCodeLayout.setOnClickListener(this);

        mobileNumberLayout = (TextInputLayout) rootView.findViewById(R.id.tlMobileNo);

        mobileNumberInput = (EditText) rootView.findViewById(R.id.etMobileNo);
        mobileNumberInput.clearFocus();
        mobileNumberInput.addTextChangedListener(textWatcher);
        // A Done action from the keyboard is routed to the same onClick as the next button.
        mobileNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done acts like tapping next only when the last check found a non-empty number
                // and a visible country. Otherwise false is returned and the editor's default
                // handling proceeds.
                if (actionId == EditorInfo.IME_ACTION_DONE && isInputValid) {
                    MobileNumberFragment.this.onClick(nextButton);
                    return true;
                }
                return false;
            }
        });

        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        // A single progress dialog is reused for every request; each caller sets its message
        // before showing it.
        progressDialog = new ProgressDialog(rootView.getContext());
        progressDialog.setCancelable(false);

        LinearLayout parentEnterNumber = (LinearLayout) rootView.findViewById(R.id.parentEnterNumber);
        // Moving focus to the parent keeps the number field from starting focused after clearFocus
        // above.
        parentEnterNumber.requestFocus();

        handler = new Handler();

        clearErrorHandler = new Handler();
    }

    /**
     * The spans cover fixed character ranges of the label string, 63 to 79 and 84 to 98, with each
     * end exclusive. If the string is reworded or translated to a different length, these offsets
     * must change, or setSpan throws once an end passes the string's length.
     */
    private void setupTermsSpan() {
        SpannableString span = new SpannableString(getString(R.string.lbl_terms_of_service));
        // Link ranges inside the terms of service label
        span.setSpan(new TermsSpan(getActivity()), 63, 79, 0);
        span.setSpan(new TermsSpan(getActivity()), 84, 98, 0);
        termsText.setText(span, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what passes touches to the ClickableSpan; without it the spans
        // only change how the text is drawn.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Handles taps on this screen's views and on dialog buttons. Dialog buttons share the
     * btnPositive and btnNegative ids, so the inner switch on the tag picks the dialog. The tags
     * match the ids used to build dialogs here: 2 login conflict, 3 network retry, 4 error, 6
     * reminder, 7 forced logout. The int cast needs an Integer tag.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnNext: {
                validateAndProceed();
                break;
            }

            case R.id.btnPositive: {
                switch ((int) v.getTag()) {
                    case 2: {
                        dismissDialog(loginConflictDialog);
                        if (loginConflict != null) {
                            ToastUtils.openUrl(getActivity(), loginConflict.getAppDownloadURL());
                            loginConflict = null;
                        }
                    } break;

                    case 4: {
                        dismissDialog(errorDialog);
                    } break;

                    // Yes on the reminder resumes the parked step. processDialogResult clears the
                    // login method through LoginController before it taps next again.
                    case 6: {
                        Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("SignUp", "DIALOG_TAPPED",
                                getContext().getString(R.string.anl_login_reminder_dialog_tapped)).build());
                        dismissDialog(reminderDialog);
                        processDialogResult(pendingAction);
                    } break;

                    // Retry only closes the dialog; nothing is resent until the user taps next
                    // again.
                    case 3: {
                        networkRetryDialog.dismiss();
                        break;
                    }

                    case 7: {
                        dismissDialog(forcedLogoutDialog);
                        break;
                    }
                }
                break;
             }

            case R.id.btnNegative: {
                switch ((int) v.getTag()) {
                    case 2: {
                        dismissDialog(loginConflictDialog);
                        loginConflict = null;
                    } break;

                    case 4: {
                        dismissDialog(errorDialog);
                        AppConfig.getInstance().contactSupport(getActivity(), "BetterPlace verification failure");
                    } break;

                    // No closes the reminder and clears the stored login method without sending
                    // anything. pendingAction keeps its value.
                    case 6: {
                        dismissDialog(reminderDialog);
                        LoginController.getInstance().setLoginMethod("");
                    } break;

                    // Sends a support email, adding the user id to the body when one is known. It
                    // then clears the arguments and userId, so handlePendingBlockOrLogout finds no
                    // IS_FORCE_LOGOUT flag on the next onResume.
                    case 7: {
                        dismissDialog(forcedLogoutDialog);
                        String emailBody = getString(R.string.contact_support_mail_body);
                        if (StringUtils.isNotEmpty(userId)) emailBody = String.format(getString(R.string.payment_help_mail_body), userId);
                        ToastUtils.sendEmail(new String[] { getString(R.string.support_betterplace_email), getString(R.string.support_email) }, getString(R.string.force_logout_mail_subject), emailBody);
                        if (getArguments() != null) getArguments().clear();
                        userId = "";
                    } break;
                }
                break;
            }

            case R.id.tvAlreadyReceivedOtp: {
                // Skipping to code entry needs a non-empty field, although
                // openVerificationFragment passes on the number stored in preferences, not the
                // field text.
                if (!StringUtils.isEmpty(mobileNumberInput.getText().toString().trim())) {
                    openVerificationFragment();
                }
                break;
            }

            // The suspended dialog's action button sends the same kind of support email as the
            // forced-logout case, with a different subject. It clears the arguments and userId so
            // the dialog is not shown again on resume.
            case R.id.btnAction: {
                if (suspendedDialog != null) suspendedDialog.dismiss();
                String emailBody = getString(R.string.contact_support_mail_body);
                if (StringUtils.isNotEmpty(userId)) emailBody = String.format(getString(R.string.payment_help_mail_body), userId);
                ToastUtils.sendEmail(new String[] { getString(R.string.support_betterplace_email), getString(R.string.support_email) }, getString(R.string.suspended_account_mail_subject), emailBody);
                if (getArguments() != null) getArguments().clear();
                userId = "";
                break;
            }

            // Closing the suspended dialog also clears the arguments and userId, so onResume does
            // not reopen it.
            case R.id.ivCancel: {
                if (suspendedDialog != null) suspendedDialog.dismiss();
                if (getArguments() != null) getArguments().clear();
                userId = "";
                break;
            }

            case R.id.llCountryCode: {
                CountryPickerDialog countryPickerDialog = new CountryPickerDialog(getActivity());
                // Runs on every dismissal, whether or not a different country was chosen. It
                // refreshes the flag and calling code from LoginController's selected index and
                // resets ConnectionManager.
                countryPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
                        if (!countryPromptShown) {
                            setCountryVisible(true);
                            updateNextButtonState();
                            countryPromptShown = true;
                        }
                        flagImage.setImageResource(country.getFlagResId());
                        callingCodeText.setText(country.getCallingCode());

                        ConnectionManager.getInstance().reset();
                    }
                });

                countryPickerDialog.show();
                break;
            }

        }
    }

    /**
     * Runs for event 203. It shows the sending progress on the UI thread, records analytics, and
     * asks LoginController to send a code to the formatted calling code plus the trimmed number.
     * The preference receives mobileNumber as left by the previous read, such as sendOtp's, before
     * the field is read again here.
     */
    private void submitVerificationRequest() {
        dismissDialog(loginConflictDialog);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });

        Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("SignUp", "BTN_CLICKED",
                getString(R.string.anl_send_verification_code_btn_click)).build());

        PreferenceStore.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
        mobileNumber = mobileNumberInput.getText().toString();
        String callingCode = ToastUtils.formatCallingCode(callingCodeText.getText().toString());
        LoginController.getInstance().sendVerificationCode(getContext(), callingCode + mobileNumber.trim());
    }

    /**
     * Checks only that the trimmed number is non-empty and that the country row is shown; format
     * checks wait for validateAndProceed. Example: a field of three spaces trims to empty, so the
     * button is disabled at half opacity. On that path any error text is cleared 50 ms later
     * through clearErrorHandler.
     */
    private void updateNextButtonState() {
        mobileNumber = mobileNumberInput.getText().toString().trim();

        if (StringUtils.isEmpty(mobileNumber) || !isCountryVisible()) {
            isInputValid = false;
            nextButton.setAlpha(0.5F);
            clearErrorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobileNumberLayout.setError(null);
                }
            }, 50);
        } else {
            isInputValid = true;
            nextButton.setAlpha(1.0F);

        }

        nextButton.setEnabled(isInputValid);
    }

    /**
     * The order matters. The format check comes first, then the reminder about an earlier login,
     * which parks the step in pendingAction and stops here, then connectivity. sendOtp runs only
     * when all three pass; with no connection a retry dialog is shown instead.
     */
    private void validateAndProceed() {
        mobileNumber = mobileNumberInput.getText().toString();

        if (!isValidMobileNumber(mobileNumber)) {
            mobileNumberLayout.setError(getString(R.string.error_invalid_mobile_no));
            return;
        } else {
            mobileNumberLayout.setError(null);
            if (showReminderIfNeeded("otp_phone_number")) {
                pendingAction = "otp_phone_number";
                return;
            }

            if (NetworkUtils.isConnected()) sendOtp();
            else showNetworkErrorDialog();
        }
    }

    /**
     * Shows the verifying progress and asks LoginController to validate the formatted calling code
     * plus the untrimmed field text. The answer is handled later in onEvent.
     */
    private void sendOtp() {
        progressDialog.setMessage(getString(R.string.msg_verifying));
        showDialog(progressDialog);

        mobileNumber = mobileNumberInput.getText().toString();
        String callingCode = ToastUtils.formatCallingCode(callingCodeText.getText().toString());

        mobileNumberLayout.setError(null);
        LoginController.getInstance().validateMobileNumber(callingCode + mobileNumber);
    }

    /**
     * Finishing the host after starting the catalogue removes this login activity, so Back from
     * the catalogue does not return here.
     */
    private void openCatalogue() {
        Intent catalogueIntent = new Intent(getActivity(), ScrCatalogue.class);
        catalogueIntent.putExtra("EXTRA_ARRIVING_FROM_LOGIN", true);
        startActivity(catalogueIntent);
        getActivity().finish();
    }

    /**
     * Posts to the UI thread and checks loginConflict again there, because both the dialog text
     * and the positive button's URL are read from it.
     */
    private void showLoginConflictDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginConflict != null) {
                    loginConflictDialog = new ConfirmDialog(getActivity(), 2, loginConflict.getErrorMessage(),
                            getString(R.string.open_app_cap), getString(R.string.dlg_btn_ok), false, MobileNumberFragment.this);
                    showDialog(loginConflictDialog);
                }
            }
        });
    }

    /**
     * Dispatches on the event id. Most cases close the progress dialog through runOnUiThread or
     * the main-thread handler; runOnUiThread runs at once on the UI thread and posts otherwise.
     * Cases that return early give 1 or 2. Ids 172, 173, 198, 199, 200 and any unknown id fall
     * through to 3.
     */
    @Override
    public int onEvent(final int eventType, final Object data) {
        switch(eventType) {

            case 11: {
                // Saves the number before switching threads; the dialog is closed and the
                // catalogue opened on the UI thread.
                LoginController.getInstance().saveMobileNumber(mobileNumber);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        openCatalogue();
                    }
                });
                return 2;
            }

            case 12: {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_client_disconnected);
                return 2;
            }

            case 13: {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_communication_error);
                return 2;
            }

            // Clears three stored login values, the chat user name, the logged-in flag and the
            // users directory, before closing progress and showing the error.
            case 28: {
                PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "");
                PreferenceStore.getInstance().putBoolean("USER_LOGGED_IN", false);
                PreferenceStore.getInstance().putString("USERS_DIRECTORY", "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_xmpp_auth_failure);
                return 2;
            }

            case 172:
            case 173: {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                break;
            }

            // The delays depend on data. With data, which sendOtpIfRequested always supplies as a
            // String, progress closes after 100 ms and the verification screen opens 100 ms later,
            // 200 ms in total. Without data the delays are 1000 ms and 500 ms, 1500 ms in total.
            // The inner Handler is created on the main thread because it is built inside a
            // main-thread post.
            case 194: {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openVerificationFragment();
                            }
                        }, data == null ? 500 : 100);
                    }
                }, data != null ? 100 : 1000);

                return 1;
            }

            case 195: {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);

                return 1;
            }

            case 197: {
                // Unlike the other cases, this one closes the dialog directly, without switching
                // threads. When data is present it must be an Integer string resource id;
                // otherwise a generic message is shown. The failed login is then logged to
                // Crashlytics Answers.
                dismissDialog(progressDialog);
                if (data != null) showErrorDialog(((Integer) data).intValue());
                else showErrorDialog(R.string.error_occurred);
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod(getString(R.string.otp)).putSuccess(false));
                return 2;
            }

            case 198: {
                // The data must be an AppLoginConflict or this cast throws. The dialog appears
                // after a 1000 ms delay.
                loginConflict = (AppLoginConflict) data;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showLoginConflictDialog();
                    }
                }, 1000);
                break;
            }

            case 199: {
                // Marks the number as verified. onResume compares this value with the last entered
                // number to decide whether the already-received link is shown. Sign-in then
                // continues in SignInTask.
                PreferenceStore.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);
                new SignInTask().execute();
                break;
            }

            case 200: {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_something_went_wrong);
                    }
                }, 1000);
                break;
            }

            case 203: {
                submitVerificationRequest();
                return 1;
            }

            case 204: {
                showBetterPlaceError();
                return 1;
            }

            case 222: {
                return 2;
            }

            case 234: {
                // Keeps any earlier userId when the event carries no data.
                if (data != null) userId = (String) data;
                dismissDialog(progressDialog);
                showAccountSuspendedDialog();
                return 2;
            }

            default: {
                break;
            }
        }
        return 3;
    }

    /**
     * Replaces errorDialog with a tag-4 dialog; in onClick its positive button only closes it and
     * its negative button also opens support.
     */
    private void showBetterPlaceError() {
        dismissDialog(progressDialog);
        errorDialog = new ConfirmDialog(getActivity(), 4, getString(R.string.msg_better_place_error),
                getString(R.string.dlg_btn_ok), getString(R.string.title_better_place_help), false, this);
        showDialog(errorDialog);
    }

    /**
     * Does nothing unless the fragment is started. It takes the number from preferences rather
     * than the field and passes it with institutionCode to VerificationCodeFragment, which
     * replaces this fragment in flContainer.
     */
    private void openVerificationFragment() {
        if (isResumed) {
            LoginController.getInstance().setOtpRequested(false);
            mobileNumber = PreferenceStore.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            Fragment fragment = new VerificationCodeFragment();
            Bundle args = new Bundle();
            args.putString("mobileNumber", mobileNumber);
            args.putString("KEY_INSTITUTION_CODE", institutionCode);
            fragment.setArguments(args);
            ((BaseActivity) getActivity()).replaceFragment(fragment, R.id.flContainer);
        }
    }

    /**
     * onPreExecute runs on the UI thread, shows progress and resets the login type and OTP flag.
     * doInBackground returns false when offline. Otherwise it connects with the stored chat user
     * name, refreshes plans when chat is enabled and the feature flags are non-zero, refreshes
     * catalogues and returns true. onPostExecute acts only on false, so after a successful run the
     * progress dialog is left showing here.
     */
    class SignInTask extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
            showDialog(progressDialog);
            LoginController.getInstance().setLoginType(-1);
            LoginController.getInstance().setOtpRequested(false);
        }

        protected Boolean doInBackground(Void... params) {

            if (!NetworkUtils.isConnected()) return false;

            String chatServerUsername = PreferenceStore.getInstance().getString("CHAT_SERVER_USER_NAME", "");
            ConnectionManager.getInstance().connect(chatServerUsername);

            if (UtterApp.isChatEnabled && ChatFeatureFlags.getInstance().getFlags() != 0) PlanManager.getInstance().refresh(true, true);

            CatalogueController.getInstance().refreshCatalogues();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            super.onPostExecute(isConnected);
            if (!isConnected) {
                dismissDialog(progressDialog);
                showErrorDialog(R.string.msg_not_connected_to_internet);
            }
        }
    }

    /**
     * Builds and shows a new dialog on each call without keeping a reference, with tag 0 and no
     * listener passed, so onClick never receives its buttons.
     */
    private void showErrorDialog(final int resId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (new ConfirmDialog(getActivity(), 0, getString(resId), getString(R.string.dlg_btn_ok), true, null)).show();
            }
        });
    }

    /**
     * The dialog is created once and reused, and show is skipped while it is already showing, so
     * repeated suspension events do not stack copies.
     */
    private void showAccountSuspendedDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (suspendedDialog == null) suspendedDialog = new SuspendedDialog(getActivity(), 5,
                        getString(R.string.msg_account_suspended), getString(R.string.lbl_contact_support),
                        R.drawable.ic_caution_alert, MobileNumberFragment.this, MobileNumberFragment.this);

                if (!suspendedDialog.isShowing()) {
                    suspendedDialog.show();
                }
            }
        });
    }

    /**
     * Uses the stored message, or a default when it is empty, and then clears the stored message
     * so the next call falls back to the default.
     */
    private void showForcedLogoutDialog() {
        String message = LoginController.getInstance().getForceLogoutMessage();

        forcedLogoutDialog = new ConfirmDialog(getActivity(), 7,  !StringUtils.isNotEmpty(message) ?
                getString(R.string.msg_forced_logout) : message, getString(R.string.dlg_btn_ok), getString(R.string.title_better_place_help), false, this);

        showDialog(forcedLogoutDialog);
        LoginController.getInstance().setForceLogoutMessage("");
    }

    /**
     * Cannot be cancelled, so the tag-3 retry button, which only closes it, is the way out.
     */
    private void showNetworkErrorDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkRetryDialog = new ConfirmDialog(getActivity(), 3,
                        getString(R.string.str_err_net_connectivity), getString(R.string.dlg_btn_retry), false, MobileNumberFragment.this);
                networkRetryDialog.setCancelable(false);
                networkRetryDialog.show();
            }
        });
    }

    /**
     * The flag and calling code share one visibility and the hint takes the opposite.
     * isCountryVisible reads this back, so these views are the only record of whether a country
     * has been chosen.
     */
    private void setCountryVisible(boolean visible) {
        flagImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        callingCodeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        countryHintText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private boolean isCountryVisible() {
        return flagImage.getVisibility() == View.VISIBLE && callingCodeText.getVisibility() == View.VISIBLE;
    }

    /**
     * Records the screen, then restores the last entered number. The already-received link appears
     * only when that number is non-empty and differs from the last verified one. Example: saved
     * 9876543210 with nothing verified shows the link; once both are 9876543210 it is hidden.
     * Blocked or forced-logout arguments then take priority and end the method; otherwise the
     * login type and then the OTP flag are replayed.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().trackScreen(getActivity(), "FrgMobileVerificationNumberInput", new AnalyticsEvent.AnalyticsEventBuilder()
                .setLabel(getString(R.string.anl_scr_login_mobile_number)).build());

        if (mobileNumberInput != null) {
            String savedNumber = PreferenceStore.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            boolean isNewNumber = !(PreferenceStore.getInstance().getString("LAST_VERIFIED_MOB_NO", "")).equals(savedNumber);

            if (StringUtils.isNotEmpty(savedNumber) && isNewNumber) {
                mobileNumberInput.setText(savedNumber);
                alreadyReceivedOtpText.setVisibility(View.VISIBLE);
            } else {
                alreadyReceivedOtpText.setVisibility(View.GONE);
            }
        }

        if (handlePendingBlockOrLogout()) {
            return;
        }

        int loginType = LoginController.getInstance().getLoginType();
        if (!handleDialogAction(loginType)) {
            boolean isOtpRequested = LoginController.getInstance().isOtpRequested();
            sendOtpIfRequested(isOtpRequested);
        }
    }

    /**
     * IS_BLOCKED is checked before IS_FORCE_LOGOUT, so only the suspended dialog appears when both
     * are set. With arguments but neither flag, userId is reset; with no arguments it is left as
     * it was.
     */
    private boolean handlePendingBlockOrLogout() {
        if (getArguments() != null) {
            if (getArguments().getBoolean("IS_BLOCKED", false)) {
                userId = getArguments().getString("USER_ID", "");
                showAccountSuspendedDialog();
                return true;
            } else if (getArguments().getBoolean("IS_FORCE_LOGOUT", false)) {
                userId = getArguments().getString("USER_ID", "");
                showForcedLogoutDialog();
                return true;
            } else userId = "";
        } return false;
    }

    /**
     * Replays event 194 with the stored number as data. That data is never null, so the shorter
     * delays apply.
     */
    public void sendOtpIfRequested(boolean isOTPRequested) {
        if (isOTPRequested) {
            onEvent(194, PreferenceStore.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", ""));
        }
    }

    /**
     * Maps a LoginController login type to a replayed event: 0 sends 196 and 1 sends 199. Any
     * other value, including the -1 set in onDestroyView, returns false so that onResume goes on
     * to check the OTP flag.
     */
    public boolean handleDialogAction(int dialogAction) {
        switch (dialogAction) {
            case 0: {
                onEvent(196, null);
                return true;
            }
            case 1: {
                onEvent(199, null);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.help_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Returns true for every item, so items not matched here are still reported as handled and are
     * not passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.menu_help: {
                Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                        "SignUp", "BTN_CLICKED", getString(R.string.anl_contact_us_btn_clicked_options_menu)).build());
                AppConfig.getInstance().contactSupport(getActivity(), "Help from mobile number sign up");
                break;
            }
        }

        return true;
    }

    /**
     * Only a stored method of otp_phone_number can raise the reminder. For a phone-number login it
     * fires when a saved login id exists and differs from mobileNumber, compared untrimmed.
     * Example: saved 9876543210 and typed 9123456780 shows the dialog and returns true; typing
     * 9876543210 returns false. The dialog cannot be cancelled, so it must be answered through its
     * tag-6 buttons.
     */
    private boolean showReminderIfNeeded(String newLoginMethod) {
        String lastLoginMethod = LoginController.getInstance().getLoginMethod();
        if (StringUtils.isBlank(lastLoginMethod)) return false;
        boolean showDialog = false;
        String message = getString(R.string.dlg_previous_logins_message);
        switch (lastLoginMethod) {
            case "otp_phone_number": {
                String savedNumber = LoginController.getInstance().getLoginId();
                if (newLoginMethod.equals("otp_phone_number")) {
                    if (newLoginMethod.equals("otp_phone_number") && StringUtils.isNotEmpty(savedNumber)) {
                        showDialog = !mobileNumber.equals(savedNumber);
                        if (showDialog) message = String.format(message, StringUtils.formatMobileNumber(savedNumber));
                    }
                } else {
                    showDialog = true;
                    message = String.format(message, StringUtils.formatMobileNumber(savedNumber));
                }
                break;
            }
        }
        if (showDialog) {
            reminderDialog = new ConfirmDialog(getActivity(), 6, message, getString(R.string.yes_cap), getString(R.string.no_cap), false, this);
            reminderDialog.setCancelable(false);
            reminderDialog.setCanceledOnTouchOutside(false);
            Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                    "SignUp", "DIALOG_SHOWN",
                    getContext().getString(R.string.anl_login_reminder_dialog_shown)).build());
            showDialog(reminderDialog);
        }
        return showDialog;
    }

    /**
     * A blank action does nothing. For otp_phone_number it clears the login method and then calls
     * performClick on next, which goes back through onClick and validateAndProceed.
     */
    private void processDialogResult(String pendingAction) {
        if (StringUtils.isBlank(pendingAction)) return;
        LoginController.getInstance().setLoginMethod("");
        switch (pendingAction) {
            case "otp_phone_number": {
                nextButton.performClick();
                break;
            }
        }
    }
}
