package ch.abacus.abaclient.lib.clean;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.java.FileUtil;

import java.io.File;
import java.time.LocalDateTime;

public class FileCleaner {

    /**
     * The serverJars folder is removed on every call; the other cleanup runs at most once per day.
     */
    public static void doClean(IFileCleaner fileCleaner) {
        // serverJars can always be deleted
        File serverJarsMainFolder = new File(FileManager.abaLaunchConfigDirectory(), "serverJars");
        if (serverJarsMainFolder.exists()) {
            FileUtil.deleteRecursive(serverJarsMainFolder);
        }

        // Cleanup runs only when the last cleaning is more than 24 hours old.
        if (fileCleaner.getLastCleaning().isBefore(LocalDateTime.now().minusDays(1))) {
            // The last cleaning happens more then 1 day, do a cleaning
            FileManager.deleteOldLogFiles(fileCleaner.getDaysToKeepLogFiles());
            FileManager.cleaningTmpDirectory();
            fileCleaner.specificCleanUp();
            // Called only after a cleaning, so the time check uses the last real cleaning.
            fileCleaner.cleaningDone();
        }
    }
}
