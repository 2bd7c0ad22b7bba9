/*
 * Captures one still with the android.hardware.Camera API. The camera is opened in onResume once
 * the CAMERA permission is granted and released in onPause, while the preview surface arrives
 * separately through the SurfaceHolder callbacks. startPreview is called from both paths and does
 * nothing until both the camera and the surface exist. A capture tap writes the picture's JPEG
 * bytes to imagePath, then either finishes or chains to ScrAddCaption and passes that screen's
 * result through.
 */
package com.dordavia.sling.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.AudioFileCleaner;
import com.dordavia.sling.util.ToastUtils;
import com.shared.core.logging.Logger;

import java.io.IOException;

/**
 * Takes a photo and writes it as JPEG to EXTRA_IMAGE_PATH. With EXTRA_SHOW_CAPTION_SCREEN the photo
 * goes on to ScrAddCaption and its answer (EXTRA_IMAGE_PATH, EXTRA_CAPTION) is handed back;
 * otherwise RESULT_OK carries EXTRA_IMAGE_PATH. Without the camera the screen ends cancelled.
 */
public class ScrCameraPreview extends BaseActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "ScrCameraPreview";
    /**
     * REQUEST_CAMERA is matched in onRequestPermissionsResult and REQUEST_CAPTION in
     * onActivityResult.
     */
    private static final int REQUEST_CAMERA = 4;
    private static final int REQUEST_CAPTION = 1;

    private String imagePath;
    private boolean showCaptionScreen;
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only between a successful open and the next onPause.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_camera_preview);
        imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        showCaptionScreen = getIntent().getBooleanExtra("EXTRA_SHOW_CAPTION_SCREEN", false);
        SurfaceView preview = new SurfaceView(this);
        ((FrameLayout) findViewById(R.id.flCameraPreview)).addView(preview);
        // surfaceHolder is set later by surfaceCreated; until then startPreview returns early.
        preview.getHolder().addCallback(this);
        findViewById(R.id.btnCapture).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because the permission can be revoked while the screen is in the
        // background.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The permission prompt itself pauses and resumes this activity; a refusal is handled
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Released on every pause so the device camera is free while this screen is hidden;
            // onResume opens it again.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted, the camera opens in the onResume that follows.
        if (requestCode == REQUEST_CAMERA && (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // An interrupted request leaves grantResults empty and is treated like a refusal, so
            // the screen ends cancelled with no data.
            finishWith(RESULT_CANCELED, null);
        }
    }

    private void openCamera() {
        // Keeps a second open from happening if onResume runs again without a pause in between.
        if (camera != null) return;
        try {
            // Camera.open() returns null on a device without a back-facing camera and throws if
            // the camera is busy or disabled.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.log(Log.ERROR, TAG, "Camera.open: " + e.getMessage());
        }
        // Covers both failures, because camera is still null after the catch.
        if (camera == null) {
            ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            finishWith(RESULT_CANCELED, null);
            return;
        }
        startPreview();
    }

    private void startPreview() {
        // Whichever of openCamera or surfaceCreated runs second is the one that actually starts
        // the preview.
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.log(Log.ERROR, TAG, "startPreview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview starts again on the changed surface.
        if (camera != null) camera.stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps later startPreview calls from binding the camera to a
        // destroyed surface.
        surfaceHolder = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCapture) {
            if (camera == null) return;
            // Disabled so a second tap cannot call takePicture while a capture is in progress; it
            // is never enabled again because every outcome below ends or leaves this screen.
            v.setEnabled(false);
            camera.takePicture(null, null, this);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera taken) {
        try {
            // If the write fails, the screen ends cancelled and returns no path.
            AudioFileCleaner.writeBytes(imagePath, data, false);
        } catch (IOException e) {
            Logger.log(Log.ERROR, TAG, "onPictureTaken: " + e.getMessage());
            ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            finishWith(RESULT_CANCELED, null);
            return;
        }
        Intent result = new Intent();
        result.putExtra("EXTRA_IMAGE_PATH", imagePath);
        if (showCaptionScreen) {
            // putExtras passes EXTRA_IMAGE_PATH along. With EXTRA_IS_VIDEO and
            // EXTRA_COMPRESSED_IMAGE_PATH both absent, ScrAddCaption treats the file as a photo
            // and sends it as written.
            startActivityForResult(new Intent(this, ScrAddCaption.class).putExtras(result), REQUEST_CAPTION);
        } else {
            finishWith(RESULT_OK, result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The caption screen's code and data pass straight through. A cancel there also cancels
        // here and still carries the path of the file to delete.
        if (requestCode == REQUEST_CAPTION) finishWith(resultCode, data);
    }

    private void finishWith(int resultCode, Intent data) {
        // setResult must come before finish, or the caller would not receive the result.
        setResult(resultCode, data);
        finish();
    }
}
