/*
 * Runs FileCleaner.doClean in a fresh home with a stub cleaner whose last-cleaning time picks the
 * mode. Two days back gives a full run that removes the server jars folder, dated logs beyond the
 * keep period and old temporary files, and calls each callback once. An hour back removes only the
 * server jar and calls neither callback. Every test starts with one server jar below serverJars in
 * the launch config directory. A further test checks that a cleaning leaves today's start-up log
 * in place.
 */
package ch.abacus.abaclient.lib.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.InitHelper;
import ch.abacus.abaclient.lib.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Housekeeping: server jars, old log files and old temporary files, and the cleaner's callbacks.
 */
class FileCleanerTest
{
  private static final LocalDate TODAY = LocalDate.now();
  private File config;
  private File serverJar;

  /**
   * Stub that returns a fixed last-cleaning time, counts how often each callback runs and keeps
   * both log and jar files for three days.
   */
  private static final class Cleaner implements IFileCleaner
  {
    final LocalDateTime last;
    int specific;
    int done;

    Cleaner(LocalDateTime last)
    {
      this.last = last;
    }

    @Override
    public LocalDateTime getLastCleaning()
    {
      return last;
    }

    @Override
    public void specificCleanUp()
    {
      specific++;
    }

    @Override
    public void cleaningDone()
    {
      done++;
    }

    @Override
    public int getDaysToKeepLogFiles()
    {
      return 3;
    }

    @Override
    public int getDaysToKeepJarFiles()
    {
      return 3;
    }
  }

  @BeforeEach
  void setUp() throws Exception
  {
    // A new user.home per test puts the config directory below an empty folder, so earlier tests
    // leave no files behind.
    TestSupport.newHome();
    config = FileManager.abaLaunchConfigDirectory();
    serverJar = new File(config, "serverJars/host_443/a.jar");
    serverJar.getParentFile().mkdirs();
    Files.writeString(serverJar.toPath(), "jar");
  }

  /**
   * daysOld only sets the modification time; the assertions show that logs in the config folder
   * are judged by the date in their name, while temporary files are judged by this time.
   */
  private File file(File folder, String name, int daysOld) throws Exception
  {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "x");
    Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
    return file;
  }

  @Test
  void cleaningTwoDaysAfterTheLastDeletesOldFiles() throws Exception
  {
    // With three days to keep, a log dated three days ago is deleted and one dated two days ago
    // stays, with or without the client prefix, although all four are fresh on disk.
    File oldLog = file(config, TODAY.minusDays(3) + ".log", 0);
    File oldClientLog = file(config, "AbacusUlcClient-" + TODAY.minusDays(3) + ".log", 0);
    File keptLog = file(config, TODAY.minusDays(2) + ".log", 0);
    File keptClientLog = file(config, "AbacusUlcClient-" + TODAY + ".log", 0);
    // A log name without a date and a dated file not ending in .log both survive despite being ten
    // days old.
    File undated = file(config, "session-start.log", 10);
    File other = file(config, "2020-01-01.txt", 10);
    // Files below the abacus folder in java.io.tmpdir go by age on disk: three days old is
    // deleted, one day old stays.
    Path tmp = Path.of(System.getProperty("java.io.tmpdir"), "abacus", ".abaclient");
    File oldTmp = file(tmp.toFile(), "t2-cleaner/old.tmp", 3);
    File newTmp = file(tmp.toFile(), "t2-cleaner/new.tmp", 1);

    Cleaner cleaner = new Cleaner(LocalDateTime.now().minusDays(2));
    FileCleaner.doClean(cleaner);

    // Not just the jar but the whole serverJars folder is gone after a full run.
    assertFalse(serverJar.getParentFile().getParentFile().exists());
    assertFalse(oldLog.exists());
    assertFalse(oldClientLog.exists());
    assertTrue(keptLog.exists() && keptClientLog.exists() && undated.exists() && other.exists());
    assertFalse(oldTmp.exists());
    assertTrue(newTmp.exists());
    assertEquals(1, cleaner.specific);
    assertEquals(1, cleaner.done);
  }

  @Test
  void startUpWritesTodaysLogAndCleaningKeepsIt() throws Exception
  {
    // InitHelper sets up logging through the minimal global; a message logged after the cleaning
    // must still reach today's dated log file.
    InitHelper.init(TestSupport.newGlobal());
    FileCleaner.doClean(new Cleaner(LocalDateTime.now().minusDays(2)));
    Logger.getLogger("startup").info("started up");

    File log = new File(config, TODAY + ".log");
    assertTrue(Files.readString(log.toPath()).contains("started up"));
  }

  @Test
  void cleaningAnHourAfterTheLastDeletesOnlyServerJarsAndKeepsItsTime() throws Exception
  {
    File oldLog = file(config, "2020-01-01.log", 10);
    // An hour since the last cleaning is too soon for a full run: only the jar goes, a ten-day-old
    // dated log stays and specificCleanUp is not called.
    Cleaner cleaner = new Cleaner(LocalDateTime.now().minusHours(1));
    FileCleaner.doClean(cleaner);

    assertFalse(serverJar.exists());
    assertTrue(oldLog.exists());
    assertEquals(0, cleaner.specific);
    // a skipped cleaning keeps the time of the last one
    assertEquals(0, cleaner.done);
  }
}
