/*
 * Consumer of T values that also counts as an OrmParam.
 */
package shz.orm.param;

import java.util.function.Consumer;

@FunctionalInterface
public interface OrmConsumer<T> extends Consumer<T>, OrmParam {
}
