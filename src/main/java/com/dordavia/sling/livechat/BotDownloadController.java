/*
 * Downloads bot bundles as zip files through TransferManager, unzips them and registers the
 * extracted scripts and media with their stores. Names are queued in DownloadQueue, and
 * downloadNext starts the next entry through a DownloadTask. That task's transfer id keys the
 * activeFiles entry that onStateChanged looks up when TransferManager reports completion or
 * failure. A completed zip goes to an UnzipTask, which records the result and calls downloadNext
 * again, chaining one download after another. Failed zips are counted per DownloadFile; after
 * three failures another failed file with tries left is started instead.
 */
package com.dordavia.sling.livechat;

import android.util.Log;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.shared.core.logging.Logger;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.data.DownloadQueue;
import com.dordavia.sling.data.MediaStore;
import com.dordavia.sling.data.ScriptStore;
import com.dordavia.sling.enums.DownloadStatus;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.util.BotPaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiHandler;
import com.dordavia.sling.model.DownloadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BotDownloadController implements TransferListener {

    private final static BotDownloadController instance = new BotDownloadController();
    /**
     * Keyed by DownloadFile, so matching failures to files depends on how DownloadFile defines
     * equals and hashCode.
     */
    HashMap<DownloadFile, Integer> failureCounts = new HashMap<>();
    /**
     * Replaced on every downloadNext call. The internal calls pass null, so a caller's callback is
     * cleared after the first completion or failure it hears about.
     */
    DownloadCallback callback;
    private UiHandler downloadHandler = new UiHandler();
    private UiHandler unzipHandler = new UiHandler();
    /**
     * Maps a transfer id to the file being downloaded; DownloadTask adds entries once
     * TransferManager returns an id, and completion removes them.
     */
    private SparseArray<DownloadFile> activeFiles = new SparseArray<>();

    public static BotDownloadController getInstance() {
        return instance;
    }

    public void downloadAll(ArrayList<String> fileNames) {
        for (String fileName : fileNames) {
            enqueue(fileName);
        }
        downloadNext(null);
    }

    public void download(String fileName) {
        enqueue(fileName);
        downloadNext(null);
    }

    /**
     * Queued with id -1 because no transfer exists yet, and with type 0 because queued entries are
     * zips.
     */
    private void enqueue(String fileName) {
        //create a new pending file entry
        DownloadQueue.getInstance().add(new DownloadFile(-1, fileName, 0));
    }

    public boolean downloadNext(DownloadCallback aCallback) {
        callback = aCallback;
        DownloadFile file = DownloadQueue.getInstance().getNext();
        boolean isQEmpty = file == null;
        if (!isQEmpty) {
            // When the next entry has already failed three times, it is swapped for a failed file
            // with tries left. With counts A=3 and B=1 and A next in the queue, B is started; if
            // none is left, startDownload gets null and does nothing.
            if (!shouldRetry(file)) {
                file = pickRetryFile();
            }
            startDownload(file);
        } else {
            Logger.log(Log.DEBUG, "BotDownloadController", "Nothing to download In Q");
        }
        // Returns true when the queue had nothing to give, which UnzipTask uses to detect the end
        // of the downloads.
        return isQEmpty;
    }

    private void startDownload(DownloadFile file) {
        if (file == null) {
            return;
        }
        String fileName = file.getName();
        String url = BotPaths.getRemotePath(fileName);
        String zipPath = BotPaths.getLocalPath(fileName, ".zip");
        File zipWithSamePath = new File(zipPath);
        // A leftover zip at the target path is removed first so the transfer writes a fresh file
        // and the unzip step does not read an older one.
        if (zipWithSamePath.exists()) {
            zipWithSamePath.delete();
        }
        Logger.log(8, "BotDownloadController", "Downloading : " + fileName);
        // Always posted with type 0, so files started here are tracked as zips.
        downloadHandler.post(new DownloadTask(url, zipPath, 0, this));
    }

    /**
     * Called when a zip file is downloaded successfully
     */
    private void onDownloaded(int downloadId, String fileName) {
        Logger.log(8, "BotDownloadController", "Downloaded : " + fileName);
        unzipHandler.post(new UnzipTask(downloadId, fileName));
    }

    private void dispatchExtractedFiles(int id, ArrayList<String> unzippedFiles) {
        for (int i = 0; i < unzippedFiles.size(); i++) {
            // Ids are offset from the transfer id by 10000 plus the entry index, so transfer 5
            // gives 10005, 10006 and so on.
            int fileId = id + 10000 + i;
            String filePath = unzippedFiles.get(i);
            // Each entry is expected as folder/name; "audio/intro.mp3" yields the type "audio" and
            // the name "intro.mp3". Scripts are also loaded at once, and unknown folders are
            // skipped.
            String mediaType = filePath.split("/")[0];
            String fileName = filePath.split("/")[1];
            String localFilePath = FileUtils.getMediaDir() + "/" + fileName;

            switch (mediaType) {
                case "scripts":
                    ScriptStore.getInstance().saveScript(fileId, fileName);
                    ScriptController.getInstance().loadScript(fileName);
                    break;
                case "audio":
                    MediaStore.getInstance().saveMedia(fileId, fileName, localFilePath, FileUtils.MediaType.AUDIO);
                    break;
                case "images":
                    MediaStore.getInstance().saveMedia(fileId, fileName, localFilePath, FileUtils.MediaType.IMAGE);
                    break;
                case "videos":
                    MediaStore.getInstance().saveMedia(fileId, fileName, localFilePath, FileUtils.MediaType.VIDEO);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        switch (state) {
            case COMPLETED:
                DownloadFile file = activeFiles.get(id);
                // A zip (type 0) goes on to unzipping, which calls back once it is unzipped; type 1
                // is done with by the cleanup below. Any other type returns without a callback or
                // status update.
                switch (file.getType()) {
                    case 0:
                        //zip downloaded
                        activeFiles.remove(id);
                        onDownloaded(id, file.getName());
                        return;
                    case 1:
                        break;
                    default:
                        return;
                }
                // Reached only for type 1: the entry is removed, the callback is told, and
                // ScriptStore marks the name with the .json extension as completed.
                activeFiles.remove(id);
                if (callback != null) {
                    callback.onCompleted();
                }
                ScriptStore.getInstance().updateStatus(StringUtils.withExtension(file.getName(), ".json"),
                        DownloadStatus.COMPLETED);
                break;
            case FAILED:
                // Every failure notifies the callback, but only zips are marked ERROR, counted and
                // followed by the next download.
                file = activeFiles.get(id);
                if (callback != null) {
                    callback.onFailed();
                }
                if (file.getType() == 0) {
                    DownloadQueue.getInstance().updateStatus(new DownloadFile(id, file.getName(), 0),
                            DownloadStatus.ERROR);
                    Logger.log(8, "BotDownloadController", "Failed : " + file.getName());
                    recordFailure(file);
                    downloadNext(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * counts the failed downloads of a zip file
     */
    private void recordFailure(DownloadFile file) {
        if (failureCounts != null) {
            failureCounts.put(file, failureCounts.get(file) == null ? 1 :
                    failureCounts.get(file) + 1);
        }
    }

    /**
     * checks how many times trend is failed
     *
     * @return true -> if can retry for curent trend
     */
    private boolean shouldRetry(DownloadFile file) {
        // A file with no recorded failures, or fewer than three, may be retried; a count of 2
        // allows one more try, and 3 stops it.
        return failureCounts == null || failureCounts.get(file) == null ||
                failureCounts.get(file) < 3;
    }

    /**
     * After max number of retries done for current trendId,
     * we'll try retry for other trendIds if any
     *
     * @return a failed file with retries left, or null
     */
    private DownloadFile pickRetryFile() {
        DownloadFile file = null;
        if (failureCounts != null) {
            // The loop does not stop at the first match, so the last qualifying entry in HashMap
            // iteration order wins; that order is not the queue order.
            for (Map.Entry<DownloadFile, Integer> currentFailure : failureCounts.entrySet()) {
                if (currentFailure.getValue() < 3) {
                    file = currentFailure.getKey();
                }
            }
        }
        return file;
    }

    /**
     * Add downloading file to sparse array
     *
     * @param id   -> downloadingId
     * @param type - 0 == .zip
     *             - 1 === .json
     */
    private void trackActiveFile(int id, String name, int type) {
        activeFiles.append(id, new DownloadFile(id, name, type));
    }

    @Override
    public void onProgressChanged(int id, long bytesTotal, long bytesReadSoFar) {
    }

    @Override
    public void onError(int id, Exception ex) {
    }

    /**
     * onCompleted fires after a zip is unzipped and dispatched, or when a type 1 file completes;
     * onFailed fires on any failed transfer.
     */
    public interface DownloadCallback {
        void onCompleted();

        void onFailed();
    }

    private class UnzipTask implements Runnable {
        int downloadId;
        String fileName;

        public UnzipTask(int id, String fileName) {
            downloadId = id;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String zipPath = BotPaths.getLocalPath(fileName, ".zip");
            // Extracts into the bots directory and returns entry paths for dispatchExtractedFiles
            // to parse; the zip is deleted before dispatch whatever was extracted.
            ArrayList<String> unzipped = FileUtils.unzip(
                    zipPath, BotPaths.getBotsDirectory());
            //delete zip
            new File(zipPath).delete();
            dispatchExtractedFiles(downloadId, unzipped);
            // The callback is told before the next download starts, because downloadNext(null)
            // clears it.
            DownloadQueue.getInstance().updateStatus(new DownloadFile(downloadId, fileName, 0),
                    DownloadStatus.COMPLETED);
            if (callback != null) {
                callback.onCompleted();
            }
            Logger.log(Log.DEBUG, "BotDownloadController", "UnZipping success: " + fileName);

            // True means the queue was empty, so the downloads-completed analytics event is sent
            // once the last queued zip has been unzipped.
            if (downloadNext(null)) {
                AnalyticsTracker.getInstance().track(AnalyticsTracker.DOWNLOADS_COMPLETED, null);
            }
        }
    }

    private class DownloadTask implements Runnable {
        TransferListener listener;
        String url;
        String zipPath;
        int type;

        public DownloadTask(String url, String zipPath, int type, TransferListener listener) {
            this.url = url;
            this.zipPath = zipPath;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void run() {
            // TransferManager returns -1 when no transfer started; in that case nothing is marked
            // started or tracked.
            int id = TransferManager.getInstance().download(url, zipPath, listener);
            if (id != -1) {
                // The name is taken from the URL rather than from the queue entry, and it is the
                // name later used for unzip paths and status updates.
                String fileName = FileUtils.getFileName(url, false);
                switch (type) {
                    case 0:
                        DownloadQueue.getInstance().markStarted(new DownloadFile(id, fileName, type));
                        break;
                    case 1:
                        ScriptStore.getInstance().trackDownload(id, fileName);
                        break;
                    default:
                        break;
                }
                trackActiveFile(id, fileName, type);
            }
        }
    }
}
