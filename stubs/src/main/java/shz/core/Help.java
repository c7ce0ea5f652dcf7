// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.util.Objects;
import java.util.UUID;

public final class Help {
    private Help() {
    }

    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * userName gives user_name, UserInfo gives user_info.
     */
    public static String humpToUnderlineLowerCase(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static boolean nonEquals(Object a, Object b) {
        return !Objects.equals(a, b);
    }
}
