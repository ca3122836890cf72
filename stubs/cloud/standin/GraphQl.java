/*
 * Part of the cloud stand-in (see CloudStandIn): reads the GraphQL subset the app's SDK writes
 * ({op(args){fields}}, "mutation {...}", string/boolean/number/object arguments) and cuts an
 * answer down to the selected fields.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GraphQl {

    static final class Field {
        String name;
        Map<String, Object> args = new LinkedHashMap<>();
        List<Field> selection = new ArrayList<>();
    }

    private final String text;
    private int at;

    private GraphQl(String text) {
        this.text = text;
    }

    /** The top-level fields of a query or mutation. */
    static List<Field> parse(String query) {
        GraphQl reader = new GraphQl(query);
        // A query that opens with the word query, or that names its operation or declares
        // variables after mutation, throws here, unlike GraphQL, which accepts all of these.
        if (reader.peek() == 'm') reader.name();
        return reader.selection();
    }

    /** The selected part of a value: maps keep the selected keys, lists are cut element by element. */
    @SuppressWarnings("unchecked")
    static Object select(Object value, List<Field> selection) {
        if (selection.isEmpty() || value == null) return value;
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object each : (List<Object>) value) out.add(select(each, selection));
            return out;
        }
        Map<String, Object> in = (Map<String, Object>) value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field field : selection) out.put(field.name, select(in.get(field.name), field.selection));
        return out;
    }

    private List<Field> selection() {
        List<Field> fields = new ArrayList<>();
        expect('{');
        while (peek() != '}') {
            Field field = new Field();
            field.name = name();
            if (peek() == '(') {
                expect('(');
                while (peek() != ')') readArgument(field.args);
                expect(')');
            }
            if (peek() == '{') field.selection = selection();
            fields.add(field);
        }
        expect('}');
        return fields;
    }

    private void readArgument(Map<String, Object> into) {
        String key = name();
        expect(':');
        into.put(key, value());
    }

    private Object value() {
        char c = peek();
        if (c == '"') return string();
        if (c == '{') {
            Map<String, Object> object = new LinkedHashMap<>();
            expect('{');
            while (peek() != '}') readArgument(object);
            expect('}');
            return object;
        }
        String word = name();
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.equals("null")) return null;
        // Every number becomes a Double, and an enum value or a bracketed list throws, whereas
        // GraphQL keeps Int and Float apart and accepts enums and lists as arguments.
        return Double.valueOf(word);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (text.charAt(at) != '"') {
            char c = text.charAt(at++);
            if (c == '\\') {
                c = text.charAt(at++);
                // The escapes \b and \f give the letters b and f here, not backspace and form feed
                // as in GraphQL.
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c == 'r') c = '\r';
                else if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                    at += 4;
                }
            }
            out.append(c);
        }
        at++;
        return out.toString();
    }

    private String name() {
        peek();
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_-.".indexOf(text.charAt(at)) >= 0)) at++;
        if (start == at) throw new IllegalArgumentException("GraphQL: a name expected at " + at + " in " + text);
        return text.substring(start, at);
    }

    private void expect(char c) {
        if (peek() != c) throw new IllegalArgumentException("GraphQL: '" + c + "' expected at " + at + " in " + text);
        at++;
    }

    /** Skips blanks and commas, and tells the next character. */
    private char peek() {
        while (at < text.length() && (Character.isWhitespace(text.charAt(at)) || text.charAt(at) == ',')) at++;
        return at < text.length() ? text.charAt(at) : 0;
    }
}
