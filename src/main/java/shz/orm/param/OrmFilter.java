/*
 * Predicate over T values that also counts as an OrmParam.
 */
package shz.orm.param;

import java.util.function.Predicate;

@FunctionalInterface
public interface OrmFilter<T> extends Predicate<T>, OrmParam {
}
