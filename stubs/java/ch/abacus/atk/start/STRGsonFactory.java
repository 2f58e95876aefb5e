// Replacement written for this project from its callers: builds the Gson instances the settings, tiles and link files are read and written with.
package ch.abacus.atk.start;

import ch.abacus.java.Pair;
import ch.abacus.java.Version;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

/**
 * Creates Gson instances with the JSON names and type adapters of the stored files.
 * <p>
 * A field is named without its member prefix and with a lower-case first letter ("mUrl" becomes
 * "url", "mURI" becomes "uRI"). LocalDateTime and LocalDate are ISO text, Version is its text,
 * Color is {"value": argb}.
 */
public final class STRGsonFactory
{
  /** JSON name of a field: a leading "m" before an upper-case letter dropped, first letter lower case. */
  private static final FieldNamingStrategy FIELD_NAMES = field ->
  {
    String name = field.getName();
    if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1)))
    {
      name = name.substring(1);
    }
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  };

  private STRGsonFactory()
  {
  }

  /**
   * Creates a Gson instance with the standard adapters.
   */
  public static Gson createGson()
  {
    return createGson(Collections.emptyList());
  }

  /**
   * Creates a Gson instance with the standard adapters and the given ones (type, adapter); a
   * given adapter replaces a standard one for the same type.
   */
  public static Gson createGson(List<Pair<Type, Object>> typeAdapters)
  {
    GsonBuilder builder = new GsonBuilder()
        .setFieldNamingStrategy(FIELD_NAMES)
        .registerTypeAdapter(LocalDateTime.class,
            (JsonSerializer<LocalDateTime>) (src, type, context) -> new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)))
        .registerTypeAdapter(LocalDateTime.class,
            (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_DATE_TIME))
        .registerTypeAdapter(LocalDate.class, new LocalDateAdapter().nullSafe())
        .registerTypeAdapter(Color.class, new ColorAdapter().nullSafe())
        .registerTypeAdapter(Version.class, new XmlJsonAdapter<>(new Version.Adapter()))
        .disableHtmlEscaping()
        .setPrettyPrinting();
    for (Pair<Type, Object> typeAdapter : typeAdapters)
    {
      builder.registerTypeAdapter(typeAdapter.getA(), typeAdapter.getB());
    }
    return builder.create();
  }

  /**
   * Returns a reader of the file's text (UTF-8). The text is read at once, so the file is closed
   * when this returns.
   *
   * @throws FileNotFoundException if the file does not exist or cannot be opened
   */
  public static Reader readerFromFile(File file) throws FileNotFoundException
  {
    try (InputStream in = new FileInputStream(file))
    {
      return new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw new JsonIOException(e);
    }
  }

  /** LocalDate as ISO text ("2024-03-31"); also reads the {"year", "month", "day"} object of older files. */
  private static final class LocalDateAdapter extends TypeAdapter<LocalDate>
  {
    @Override
    public void write(JsonWriter out, LocalDate value) throws IOException
    {
      out.value(value.toString());
    }

    @Override
    public LocalDate read(JsonReader in) throws IOException
    {
      if (in.peek() == JsonToken.BEGIN_OBJECT)
      {
        JsonObject object = new Gson().fromJson(in, JsonObject.class);
        return LocalDate.of(object.get("year").getAsInt(), object.get("month").getAsInt(), object.get("day").getAsInt());
      }
      return LocalDate.parse(in.nextString());
    }
  }

  /** Color as {"value": argb}, the shape reflection gave it; other members are skipped on read. */
  private static final class ColorAdapter extends TypeAdapter<Color>
  {
    @Override
    public void write(JsonWriter out, Color value) throws IOException
    {
      out.beginObject();
      out.name("value").value(value.getRGB());
      out.endObject();
    }

    @Override
    public Color read(JsonReader in) throws IOException
    {
      int argb = 0;
      in.beginObject();
      while (in.hasNext())
      {
        if ("value".equals(in.nextName()))
        {
          argb = in.nextInt();
        }
        else
        {
          in.skipValue();
        }
      }
      in.endObject();
      return new Color(argb, true);
    }
  }
}
