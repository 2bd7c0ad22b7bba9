package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.util.FileLimits;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ToastUtils;

/**
 * Shows the photo or video at EXTRA_IMAGE_PATH (EXTRA_IS_VIDEO) with a caption field. Send hands
 * back EXTRA_IMAGE_PATH, EXTRA_CAPTION and EXTRA_IS_VIDEO. A photo given with
 * EXTRA_COMPRESSED_IMAGE_PATH (one picked from the gallery) is sent as a smaller JPEG copy written
 * there, so the user's own file is never the one sent or deleted. Back cancels, handing back the
 * path of the file this screen leaves behind for the caller to delete.
 */
public class ScrAddCaption extends BaseActivity {

    /** Longest side, in pixels, of a compressed photo. */
    private static final int COMPRESSED_SIZE = 1280;

    private String imagePath;
    private String compressedPath;
    private boolean isVideo;
    private EditText captionInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_add_caption);
        imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        compressedPath = getIntent().getStringExtra("EXTRA_COMPRESSED_IMAGE_PATH");
        isVideo = getIntent().getBooleanExtra("EXTRA_IS_VIDEO", false);
        captionInput = findViewById(R.id.etCaption);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap preview = isVideo
                ? ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Images.Thumbnails.MINI_KIND)
                : FileLimits.loadScaledBitmap(imagePath, metrics.widthPixels, metrics.heightPixels);
        ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(preview);
        findViewById(R.id.ivSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.ivSend) {
            super.onClick(v);
            return;
        }
        String path = imagePath;
        if (!isVideo && compressedPath != null) {
            if (!compress(imagePath, compressedPath)) {
                ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                return;
            }
            path = compressedPath;
        }
        Intent result = new Intent();
        result.putExtra("EXTRA_IMAGE_PATH", path);
        result.putExtra("EXTRA_CAPTION", captionInput.getText().toString().trim());
        result.putExtra("EXTRA_IS_VIDEO", isVideo);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("EXTRA_IMAGE_PATH", compressedPath != null ? compressedPath : imagePath);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    private static boolean compress(String from, String to) {
        Bitmap bitmap = FileLimits.loadScaledBitmap(from, COMPRESSED_SIZE, COMPRESSED_SIZE);
        return bitmap != null && FileUtils.saveJpeg(bitmap, to, 80);
    }
}
