package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * JSon adapter for abstract proxy class.
 */
public class GSonAbstractProxyAdapter implements JsonSerializer<AbstractProxy>, JsonDeserializer<AbstractProxy> {

  @Override
  public JsonElement serialize(final AbstractProxy src, final Type typeOfSrc, final JsonSerializationContext context) {
    // Serializes with the runtime class so the fields of the concrete subclass are written.
    return context.serialize(src, src.getClass());
  }

  @Override
  public AbstractProxy deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
    // A missing "type" field makes get return null, and getAsString then throws.
    final JsonObject jsonObject = json.getAsJsonObject();
    final String type = jsonObject.get("type").getAsString();

    // ------ workaround to make abstract proxy classes working with JsonDeserializer ---------------------------
    final Class proxyClass;

    // Gson cannot create an abstract class, so the "type" field picks the concrete class. Any
    // value other than System, Manual or Pac becomes a DirectProxy.
    if (type.equals(AbstractProxy.Type.System.name())) {
      proxyClass = SystemProxy.class;
    } else if (type.equals(AbstractProxy.Type.Manual.name())) {
      proxyClass = ManualProxy.class;
    } else if (type.equals(AbstractProxy.Type.Pac.name())) {
      proxyClass = PacProxy.class;
    } else {
      proxyClass = DirectProxy.class;
    }

    return context.deserialize(json, proxyClass);
    // ------ end of workaround ---------------------------------------------------------------------------------
  }
}
