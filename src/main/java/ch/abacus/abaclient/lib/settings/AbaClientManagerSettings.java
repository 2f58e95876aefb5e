package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.tree.GroupTileData;

import java.awt.Rectangle;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

/**
 * Settings of the AbaClient Manager.
 *
 */
public class AbaClientManagerSettings {

  /**
   * Version of this settings layout, stored with the settings.
   */
  private int mVersion = 1;
  /**
   * The 1970-01-01 midnight default marks that no cleaning has run yet, so any real timestamp
   * compares as later.
   */
  private LocalDateTime mLastCleaningDoneManager = LocalDateTime.of(1970, 1, 1, 0, 0); //nie ausgeführt
  /**
   * Stays null until bounds are stored, so callers must handle a missing window position.
   */
  @Nullable private Rectangle mManagerBounds = null;
  private TileSize mTileSize = TileSize.Medium;
  private GroupTileData mRootTile;

  /**
   * Creates a new manager settings object.
   */
  public AbaClientManagerSettings() {
    // The root tile name comes from the NLS text, and loading settings from file sets it again so
    // it follows the current language.
    setRootTile(new GroupTileData(NlsMap.getNlsText("INSTALLATIONEN")));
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
   * @return last cleaning for manager
   */
  public LocalDateTime getLastCleaningDoneManager() {
    return mLastCleaningDoneManager;
  }

  /**
   * @param lastCleaningDoneManager Set
   */
  public void setLastCleaningDoneManager(final LocalDateTime lastCleaningDoneManager) {
    mLastCleaningDoneManager = lastCleaningDoneManager;
  }

  /**
   * @return manager bounds
   */
  public @Nullable Rectangle getManagerBounds() {
    return mManagerBounds;
  }

  /**
   * @param managerBounds manager bounds
   */
  public void setManagerBounds(final @Nullable Rectangle managerBounds) {
    mManagerBounds = managerBounds;
  }

  /**
   * @return tile size
   */
  public TileSize getTileSize() {
    return mTileSize;
  }

  /**
   * @param tileSize tile size
   */
  public void setTileSize(final TileSize tileSize) {
    mTileSize = tileSize;
  }

  /**
   * @return root tile
   */
  public GroupTileData getRootTile() {
    return mRootTile;
  }

  /**
   * @param rootTile Set
   */
  public void setRootTile(final GroupTileData rootTile) {
    mRootTile = rootTile;
  }
}
