// Replacement written for this project from its callers: stores an object's fields in java.util.prefs and loads them back.
package ch.abacus.java.prefs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores each field of an object under the field's name in a preferences node, and loads it back.
 * <p>
 * Fields taken: the non-static, non-transient fields of the object's class and its superclasses.
 * Types: primitives and their wrappers, String, enums (by name), LocalDateTime (ISO text), String[] (a
 * child node with the keys "0", "1", ...) and types registered with {@link #register(Class, SimplePrefsType)}.
 * Fields of other types are skipped. A null value removes the entry; when loading, a missing or
 * unreadable entry keeps the field's value.
 */
public final class PreferencesUtil
{
  /** The non-primitive, non-enum types stored as one text entry. */
  private static final Set<Class<?>> TEXT_TYPES = Set.of(String.class, LocalDateTime.class, Boolean.class, Character.class,
    Integer.class, Long.class, Double.class, Float.class, Short.class, Byte.class);

  private static final Map<Class<?>, SimplePrefsType<?>> REGISTERED = new ConcurrentHashMap<>();

  private PreferencesUtil()
  {
  }

  /** Stores and loads fields of the type (and of its subtypes) with the given adapter. */
  public static <T> void register(Class<T> type, SimplePrefsType<T> adapter)
  {
    REGISTERED.put(type, adapter);
  }

  /** Writes the object's fields into the node and flushes it. */
  public static void storeObject(Preferences preferences, Object object) throws BackingStoreException
  {
    for (Field field : fields(object.getClass()))
    {
      storeField(preferences, field.getName(), field.getType(), get(field, object));
    }
    preferences.flush();
  }

  /** Sets the object's fields from the node; fields without an entry keep their value. */
  public static void loadObject(Preferences preferences, Object object) throws BackingStoreException
  {
    List<String> keys = Arrays.asList(preferences.keys());
    for (Field field : fields(object.getClass()))
    {
      String name = field.getName();
      Class<?> type = field.getType();
      SimplePrefsType<?> adapter = adapterFor(type);
      Object value;
      if (adapter != null)
      {
        if (!keys.contains(name) && !preferences.nodeExists(name))
        {
          continue;
        }
        value = adapter.read(preferences, name, type);
      }
      else if (type == String[].class)
      {
        if (!preferences.nodeExists(name))
        {
          continue;
        }
        value = readArray(preferences.node(name));
      }
      else
      {
        if (!keys.contains(name))
        {
          continue;
        }
        value = parse(type, preferences.get(name, null));
      }
      if (value != null)
      {
        set(field, object, value);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void storeField(Preferences preferences, String name, Class<?> type, Object value)
    throws BackingStoreException
  {
    SimplePrefsType adapter = adapterFor(type);
    if (adapter == null && type != String[].class && !isSimple(type))
    {
      return;
    }
    preferences.remove(name);
    if (preferences.nodeExists(name))
    {
      preferences.node(name).removeNode();
    }
    if (value == null)
    {
      return;
    }
    if (adapter != null)
    {
      adapter.write(preferences, name, value);
    }
    else if (type == String[].class)
    {
      Preferences node = preferences.node(name);
      String[] array = (String[]) value;
      for (int i = 0; i < array.length; i++)
      {
        if (array[i] != null)
        {
          node.put(String.valueOf(i), array[i]);
        }
      }
    }
    else
    {
      preferences.put(name, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }
  }

  /** The array stored in a child node with the keys "0", "1", ...; a missing index gives null there. */
  private static String[] readArray(Preferences node) throws BackingStoreException
  {
    int length = 0;
    for (String key : node.keys())
    {
      try
      {
        length = Math.max(length, Integer.parseInt(key) + 1);
      }
      catch (NumberFormatException e)
      {
        // not an index
      }
    }
    String[] result = new String[length];
    for (int i = 0; i < length; i++)
    {
      result[i] = node.get(String.valueOf(i), null);
    }
    return result;
  }

  /** The adapter registered for the type, or for a supertype of it. */
  private static SimplePrefsType<?> adapterFor(Class<?> type)
  {
    SimplePrefsType<?> adapter = REGISTERED.get(type);
    if (adapter == null)
    {
      for (Map.Entry<Class<?>, SimplePrefsType<?>> entry : REGISTERED.entrySet())
      {
        if (entry.getKey().isAssignableFrom(type))
        {
          return entry.getValue();
        }
      }
    }
    return adapter;
  }

  /** True for the types stored as one text entry. */
  private static boolean isSimple(Class<?> type)
  {
    return type.isPrimitive() || type.isEnum() || TEXT_TYPES.contains(type);
  }

  /** The stored text as a value of the type, or null when it is no value of that type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object parse(Class<?> type, String text)
  {
    if (text == null)
    {
      return null;
    }
    try
    {
      if (type == String.class)
      {
        return text;
      }
      if (type.isEnum())
      {
        return Enum.valueOf((Class<? extends Enum>) type, text);
      }
      if (type == LocalDateTime.class)
      {
        return LocalDateTime.parse(text);
      }
      if (type == boolean.class || type == Boolean.class)
      {
        return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
      }
      if (type == char.class || type == Character.class)
      {
        return text.length() == 1 ? Character.valueOf(text.charAt(0)) : null;
      }
      if (type == int.class || type == Integer.class)
      {
        return Integer.valueOf(text);
      }
      if (type == long.class || type == Long.class)
      {
        return Long.valueOf(text);
      }
      if (type == double.class || type == Double.class)
      {
        return Double.valueOf(text);
      }
      if (type == float.class || type == Float.class)
      {
        return Float.valueOf(text);
      }
      if (type == short.class || type == Short.class)
      {
        return Short.valueOf(text);
      }
      if (type == byte.class || type == Byte.class)
      {
        return Byte.valueOf(text);
      }
    }
    catch (RuntimeException e)
    {
      // unreadable entry: the field keeps its value
    }
    return null;
  }

  /** The non-static, non-transient, non-synthetic fields of the class and its superclasses, made accessible. */
  private static List<Field> fields(Class<?> type)
  {
    List<Field> result = new ArrayList<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
    {
      for (Field field : c.getDeclaredFields())
      {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic())
        {
          field.setAccessible(true);
          result.add(field);
        }
      }
    }
    return result;
  }

  private static Object get(Field field, Object object)
  {
    try
    {
      return field.get(object);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static void set(Field field, Object object, Object value)
  {
    try
    {
      field.set(object, value);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
