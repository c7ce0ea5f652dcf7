/*
 * Builds a T from an ILTag of T; also an OrmParam.
 */
package shz.orm.param;

import java.util.function.Function;

import shz.core.model.tag.ixx.ILTag;

@FunctionalInterface
public interface OrmMapper<T> extends Function<ILTag<T>, T>, OrmParam {
}
