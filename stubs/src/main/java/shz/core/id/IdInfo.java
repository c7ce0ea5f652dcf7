// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.id;

/**
 * Settings of a snowflake id: bit widths, the worker id and the epoch the time counts from.
 */
public class IdInfo {
    public int workerBits = 10;
    public int sequenceBits = 12;
    public long workerId;
    public long epoch = 1577836800000L;
}
