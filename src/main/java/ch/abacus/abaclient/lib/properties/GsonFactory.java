/*
 * Builds the Gson used for the properties JSON: createGson() pairs the tile-data and proxy base
 * types with their adapters and passes them to STRGsonFactory.createGson, while the overload
 * assembles a builder with field-name mapping, ISO date-time handling for LocalDateTime, a Version
 * adapter, literal HTML characters and indented output, then adds any caller-supplied adapters.
 */
package ch.abacus.abaclient.lib.properties;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.settings.GSonAbstractProxyAdapter;
import ch.abacus.abaclient.lib.settings.GSonAbstractTileAdapter;
import ch.abacus.abaclient.lib.tree.AbstractTileData;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.XmlJsonAdapter;
import ch.abacus.java.Pair;
import ch.abacus.java.Version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Factory for creating the Gson Object
 *
 */
class GsonFactory {

  static Gson createGson() {
    // Each pair maps a declared type to the adapter Gson should use for values of that type.
    List<Pair<Type, Object>> typeAdapters = new LinkedList<>();
    typeAdapters.add(new Pair<>(AbstractTileData.class, new GSonAbstractTileAdapter()));
    typeAdapters.add(new Pair<>(AbstractProxy.class, new GSonAbstractProxyAdapter()));
    return STRGsonFactory.createGson(typeAdapters);
  }

  static Gson createGson(@Nullable List<Pair<Type, Object>> typeAdapters) {
    GsonBuilder
        gsonBuilder =
        new GsonBuilder().setFieldNamingStrategy(f -> {
          String fieldName = f.getName();
          if (fieldName.startsWith("m")) {
            fieldName = fieldName.substring(1);
          }
          return fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
        })
            .registerTypeAdapter(LocalDateTime.class, (JsonDeserializer<LocalDateTime>) (json, type, jsonDeserializationContext) -> LocalDateTime.parse(json.getAsString(),
                DateTimeFormatter.ISO_DATE_TIME))
            .registerTypeAdapter(LocalDateTime.class, (JsonSerializer<LocalDateTime>) (src, typeOfSrc, context) -> src == null ? null : new JsonPrimitive(src.format(DateTimeFormatter.ISO_DATE_TIME)))
            .registerTypeAdapter(Version.class, new XmlJsonAdapter<>(new Version.Adapter()))
            .disableHtmlEscaping()
            .setPrettyPrinting();

    // A null or empty list leaves only the built-in adapters; the second element of each pair is
    // passed untyped, so it must be a kind of adapter that Gson's registerTypeAdapter accepts.
    if (typeAdapters != null && !typeAdapters.isEmpty()) {
      for (Pair<Type, Object> typeAdapter : typeAdapters) {
        gsonBuilder.registerTypeAdapter(typeAdapter.getA(), typeAdapter.getB());
      }
    }

    return gsonBuilder.create();
  }
}
