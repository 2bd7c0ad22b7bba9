package com.dordavia.sling.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.user.UserSession;
import com.shared.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's directories and file operations. */
public final class FileUtils {

    /** Kinds of media a bot package or a chat message carries. */
    public enum MediaType {
        AUDIO, IMAGE, VIDEO
    }

    /** Whether a chat message's media was sent by the user or received. */
    public enum MediaDirection {
        SENT, RECEIVED
    }

    private FileUtils() {
    }

    /** The shared-storage folder older versions kept their scripts and logs in. */
    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "BetterPlace";
    }

    /** Where the logs live now: in the app's own storage. */
    public static String getLogsRoot() {
        return new File(UtterApp.appDataPath, "logs").getAbsolutePath();
    }

    /** Bot packages are unpacked flat into the bots directory, so their media live there too. */
    public static String getMediaDir() {
        return BotPaths.getBotsDirectory();
    }

    /** The directory of a user's profile picture; the picture file is named after the user id. */
    public static String getProfilePhotoDir(String userId) {
        return UtterApp.appDataPath + File.separator + "profile_pictures" + File.separator + userId;
    }

    /** The signed-in user's profile picture directory. */
    public static String getProfilePicDir() {
        return getProfilePhotoDir(UserSession.getInstance().getUserId().toLowerCase());
    }

    /** Where a user's profile picture is downloaded to before it is copied into the user's directory. */
    public static String getTempProfilePicPath(String userId) {
        return UtterApp.appContext.getCacheDir() + File.separator + "profile_pic_download_" + userId;
    }

    /** Where a picture taken or picked for the profile is kept until it is uploaded. */
    public static String newTempImagePath() {
        return UtterApp.appContext.getCacheDir() + File.separator + "profile_pic_capture.jpg";
    }

    /** A new local file for media the user is about to send, e.g. ".../chat_media/sent/image/1700000000000.jpg". */
    public static String getMediaFilePath(MediaDirection direction, MediaType type) {
        String extension = type == MediaType.AUDIO ? ".m4a" : type == MediaType.VIDEO ? ".mp4" : ".jpg";
        return getMediaFilePath(direction, type, System.currentTimeMillis() + extension);
    }

    /** Where a chat message's media lives on the device: its file name in the folder of its direction and type. */
    public static String getMediaFilePath(MediaDirection direction, MediaType type, String mediaPath) {
        File dir = new File(UtterApp.appDataPath, "chat_media" + File.separator + direction.name().toLowerCase()
                + File.separator + type.name().toLowerCase());
        dir.mkdirs();
        return new File(dir, getFileName(mediaPath, true)).getAbsolutePath();
    }

    /**
     * The last segment of a path or URL, e.g. ("bots/basics.zip", false) gives "basics". With the
     * extension it is also the media path a chat message carries for a local file and its storage
     * key: a finished upload stores the file's name, and downloads ask the bucket for that.
     */
    public static String getFileName(String path, boolean withExtension) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** Writes the picture to the path as a JPEG of the quality (0-100); false when it can't. */
    public static boolean saveJpeg(Bitmap picture, String path, int quality) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.log(Log.ERROR, "FileUtils", "saveJpeg: " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves the files (and directories) into the destination directory, copying where a rename
     * can't, e.g. from the shared storage into the app's own.
     */
    public static void moveFiles(String destination, File[] files) throws IOException {
        File dir = new File(destination);
        dir.mkdirs();
        for (File file : files) {
            File target = new File(dir, file.getName());
            if (file.renameTo(target)) {
                continue;
            }
            if (file.isDirectory()) {
                moveFiles(target.getAbsolutePath(), file.listFiles());
            } else {
                copy(new FileInputStream(file), target);
            }
            file.delete();
        }
    }

    /**
     * Unpacks a zip into the directory, each file under its own name (the folders inside the zip
     * are not recreated). Returns the entries unpacked as named in the zip, e.g. "audio/intro.mp3";
     * an unreadable zip gives what was unpacked before the error.
     */
    public static ArrayList<String> unzip(String zipPath, String destination) {
        ArrayList<String> entries = new ArrayList<>();
        new File(destination).mkdirs();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String name = getFileName(entry.getName(), true);
                    copyOpen(zip, new File(destination, name));
                    entries.add(entry.getName());
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Logger.log(Log.ERROR, "FileUtils", "unzip " + zipPath + " : " + e.getMessage());
        }
        return entries;
    }

    private static void copy(InputStream in, File target) throws IOException {
        try {
            copyOpen(in, target);
        } finally {
            in.close();
        }
    }

    private static void copyOpen(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            out.close();
        }
    }
}
