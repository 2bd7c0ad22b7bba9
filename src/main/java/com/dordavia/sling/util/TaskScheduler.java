package com.dordavia.sling.util;

import android.content.Context;
import android.util.Log;

import com.dordavia.sling.data.DownloadQueue;
import com.dordavia.sling.data.ScriptStore;
import com.dordavia.sling.model.DownloadFile;
import com.shared.core.logging.Logger;

/** Sets the app's background work up again, e.g. after the database was upgraded. */
public final class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * Puts the bot downloads back in order: downloads cut off by the update go back to pending and
     * the packages of scripts marked for download again are queued; the next download run takes
     * them.
     */
    public static void schedule(Context context) {
        int reset = DownloadQueue.getInstance().resetStarted();
        int queued = 0;
        for (String scriptName : ScriptStore.getInstance().takeRedownloads()) {
            DownloadQueue.getInstance().add(new DownloadFile(-1, FileUtils.getFileName(scriptName, false), 0));
            queued++;
        }
        Logger.log(Log.DEBUG, "TaskScheduler", "Downloads reset : " + reset + ", queued : " + queued);
    }
}
