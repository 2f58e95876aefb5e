/*
 * Stores a proxy in java.util.prefs as a child node named after the field. The node has a "type"
 * key naming the proxy kind, plus extra keys only for the kinds that carry data. read mirrors
 * write key for key, so a node written here reads back as the same kind. Missing keys fall back to
 * empty strings or port 0.
 */
package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.java.prefs.SimplePrefsType;

import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Preference adapter to write proxy settings.
 */
public class PreferenceAbstractProxyAdapter implements SimplePrefsType<AbstractProxy> {

  private static final String TYPE = "type";
  private static final String SERVER = "server";
  private static final String PORT = "port";
  private static final String USER = "user";
  private static final String PW = "pw";
  private static final String URLS = "urls";
  private static final String PACURL = "pacurl";

  @Override
  public void write(Preferences preferences, final String name, @Nonnull final AbstractProxy value) {
    // Reassigning the parameter moves every following key into a child node, which keeps them
    // apart from the parent's own keys.
    preferences = preferences.node(name);

    preferences.put(TYPE, value.getType().name());

    // Any other kind of proxy, direct or system, stores only the type key.
    if (value instanceof ManualProxy) {
      final ManualProxy manualProxy = (ManualProxy) value;
      // Preferences.put rejects null values, so each of these getters has to return a non-null
      // string.
      preferences.put(SERVER, manualProxy.getServer());
      preferences.putInt(PORT, manualProxy.getPort());
      preferences.put(USER, manualProxy.getUser());
      preferences.put(PW, manualProxy.getPassword());
      preferences.put(URLS, manualProxy.noProxyURLsAsString());
    } else if (value instanceof PacProxy) {
      final PacProxy pacProxy = (PacProxy) value;
      preferences.put(PACURL, pacProxy.getURL());
    }
  }

  @Override
  @Nullable
  public AbstractProxy read(Preferences preferences, final String name, @Nonnull final Class targetType) {
    preferences = preferences.node(name);

    // A node with no type key reads as a direct proxy.
    final String type = preferences.get(TYPE, AbstractProxy.Type.Direct.name());

    if (type.equals(AbstractProxy.Type.Manual.name())) {
      final String server = preferences.get(SERVER, "");
      final int port = preferences.getInt(PORT, 0);
      final String user = preferences.get(USER, "");
      final String password = preferences.get(PW, "");
      final String urlsWithoutProxy = preferences.get(URLS, "");

      // The no-proxy URLs come back as the single string that noProxyURLsAsString wrote, and the
      // factory splits them again.
      return ManualProxy.createManualProxy(server, port, user, password, urlsWithoutProxy);
    } else if (type.equals(AbstractProxy.Type.Direct.name())) {
      return new DirectProxy();
    } else if (type.equals(AbstractProxy.Type.Pac.name())) {
      final String url = preferences.get(PACURL, "");

      return new PacProxy(url);
    }

    // Any type name other than Manual, Direct or Pac, including System, gives a SystemProxy, so
    // read never returns null.
    return new SystemProxy();
  }
}
