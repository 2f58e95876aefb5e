// Replacement written for this project from its callers: reads a field by name through reflection.
package ch.abacus.java;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil
{
  private ReflectionUtil()
  {
  }

  /**
   * The value of the named field, searched in the object's class and then its superclasses, or null
   * when there is no such field or it cannot be read (for example when the module system forbids it).
   */
  public static Object getAccessibleFieldValue(Object object, String fieldName)
  {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
      }
      catch (NoSuchFieldException e)
      {
        // look in the superclass
      }
      catch (RuntimeException | IllegalAccessException e)
      {
        return null;
      }
    }
    return null;
  }
}
