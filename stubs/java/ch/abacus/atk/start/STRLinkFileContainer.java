// Replacement written for this project from its callers: the JSON content of an .abalink file.
package ch.abacus.atk.start;

/**
 * Content of an .abalink file: the link it opens, written as {"url": "..."}.
 */
public class STRLinkFileContainer
{
  private final String mUrl;

  public STRLinkFileContainer(String url)
  {
    mUrl = url;
  }
}
