package com.fennovo.studio.util;

/**
 * States of a stored download (DownloadInfo.status). Positive values are downloads in progress;
 * completion turns DOWNLOAD into COMPLETED and every other DOWN_X into its WAIT_X (-DOWN_X), which
 * waits for the conversion; DOWNLOADED marks a finished conversion.
 */
public class DownloadConstants {

    public enum DownloadState {
        DOWNLOAD(1),
        DOWN_V(2),
        DOWN_AM(3),
        DOWN_A(4),
        WAIT_V(-2),
        WAIT_AM(-3),
        WAIT_A(-4),
        COMPLETED(0),
        DOWNLOADED(-5);

        public final int value;

        DownloadState(int value) {
            this.value = value;
        }
    }
}
