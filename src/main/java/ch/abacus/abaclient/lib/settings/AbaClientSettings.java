package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.java.ArrayUtil;
import ch.abacus.java.New;
import ch.abacus.java.StringUtil;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Settings of the AbaClient.
 *
 */
public class AbaClientSettings {

  private int mVersion = 1;
  private AbstractProxy mProxy;
  private int mDaysToKeepLogFiles = 30;
  private int mDaysToKeepJarFiles = 0;
  /**
   * The 1970-01-01 midnight default means no cleaning has been done yet.
   */
  private LocalDateTime mLastCleaningDoneClient = LocalDateTime.of(1970, 1, 1, 0, 0); //nie ausgeführt
  private boolean mDontDeleteFileAbaLink = false;

  private boolean mAutoUpdate = true;
  private boolean mBetaChannel = false;
  private UpdateChannel mUpdateChannel = UpdateChannel.RELEASE;

  /**
   * The epoch defaults mean no update check or postponement has happened yet.
   */
  private LocalDateTime mLastUpdateCheck = LocalDateTime.of(1970, 1, 1, 0, 0);
  private LocalDateTime mLastTimeUpdatePosponed = LocalDateTime.of(1970, 1, 1, 0, 0);
  private boolean mIsUpdatePending = false;
  private boolean mShowJavaConsole = false;
  private boolean mLogAbacusToFile = false;
  private String mAbaClientManagerSettings = "";
  private boolean mReadOnly = false;
  /**
   * Entries added through addWhiteList are stored in lower case.
   */
  private String[] mWhiteList = ArrayUtil.EMPTY_STRING_ARRAY;
  private boolean mLockWhiteList = false;

  private String mExtendedArguments = "";

  /**
   * Creates a new client settings object.
   */
  public AbaClientSettings() {
    // A fresh settings object always starts with a direct proxy until a stored proxy replaces it.
    mProxy = new DirectProxy();

    loadChannel();
  }

  /**
   * Derives the update channel from the beta flag, then lets an existing JNLP allow file force
   * INTERN and USB mode force DISABLE. The later checks win, so their order sets the precedence.
   * USB mode also turns auto update off. Call this again after the beta flag or stored values
   * change.
   */
  public void loadChannel() {
    if (mBetaChannel) {
      mUpdateChannel = UpdateChannel.BETA;
    } else {
      mUpdateChannel = UpdateChannel.RELEASE;
    }

    if (FileManager.jnlpAllow().exists()) {
      mUpdateChannel = UpdateChannel.INTERN;
    }

    if (FileManager.isUSBMode()) {
      mAutoUpdate = false;
      mUpdateChannel = UpdateChannel.DISABLE;
    }
  }

  /**
   * @return version
   */
  public int getVersion() {
    return mVersion;
  }

  /**
   * @param version Set
   */
  public void setVersion(final int version) {
    mVersion = version;
  }

  /**
   * @return days to keep log files
   */
  public int getDaysToKeepLogFiles() {
    return mDaysToKeepLogFiles;
  }

  /**
   * @param daysToKeepLogFiles days to keep log files
   */
  public void setDaysToKeepLogFiles(final int daysToKeepLogFiles) {
    mDaysToKeepLogFiles = daysToKeepLogFiles;
  }

  /**
   * @return days to keep jar files
   */
  public int getDaysToKeepJarFiles() {
    return mDaysToKeepJarFiles;
  }

  /**
   * @param daysToKeepJarFiles days to keep jar files
   */
  public void setDaysToKeepJarFiles(final int daysToKeepJarFiles) {
    mDaysToKeepJarFiles = daysToKeepJarFiles;
  }

  /**
   * @return last deletion
   */
  public LocalDateTime getLastCleaningDoneClient() {
    return mLastCleaningDoneClient;
  }

  /**
   * @param lastCleaningDoneClient Set
   */
  public void setLastCleaningDoneClient(final LocalDateTime lastCleaningDoneClient) {
    mLastCleaningDoneClient = lastCleaningDoneClient;
  }

  /**
   * @return true if the AbaLink file may not be deleted
   */
  public boolean isDontDeleteFileAbaLink() {
    return mDontDeleteFileAbaLink;
  }

  /**
   * @param dontDeleteFileAbaLink Set
   */
  public void setDontDeleteFileAbaLink(final boolean dontDeleteFileAbaLink) {
    mDontDeleteFileAbaLink = dontDeleteFileAbaLink;
  }

  /**
   * @return proxy
   */
  public AbstractProxy getProxy() {
    return mProxy;
  }

  /**
   * @param proxy Set
   */
  public void setProxy(final AbstractProxy proxy) {
    mProxy = proxy;
  }

  /**
   * @return last update check
   */
  public LocalDateTime getLastUpdateCheck() {
    return mLastUpdateCheck;
  }

  /**
   * @param lastUpdateCheck Set
   */
  public void setLastUpdateCheck(final LocalDateTime lastUpdateCheck) {
    mLastUpdateCheck = lastUpdateCheck;
  }

  /**
   * @return last time update was delayed
   */
  public LocalDateTime getLastTimeUpdatePosponed() {
    return mLastTimeUpdatePosponed;
  }

