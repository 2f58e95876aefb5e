/*
 * Holds every value read from the old properties JSON as plain fields with accessors, so Gson can
 * fill it by reflection and the converter can copy the values out. Gson derives the JSON keys from
 * the field names without the m prefix. Because a no-argument constructor exists, Gson runs it, so
 * any key absent from the file keeps the default set here. The timestamp setters take no argument
 * and record the current local time, and rootTile() creates the root lazily so it never returns
 * null.
 */
package ch.abacus.abaclient.lib.properties;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.tree.GroupTileData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Rectangle;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;

/**
 * Container class for all Properties.
 */
class PropertiesContainer {

  /**
   * Timestamps default to a fixed early date, which lies before any time recorded by the ...Now
   * setters below.
   */
  private LocalDateTime mLastCleaningDoneClient = LocalDateTime.of(1970, 1, 1, 0, 0);
  private LocalDateTime mLastCleaningDoneManager = LocalDateTime.of(1970, 1, 1, 0, 0);
  private int mDaysToKeepLogFiles = 30;
  private int mDaysToKeepJarFiles = 30;
  private boolean mUseExternBrowser = true;
  /**
   * Null means no window bounds were stored; the converter passes the value on unchanged.
   */
  private Rectangle mManagerBounds = null;
  private LocalDateTime mLastUpdateCheck = LocalDateTime.of(1970, 1, 1, 0, 0);
  private LocalDateTime mLastTimeUpdatePosponed = LocalDateTime.of(1970, 1, 1, 0, 0);
  private boolean mIsUpdatePending = false;
  private boolean mDebugMode = false;
  private AbstractProxy mProxy;
  private GroupTileData mRootTile = null;


  /**
   * The proxy is the only field given a constructed default, a DirectProxy, which remains whenever
   * the file has no proxy entry.
   */
  PropertiesContainer() {
    mProxy = new DirectProxy();
  }

  public int daysToKeepLogFiles() {
    return mDaysToKeepLogFiles;
  }

  public void setDaysToKeepLogFiles(int daysToKeepLogFiles) {
    mDaysToKeepLogFiles = daysToKeepLogFiles;
  }

  public int daysToKeepJarFiles() {
    return mDaysToKeepJarFiles;
  }

  public void setDaysToKeepJarFiles(int daysToKeepJarFiles) {
    mDaysToKeepJarFiles = daysToKeepJarFiles;
  }

  public LocalDateTime lastCleaningDoneClient() {
    return mLastCleaningDoneClient;
  }

  public void setLastCleaningDoneClientNow() {
    mLastCleaningDoneClient = LocalDateTime.now();
  }

  public LocalDateTime lastCleaningDoneManager() {
    return mLastCleaningDoneManager;
  }

  public void setLastCleaningDoneManagerNow() {
    mLastCleaningDoneManager = LocalDateTime.now();
  }

  public AbstractProxy proxy() {
    return mProxy;
  }

  public void setProxy(AbstractProxy proxy) {
    mProxy = proxy;
  }

  public Rectangle managerBounds() {
    return mManagerBounds;
  }

  public void setManagerBounds(Rectangle managerBounds) {
    mManagerBounds = managerBounds;
  }

  /**
   * A missing root, whether never set, absent from the file or cleared through setRootTile(null),
   * is replaced by an empty group named Installationen and kept, so later calls return that same
   * object.
   */
  @SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  @Nonnull
  public GroupTileData rootTile() {
    if (mRootTile == null) {
      mRootTile = new GroupTileData("Installationen");
    }
    return mRootTile;
  }

  public void setRootTile(GroupTileData rootTile) {
    mRootTile = rootTile;
  }

  public boolean isUseExternBrowser() {
    return mUseExternBrowser;
  }

  public void setUseExternBrowser(boolean useExternBrowser) {
    mUseExternBrowser = useExternBrowser;
  }


  public LocalDateTime lastUpdateCheck() {
    return mLastUpdateCheck;
  }

  public void setLastUpdateCheckNow() {
    mLastUpdateCheck = LocalDateTime.now();
  }

  public boolean isupdatePending() {
    return mIsUpdatePending;
  }

  public void setUpdatePending(boolean updatePending) {
    mIsUpdatePending = updatePending;
  }

  public LocalDateTime lastTimeUpdatePosponed() {
    return mLastTimeUpdatePosponed;
  }

  public void setLastTimeUpdatePosponedNow() {
    mLastTimeUpdatePosponed = LocalDateTime.now();
  }

  public boolean isDebugMode() {
    return mDebugMode;
  }

  public void setDebugMode(boolean debugMode) {
    mDebugMode = debugMode;
  }
}
