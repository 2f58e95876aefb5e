package ch.abacus.abaclient.lib.tree;

import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data of a tile for icons.
 * {@link GroupTileData} will be just groups.
 */
public class LinkTileData extends AbstractTileData {

  private URI mURI;

  @Nullable
  @SerializedName("serverInfo")
  private ServerInfo mServerInfo;
  /**
   * The serialized names are fixed and must stay the same for stored data to keep loading.
   */
  @SerializedName("URLOnly")
  private boolean mURLOnly;
  @SerializedName("ShowMaintenance")
  private boolean mShowMaintenance;

  @Nullable
  @SerializedName("maintenanceInfo")
  private MaintenanceInfo mMaintenanceInfo;

  public LinkTileData(@Nonnull String title, @Nonnull URI toLink) {
    this(title, toLink, null, null, false);
  }

  /**
   * @param title          the title of this {@link LinkTileData}
   * @param toLink         the URI this {@link LinkTileData} is linking to
   * @param iconName       the name to find the icon for this tile
   * @param serverInfo     the info if the server is reachable and how the link was resolved
   * @param openURLInstead if true only the URL is used
   */
  public LinkTileData(@Nonnull String title, @Nonnull URI toLink, @Nullable String iconName, @Nullable ServerInfo serverInfo, boolean openURLInstead) {
    super(title, Color.WHITE, iconName);
    mURI = toLink;
    mServerInfo = serverInfo;
    mURLOnly = openURLInstead;
    // New links start without maintenance display.
    mShowMaintenance = false;
  }

  @Override
  public boolean canAddChildren() {
    return false;
  }


  @Override
  protected boolean matchSearchPattern(String searchPattern) {
    // Matches on the name, the URI text or the server info; a null server info counts as no match.
    return (StringUtil.containsIgnoreCaseForSearch(mName, searchPattern)
      || StringUtil.containsIgnoreCaseForSearch(mURI.toString(), searchPattern))
      || mServerInfo != null && mServerInfo.matchSearch(searchPattern);
  }

  public URI URI() {
    return mURI;
  }

  public void setURI(URI newUri) {
    mURI = newUri;
  }


  /**
   * @return true if the tile data and the URI are equal
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof LinkTileData)) return false;
    LinkTileData linkTileData = (LinkTileData) obj;

    // Checks the type first, so super.equals never sees a plain group.
    return super.equals(obj) && mURI.equals(linkTileData.mURI);

  }

  /**
   * takes the new info if quality is greater
   *
   * @see ServerInfo#quality()
   */
  public void setServerInfo(ServerInfo serverInfo) {
    if (mServerInfo == null) {
      mServerInfo = serverInfo;
    } else if (mServerInfo.quality() < serverInfo.quality()) {
      mServerInfo = serverInfo;
    }
  }

  /**
   * Resets all server information on this  {@link LinkTileData}
   * {@link LinkTileData#setServerInfo(ServerInfo)} only overwrites the old info with one of higher quality.
   * With this function it is possible to set an lower quality info like serverNotReachable, which won't work with the
   * higher quality info
   * @see LinkTileData#setServerInfo(ServerInfo)
   */
  public void resetServerInfo(){
    // This is the only way to replace an info with one of lower quality.
    mServerInfo = null;
    mMaintenanceInfo = null;
  }

  /**
   * if this {@link LinkTileData} has a server info yet
   */
  public boolean hasServerInfos() {
    return mServerInfo != null;
  }

  public boolean isReachable() {
    if (mServerInfo == null)
      return false;
    return mServerInfo.isReachable();
  }

  @Nullable
  public Version serverVersion() {
    if (mServerInfo == null)
      return null;
    return mServerInfo.serverVersion();
  }

  @Nullable
  public ServerInfo serverInfo() {
    return mServerInfo;
  }

  @Nullable
  public MaintenanceInfo getMaintenanceInfo() {
    return mMaintenanceInfo;
  }

  public void setMaintenanceInfo(@Nullable MaintenanceInfo maintenanceInfo) {
    mMaintenanceInfo = maintenanceInfo;
  }

  public boolean isURLOnly() {
    return mURLOnly;
  }

  public void setShowMaintenance(boolean showMaintenance) {
    mShowMaintenance = showMaintenance;
    // Turning maintenance display off also drops the stored maintenance info.
    if(!mShowMaintenance)
      setMaintenanceInfo(null);
  }

  public boolean isShowMaintenance() {
    return mShowMaintenance;
  }
}
