// Replacement written for this project from its callers: a Gson serializer and deserializer made from a String adapter.
package ch.abacus.atk.start;

import ch.abacus.java.StringAdapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a value as the JSON string its String adapter makes and reads it back the same way.
 */
public class XmlJsonAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>
{
  private final StringAdapter<T> mAdapter;

  public XmlJsonAdapter(StringAdapter<T> adapter)
  {
    mAdapter = adapter;
  }

  @Override
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context)
  {
    return new JsonPrimitive(mAdapter.toText(src));
  }

  @Override
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
  {
    try
    {
      return mAdapter.fromText(json.getAsString());
    }
    catch (RuntimeException e)
    {
      throw new JsonParseException("Cannot read " + json + " as " + typeOfT, e);
    }
  }
}
