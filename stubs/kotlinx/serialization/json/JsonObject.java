// Stand-in for the maker's JSON library, which is not taken from a registry: only what License
// uses. A JSON object, read-only, with its keys in document order.
package kotlinx.serialization.json;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class JsonObject extends AbstractMap<String, JsonElement> implements JsonElement
{
    private final Map<String, JsonElement> content;

    public JsonObject(final Map<String, JsonElement> content)
    {
        this.content = Collections.unmodifiableMap(content);
    }

    @Override
    public JsonElement get(final Object key)
    {
        return content.get(key);
    }

    @Override
    public Set<Entry<String, JsonElement>> entrySet()
    {
        return content.entrySet();
    }
}
