/*
 * Lets Gson write and read tiles declared as AbstractTileData, an abstract type Gson cannot create
 * on its own. Writing hands each tile back to the context under its runtime class. Reading picks
 * the concrete class only from which members the JSON object has, since no type tag is stored.
 */
package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.tree.AbstractTileData;
import ch.abacus.abaclient.lib.tree.GroupTileData;
import ch.abacus.abaclient.lib.tree.LinkTileData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * JSon adapter for abstract tile.
 */
public class GSonAbstractTileAdapter implements JsonSerializer<AbstractTileData>, JsonDeserializer<AbstractTileData> {

  @Override
  public JsonElement serialize(final AbstractTileData src, final Type typeOfSrc, final JsonSerializationContext context) {
    // Passing src.getClass() instead of typeOfSrc makes the context write the fields of the
    // concrete subclass, not only those of the abstract type.
    return context.serialize(src, src.getClass());
  }

  @Override
  public AbstractTileData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
    // Each tile must be a JSON object; Gson's getAsJsonObject throws for any other element.
    final JsonObject jsonObject = json.getAsJsonObject();

    // ------ workaround to make abstract tile classes working with JsonDeserializer -----------------------------

    if (jsonObject.has("uRI")) {
      // An object with a "uRI" member becomes a link tile, whatever else it contains.
      return context.deserialize(json, LinkTileData.class);
    } else {
      // Every other object, even one with no group members at all, is read as a group tile.
      return context.deserialize(json, GroupTileData.class);
    }
    // ------ end of workaround ---------------------------------------------------------------------------------
  }
}
