// Replacement written for this project from its callers: the start link of a server, as written into an .abalink file.
package ch.abacus.java.net;

/**
 * The start link {@code scheme://host[:port]/abastart[?startParameters][#fragment]}.
 */
public final class AbaURI
{
  private static final String START_PATH = "/abastart";

  private final String mScheme;
  private final String mHost;
  private final int mPort;
  private final String mStartParameters;
  private final String mFragment;

  /**
   * @param scheme          "https" or "http"
   * @param host            the server's host name
   * @param port            the port; 0 (or less) leaves it out, so the scheme's default port is used
   * @param startParameters the query after "?" (a leading "?" is allowed); null or "" for none
   * @param fragment        the part after "#"; null or "" for none
   */
  public AbaURI(String scheme, String host, int port, String startParameters, String fragment)
  {
    mScheme = scheme;
    mHost = host;
    mPort = port;
    mStartParameters = startParameters;
    mFragment = fragment;
  }

  /** The link text. */
  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder();
    text.append(mScheme).append("://").append(mHost);
    if (mPort > 0)
    {
      text.append(':').append(mPort);
    }
    text.append(START_PATH);
    String query = mStartParameters != null && mStartParameters.startsWith("?") ? mStartParameters.substring(1) : mStartParameters;
    if (query != null && !query.isEmpty())
    {
      text.append('?').append(query);
    }
    if (mFragment != null && !mFragment.isEmpty())
    {
      text.append('#').append(mFragment);
    }
    return text.toString();
  }
}
