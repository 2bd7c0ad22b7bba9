/*
 * Records voice notes and resolves picked media URIs to file paths. The recorder and its file path
 * live in the singleton and are guarded by its lock. startRecording ends any running recording
 * first; stopRecording returns the finished file; fail releases the recorder and deletes its file.
 * getPathFromUri is static and does not touch the recording state.
 */
package com.dordavia.sling.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.FileUtils;
import com.shared.core.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the learner's voice notes into the chat's sent-audio folder, and finds the file behind
 * a picked media URI. A recording that fails posts 256 on channel 8 when asked to.
 */
public final class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private static final AudioRecorder instance = new AudioRecorder();

    /**
     * recorder and filePath are set together and both null when idle.
     */
    private MediaRecorder recorder;
    private String filePath;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return instance;
    }

    public synchronized void startRecording(final boolean notifyOnError) {
        // A recording still running is stopped and its file kept, but its path is dropped here.
        stopRecording();
        filePath = FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.AUDIO);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            // Errors during recording call fail, which takes the same lock as start and stop.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    fail("error " + what + "/" + extra, notifyOnError);
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Setup errors, such as a missing microphone permission, release the recorder and
            // delete the half-made file.
            fail(e.getMessage(), notifyOnError);
        }
    }

    /** Ends the recording; its file's path, or null when nothing was recorded. */
    public synchronized String stopRecording() {
        if (recorder == null) {
            return null;
        }
        String path = filePath;
        try {
            // stop throws when no audio was captured yet, so that case deletes the file and
            // returns null.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio arrived: the file holds nothing usable.
            new File(path).delete();
            path = null;
        }
        // Released whether or not stop succeeded, leaving the instance idle for the next start.
        recorder.release();
        recorder = null;
        filePath = null;
        return path;
    }

    private synchronized void fail(String reason, boolean notify) {
        Logger.log(Log.ERROR, TAG, "Recording failed: " + reason);
        // After stopRecording has cleared the recorder, a late error only logs and notifies.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            new File(filePath).delete();
            filePath = null;
        }
        if (notify) {
            NotificationHelper.post(8, 256, null);
        }
    }

    /** The file a picked media URI stands for; content without a file is copied to the cache. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File URIs already name a path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Tries the provider's DATA column first and uses the first row when it is non-null.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Otherwise the content is copied into the cache under a name taken from the current
        // millisecond; the copy is not removed here.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // Copies in chunks of 8192 bytes until read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Logger.log(Log.ERROR, TAG, "getPathFromUri " + uri + " : " + e.getMessage());
            return null;
        }
    }
}
