package ch.abacus.abaclient.lib.tree;

import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import java.time.LocalDate;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds all relevant server information for {@link LinkTileData#serverInfo()}
 */
public class ServerInfo {


  public enum ServerLoginResultType {

    LoginResultTypeJnlp,

    LoginResultTypeLink,

    /**
     * result if the server was not reachable
     */
    LoginResultTypeUnknown

  }


  /**
   * Server info for a server that was not reachable
   *
   * @see ServerInfo#ServerInfo(ServerLoginResultType, Version, LocalDate)
   */
  public static ServerInfo serverNotReachable() {
    // The only factory for unreachable info; it has quality 0.
    return new ServerInfo(false, ServerLoginResultType.LoginResultTypeUnknown, null, null);
  }

  /**
   * Creates the info of a reachable server
   *
   * @param loginResultType type of the login result
   * @param serverVersion   server version result while get
   */
  public ServerInfo(ServerLoginResultType loginResultType, @Nullable Version serverVersion, @Nullable LocalDate patchDate) {
    this(true, loginResultType, serverVersion, patchDate);
  }

  /**
   * @param searchString the pattern to match
   * @return if the searchPattern is included in this
   */
  public boolean matchSearch(@Nonnull String searchString) {
    return (mLoginResultType != null && StringUtil.containsIgnoreCaseForSearch(mLoginResultType.toString(), searchString)
      || (mServerVersion != null && StringUtil.containsIgnoreCaseForSearch(mServerVersion.toString(), searchString.toLowerCase())));
  }


  private boolean mIsReachable;
  private final ServerLoginResultType mLoginResultType;
  @Nullable
  private Version mServerVersion;
  @Nullable
  private LocalDate mPatchDate;

  private ServerInfo(boolean isReachable, ServerLoginResultType loginResultType, @Nullable Version serverVersion, @Nullable LocalDate patchDate) {
    mIsReachable = isReachable;
    mLoginResultType = loginResultType;
    mServerVersion = serverVersion;
    mPatchDate = patchDate;
  }

  public boolean isReachable() {
    return mIsReachable;
  }

  @Nullable
  public Version serverVersion() {
    return mServerVersion;
  }

  @Nullable
  public LocalDate patchDate() {
    return mPatchDate;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ServerInfo)) return false;
    ServerInfo otherServerInfo = (ServerInfo) obj;
    boolean isReachableIsEqual = this.mIsReachable == otherServerInfo.mIsReachable;
    boolean loginTypeIsEqual = mLoginResultType == otherServerInfo.mLoginResultType;

    //both versions have to be null or both set
    boolean serverInfoIsEqual = (mServerVersion == null) == (otherServerInfo.mServerVersion == null);
    if (mServerVersion != null)
      serverInfoIsEqual = serverInfoIsEqual && mServerVersion.equals(otherServerInfo.mServerVersion);
    return isReachableIsEqual && loginTypeIsEqual && serverInfoIsEqual;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mIsReachable, mLoginResultType, mServerVersion);
  }

  /**
   * @return arbitrary numeric code depending on the reachability, how this URL was linked and the server version,
   * a higher quality is better
   */
  public int quality() {
    int retqualtity = 00000000;
    if (this.isReachable()) {
      // Bit 0 marks the server as reachable.
      retqualtity += 0b00000001;
      // Only the Jnlp and Link result types set bit 1; Unknown leaves it clear.
      switch (mLoginResultType) {
        case LoginResultTypeJnlp:
        case LoginResultTypeLink:
          retqualtity |= 0b00000010;
          break;
        default:
          break;
      }
      // The version only counts once bit 1 is set, and the major version outweighs the minor, for
      // example 1.2 gives 1|2|32|8 = 43.
      if ((retqualtity & 0b00000010) > 0 && mServerVersion != null) {
        retqualtity |= (mServerVersion.getMajor() << 5);
        // A minor version of 8 or more overlaps the major bits, so the ordering only holds for
        // minor versions 0 to 7.
        retqualtity |= (mServerVersion.getMinor() << 2);
      }
    }
    return retqualtity;
  }

}
