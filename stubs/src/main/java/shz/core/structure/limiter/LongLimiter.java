// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.structure.limiter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A limit on a running count, shared by every stream it is handed to.
 */
public final class LongLimiter {
    private final long limit;
    private final AtomicLong count = new AtomicLong();

    private LongLimiter(long limit) {
        this.limit = limit;
    }

    public static LongLimiter of(long limit) {
        return new LongLimiter(limit);
    }

    /**
     * Counts one more row; true once the count passes the limit, so the stream stops.
     */
    public boolean isLimit() {
        return count.incrementAndGet() > limit;
    }
}
