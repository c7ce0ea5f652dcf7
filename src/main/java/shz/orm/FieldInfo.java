/*
 * Immutable holder for one field's mapping data: the exist, isId, isLogic and isVersion flags, a
 * column name, and the field's Column, OrderBy and Where annotations.
 */
package shz.orm;

import shz.orm.annotation.Column;
import shz.orm.annotation.OrderBy;
import shz.orm.annotation.Where;

final public class FieldInfo {
    final public boolean exist, isId, isLogic, isVersion;
    final public String columnName;
    final public Column column;
    final public OrderBy orderBy;
    final public Where where;

    /**
     * Package-private, so only code in shz.orm can build one; each argument is stored as given,
     * with no null or consistency checks.
     */
    FieldInfo(boolean exist, boolean isId, boolean isLogic, boolean isVersion, String columnName, Column column, OrderBy orderBy, Where where) {
        this.exist = exist;
        this.isId = isId;
        this.isLogic = isLogic;
        this.isVersion = isVersion;
        this.columnName = columnName;
        this.column = column;
        this.orderBy = orderBy;
        this.where = where;
    }
}
