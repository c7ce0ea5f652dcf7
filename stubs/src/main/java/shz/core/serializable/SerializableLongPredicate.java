// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.LongPredicate;

@FunctionalInterface
public interface SerializableLongPredicate extends LongPredicate, Serializable {
}
