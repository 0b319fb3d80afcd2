// Stand-in for the maker's JSON library, which is not taken from a registry: only what License
// uses. Json.Default.parseToJsonElement reads one JSON document (RFC 8259) into JsonElement values.
package kotlinx.serialization.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json
{
    public static final Json Default = new Json();

    /**
     * Parses a whole document; malformed input or text after the value throws
     * IllegalArgumentException.
     */
    public JsonElement parseToJsonElement(final String string)
    {
        final Parser parser = new Parser(string);
        final JsonElement result = parser.value();
        parser.skipWhitespace();
        if (parser.pos < string.length()) throw parser.error("Unexpected trailing text");
        return result;
    }

    private static final class Parser
    {
        private final String text;
        private int          pos;

        Parser(final String text)
        {
            this.text = text;
        }

        JsonElement value()
        {
            skipWhitespace();
            if (pos >= text.length()) throw error("Unexpected end of input");
            final char c = text.charAt(pos);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return new JsonPrimitive(string(), true);
            for (final String literal : new String[] {"true", "false", "null"})
            {
                if (text.startsWith(literal, pos))
                {
                    pos += literal.length();
                    return new JsonPrimitive(literal, false);
                }
            }
            return number();
        }

        private JsonObject object()
        {
            final Map<String, JsonElement> members = new LinkedHashMap<>();
            pos++;
            if (!consumeAfterWhitespace('}'))
            {
                do
                {
                    skipWhitespace();
                    if (pos >= text.length() || text.charAt(pos) != '"') throw error("Expected a string key");
                    final String key = string();
                    expect(':');
                    members.put(key, value());
                }
                while (consumeAfterWhitespace(','));
                expect('}');
            }
            return new JsonObject(members);
        }

        private JsonArray array()
        {
            final List<JsonElement> elements = new ArrayList<>();
            pos++;
            if (!consumeAfterWhitespace(']'))
            {
                do
                {
                    elements.add(value());
                }
                while (consumeAfterWhitespace(','));
                expect(']');
            }
            return new JsonArray(elements);
        }

        private String string()
        {
            final StringBuilder result = new StringBuilder();
            pos++;
            while (true)
            {
                if (pos >= text.length()) throw error("Unterminated string");
                final char c = text.charAt(pos++);
                if (c == '"') return result.toString();
                if (c < 0x20) throw error("Control character in string");
                if (c != '\\')
                {
                    result.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("Unterminated escape");
                final char e = text.charAt(pos++);
                switch (e)
                {
                    case '"': case '\\': case '/': result.append(e); break;
                    case 'b': result.append('\b'); break;
                    case 'f': result.append('\f'); break;
                    case 'n': result.append('\n'); break;
                    case 'r': result.append('\r'); break;
                    case 't': result.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("Short unicode escape");
                        final String hex = text.substring(pos, pos + 4);
                        if (!hex.matches("[0-9a-fA-F]{4}")) throw error("Bad unicode escape");
                        result.append((char)Integer.parseInt(hex, 16));
                        pos += 4;
                        break;
                    default: throw error("Bad escape");
                }
            }
        }

        private JsonPrimitive number()
        {
            final int start = pos;
            consume('-');
            if (!consume('0')) digits();
            if (consume('.')) digits();
            if (consume('e') || consume('E'))
            {
                if (!consume('+')) consume('-');
                digits();
            }
            return new JsonPrimitive(text.substring(start, pos), false);
        }

        private void digits()
        {
            final int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
            if (pos == start) throw error("Unexpected character");
        }

        /** Takes c when it is the next character, with no whitespace skipped before it. */
        private boolean consume(final char c)
        {
            if (pos < text.length() && text.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            return false;
        }

        private boolean consumeAfterWhitespace(final char c)
        {
            skipWhitespace();
            return consume(c);
        }

        private void expect(final char c)
        {
            if (!consumeAfterWhitespace(c)) throw error("Expected '" + c + "'");
        }

        void skipWhitespace()
        {
            while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        IllegalArgumentException error(final String message)
        {
            return new IllegalArgumentException(message + " at offset " + pos);
        }
    }
}
