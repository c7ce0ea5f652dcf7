// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.id;

/**
 * Snowflake ids: milliseconds since the epoch, then the worker id, then a sequence within the
 * millisecond. Ids are unique and rising within one process.
 */
public class SFIdProducer implements IdProducer<Long, IdInfo> {
    private final IdInfo info;
    private final long maxSequence;
    private long lastTime = -1L;
    private long sequence;

    public SFIdProducer(IdInfo info) {
        this.info = info;
        this.maxSequence = ~(-1L << info.sequenceBits);
    }

    @Override
    public synchronized Long next() {
        long time = System.currentTimeMillis();
        if (time < lastTime) time = lastTime;
        if (time == lastTime) {
            sequence = (sequence + 1) & maxSequence;
            if (sequence == 0) {
                while (time <= lastTime) time = System.currentTimeMillis();
            }
        } else {
            sequence = 0;
        }
        lastTime = time;
        return ((time - info.epoch) << (info.workerBits + info.sequenceBits))
                | (info.workerId << info.sequenceBits) | sequence;
    }
}
