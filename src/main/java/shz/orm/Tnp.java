/*
 * Holds a table schema and table name, using fluent setters that mutate and return the same
 * instance. Equality compares both fields, and two null values compare as equal.
 */
package shz.orm;

import java.util.Objects;

/**
 * @description 表信息
 */
public final class Tnp {
    /**
     * Shared instance with both fields null, which compares equal to Tnp.of() before any setter
     * has been called on it.
     */
    static final Tnp NULL = new Tnp();

    /**
     * 表模式
     */
    public String tableSchema;
    /**
     * 表名称
     */
    public String tableName;

    public static Tnp of() {
        return new Tnp();
    }

    public Tnp tableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
        return this;
    }

    public Tnp tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tnp other = (Tnp) o;
        return Objects.equals(tableSchema, other.tableSchema)
                && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableSchema, tableName);
    }
}
