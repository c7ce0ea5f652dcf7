/*
 * Predicate over String-to-Object row maps; also counts as an OrmParam.
 */
package shz.orm.param;

import java.util.Map;
import java.util.function.Predicate;

@FunctionalInterface
public interface OrmMapFilter extends Predicate<Map<String, Object>>, OrmParam {
}
