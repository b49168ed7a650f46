// Stand-in of the platform class kd.bos.orm.query.QFilter, for this project's callers.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** A condition on a row: "=", "in" (a collection or array) or "like" with %, case-insensitive; joined by or. */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    /** Whether the row meets this condition or one joined by or. */
    public boolean test(Map<String, Object> row) {
        return matches(row.get(property)) || ors.stream().anyMatch(f -> f.test(row));
    }

    private boolean matches(Object actual) {
        if (actual == null) {
            return false;
        }
        String text = actual.toString();
        switch (compare) {
            case "=":
                return text.equalsIgnoreCase(String.valueOf(value));
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(v -> text.equalsIgnoreCase(String.valueOf(v)));
            case "like":
                String regex = Arrays.stream(String.valueOf(value).split("%", -1))
                        .map(Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
                return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
            default:
                throw new IllegalArgumentException("Unsupported compare: " + compare);
        }
    }
}
