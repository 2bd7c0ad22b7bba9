/*
 * Lets the signed-in user edit their full name and mobile number and replace or remove their
 * profile picture. The form is filled from the session user and the shared country list. Updates
 * are sent through the login controller, and their outcomes come back as bus events handled in
 * onEvent. Picture changes run a chain of activity results: camera or gallery, then a preview
 * screen, then an upload whose listener saves the file locally and reports the new state. The
 * upload and the removal both use the same key, the upload prefix followed by the chat user name.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.media.AudioRecorder;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.util.AudioFileCleaner;
import com.dordavia.sling.util.FileLimits;
import com.dordavia.sling.util.FileOps;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.PermissionChecker;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.UiHandler;
import com.google.android.material.textfield.TextInputLayout;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own views and for the dialogs it opens, and as a bus listener
 * for profile update results.
 */
public class ProfileEditFragment extends BaseFragment implements View.OnClickListener,
        EventListener {

    /**
     * Kept from onAttach; onEvent casts it to ScrSettings to read finishAfterSave, so the host is
     * expected to be that screen.
     */
    private BaseActivity hostActivity;
    private CircleImageView profileImage;
    private TextView countryCodeText;
    private EditText mobileNoInput, fullNameInput;
    /**
     * hasProfilePic decides whether the media picker offers removal. It is set when a stored photo
     * decodes, on a completed upload or a failed removal, and cleared after a successful removal.
     */
    private boolean canUpdate, hasProfilePic = false;
    /**
     * Refreshed from the inputs by the text watcher, the focus listener and submitProfile.
     * chatUserName also forms the upload key and the local picture file name.
     */
    private String fullName, mobileNo, chatUserName;
    private LinearLayout mobileNoLayout, countryCodeLayout;
    private View rootView;
    private ImageView countryFlag;
    /**
     * Written by validateFullName just before it returns false; only read after a failed
     * validation.
     */
    private int fullNameErrorResId;
    private Button updateButton;
    private ProgressDialog progressDialog;
    private ConfirmDialog confirmDialog;
    private RelativeLayout profilePicLoading;
    private MediaPickerDialog mediaPickerDialog;
    /**
     * Path of the image being processed: the camera target, the gallery file, and then the path
     * the preview screen returns, which is the one uploaded.
     */
    private String imagePath;
    private TextInputLayout mobileNoInputLayout, fullNameLayout;
    /**
     * Shared by both inputs, so every edit re-runs the submit-button check.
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
            // Recomputes on every edit, including the setText calls made by populateFields.
            updateSubmitState();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the title here because the host reference is available this early, before any view
        // exists.
        hostActivity = (BaseActivity)activity;
        hostActivity.setTitle(R.string.title_edit_profile);
    }

    @Override
    public void onStart() {
        // Hides the host toolbar shadow if present. The onStop override sets it back to VISIBLE.
        super.onStart();
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity != null) {
            View toolbarShadow = activity.findViewById(R.id.vToolbarShadow);
            if(toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decodes a 50 by 50 copy of the stored photo only to learn whether a usable picture
        // exists; the bitmap itself is not kept.
        Bitmap bitmap = FileLimits.loadScaledBitmap(UserSession.getInstance().getUser
                (UserSession.getInstance().getUserId()).getProfilePhotoPath(), 50, 50);
        if(bitmap != null) {
            hasProfilePic = true;
        }
        // Read once; a null value would make the upload key end in "null".
        chatUserName = PreferenceStore.getInstance().getString("CHAT_SERVER_USER_NAME", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        rootView = inflater.inflate(R.layout.frg_edit_profile, null);
        initViews();
        // Listens on bus channel 8 with priority 1000, set up only after initViews so that
        // handlers find their views present.
        registerUploadListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getActivity(), "FrgEditProfile",
            new AnalyticsEvent.AnalyticsEventBuilder()
                    .setLabel(getString(R.string.anl_scr_edit_profile))
                    .build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(), "FrgEditProfile");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the controller's selected country to the user's saved country, so a pick left
        // unsaved in the country dialog does not carry over to other screens that share the
        // controller.
        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserId());
        LoginController controller = LoginController.getInstance();
        controller.setSelectedCountryIndex(controller.getCountryIndex(user.getCountryISOCode()));
    }

    private void registerUploadListener() {
        // Registered when the view is created and unregistered in onDestroyView. The two calls must stay
        // paired so events never reach a fragment whose views are gone.
        EventBus.getInstance().forEvent(8).register(this, 1000);
    }

    private void unregisterUploadListener() {
        EventBus.getInstance().forEvent(8).unregister(this);
    }

    private void initViews() {
        profilePicLoading = (RelativeLayout) rootView.findViewById(R.id.rlProfilePicLoading);
        profileImage = (CircleImageView) rootView.findViewById(R.id.ivProfile);
        profileImage.setOnClickListener(this);
        // Platform vector drawables need API 21; earlier devices inflate the icon through
        // VectorDrawableCompat.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_settings_profile, null);
            profileImage.setBackground(drawable);
        } else {
            profileImage.setBackgroundResource(R.drawable.ic_settings_profile);
        }
        rootView.findViewById(R.id.btnUpdatePhoto).setOnClickListener(this);
        mobileNoLayout = (LinearLayout) rootView.findViewById(R.id.llMobileNo);
        countryFlag = (ImageView) rootView.findViewById(R.id.ivCountryFlag);
        countryCodeText = (TextView) rootView.findViewById(R.id.tvCountryCode);
        countryCodeLayout = (LinearLayout) rootView.findViewById(R.id.llCountryCode);
        countryCodeLayout.setOnClickListener(this);
        mobileNoInput = (EditText) rootView.findViewById(R.id.etMobileNo);
        // Watchers are attached before populateFields, so filling the fields also sets the initial
        // button state.
        mobileNoInput.addTextChangedListener(textWatcher);
        fullNameInput = (EditText) rootView.findViewById(R.id.etFullName);
        fullNameInput.addTextChangedListener(textWatcher);
        ((com.dordavia.sling.ui.utils.views.EditText) fullNameInput)
                .focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs when focus leaves the name field. A non-empty invalid name shows the error
                // and returns early; an empty or valid name clears it. Emptiness is handled by the
                // disabled button instead.
                if(!hasFocus) {
                    fullName = fullNameInput.getText().toString();
                    if(!(fullName == null || fullName.isEmpty())) {
                        if(!validateFullName(fullName)) {
                            fullNameLayout.setError(getString(fullNameErrorResId));
                            return;
                        }
                    }
                    fullNameLayout.setError(null);
                }
            }
        };
        mobileNoInputLayout = (TextInputLayout) rootView.findViewById(R.id.tlMobileNo);
        fullNameLayout = (TextInputLayout) rootView.findViewById(R.id.tlFullName);
        // Must be found before populateFields, because the setText calls there fire the watcher,
        // which reads updateButton.
        updateButton = (Button) rootView.findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(this);
        // Fills the fields first, then loads the picture, then prepares a non-cancelable progress
        // dialog that submitProfile shows and the result events dismiss.
        populateFields();
        loadProfileImage();
        progressDialog = new ProgressDialog(rootView.getContext());
        progressDialog.setMessage(rootView.getContext().getString(
                R.string.str_progress_update_profile_msg));
        progressDialog.setCancelable(false);
    }

    private void populateFields() {
        // Leaves the country picker and the mobile field disabled; only the name field stays
        // editable.
        setFormEnabled(false);
        if(UserSession.getInstance().getUserId() != null) {
            UtterUser user =
                    UserSession.getInstance().getUser(UserSession.getInstance().getUserId());
            Country country = LoginController.getInstance().getCountries().get(LoginController
                    .getInstance().getCountryIndex(user.getCountryISOCode()));
            String contactNo = user.getContactNo();

            // With no stored number, the whole mobile row is hidden. The watcher then still sees
            // an empty mobile value, so the update button stays disabled.
            if(StringUtils.isEmpty(contactNo)) {
                mobileNoLayout.setVisibility(View.GONE);
            } else {
                mobileNoLayout.setVisibility(View.VISIBLE);
                // For India, the number is shown only if the stored value is 12 characters;
                // otherwise the field stays empty. Other countries always show it.
                if (!country.getISOCode().equals("IN")
                        || contactNo.length() == 12) {
                    // Strips the formatted calling code by its length. For example, if the
                    // formatted code is 3 characters, a stored 13-character number shows its last
                    // 10 characters.
                    int start = ToastUtils
                            .formatCallingCode(country.getCallingCode()).length();
                    mobileNoInput.setText(contactNo.substring(start,
                            user.getContactNo().length()));
                }
            }

            fullNameInput.setText(user.getFullName());
            // Flag and code come from the user's saved country, not from the controller's current
            // selection.
            countryFlag.setImageResource(country.getFlagResId());
            countryCodeText.setText(country.getCallingCode());
        }
    }

    private void loadProfileImage() {
        if(UserSession.getInstance().getUserId() != null) {
            UtterUser user =
                    UserSession.getInstance().getUser(UserSession.getInstance().getUserId());
            // Scales the stored photo to the nav-header width in both dimensions, then falls back
            // to a transparent placeholder when decoding fails.
            int dimen = (int) UtterApp.instance.getResources().getDimension(R.dimen
                    .profile_image_nav_header_width);
            Bitmap bitmap = FileLimits.loadScaledBitmap(user.getProfilePhotoPath(),
                    dimen, dimen);
            if(bitmap != null) {
                hasProfilePic = true;
            }

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(),
                        android.R.color.transparent);
            }
            profileImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the form's views, the media picker buttons and the confirm dialog's positive
        // button, all routed here by view id.
        switch (v.getId()) {
            case R.id.llCountryCode:
                CountryPickerDialog dialog = new CountryPickerDialog(getActivity());
                // The picker dialog updates the controller's selected index; on dismiss the flag
                // and code are re-read from it, whether or not anything was picked.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Country country = LoginController.getInstance().getCountries().get
                                (LoginController.getInstance().getSelectedCountryIndex());
                        countryFlag.setImageResource(country.getFlagResId());
                        countryCodeText.setText(country.getCallingCode());
                    }
                });
                dialog.show();
                break;
            case R.id.btnUpdate:
                submitProfile();
                break;
            case R.id.btnUpdatePhoto:
            case R.id.ivProfile:
                if(PermissionChecker.getInstance()
                        .hasStoragePermission(getActivity())) {
                    // Clicks are ignored while an upload or removal spinner is showing, so two
                    // picture operations never overlap.
                    if(profilePicLoading.getVisibility() != View.VISIBLE) {
                        showMediaPicker();
                    }
                } else {
                    if(getActivity() != null) {
                        ((BaseActivity) getActivity()).showPermissionRationale(
                                R.string.dlg_permissions_storage_rationale_edit_profile,
                                R.string.dlg_permissions_storage_settings_edit_profile);
                    }
                }
                break;
            case R.id.btnCaptureImage:
                Intent intent = new Intent(getActivity(), ScrCameraPreview.class);
                // A fresh temp path is stored before launch so the camera result, or its cancel
                // cleanup, can find the file.
                imagePath = FileUtils.newTempImagePath();
                intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                startActivityForResult(intent, 103);
                mediaPickerDialog.dismiss();
                break;
            case R.id.btnFromGallery:
                Intent galleryIntent =
                        new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images
                        .Media.EXTERNAL_CONTENT_URI);
                // Setting the type clears the intent's data URI; the chooser limits the pick to
                // images. The result returns with request code 102.
                galleryIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(galleryIntent,
                   getString(R.string.title_select_media))
                        , 102);
                mediaPickerDialog.dismiss();
                break;
            case R.id.btnRemovePhoto:
                mediaPickerDialog.dismiss();
                // The click arrives on the UI thread, so runOnUiThread runs at once and
                // confirmDialog is already assigned when the next line makes it non-cancelable.
                showRemovePhotoConfirm(R.string.dlg_msg_remove_photo, true);
                confirmDialog.setCancelable(false);
                break;
            case R.id.btnPositive:
                // 105 is the id the remove-photo confirm dialog is created with in
                // showRemovePhotoConfirm; a positive click with that tag dismisses it and starts
                // removal.
                switch ((int)v.getTag()) {
                    case 105:
                        confirmDialog.dismiss();
                        removeProfilePhoto();
                        break;
                }
        }
    }

    private void updateSubmitState() {
        // Trims both inputs; a value of only spaces counts as empty and disables the button.
        mobileNo = mobileNoInput.getText().toString().trim();
        fullName = fullNameInput.getText().toString().trim();
        if(StringUtils.isEmpty(mobileNo) || StringUtils.isEmpty(fullName)) {
            canUpdate = false;
            updateButton.setAlpha(0.5f);
        } else {
            canUpdate = true;
            updateButton.setAlpha(1.0f);
        }
        updateButton.setEnabled(canUpdate);
    }

    private void submitProfile() {
        boolean canSubmit = true;
        fullName = fullNameInput.getText().toString().trim();
        // Both checks always run, so the name and mobile errors can appear together; either
        // failure blocks the request.
        if(!validateFullName(fullName)) {
            canSubmit = false;
            fullNameLayout.setError(getString(fullNameErrorResId));
        }
        mobileNo = mobileNoInput.getText().toString().trim();
        if(!validateMobileNo(mobileNo)) {
            canSubmit = false;
            mobileNoInputLayout.setError(getString(R.string.error_invalid_mobile_no));
        }
        if(canSubmit) {
            // Shows the progress dialog; it stays up until onEvent gets a result event for this
            // request.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(progressDialog);
                }
            });
            LoginController controller = LoginController.getInstance();
            // Uses the controller's current selection, which the country dialog may have changed,
            // rather than the user's saved country.
            Country country = controller.getCountries().get(controller.getSelectedCountryIndex());
            // The stored number is the formatted calling code joined with the digits typed, the
            // reverse of the strip in populateFields.
            EditProfileDetails profileDetails = new EditProfileDetails(PreferenceStore.getInstance
                    ().getString("CHAT_SERVER_USER_NAME", ""),
                    country.getISOCode(),
                    ToastUtils
                    .formatCallingCode(countryCodeText.getText().toString()) + mobileNo,
                    fullName);
            LoginController.getInstance().updateProfile(profileDetails);
        }
    }

    public boolean validateFullName(String fullName) {
        // Accepts only the characters isValidNameChar allows. For example, "Ann Lee" passes, while
        // "Ann-Lee" fails at the hyphen. An empty string passes.
        int len = fullName.length();
        for(int i = 0; i < len; i++) {
            if(!(isValidNameChar(fullName.charAt(i)))) {
                fullNameErrorResId = R.string.error_invalid_full_name_format;
                return false;
            }
        }
        return true;
    }

    private boolean validateMobileNo(String mobileNo) {
        // Only digit-only input is matched against the country pattern. For example, "9876543210"
        // is accepted when the pattern is empty or matches the whole string, since String.matches
        // needs a full match. Any other input returns true from this method.
        if(StringUtils.isDigitsOnly(mobileNo)) {
            LoginController controller = LoginController.getInstance();
            Country country = controller.getCountries().get(controller.getSelectedCountryIndex());
            String mobileNoRegEx = country.getMobileNumberFormat();
            if(StringUtils.isEmpty(mobileNoRegEx) || mobileNo.matches(mobileNoRegEx)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean isValidNameChar(char c) {
        // Accepts a space, the character U+007F, and any Unicode letter or digit.
        return ((c == ' ') || (c == '\u007f') ||
                Character.isLetterOrDigit(c));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView.
        unregisterUploadListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity != null) {
            View toolbarShadow = activity.findViewById(R.id.vToolbarShadow);
            if(toolbarShadow != null) {
                toolbarShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int onEvent(int eventId, Object data) {
        // Each handler hops to the UI thread because bus events may arrive from another thread.
        // Codes 105, 106, 107, 93 and 94 are handled; any other event returns 3.
        switch (eventId) {
            case 105:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        // After a successful update, the host either reloads its data or, when
                        // finishAfterSave is set, finishes; the toast is shown in both cases.
                        if(!((ScrSettings)hostActivity).finishAfterSave) {
                            hostActivity.reloadData();
                        }
                        ToastUtils.showToast(getString(R.string.msg_profile_updated));
                        if(((ScrSettings)hostActivity).finishAfterSave) {
                            hostActivity.finish();
                        }
                    }
                });
                return 1;
            case 106:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_profile_update_failed);
                    }
                });
                return 1;
            case 107:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_user_does_not_exist);
                    }
                });
                // This case returns 2, while the other handled cases return 1.
                return 2;
            case 93:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.INFO, "FrgEditProfile", "Setting error null");
                        mobileNoInputLayout.setError(null);
                    }
                });
                return 1;
            case 94:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed only if shown, and the error is attached to the
                        // mobile field rather than shown in a dialog.
                        if(progressDialog != null && progressDialog.isShowing()) {
                            Logger.log(Log.INFO, "FrgEditProfile", "Dismissing dialog");
                            dismissDialog(progressDialog);
                        }
                        mobileNoInputLayout.setError(getString
                                (R.string.error_mobile_no_already_exists));
                    }
                });
                return 1;
        }
        return 3;
    }

    private void showErrorDialog(int errorId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Id 0 and a null listener give a single OK-button dialog whose clicks are not
                // routed back to this fragment.
                ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                        0, getString(errorId),
                        getString(R.string.dlg_btn_ok), true,
                        null);
                dialog.show();
            }
        });
    }

    private void setFormEnabled(boolean enabled) {
        // mobileNoInput is enabled twice and also made focusable or not, so a disabled field
        // cannot take focus either.
        countryCodeLayout.setEnabled(enabled);
        countryCodeText.setEnabled(enabled);
        mobileNoInput.setEnabled(enabled);
        mobileNoInput.setFocusable(enabled);
        mobileNoInputLayout.setEnabled(enabled);
        mobileNoInput.setEnabled(enabled);
    }

    private void showMediaPicker() {
        // A new dialog is built on every open so the remove option reflects the current
        // hasProfilePic.
        mediaPickerDialog = new MediaPickerDialog(getActivity());
        mediaPickerDialog.setContentView(R.layout.dlg_media_picker);

        View galleryClick = mediaPickerDialog.findViewById(R.id.btnFromGallery);
        galleryClick.setOnClickListener(this);

        View captureImageClick = mediaPickerDialog.findViewById(R.id.btnCaptureImage);
        captureImageClick.setOnClickListener(this);

        mediaPickerDialog.setCanceledOnTouchOutside(true);
        View divider = mediaPickerDialog.findViewById(R.id.vDiv);
        Button btnRemovePhoto = mediaPickerDialog.findViewById(R.id.btnRemovePhoto);
        // The remove button is hidden and unhooked when there is no picture, so a stale listener
        // cannot start a removal.
        if(hasProfilePic) {
            divider.setVisibility(View.VISIBLE);
            btnRemovePhoto.setVisibility(View.VISIBLE);
            btnRemovePhoto.setOnClickListener(this);
        } else {
            divider.setVisibility(View.GONE);
            btnRemovePhoto.setVisibility(View.GONE);
            btnRemovePhoto.setOnClickListener(null);
        }
        mediaPickerDialog.show();
    }

    private void showRemovePhotoConfirm(int resId, boolean cancelable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built with id 105 and this fragment as listener, which routes its positive
                // button back to onClick.
                confirmDialog = new ConfirmDialog(getActivity(),
                        105,
                        getString(resId),
                        getString(R.string.yes_cap),
                        getString(R.string.no_cap),
                        cancelable, ProfileEditFragment.this);
                confirmDialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 103 is the camera, 102 the gallery, and 104 the preview screen. The
        // camera and gallery both lead to the preview, and only the preview result starts an
        // upload.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 103:
                    openPhotoPreview();
                    break;
                case 104:
                    profilePicLoading.setVisibility(View.VISIBLE);
                    // The preview screen returns the path to upload, which replaces the camera or
                    // gallery path.
                    imagePath = data.getStringExtra("EXTRA_IMAGE_PATH");
                    LoginController.getInstance().cancelProfilePicRetry();
                    ProfilePicUploadListener picUploadListener = new ProfilePicUploadListener();
                    // Any pending picture retry is cancelled first, so a retry does not race this
                    // upload. The file goes to the upload prefix plus chatUserName.
                    int id = TransferManager.getInstance().upload(imagePath, TransferManager
                            .getInstance().getUploadPrefix() + chatUserName, picUploadListener,
                            null);
                    // An id of -1 means the upload was not started, so the listener's failure
                    // branch runs directly to hide the spinner and report the failure.
                    if(id == -1) {
                        picUploadListener.onStateChanged(-1, TransferState.FAILED);
                    }
                    break;
                case 102:
                    Uri selectedMedia = data.getData();
                    // The gallery URI is resolved to a file path; an empty result or a missing
                    // file stops with a toast before the preview opens.
                    imagePath = AudioRecorder.getPathFromUri(getContext(), selectedMedia);

                    if(StringUtils.isEmpty(imagePath)) {
                        ToastUtils.showToast(getString(R.string.
                                        error_something_went_wrong), Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    }
                    File file = new File(imagePath);
                    if(!file.exists()) {
                        ToastUtils.showToast(getString(R.string.
                                        msg_file_does_not_exist), Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    }

                    openPhotoPreview();
                    break;
            }
        } else if(resultCode == Activity.RESULT_CANCELED) {
            // A cancelled camera capture deletes the temp file prepared in onClick. Cancelled
            // gallery or preview results leave files alone.
            if(requestCode == 103) {
                File captured = new File(imagePath);
                captured.delete();
            }
        }
    }

    private void openPhotoPreview() {
        Intent intent = new Intent(getActivity(),
                ScrAddProfileImagePreview.class);
        // Passes the current imagePath under the extra "mediaPath"; the result returns under
        // requestCode 104.
        intent.putExtra("mediaPath", imagePath);
        startActivityForResult(intent, 104);
    }

    private void removeProfilePhoto() {
        // The spinner also blocks new picker clicks until the deletion result arrives.
        profilePicLoading.setVisibility(View.VISIBLE);
        LoginController.getInstance().cancelProfilePicRetry();
        UiHandler handler = new UiHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Deletes the same key the upload writes, the upload prefix plus chatUserName.
                final boolean deleted = FileOps.deleteFile(TransferManager.getInstance()
                        .getUploadPrefix() + chatUserName);
                // The spinner is hidden whether or not the delete succeeded.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profilePicLoading.setVisibility(View.GONE);
                    }
                });
                // On success, the picture is blanked and the local photo and temp file are
                // removed. The controller is then told the user has no picture, with value 0.
                if(deleted) {
                    hasProfilePic = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setImageBitmap(BitmapFactory.decodeResource
                                    (getResources(),
                                            android.R.color.transparent));
                            ToastUtils.showToast(getString(R.
                                    string.msg_profile_pic_removed));
                        }
                    });
                    imagePath = null;
                    if(UserSession.getInstance().getUserId() != null) {
                        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance
                                ().getUserId());
                        // The notification on channel 8 with code 103 is posted only when a local
                        // photo path was recorded.
                        if(user.getProfilePhotoPath() != null) {
                            File photo = new File(user.getProfilePhotoPath());
                            if(photo.exists()) {
                                photo.delete();
                            }
                            NotificationHelper.post(8,
                                    103,
                                    user.getId());
                        }
                    }
                    // Removes whatever file exists at the path newTempImagePath returns, if any.
                    File temp = new File(FileUtils.newTempImagePath());
                    if(temp.exists()) {
                        temp.delete();
                    }
                    LoginController.getInstance().updateProfilePic(new UpdateUserProfilePic
                            (UserSession.getInstance().getUserId(),
                                    0));
                } else {
                    // A failed delete keeps the picture, so removal stays offered in the picker.
                    hasProfilePic = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getString(R.
                                    string.msg_profile_pic_remove_failed));
                        }
                    });
                }
            }
        });
    }

    /**
     * Inner class, so it reads the fragment's imagePath, views and chatUserName when a transfer
     * state arrives.
     */
    private class ProfilePicUploadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:

                    try {
                        Logger.log(Log.INFO, "S3ProfilePictureUploadListener: " +
                                "Profile Picture Uploaded.");
                        // The stored flag records the upload result: true here, false on failure
                        // or error.
                        PreferenceStore.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);
                        profilePicLoading.setVisibility(View.GONE);
                        int dimen = (int) UtterApp.instance.getResources().getDimension(R
                                .dimen.profile_photo_width);
                        // Scaled to the profile photo width. The shown image changes only if the
                        // uploaded file decodes.
                        Bitmap bitmap = FileLimits.loadScaledBitmap(imagePath, dimen, dimen);
                        if (bitmap != null) {
                            profileImage.setImageBitmap(bitmap);
                            hasProfilePic = true;
                        }
                        ToastUtils.showToast(UtterApp.instance.getString(R.string.msg_profile_pic_updated));
                        UtterUser user = UserSession.getInstance().getUser(UserSession
                                .getInstance().getUserId());

                        try {
                            // Copies the uploaded file into the profile picture folder under
                            // chatUserName, then deletes the temp file. A failure is only logged,
                            // and the steps after it still run.
                            byte[] bytes = AudioFileCleaner.readBytes(imagePath);
                            String path = FileUtils.getProfilePicDir() + File.separator + chatUserName;
                            AudioFileCleaner.writeBytes(path, bytes, false);
                            AudioFileCleaner.deleteFile(imagePath);
                        } catch (IOException e) {
                            Logger.log(Log.INFO, "S3ProfilePictureUploadListener: " +
                                    "Moving from temp location to actual location failed.");
                        }

                        // Reports that the user now has a picture, with value 1, mirroring the 0
                        // sent by removeProfilePhoto.
                        LoginController.getInstance().updateProfilePic(new UpdateUserProfilePic
                                (UserSession.getInstance().getUserId(),
                                        1));
                        NotificationHelper.post(8,
                                103,
                                user.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CANCELED:
                    Logger.log(Log.INFO, "S3ProfilePictureUploadListener: " +
                            "Profile Picture Upload Cancelled.");
                    break;
                // Also reached directly from onActivityResult when the upload id is -1.
                case FAILED:
                    try {
                        Logger.log(Log.INFO, "S3ProfilePictureUploadListener: " +
                                "Profile Picture Upload Failed.");
                        ToastUtils.showToast(UtterApp.instance.getString(R.string.
                                msg_profile_pic_update_failed));
                        PreferenceStore.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
                        profilePicLoading.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

        @Override
        public void onError(int id, Exception ex) {
            // Unlike FAILED, this path leaves the spinner alone, shows no toast, and schedules a
            // retry, which a later upload or removal cancels.
            Logger.log(Log.DEBUG, "S3ProfilePictureUploadListener:onError");
            PreferenceStore.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED",
                    false);
            LoginController.getInstance().scheduleProfilePicRetry();
        }
    }
}
