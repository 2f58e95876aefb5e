/*
 * Builds the Gson instances for the settings files on top of the shared setup from STRGsonFactory.
 * Each builder registers only the adapter for the abstract type that its own settings graph
 * contains.
 */
package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.tree.AbstractTileData;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.Pair;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

/**
 * Factory for GSON / JSon
 */
public class GsonFactory {

  /**
   * @return instance for AbaClient
   */
  public static Gson createAbaClientGson() {
    final List<Pair<Type, Object>> typeAdapters = new LinkedList<>();

    // Client settings hold an AbstractProxy, which needs this adapter to map the stored type name
    // back to a concrete proxy class.
    typeAdapters.add(new Pair<>(AbstractProxy.class, new GSonAbstractProxyAdapter()));

    return STRGsonFactory.createGson(typeAdapters);
  }

  /**
   * @return instance for AbaClientManager
   */
  public static Gson createAbaClientManagerGson() {
    final List<Pair<Type, Object>> typeAdapters = new LinkedList<>();

    // Manager settings hold a tree of abstract tiles, which this adapter turns back into link or
    // group tiles.
    typeAdapters.add(new Pair<Type, Object>(AbstractTileData.class, new GSonAbstractTileAdapter()));

    return STRGsonFactory.createGson(typeAdapters);
  }

  /**
   * @return default instance
   */
  public static Gson createGson() {
    return STRGsonFactory.createGson();
  }
}
