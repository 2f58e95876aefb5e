// Replacement written for this project from its callers: short factories for collections and references.
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates empty, changeable collections and references.
 */
public final class New
{
  private New()
  {
  }

  /** A new empty ArrayList. */
  public static <T> List<T> list()
  {
    return new ArrayList<>();
  }

  /** A new changeable list holding the array's elements in their order. */
  public static <T> List<T> asList(T[] array)
  {
    List<T> result = new ArrayList<>(array.length);
    Collections.addAll(result, array);
    return result;
  }

  /** A new empty HashMap. */
  public static <K, V> HashMap<K, V> hashMap()
  {
    return new HashMap<>();
  }

  /** A new empty ConcurrentHashMap. */
  public static <K, V> ConcurrentHashMap<K, V> concurrentHashMap()
  {
    return new ConcurrentHashMap<>();
  }

  /** A new AtomicReference holding null. */
  public static <T> AtomicReference<T> atomicReference()
  {
    return new AtomicReference<>();
  }
}
