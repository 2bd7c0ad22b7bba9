package com.dordavia.sling.enums;

/** States of a bot package, script or media download, kept by name in the download tables. */
public enum DownloadStatus {
    PENDING, STARTED, COMPLETED, ERROR
}
