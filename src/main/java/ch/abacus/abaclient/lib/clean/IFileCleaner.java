/*
 * Supplies the state and hooks FileCleaner.doClean uses: last cleaning time, retention days, a
 * specific cleanup and a completion callback.
 */
package ch.abacus.abaclient.lib.clean;

import java.time.LocalDateTime;

public interface IFileCleaner {
    LocalDateTime getLastCleaning();

    void specificCleanUp();

    void cleaningDone();

    int getDaysToKeepLogFiles();
    int getDaysToKeepJarFiles();
}
