/*
 * Maps each T to a K value; also counts as OrmParam.
 */
package shz.orm.param;

import java.util.function.Function;

@FunctionalInterface
public interface OrmGroup<T, K> extends Function<T, K>, OrmParam {
}
