/*
 * Names the private folder that holds the screen recordings (DeskBridge-<n>.mp4), which
 * ZalbeTixFiles serves and the recordings dialog lists.
 */
package ru.zalbetix.mobile;

import java.io.File;

final class ScreenRecordingService {
    private ScreenRecordingService() {
    }

    static File folder(File filesDir) {
        return new File(filesDir, "recordings");
    }
}
