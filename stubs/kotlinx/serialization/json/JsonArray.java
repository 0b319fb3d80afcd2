// Stand-in for the maker's JSON library, which is not taken from a registry: only what License
// uses. A JSON array, read-only.
package kotlinx.serialization.json;

import java.util.AbstractList;
import java.util.List;

public final class JsonArray extends AbstractList<JsonElement> implements JsonElement
{
    private final List<JsonElement> content;

    public JsonArray(final List<JsonElement> content)
    {
        this.content = List.copyOf(content);
    }

    @Override
    public JsonElement get(final int index)
    {
        return content.get(index);
    }

    @Override
    public int size()
    {
        return content.size();
    }
}
