// Stand-in for the maker's JSON library, which is not taken from a registry: only what License
// uses. A JSON string, number, true, false or null.
package kotlinx.serialization.json;

public final class JsonPrimitive implements JsonElement
{
    private final String  content;
    private final boolean isString;

    public JsonPrimitive(final String content, final boolean isString)
    {
        // A null content is kept here; the library gives JsonNull.
        this.content  = content;
        this.isString = isString;
    }

    /** True for a JSON string; false for a number and for the literals true, false and null. */
    public boolean isString()
    {
        return isString;
    }

    /** A string's content, unescaped; otherwise the literal text as it stands in the document. */
    public String getContent()
    {
        return content;
    }
}
