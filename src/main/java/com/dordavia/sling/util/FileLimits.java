package com.dordavia.sling.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Sizes of the files and pictures the app sends and shows. */
public final class FileLimits {

    /** The largest file the chat sends: 16 MB. */
    public static final long MAX_FILE_SIZE = 16L * 1024 * 1024;

    private FileLimits() {
    }

    /**
     * The picture at the path, decoded at a power-of-two fraction of its size that is still at
     * least width x height (a 4000 x 3000 photo asked for 500 x 500 comes out 1000 x 750); null
     * when the path is null or holds no picture.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        if (path == null || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
