/*
 * Checks the static URL helpers of URIHelper against fixed inputs: which URIs come back untouched,
 * how other paths are turned into the start path, and how scheme, host and port carry over into
 * the base, version and maintenance URLs.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * URL helpers: the start URL, the client URL and the server's base, version and maintenance URLs.
 */
class URIHelperTest
{
  @Test
  void abastartUrlReplacesOtherPaths()
  {
    URI app = URI.create("https://h/ulc/application/x");
    URI start = URI.create("https://h/AbaStart/y");
    // assertSame demands the very same object, so an application path or a start path (here in
    // mixed case) passes through without being rebuilt.
    assertSame(app, URIHelper.createAbastartURL(app));
    assertSame(start, URIHelper.createAbastartURL(start));
    // Any other path becomes /abastart while the port and query stay, so /portal/x?mandant=7 turns
    // into /abastart?mandant=7.
    assertEquals(URI.create("https://h:8443/abastart?mandant=7"), URIHelper.createAbastartURL(URI.create("https://h:8443/portal/x?mandant=7")));
  }

  @Test
  void clientUrlGetsPortAndStartPath()
  {
    // Unlike the start URL, the client form drops the query and writes the port out: 443 or 80 by
    // scheme when none is given, else the given one.
    assertEquals(URI.create("https://h:443/abastart"), URIHelper.refactorURIForClient(URI.create("https://h/portal?x=1")));
    assertEquals(URI.create("http://h:80/abastart"), URIHelper.refactorURIForClient(URI.create("http://h")));
    assertEquals(URI.create("https://h:8443/abastart"), URIHelper.refactorURIForClient(URI.create("https://h:8443/x")));
    URI link = URI.create("https://h/ulc/application/link?id=1");
    assertSame(link, URIHelper.refactorURIForClient(link));
  }

  @Test
  void serverUrlsKeepSchemeHostAndPort()
  {
    URI uri = URI.create("https://h:8443/abastart/x?q=1#f");
    // The base keeps only scheme, host and port, and adds no default port when none was given.
    assertEquals(URI.create("https://h:8443"), URIHelper.getBaseURI(uri));
    assertEquals(URI.create("https://h"), URIHelper.getBaseURI(URI.create("https://h/abastart")));
    assertEquals(URI.create("https://h:8443/data/version.json"), URIHelper.createVersionsURL(uri));
    assertEquals(URI.create("https://h:8443/data/maintenance.json"), URIHelper.createMaintenanceURL(uri));
  }
}
