package com.dordavia.sling.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reading, writing and removing the app's local files (recordings, pictures, logs). */
public final class AudioFileCleaner {

    private AudioFileCleaner() {
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static byte[] readBytes(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    throw new IOException("Unexpected end of " + path);
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    /** Writes the bytes to the file, creating its directory; append adds them to what is there. */
    public static void writeBytes(String path, byte[] bytes, boolean append) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** Deletes the file if there is one; true when it is gone. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /** A short account of a path for the log, e.g. "/data/x/Logs (directory, 0 entries)". */
    public static String describePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return path + " (missing)";
        }
        if (file.isDirectory()) {
            String[] entries = file.list();
            return path + " (directory, " + (entries == null ? 0 : entries.length) + " entries)";
        }
        return path + " (file, " + file.length() + " bytes)";
    }
}
