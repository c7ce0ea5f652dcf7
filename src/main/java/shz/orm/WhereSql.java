/*
 * Pairs the text of a where clause with its positional argument values.
 */
package shz.orm;

import shz.core.constant.ArrayConstant;

/**
 * @description where sql
 */
public interface WhereSql {
    /**
     * Its condition is never true, so a query built with it matches no rows, and it binds no
     * values.
     */
    WhereSql EMPTY = of("where 0 = 1", ArrayConstant.EMPTY_OBJECT_ARRAY);

    String sql();

    Object[] values();

    static WhereSql of(String whereSql, Object... args) {
        return new WhereSql() {
            @Override
            public String sql() {
                return whereSql;
            }

            @Override
            public Object[] values() {
                // Returns the varargs array as received, so a caller that passed an array shares
                // it.
                return args;
            }
        };
    }
}