  /**
   * @param lastTimeUpdatePosponed Set
   */
  public void setLastTimeUpdatePosponed(final LocalDateTime lastTimeUpdatePosponed) {
    mLastTimeUpdatePosponed = lastTimeUpdatePosponed;
  }

  /**
   * @return automatic update
   */
  public boolean isAutoUpdate() {
    return mAutoUpdate;
  }

  /**
   * @param autoUpdate automatic update
   */
  public void setAutoUpdate(final boolean autoUpdate) {
    mAutoUpdate = autoUpdate;
  }

  /**
   * @return Beta channel
   */
  public boolean isBetaChannel() {
    return mBetaChannel;
  }

  /**
   * @param betaChannel Set
   */
  public void setBetaChannel(final boolean betaChannel) {
    mBetaChannel = betaChannel;
    // Recomputes the channel so it matches the new beta flag.
    loadChannel();
  }

  /**
   * @return update channel
   */
  public UpdateChannel getUpdateChannel() {
    return mUpdateChannel;
  }

  /**
   * @return true if update pending
   */
  public boolean isUpdatePending() {
    return mIsUpdatePending;
  }

  /**
   * @param isUpdatePending set
   */
  public void setUpdatePending(final boolean isUpdatePending) {
    mIsUpdatePending = isUpdatePending;
  }

  /**
   * @return true if java console should be shown
   */
  public boolean isShowJavaConsole() {
    return mShowJavaConsole;
  }

  /**
   * @param showJavaConsole Set
   */
  public void setShowJavaConsole(final boolean showJavaConsole) {
    mShowJavaConsole = showJavaConsole;
  }

  /**
   * @return true if Abacus Messages should be logged to file
   */
  public boolean isLogAbacusToFile() {
    return mLogAbacusToFile;
  }

  /**
   * @param logAbacusToFile Set
   */
  public void setLogAbacusToFile(final boolean logAbacusToFile) {
    mLogAbacusToFile = logAbacusToFile;
  }

  /**
   * @return manager settings
   */
  public String getAbaClientManagerSettings() {
    return mAbaClientManagerSettings;
  }

  /**
   * @param abaClientManagerSettings Set filename
   */
  public void setAbaClientManagerSettings(final String abaClientManagerSettings) {
    mAbaClientManagerSettings = abaClientManagerSettings;
  }

  /**
   * @return ReadOnly mode
   */
  public boolean isReadOnly() {
    return mReadOnly;
  }

  /**
   * @param url url to check
   * @return true if url is in whitelist
   */
  public boolean containsWhiteList(final String url) {
    for (final String whiteListEntry : mWhiteList) {
      // Matching ignores case, so "Host" matches a stored "host".
      if (StringUtil.equalsIgnoreCase(whiteListEntry, url)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param url url to add to the whitelist
   */
  public void addWhiteList(final String url) {
    // While the whitelist is locked, additions are silently ignored.
    if (!isLockWhiteList()) {
      // Appends a new array instead of changing the old one, so the array shared by
      // diffCurrUserSettings is not altered.
      mWhiteList = ArrayUtil.append(mWhiteList, new String[]{url.toLowerCase()});
    }
  }

  /**
   * @return the whiteList
   */
  public List<String> getWhiteList() {
    // Returns a sorted list in natural string order for display; the stored order is unchanged.
    final List<String> list = New.asList(mWhiteList);
    list.sort(Comparator.comparing(String::toString));
    return list;
  }

  /**
   * @param whiteList Set
   */
  public void setWhiteList(final List<String> whiteList) {
    // Takes the list as given, without lower-casing or locking checks.
    mWhiteList = whiteList.toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  /**
   * @return true if whitelist is locked
   */
  public boolean isLockWhiteList() {
    return mLockWhiteList;
  }

  /**
   * @param lockWhiteList Set
   */
  public void setLockWhiteList(final boolean lockWhiteList) {
    mLockWhiteList = lockWhiteList;
  }

  /**
   * @return null or extended arguments
   */
  public @Nullable String[] getExtendedArguments() {
    // Empty arguments and any failure while splitting both give null, never an empty array.
    if (!StringUtil.isEmpty(mExtendedArguments)) {
      try {
        // Splits on single spaces, so "-a -b" gives ["-a", "-b"].
        return StringUtil.splitToArray(mExtendedArguments, ' ');
      } catch (final Exception e) {
        return null;
      }
    }

    return null;
  }

  /**
   * Takes over some values from the current user in read only mode because differences with current user are possible
   *
   * @param abaClientSettingsCurrUser current user settings
   */
  public void diffCurrUserSettings(final AbaClientSettings abaClientSettingsCurrUser) {
    // The timestamps come from the current user because a read-only machine setting cannot keep
    // them up to date.
    setLastCleaningDoneClient(abaClientSettingsCurrUser.getLastCleaningDoneClient());
    setLastTimeUpdatePosponed(abaClientSettingsCurrUser.getLastTimeUpdatePosponed());
    setLastUpdateCheck(abaClientSettingsCurrUser.getLastUpdateCheck());

    // The user's whitelist is used only when the machine list is empty, and the array is shared
    // rather than copied.
    if (mWhiteList.length == 0 && abaClientSettingsCurrUser.mWhiteList.length > 0) {
      mWhiteList = abaClientSettingsCurrUser.mWhiteList;
    }
  }
}
