// Stand-in for the maker's JSON library, which is not taken from a registry: only what License
// uses. A parsed JSON value: a JsonObject, a JsonArray or a JsonPrimitive.
package kotlinx.serialization.json;

public interface JsonElement
{
}
