// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.id;

/**
 * @param <T> id type
 * @param <I> settings type
 */
public interface IdProducer<T, I> {
    T next();
}
