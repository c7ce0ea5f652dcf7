/*
 * Maps each T to an ILTag of K; also an OrmParam.
 */
package shz.orm.param;

import java.util.function.Function;

import shz.core.model.tag.ixx.ILTag;

@FunctionalInterface
public interface OrmMultiGroup<T, K> extends Function<T, ILTag<K>>, OrmParam {
}
