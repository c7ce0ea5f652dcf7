/*
 * Two-argument int-returning comparison over T, also usable as an OrmParam.
 */
package shz.orm.param;

import java.util.function.ToIntBiFunction;

@FunctionalInterface
public interface OrmComparator<T> extends ToIntBiFunction<T, T>, OrmParam {
}
