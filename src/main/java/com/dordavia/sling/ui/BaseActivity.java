package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.PermissionChecker;

/**
 * The app's activities: fragments in a container, dialogs, the keyboard and the runtime
 * permissions. Dialog buttons carry the dialog's number as their tag (see ConfirmDialog); the
 * permission dialogs use 1111-1116, and subclasses pass the clicks they leave alone to onClick here.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /** Request codes: the permissions the screen needs (1), storage (2), recording (3). */
    private static final int REQUEST_REQUIRED = 1;
    private static final int REQUEST_STORAGE = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;

    private static final int DIALOG_REQUIRED_RATIONALE = 1111;
    private static final int DIALOG_REQUIRED_SETTINGS = 1112;
    private static final int DIALOG_STORAGE_RATIONALE = 1113;
    private static final int DIALOG_STORAGE_SETTINGS = 1114;

    /** Recording refused once: why it is needed (1115); refused for good: the way to the settings (1116). */
    protected ConfirmDialog recordPermissionDialog;
    protected ConfirmDialog permissionSettingsDialog;

    private ConfirmDialog permissionDialog;
    private boolean permissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordPermissionDialog = new ConfirmDialog(this, 1115,
                getString(R.string.dlg_permissions_record_audio_rationale), getString(R.string.dlg_btn_ok),
                getString(R.string.btn_cancel), true, this);
        permissionSettingsDialog = new ConfirmDialog(this, 1116,
                getString(R.string.dlg_permissions_record_audio_settings), getString(R.string.btn_settings),
                getString(R.string.btn_cancel), true, this);
    }

    /** Shows the fragment in the container; Back brings back what was there. */
    public void showFragment(Fragment fragment, int containerId) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
                .addToBackStack(null).commit();
    }

    /** Puts the fragment in the container in place of what it holds. */
    public void replaceFragment(Fragment fragment, int containerId) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /** Lays the fragment over what the container holds; Back takes it away. */
    public void addFragment(Fragment fragment, int containerId) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment)
                .addToBackStack(null).commit();
    }

    /** Empties the container and the back stack. */
    public void clearFragments(int containerId) {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = manager.findFragmentById(containerId);
        if (fragment != null) manager.beginTransaction().remove(fragment).commitNow();
    }

    /** Builds the views of the shown fragment again, from the data as it is now. */
    public void reloadData() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    /** Shows the dialog unless it is showing; the fragments' showDialog too. */
    public static void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view.requestFocus() && manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks for the permissions the screen needs (PermissionChecker.hasRequiredPermissions: storage,
     * request 1); once refused for good it shows the way to the settings instead. Nothing happens while a
     * request or a permission dialog is open, so calling this from onResume asks once.
     */
    public void openPermissionScreen() {
        if (permissionRequested || (permissionDialog != null && permissionDialog.isShowing())) return;
        if (PermissionChecker.getInstance().isBlocked(PermissionChecker.STORAGE_PERMISSIONS[0])) {
            showPermissionDialog(DIALOG_REQUIRED_SETTINGS, R.string.dlg_permissions_required_settings);
        } else {
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, PermissionChecker.STORAGE_PERMISSIONS, REQUEST_REQUIRED);
        }
    }

    /**
     * Explains why the storage permission is needed, OK asking for it; once it is refused for good,
     * the settings text instead, OK opening the app settings.
     */
    public void showPermissionRationale(int rationaleResId, int settingsResId) {
        if (PermissionChecker.getInstance().isBlocked(PermissionChecker.STORAGE_PERMISSIONS[0])) {
            showPermissionDialog(DIALOG_STORAGE_SETTINGS, settingsResId);
        } else {
            showPermissionDialog(DIALOG_STORAGE_RATIONALE, rationaleResId);
        }
    }

    private void showPermissionDialog(int dialogId, int messageResId) {
        boolean settings = dialogId == DIALOG_REQUIRED_SETTINGS || dialogId == DIALOG_STORAGE_SETTINGS;
        permissionDialog = new ConfirmDialog(this, dialogId, getString(messageResId),
                getString(settings ? R.string.btn_settings : R.string.dlg_btn_ok), getString(R.string.btn_cancel),
                false, this);
        permissionDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionChecker checker = PermissionChecker.getInstance();
        checker.onRequestResult(this, permissions, grantResults);
        if (requestCode == REQUEST_REQUIRED) {
            permissionRequested = false;
            if (!checker.hasRequiredPermissions(this)) {
                boolean blocked = checker.isBlocked(PermissionChecker.STORAGE_PERMISSIONS[0]);
                showPermissionDialog(blocked ? DIALOG_REQUIRED_SETTINGS : DIALOG_REQUIRED_RATIONALE,
                        blocked ? R.string.dlg_permissions_required_settings : R.string.dlg_permissions_required_rationale);
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO && !checker.hasRecordAudioPermission(this)
                && !checker.isRecordAudioPermissionBlocked()) {
            showDialog(recordPermissionDialog);
        }
    }

    /** OK on the permission dialogs opened here; their Cancel only closes them. */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btnPositive || !(v.getTag() instanceof Integer)) return;
        switch ((int) v.getTag()) {
            case DIALOG_REQUIRED_RATIONALE:
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, PermissionChecker.STORAGE_PERMISSIONS, REQUEST_REQUIRED);
                break;
            case DIALOG_STORAGE_RATIONALE:
                ActivityCompat.requestPermissions(this, PermissionChecker.STORAGE_PERMISSIONS, REQUEST_STORAGE);
                break;
            case DIALOG_REQUIRED_SETTINGS:
            case DIALOG_STORAGE_SETTINGS:
                PermissionChecker.getInstance().openAppSettings(this);
                break;
        }
    }
}
