// Replacement written for this project from its callers: put-if-absent that returns the value kept in the map.
package ch.abacus.java;

import java.util.concurrent.ConcurrentMap;

/**
 * Helpers for collections.
 */
public final class CollectionUtil
{
  private CollectionUtil()
  {
  }

  /**
   * Puts the value when the key has none yet.
   *
   * @return the value now in the map: the earlier one if there was one, else the given value
   */
  public static <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V value)
  {
    V old = map.putIfAbsent(key, value);
    return old != null ? old : value;
  }
}
