// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import shz.core.msg.ServerFailureMsg;

public class PRException extends RuntimeException {
    private PRException(String message) {
        super(message);
    }

    public static PRException of(ServerFailureMsg msg) {
        return new PRException(msg.getMsg());
    }
}
