/*
 * Combines two T values into one T; also an OrmParam.
 */
package shz.orm.param;

import java.util.function.BiFunction;

@FunctionalInterface
public interface OrmMerger<T> extends BiFunction<T, T, T>, OrmParam {
}
