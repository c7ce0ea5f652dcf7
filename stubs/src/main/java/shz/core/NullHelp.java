// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class NullHelp {
    private NullHelp() {
    }

    public static boolean isBlank(Object obj) {
        return obj == null || (obj instanceof CharSequence && obj.toString().isBlank());
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
