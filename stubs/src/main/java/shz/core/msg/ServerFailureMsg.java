// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.msg;

import shz.core.PRException;

public final class ServerFailureMsg {
    private final String msg;

    private ServerFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ServerFailureMsg fail(String format, Object... args) {
        return new ServerFailureMsg(String.format(format, args));
    }

    public static void requireNonNull(Object obj, String format, Object... args) {
        if (obj == null) throw PRException.of(fail(format, args));
    }

    public String getMsg() {
        return msg;
    }
}
