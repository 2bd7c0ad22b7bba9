package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

import java.io.File;

/** Where bot packages live: in the storage bucket and on the device. */
public final class BotPaths {

    private BotPaths() {
    }

    /** The directory bot packages are unpacked into; created when missing. */
    public static String getBotsDirectory() {
        File dir = new File(UtterApp.appDataPath, "bots");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The local file of a bot script or media file, by its file name. */
    public static String getBotPath(String fileName) {
        return getBotsDirectory() + File.separator + fileName;
    }

    /** The local path of a downloaded package file, e.g. ("basics", ".zip") gives bots/basics.zip. */
    public static String getLocalPath(String packageName, String extension) {
        return getBotPath(packageName + extension);
    }

    /** The key of a bot package in the storage bucket. */
    public static String getRemotePath(String packageName) {
        return "bots/" + packageName + ".zip";
    }
}
