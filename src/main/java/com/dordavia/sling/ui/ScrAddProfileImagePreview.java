package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.FileLimits;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ToastUtils;

/**
 * Shows the picture chosen for the profile ("mediaPath"). Done writes it, scaled down to the
 * profile picture's size, to FileUtils.newTempImagePath() and hands that path back as
 * EXTRA_IMAGE_PATH; the picked file itself is left alone.
 */
public class ScrAddProfileImagePreview extends BaseActivity {

    /** Smallest side, in pixels, the saved picture keeps. */
    private static final int PICTURE_SIZE = 512;

    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_add_profile_image_preview);
        picture = FileLimits.loadScaledBitmap(getIntent().getStringExtra("mediaPath"), PICTURE_SIZE, PICTURE_SIZE);
        if (picture == null) {
            ToastUtils.showToast(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(picture);
        findViewById(R.id.btnDone).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                String path = FileUtils.newTempImagePath();
                if (!FileUtils.saveJpeg(picture, path, 90)) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_PATH", path));
                finish();
                break;
            case R.id.btnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
