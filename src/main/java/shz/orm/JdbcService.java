/*
 * Implements the OrmService persistence operations on top of Spring's JdbcTemplate, building SQL
 * text with positional ? markers from each entity's ClassInfo mapping while collecting the bound
 * values in a list in the same order the markers are appended. Writes go through batch, which
 * prepares one statement for each distinct column set and runs it in chunks. Reads go through
 * stream, which walks a forward-only ResultSet row by row, turns each row into an entity and
 * applies the filters. The select, page, top-N, merge and transfer methods are built by handing
 * consumers to that stream. proxyExecute serves interface methods: annotated SQL runs through
 * NamedParameterJdbcTemplate with :name parameters, and other methods get a where clause derived
 * from @Where parameters and are dispatched on special argument types.
 */
package shz.orm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import shz.core.AccessibleHelp;
import shz.core.FieldSetter;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.Runner;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.ToSet;
import shz.core.TypeHelp;
import shz.core.constant.ArrayConstant;
import shz.core.model.PageInfo;
import shz.core.model.tag.ixx.ILTag;
import shz.core.msg.ServerFailureMsg;
import shz.core.structure.limiter.LongLimiter;
import shz.core.tuple.Tuple2;
import shz.orm.annotation.Column;
import shz.orm.annotation.Delete;
import shz.orm.annotation.OrderBy;
import shz.orm.annotation.Param;
import shz.orm.annotation.Query;
import shz.orm.annotation.Update;
import shz.orm.annotation.Where;
import shz.orm.enums.Condition;
import shz.orm.enums.OrderType;
import shz.orm.param.OrmComparator;
import shz.orm.param.OrmConsumer;
import shz.orm.param.OrmFilter;
import shz.orm.param.OrmGroup;
import shz.orm.param.OrmMapFilter;
import shz.orm.param.OrmMapper;
import shz.orm.param.OrmMerger;
import shz.orm.param.OrmMultiGroup;

/**
 * 基于JDBC的持久化服务,SQL使用?参数,适用于H2、MariaDB与PostgreSQL
 */
public class JdbcService extends OrmService {
    /**
     * Runs all positional-marker SQL here: batches, streamed selects, counts and updates.
     */
    protected final JdbcTemplate jdbcTemplate;
    protected final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Both templates are built on the one DataSource, and the named template delegates its calls
     * to jdbcTemplate.
     */
    public JdbcService(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    //--------------------------------------------------------------------------------------------------------sql

    private static final Pattern WHERE_PATTERN = Pattern.compile("^\\s*(?i:where)\\b");
    /**
     * Holds no per-row state, so one instance is shared by every streamed read.
     */
    private static final ColumnMapRowMapper COLUMN_MAP_ROW_MAPPER = new ColumnMapRowMapper();

    /**
     * Every SQL builder below works from the mapping returned here; checkEntity decides what
     * happens for a class that has no usable mapping.
     */
    private ClassInfo entityInfo(Class<?> cls) {
        return checkEntity(classInfo(cls), cls);
    }

    /**
     * 表名,tnp为空时使用实体类的表
     */
    private String table(Tnp tnp, ClassInfo classInfo) {
        // The whole Tnp is swapped for the entity's own when tableName is blank, so a Tnp that
        // sets only a schema is ignored.
        Tnp t = tnp == null || NullHelp.isBlank(tnp.tableName) ? classInfo.tnp : tnp;
        // For example, schema s and table t give s.t, while a blank schema gives just t.
        return NullHelp.isBlank(t.tableSchema) ? t.tableName : t.tableSchema + '.' + t.tableName;
    }

    /**
     * from子句,含where条件与逻辑删除条件,参数追加到values
     */
    private String from(Tnp tnp, ClassInfo classInfo, WhereSql whereSql, Boolean logic, List<Object> values) {
        // The where clause is built first, so its values precede the logic value, matching the
        // order of the ? markers in the returned text.
        String where = where(whereSql, values);
        // The logic-delete filter is skipped when it is disabled, when there is no live value, or
        // when logic is TRUE; null and FALSE both apply it.
        if (!classInfo.logicEnabled || classInfo.logicVal == null || Boolean.TRUE.equals(logic)) return " from " + table(tnp, classInfo) + where;
        values.add(classInfo.logicVal);
        // For example, a where of (a = ?) gives " from t where (a = ?) and del = ?", and an empty
        // where gives " from t where del = ?".
        return " from " + table(tnp, classInfo) + where + (where.isEmpty() ? " where " : " and ") + classInfo.logicName + " = ?";
    }

    private String where(WhereSql whereSql, List<Object> values) {
        // Null or blank SQL yields an empty clause and adds none of its values, even if values are
        // present.
        if (whereSql == null || NullHelp.isBlank(whereSql.sql())) return "";
        if (whereSql.values() != null) values.addAll(Arrays.asList(whereSql.values()));
        // One leading where keyword, in any case, is stripped and the rest is put in parentheses,
        // so an or inside it cannot absorb a later " and" condition: "WHERE a = ? or b = ?"
        // becomes " where (a = ? or b = ?)".
        return " where (" + WHERE_PATTERN.matcher(whereSql.sql()).replaceFirst("").trim() + ')';
    }

    private String columns(ClassInfo classInfo, List<String> fieldNames) {
        // A null or empty field list selects every mapped column.
        if (NullHelp.isEmpty(fieldNames)) return String.join(", ", classInfo.columns);
        // Each field name is turned into its column, keeping the caller's order; an unknown name
        // throws from column.
        return String.join(", ", ToList.explicitCollect(fieldNames.stream().map(fieldName -> column(classInfo, fieldName)), fieldNames.size()));
    }

    private String column(ClassInfo classInfo, String fieldName) {
        // The map is keyed by field name, not column name, so passing a column name also fails
        // here unless both happen to match.
        String column = classInfo.fieldNameColumnMap.get(fieldName);
        if (column == null) throw nonFieldException(classInfo.cls, fieldName);
        return column;
    }

    private String orderBy(List<String> orderBys) {
        // The strings are used verbatim; orderBys builds them as a column followed by asc or desc.
        return NullHelp.isEmpty(orderBys) ? "" : " order by " + String.join(", ", orderBys);
    }

    private String select(Tnp tnp, ClassInfo classInfo, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic, List<Object> values) {
        // Only from appends to values, so the values list matches the ? markers in the where and
        // logic parts.
        return "select " + columns(classInfo, fieldNames) + from(tnp, classInfo, whereSql, logic, values) + orderBy(orderBys);
    }

    /**
     * 一个条件: column op ?
     */
    private void condition(StringBuilder sb, List<Object> values, String column, Condition condition, Object value) {
        // A null condition is handled as DEFAULT.
        switch (condition == null ? Condition.DEFAULT : condition) {
            case GE:
                sb.append(column).append(" >= ?");
                break;
            case GT:
                sb.append(column).append(" > ?");
                break;
            case LE:
                sb.append(column).append(" <= ?");
                break;
            case LT:
                sb.append(column).append(" < ?");
                break;
            case IN:
                // The value may be a collection, an array, a single object or null; all are
                // flattened by toList.
                List<Object> list = toList(value);
                if (list.isEmpty()) {
                    // An empty list gives a condition that matches no rows and binds nothing, as
                    // an empty "in ()" would not be valid SQL.
                    sb.append("0 = 1");
                } else {
                    // For example, [1, 2, 3] gives "col in (?, ?, ?)" and adds all three values.
                    sb.append(column).append(" in (").append(String.join(", ", Collections.nCopies(list.size(), "?"))).append(')');
                    values.addAll(list);
                }
                // Returns here because the values were already added; the shared add at the end
                // would bind the whole collection once more.
                return;
            case BETWEEN:
                // The value is read as a Tuple2 whose first element is the lower bound and second
                // the upper one.
                Tuple2<?, ?> tuple = (Tuple2<?, ?>) value;
                sb.append(column).append(" between ? and ?");
                values.add(tuple._1());
                values.add(tuple._2());
                return;
            case LIKE:
                sb.append(column).append(" like ?");
                // The value is wrapped on both sides, so "ab" becomes "%ab%" and matches anywhere
                // in the column.
                value = "%" + value + "%";
                break;
            case LIKE_LEFT:
                sb.append(column).append(" like ?");
                // "ab" becomes "%ab", matching values that end with it.
                value = "%" + value;
                break;
            case LIKE_RIGHT:
                sb.append(column).append(" like ?");
                // "ab" becomes "ab%", matching values that start with it.
                value = value + "%";
                break;
            default:
                // EQ and any other condition land here; a null value is written as is null with no
                // marker and no bound value.
                if (value == null) {
                    sb.append(column).append(" is null");
                    return;
                }
                sb.append(column).append(" = ?");
        }
        // The single bound value for the comparison and like cases, already wrapped with % for the
        // like forms.
        values.add(value);
    }

    private static List<Object> toList(Object value) {
        // Collections are copied into a new list.
        if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
        if (value != null && value.getClass().isArray()) {
            // Arrays are read reflectively, so primitive arrays such as int[] are boxed element by
            // element.
            List<Object> list = new ArrayList<>(Array.getLength(value));
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            return list;
        }
        // A lone value becomes a one-element list, and null becomes an empty list.
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static WhereSql whereSql(StringBuilder sb, List<Object> values) {
        // An empty builder gives empty SQL, which where treats as no clause; otherwise the where
        // prefix is added here and stripped again by where, and the values are copied into an
        // array.
        return sb.length() == 0 ? WhereSql.of("") : WhereSql.of("where " + sb, values.toArray());
    }

    /**
     * 实例对象的属性相对实体类的映射信息,@Where的value指定实体属性
     */
    private FieldInfo fieldInfo(ClassInfo classInfo, Field field) {
        // Maps one field of a query or example object onto the entity's mapping.
        Where where = field.getAnnotation(Where.class);
        OrderBy orderBy = field.getAnnotation(OrderBy.class);
        // The @Where value names the entity field to compare; without it the field's own name is
        // used.
        String fieldName = where == null || NullHelp.isBlank(where.value()) ? field.getName() : where.value();
        Field entityField = classInfo.fieldNameFieldMap.get(fieldName);
        // exist is true only when an entity field matches and the field has no @OrderBy, so sort
        // fields never become conditions; the id, logic and version flags compare the entity field
        // by identity.
        return new FieldInfo(entityField != null && orderBy == null, entityField != null && entityField == classInfo.idField,
                entityField != null && entityField == classInfo.logicField, entityField != null && entityField == classInfo.versionField,
                classInfo.fieldNameColumnMap.get(fieldName), entityField == null ? null : entityField.getAnnotation(Column.class), orderBy, where);
    }

    @Override
    public WhereSql where(Class<?> cls, Object example) {
        // Builds conditions from an example object of any class: only its fields that map to
        // entity fields count.
        ClassInfo classInfo = entityInfo(cls);
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Field field : AccessibleHelp.fields(example.getClass())) {
            FieldInfo fieldInfo = fieldInfo(classInfo, field);
            Object value;
            // Null-valued fields are skipped, so only set fields filter; primitive fields are
            // never null and so always add a condition.
            if (!fieldInfo.exist || (value = AccessibleHelp.getField(field, example)) == null) continue;
            // Conditions are joined with and; for example name = "a" and age = null gives "where
            // name = ? " with values [a].
            if (sb.length() > 0) sb.append(" and ");
            condition(sb, values, fieldInfo.columnName, fieldInfo.where == null ? Condition.DEFAULT : fieldInfo.where.condition(), value);
        }
        return whereSql(sb, values);
    }

    @Override
    public WhereSql where(Tnp tnp, Class<?> cls, String fieldName, Object fieldValue, Condition condition) {
        ClassInfo classInfo = entityInfo(cls);
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        // One condition on the named field; an unknown field name throws from column.
        condition(sb, values, column(classInfo, fieldName), condition, fieldValue);
        return whereSql(sb, values);
    }

    @Override
    public List<String> orderBys(Class<?> cls, Object example) {
        ClassInfo classInfo = entityInfo(cls);
        List<String> orderBys = new ArrayList<>();
        for (Field field : AccessibleHelp.fields(example.getClass())) {
            // The @OrderBy on the example field names the entity field to sort by.
            OrderBy orderBy = fieldInfo(classInfo, field).orderBy;
            if (orderBy == null) continue;
            // The field must hold an OrderType; a null value adds no sort.
            OrderType orderType = AccessibleHelp.getField(field, example);
            // For example, DESC on a field mapped to create_time gives "create_time desc"; sorts
            // follow the order in which AccessibleHelp.fields returns the fields.
            if (orderType != null) orderBys.add(column(classInfo, orderBy.value()) + ' ' + orderType.name().toLowerCase());
        }
        return orderBys;
    }

    @Override
    public WhereSql uniqueWhere(Tnp tnp, Object obj, int group) {
        // Group selects the fields whose @Column unique array contains it, so one entity can
        // declare several unique keys.
        ClassInfo classInfo = entityInfo(obj.getClass());
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Field field : AccessibleHelp.fields(obj.getClass())) {
            FieldInfo fieldInfo = fieldInfo(classInfo, field);
            // Fields without @Column, or whose unique groups do not include this one, are left
            // out.
            if (!fieldInfo.exist || fieldInfo.column == null || Arrays.stream(fieldInfo.column.unique()).noneMatch(g -> g == group)) continue;
            if (sb.length() > 0) sb.append(" and ");
            // EQ with a null field value becomes is null, so a null part of the key still matches
            // rows holding null.
            condition(sb, values, fieldInfo.columnName, Condition.EQ, AccessibleHelp.getField(field, obj));
        }
        // No matching fields gives WhereSql.EMPTY rather than a clause.
        return sb.length() == 0 ? WhereSql.EMPTY : whereSql(sb, values);
    }

    //--------------------------------------------------------------------------------------------------------write

    /**
     * 分批执行同一SQL,每批batchSize行,commit时在非自动提交的连接上逐批提交;keys非空时把生成的主键回填到对应的对象
     */
    private int[] batch(String sql, List<List<Object>> rows, int batchSize, boolean commit, String keyColumn, List<MetaObject> keys) {
        // No rows means no connection is taken and an empty result is returned.
        if (rows.isEmpty()) return new int[0];
        // A batch size of zero or less sends all rows in one batch; for example, 5 rows with size
        // 2 run as batches of 2, 2 and 1.
        int size = batchSize <= 0 ? rows.size() : batchSize;
        return jdbcTemplate.execute((ConnectionCallback<int[]>) con -> {
            int[] result = new int[rows.size()];
            // With a key column the statement is prepared to return that column's generated
            // values.
            try (PreparedStatement ps = keyColumn == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[]{keyColumn})) {
                for (int from = 0; from < rows.size(); from += size) {
                    int to = Math.min(from + size, rows.size());
                    for (int i = from; i < to; i++) {
                        List<Object> row = rows.get(i);
                        // JDBC indexes start at 1; TYPE_UNKNOWN lets Spring choose the SQL type
                        // from each value.
                        for (int j = 0; j < row.size(); j++) StatementCreatorUtils.setParameterValue(ps, j + 1, SqlTypeValue.TYPE_UNKNOWN, row.get(j));
                        ps.addBatch();
                    }
                    int[] counts = ps.executeBatch();
                    // Counts are copied into the rows' overall positions; the min keeps the copy
                    // in range if a driver returns fewer counts than rows.
                    System.arraycopy(counts, 0, result, from, Math.min(counts.length, to - from));
                    if (keyColumn != null) {
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            // Generated keys are matched to the rows of this batch by position,
                            // stopping when the key set runs out.
                            for (int i = from; i < to && rs.next(); i++) keys.get(i).setIdVal(rs.getObject(1));
                        }
                    }
                    // Commits after each batch only when the connection is not auto-commit, so
                    // batches committed earlier stay committed if a later one throws.
                    if (commit && !con.getAutoCommit()) con.commit();
                }
            }
            return result;
        });
    }

    /**
     * 按列分组执行,每组一条SQL,结果按原顺序返回
     */
    private int[] batchByColumns(List<MetaObject> metaObjects, Function<MetaObject, List<String>> columns, Function<List<String>, String> sql,
                                 BiFunction<MetaObject, List<String>, List<Object>> values, int batchSize, boolean commit, boolean keys) {
        // Groups object positions by their column-name list in order of first appearance; equal
        // lists share one group and one statement.
        Map<List<String>, List<Integer>> groups = new LinkedHashMap<>();
        // For example, A with columns [a, b], B with [a] and C with [a, b] give [a, b] to [0, 2]
        // and [a] to [1].
        for (int i = 0; i < metaObjects.size(); i++) groups.computeIfAbsent(columns.apply(metaObjects.get(i)), k -> new ArrayList<>()).add(i);
        int[] result = new int[metaObjects.size()];
        groups.forEach((c, idx) -> {
            List<List<Object>> rows = ToList.explicitCollect(idx.stream().map(i -> values.apply(metaObjects.get(i), c)), idx.size());
            List<MetaObject> group = ToList.explicitCollect(idx.stream().map(metaObjects::get), idx.size());
            int[] counts = batch(sql.apply(c), rows, batchSize, commit, keys && group.get(0).classInfo.auto ? group.get(0).classInfo.idName : null, group);
            // Each group's counts are written back at the objects' original positions, so the
            // result lines up with the input list.
            for (int i = 0; i < counts.length; i++) result[idx.get(i)] = counts[i];
        });
        return result;
    }

    @Override
    protected int insert0(Tnp tnp, MetaObject metaObject) {
        // A single insert reuses the batch path with one row per batch and no commit, and returns
        // its one count.
        return batchInsert0(tnp, Collections.singletonList(metaObject), 1, false, false)[0];
    }

    @Override
    protected int[] batchInsert0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force) {
        if (metaObjects.isEmpty()) return new int[0];
        // The table comes from the first object, so the list is expected to hold one entity class.
        String table = table(tnp, metaObjects.get(0).classInfo);
        metaObjects.forEach(metaObject -> {
            // Filling runs on every object before grouping, so the columns each object reports
            // include the fields set here.
            insertFill(metaObject);
            backId(metaObject);
        });
        // For example, columns [id, name] give "insert into t (id, name) values (?, ?)".
        return batchByColumns(metaObjects, MetaObject::columns,
                c -> "insert into " + table + " (" + String.join(", ", c) + ") values (" + String.join(", ", Collections.nCopies(c.size(), "?")) + ')',
                MetaObject::values, batchSize, commit, true);
    }

    /**
     * update子句,启用乐观锁时版本号加一
     */
    private String set(Tnp tnp, ClassInfo classInfo, List<String> columns) {
        // The capacity leaves room for the version entry.
        List<String> sets = ToList.explicitCollect(columns.stream().map(c -> c + " = ?"), columns.size() + 1);
        // The version is raised in SQL rather than bound; for example, columns [name] with version
        // ver give "update t set name = ?, ver = ver + 1".
        if (classInfo.versionEnabled) sets.add(classInfo.versionName + " = " + classInfo.versionName + " + 1");
        return "update " + table(tnp, classInfo) + " set " + String.join(", ", sets);
    }

    @Override
    protected int updateById0(Tnp tnp, MetaObject metaObject) {
        // A single update reuses the batch path with one row per batch and no commit.
        return batchUpdateById0(tnp, Collections.singletonList(metaObject), 1, false, false)[0];
    }

    @Override
    protected int[] batchUpdateById0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force) {
        if (metaObjects.isEmpty()) return new int[0];
        // The mapping of the first object is used for all, so the list is expected to hold one
        // entity class.
        ClassInfo classInfo = metaObjects.get(0).classInfo;
        metaObjects.forEach(metaObject -> {
            updateFill(metaObject);
            // A field list that leaves the version out takes it from the object, as MetaObject does the id.
            if (classInfo.versionEnabled) metaObject.cp.putIfAbsent(classInfo.versionName, AccessibleHelp.getField(classInfo.versionField, metaObject.val));
        });
        // The markers run as set columns, then version, then id, which valuesForUpdate has to
        // match; with a version check a stale version updates no row and gives a count of 0.
        String where = (classInfo.versionEnabled ? " where " + classInfo.versionName + " = ? and " : " where ") + classInfo.idName + " = ?";
        return batchByColumns(metaObjects, MetaObject::columnsForUpdate, c -> set(tnp, classInfo, c) + where,
                MetaObject::valuesForUpdate, batchSize, commit, false);
    }

    @Override
    protected int[] batchInsertOrUpdate0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force) {
        // existsId is called with logic TRUE, so logically deleted rows still count as stored and
        // are updated rather than inserted.
        if (metaObjects.isEmpty()) return new int[0];
        // Rows with an id that the table holds are updated; the others, such as rows moved here from another table, are inserted.
        Set<Object> stored = existsId(tnp, metaObjects.get(0).classInfo.cls,
                ToSet.collect(metaObjects.stream().filter(metaObject -> metaObject.existId).map(MetaObject::getIdVal)), Boolean.TRUE);
        // update keeps each object's original position so the two count arrays can be merged back.
        boolean[] update = new boolean[metaObjects.size()];
        List<MetaObject> updates = new ArrayList<>();
        List<MetaObject> inserts = new ArrayList<>();
        for (int i = 0; i < update.length; i++) {
            MetaObject metaObject = metaObjects.get(i);
            update[i] = metaObject.existId && stored.contains(metaObject.getIdVal());
            (update[i] ? updates : inserts).add(metaObject);
        }
        // Updates run before inserts, each through its own batched path.
        int[] updated = batchUpdateById0(tnp, updates, batchSize, commit, force);
        int[] inserted = batchInsert0(tnp, inserts, batchSize, commit, force);
        int[] result = new int[update.length];
        // For example, flags [true, false, true] give [updated[0], inserted[0], updated[1]].
        for (int i = 0, u = 0, n = 0; i < result.length; i++) result[i] = update[i] ? updated[u++] : inserted[n++];
        return result;
    }

    @Override
    protected Object setId(Tnp tnp, Object value, String... uniqueFields) {
        // Without unique fields the object is returned unchanged.
        if (NullHelp.isEmpty(uniqueFields)) return value;
        ClassInfo classInfo = entityInfo(value.getClass());
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (String fieldName : uniqueFields) {
            // An unknown field name throws here, before its value is read.
            String column = column(classInfo, fieldName);
            if (sb.length() > 0) sb.append(" and ");
            condition(sb, values, column, Condition.EQ, AccessibleHelp.getField(classInfo.fieldNameFieldMap.get(fieldName), value));
        }
        // Only the id, and the version when enabled, are read from the stored row.
        List<String> fieldNames = classInfo.versionEnabled ? Arrays.asList(classInfo.idField.getName(), classInfo.versionField.getName())
                : Collections.singletonList(classInfo.idField.getName());
        // unique false fetches one row, and logic false applies the logic-delete filter, so only
        // live rows are found.
        Object stored = selectOne(tnp, classInfo.cls, whereSql(sb, values), fieldNames, null, false);
        if (stored == null) return value;
        // The id is always replaced by the stored row's id, overwriting any id the object held.
        FieldSetter.simpleSet(classInfo.idField, value, AccessibleHelp.getField(classInfo.idField, stored));
        // The caller holds no version here, as it holds no id: the stored row's is taken.
        if (classInfo.versionEnabled && AccessibleHelp.getField(classInfo.versionField, value) == null) {
            FieldSetter.simpleSet(classInfo.versionField, value, AccessibleHelp.getField(classInfo.versionField, stored));
        }
        return value;
    }

    @Override
    protected List<?> setIds(Tnp tnp, List<?> values, String... uniqueFields) {
        // Each element is changed in place and the same list is returned.
        if (NullHelp.nonEmpty(uniqueFields) && values != null) values.forEach(value -> setId(tnp, value, uniqueFields));
        return values;
    }

    @Override
    protected int update0(Tnp tnp, MetaObject metaObject, WhereSql whereSql) {
        // Filling runs before the column list is taken so filled fields are written.
        updateFill(metaObject);
        List<String> columns = metaObject.columnsForUpdate();
        // The set values come first and where appends its values after them, matching the marker
        // order; the version is raised by set but not compared here.
        List<Object> values = metaObject.values(columns);
        return jdbcTemplate.update(set(tnp, metaObject.classInfo, columns) + where(whereSql, values), values.toArray());
    }

    @Override
    protected int updateByColumn0(Tnp tnp, MetaObject metaObject, String fieldName, Object fieldValue, Condition condition) {
        // The where clause is built for one column and its condition.
        return update0(tnp, metaObject, where(tnp, metaObject.classInfo.cls, fieldName, fieldValue, condition));
    }

    /**
     * 删除语句,启用逻辑删除时为把逻辑字段设为已删除值的更新
     */
    private String delete(Tnp tnp, ClassInfo classInfo, List<Object> values) {
        // Without logic delete this is a physical delete.
        if (!classInfo.logicEnabled) return "delete from " + table(tnp, classInfo);
        // The deleted value is added before the where values because its marker comes first; for
        // example "update t set del = ?" with values [delVal].
        values.add(classInfo.logicDelVal);
        return "update " + table(tnp, classInfo) + " set " + classInfo.logicName + " = ?";
    }

    @Override
    public int delete(Tnp tnp, Class<?> cls, WhereSql whereSql) {
        List<Object> values = new ArrayList<>();
        String sql = delete(tnp, entityInfo(cls), values);
        // Rows already marked deleted are not excluded by this where.
        return jdbcTemplate.update(sql + where(whereSql, values), values.toArray());
    }

    @Override
    public int deleteByColumn(Tnp tnp, Class<?> cls, String fieldName, Object fieldValue, Condition condition) {
        // The where clause is built for one column and its condition.
        return delete(tnp, cls, where(tnp, cls, fieldName, fieldValue, condition));
    }

    @Override
    public int deleteById(Tnp tnp, Class<?> cls, Object id) {
        // A single delete reuses the batch path with one row per batch and no commit.
        return batchDeleteById(tnp, cls, Collections.singletonList(id), 1, false)[0];
    }

    @Override
    public int[] batchDeleteById(Tnp tnp, Class<?> cls, List<?> ids, int batchSize, boolean commit) {
        ClassInfo classInfo = entityInfo(cls);
        List<Object> values = new ArrayList<>();
        String sql = delete(tnp, classInfo, values) + " where " + classInfo.idName + " = ?";
        // Each row copies the prefix values, the deleted value or nothing, then adds its id; with
        // logic delete ids 1 and 2 give [[delVal, 1], [delVal, 2]].
        List<List<Object>> rows = ToList.explicitCollect(ids.stream().map(id -> {
            List<Object> row = new ArrayList<>(values);
            row.add(id);
            return row;
        }), ids.size());
        // No generated keys are requested for deletes.
        return batch(sql, rows, batchSize, commit, null, null);
    }

    //--------------------------------------------------------------------------------------------------------select

    @SuppressWarnings("unchecked")
    private <T> T toEntity(ClassInfo classInfo, Map<String, Object> row) {
        // The entity is created through AccessibleHelp.newInstance before any field is set.
        T t = (T) AccessibleHelp.newInstance(classInfo.cls);
        // The row map's keys ignore case, as databases differ in the case of column labels.
        classInfo.columnFieldMap.forEach((column, field) -> {
            // Columns absent from the row, such as ones left out of a partial select, leave the
            // field at its default.
            if (row.containsKey(column)) FieldSetter.simpleSet(field, t, row.get(column));
        });
        return t;
    }

    /**
     * 流式查询:每行先经filterMap,转为实体后经filter,再询问limiter是否停止,最后交给consumer
     */
    private <T> void stream(String sql, List<Object> values, ClassInfo classInfo, int fetchSize, LongLimiter limiter,
                            Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<T> consumer) {
        jdbcTemplate.execute((ConnectionCallback<Void>) con -> {
            // Some drivers, PostgreSQL's among them, read by the fetch size only outside auto-commit.
            boolean autoCommit = fetchSize > 0 && con.getAutoCommit();
            if (autoCommit) con.setAutoCommit(false);
            // A forward-only, read-only cursor lets rows be read one at a time.
            try (PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                if (fetchSize > 0) ps.setFetchSize(fetchSize);
                // Values are bound in list order, matching the ? markers built alongside the SQL.
                for (int i = 0; i < values.size(); i++) StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, values.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    for (int rowNum = 0; rs.next(); rowNum++) {
                        Map<String, Object> row = COLUMN_MAP_ROW_MAPPER.mapRow(rs, rowNum);
                        if (filterMap != null && !filterMap.test(row)) continue;
                        T t = toEntity(classInfo, row);
                        if (filter != null && !filter.test(t)) continue;
                        // The limiter is asked only for rows that passed both filters, just before
                        // one is handed over; a true answer ends the read.
                        if (limiter != null && limiter.isLimit()) break;
                        consumer.accept(t);
                    }
                }
            } finally {
                // Commit and restore run in finally, and the restore is in a nested finally so
                // auto-commit is set back even if the commit throws.
                if (autoCommit) {
                    try {
                        con.commit();
                    } finally {
                        con.setAutoCommit(true);
                    }
                }
            }
            return null;
        });
    }

    private <T> void stream(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize,
                            LongLimiter limiter, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<T> consumer) {
        ClassInfo classInfo = entityInfo(cls);
        List<Object> values = new ArrayList<>();
        // The select builder fills values, which are then bound to the same SQL.
        stream(select(tnp, classInfo, whereSql, fieldNames, orderBys, logic, values), values, classInfo, fetchSize, limiter, filterMap, filter, consumer);
    }

    private <T> List<T> list(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic, String limit, Object... limitValues) {
        ClassInfo classInfo = entityInfo(cls);
        List<Object> values = new ArrayList<>();
        // The limit text goes after any order by, and its values go after the select's values to
        // match the marker order.
        String sql = select(tnp, classInfo, whereSql, fieldNames, orderBys, logic, values) + limit;
        values.addAll(Arrays.asList(limitValues));
        List<T> list = new ArrayList<>();
        // Reads with the fetchSize field and no limiter or filters, adding every row.
        this.<T>stream(sql, values, classInfo, fetchSize, null, null, null, list::add);
        return list;
    }

    @Override
    public <T> List<T> selectList(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        // No limit clause, so all matching rows are read.
        return list(tnp, cls, whereSql, fieldNames, orderBys, logic, "");
    }

    @Override
    public <T> T selectOne(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, Boolean logic, boolean unique) {
        // A unique lookup fetches two rows so that a second match can be detected; otherwise one
        // row is enough.
        List<T> list = list(tnp, cls, whereSql, fieldNames, null, logic, " limit ?", unique ? 2 : 1);
        // Only a unique lookup can return two rows, so only it can throw.
        if (list.size() > 1) throw PRException.of(ServerFailureMsg.fail("类:%s查询到多条数据", cls.getTypeName()));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> PageInfo<T> page(Tnp tnp, PageInfo<T> p, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        // The count comes first so reset can work from the total before the offset is taken.
        p.setTotal(selectCount(tnp, cls, whereSql, logic));
        p.reset();
        // A total of 0 skips the data query; for example, page size 10 and page 3 give limit 10
        // offset 20.
        p.setData(p.getTotal() == 0 ? Collections.emptyList()
                : list(tnp, cls, whereSql, fieldNames, orderBys, logic, " limit ? offset ?", p.getPageSize(), (p.getPageNum() - 1) * p.getPageSize()));
        return p;
    }

    @Override
    public int selectCount(Tnp tnp, Class<?> cls, WhereSql whereSql, Boolean logic) {
        List<Object> values = new ArrayList<>();
        String sql = "select count(*)" + from(tnp, entityInfo(cls), whereSql, logic, values);
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, values.toArray());
        // A null count is returned as 0.
        return count == null ? 0 : count;
    }

    @Override
    public <T> T selectById(Tnp tnp, Class<T> cls, Object id, List<String> fieldNames, Boolean logic) {
        // An EQ on the id field; a null id becomes is null.
        return selectOne(tnp, cls, where(tnp, cls, entityInfo(cls).idField.getName(), id, Condition.EQ), fieldNames, logic, false);
    }

    @Override
    public <T> List<T> selectByIds(Tnp tnp, Class<T> cls, Set<?> ids, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        // An empty or null id set returns at once without a query.
        if (NullHelp.isEmpty(ids)) return Collections.emptyList();
        return selectList(tnp, cls, where(tnp, cls, entityInfo(cls).idField.getName(), ids, Condition.IN), fieldNames, orderBys, logic);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ID> Set<ID> existsId(Tnp tnp, Class<?> cls, Set<?> ids, Boolean logic) {
        if (NullHelp.isEmpty(ids)) return Collections.emptySet();
        ClassInfo classInfo = entityInfo(cls);
        // Only the id column is selected, since only ids are returned.
        List<?> list = selectByIds(tnp, classInfo.cls, ids, Collections.singletonList(classInfo.idField.getName()), null, logic);
        return ToSet.explicitCollect(list.stream().map(t -> (ID) AccessibleHelp.getField(classInfo.idField, t)), list.size());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, ID> Map<T, ID> existsColumn(Tnp tnp, Class<?> cls, String fieldName, Set<?> fieldValues, Boolean logic) {
        // An empty or null value set returns at once without a query.
        if (NullHelp.isEmpty(fieldValues)) return Collections.emptyMap();
        ClassInfo classInfo = entityInfo(cls);
        Field field = classInfo.fieldNameFieldMap.get(fieldName);
        List<?> list = selectList(tnp, classInfo.cls, where(tnp, cls, fieldName, fieldValues, Condition.IN),
                Arrays.asList(fieldName, classInfo.idField.getName()), null, logic);
        Map<T, ID> result = new HashMap<>(Math.max(list.size(), 16));
        // Maps each field value to its row's id; when several rows share a value, the last one
        // read wins.
        list.forEach(t -> result.put(AccessibleHelp.getField(field, t), AccessibleHelp.getField(classInfo.idField, t)));
        return result;
    }

    @Override
    public <T> List<T> selectListByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, List<String> order, Boolean logic) {
        return selectList(tnp, cls, where(tnp, cls, fieldName, fieldValue, condition), fieldNames, order, logic);
    }

    @Override
    public <T> T selectOneByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, Boolean logic, boolean unique) {
        return selectOne(tnp, cls, where(tnp, cls, fieldName, fieldValue, condition), fieldNames, logic, unique);
    }

    //--------------------------------------------------------------------------------------------------------stream

    private <T> Consumer<Consumer<T>> source(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                             List<String> fieldNames, Boolean logic, int fetchSize) {
        // Returns a deferred reader: each call to the result runs a fresh query with no sort,
        // limiter or entity filter, feeding the given consumer.
        return consumer -> stream(tnp, cls, whereSql, fieldNames, null, logic, fetchSize, null, filterMap, null, consumer);
    }

    @Override
    public <T> PageInfo<T> page(Tnp tnp, PageInfo<T> pageInfo, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        ClassInfo classInfo = entityInfo(cls);
        // The source selects all columns; pageInfo.page is also given a filtered counter, an id
        // extractor, and a loader that fetches each chosen row by id with the requested fields.
        pageInfo.page(source(tnp, cls, whereSql, filterMap, null, logic, fetchSize), filter,
                f -> selectCount(tnp, cls, whereSql, filterMap, f, null, logic, fetchSize),
                t -> AccessibleHelp.getField(classInfo.idField, t), id -> selectById(tnp, cls, id, fieldNames, logic), comparator, false);
        return pageInfo;
    }

    @Override
    public <T> int selectCount(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                               List<String> fieldNames, Boolean logic, int fetchSize) {
        // A one-element array serves as a counter the lambda can change.
        int[] count = new int[1];
        // Counts only rows that pass both filters.
        stream(tnp, cls, whereSql, fieldNames, null, logic, fetchSize, null, filterMap, filter, t -> count[0]++);
        return count[0];
    }

    @Override
    public <T> List<T> selectTopN(Tnp tnp, Class<T> cls, int topN, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                  List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        // Rows are streamed into ToList.topN, so only the kept rows are held, not the whole table.
        return ToList.topN(source(tnp, cls, whereSql, filterMap, fieldNames, logic, fetchSize), topN, filter, comparator, false);
    }

    @Override
    public <T, K> Map<K, List<T>> selectTopN(Tnp tnp, Class<T> cls, Function<T, ILTag<K>> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                             Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        // Rows are streamed into ToMap.topN to keep the best rows per group key.
        return ToMap.topN(source(tnp, cls, whereSql, filterMap, fieldNames, logic, fetchSize), group, filter, comparator, false);
    }

    @Override
    public <T, K> Map<K, T> selectTopOne(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                         Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        // Rows are streamed into ToMap.topOne to keep one row per group key.
        return ToMap.topOne(source(tnp, cls, whereSql, filterMap, fieldNames, logic, fetchSize), group, filter, comparator, false);
    }

    @Override
    public <T, K> Map<K, T> selectMerge(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                        Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper,
                                        List<String> fieldNames, Boolean logic, int fetchSize) {
        // Rows are streamed into ToMap.merge, which combines rows of the same group key with
        // merger.
        return ToMap.merge(source(tnp, cls, whereSql, filterMap, fieldNames, logic, fetchSize), group, filter, merger, mapper, false);
    }

    @Override
    public <T> List<T> filter(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                              List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        List<T> list = new ArrayList<>();
        // Rows are read in the requested order until the limiter stops the read.
        stream(tnp, cls, whereSql, fieldNames, orderBys, logic, fetchSize, limiter, filterMap, filter, list::add);
        return list;
    }

    @Override
    public <T> void consumer(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer,
                             List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        // Rows go straight to the consumer without being collected.
        stream(tnp, cls, whereSql, fieldNames, orderBys, logic, fetchSize, limiter, filterMap, null, consumer);
    }

    @Override
    public <T> Consumer<Consumer<T>> runnable(Set<Tnp> tnps, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, List<String> fieldNames, int fetchSize) {
        // The tables are read one after another with logic null, so the logic-delete filter
        // applies to each.
        return consumer -> tnps.forEach(tnp -> source(tnp, cls, whereSql, filterMap, fieldNames, null, fetchSize).accept(consumer));
    }

    /**
     * 读取本服务的sCls数据,按属性名(经fromMapTo改名)复制为cls对象,过滤后分批交给consumer
     */
    private <S, T> void transfer(Map<String, String> fromMapTo, Class<T> cls, Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql,
                                 Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, List<String> orderBys,
                                 Boolean logic, int fetchSize, boolean hasId, Consumer<List<T>> consumer) {
        ClassInfo from = entityInfo(sCls);
        ClassInfo target = entityInfo(cls);
        // Runner.run is given the producer, the list consumer, the filter, fetchSize and executor;
        // each source row is copied into a new target object.
        Runner.run(c -> stream(sTnp, sCls, whereSql, fieldNames, orderBys, logic, fetchSize, sLimiter, filterMap, null, s -> {
            T t = cls.cast(AccessibleHelp.newInstance(target.cls));
            from.fieldNameFieldMap.forEach((name, field) -> {
                // Source names are renamed through fromMapTo, and names not in the map keep their
                // own; for example {"name": "title"} copies source name into target title.
                Field targetField = target.fieldNameFieldMap.get(fromMapTo == null ? name : fromMapTo.getOrDefault(name, name));
                // Target fields with no source stay at their default, and the id is copied only
                // when hasId is true.
                if (targetField != null && (hasId || targetField != target.idField)) FieldSetter.simpleSet(targetField, t, AccessibleHelp.getField(field, s));
            });
            c.accept(t);
        }), consumer, filter, fetchSize, executor);
    }

    @Override
    public <S, T, OS extends OrmService> void streamInsert(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                           Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                           List<String> selectfieldNames, List<String> orderBys, Boolean logic, int fetchSize, boolean hasId) {
        // Each list is inserted with the target service's own batch size.
        transfer(fromMapTo, cls, sTnp, sCls, sLimiter, whereSql, filterMap, filter, selectfieldNames, orderBys, logic, fetchSize, hasId,
                list -> to.batchInsert(tnp, list, insertFieldNames, to.getBatchSize(), commit));
    }

    @Override
    public <S, T, OS extends OrmService> void streamInsertOrUpdate(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                   Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                   List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize, String matchColumn) {
        // With a match column the source id is dropped: the stored row found by that column gives the id, or the target makes one.
        String[] uniqueFields = matchColumn == null ? new String[0] : new String[]{matchColumn};
        // hasId is false when a match column is given, so no source id reaches the target.
        transfer(fromMapTo, cls, sTnp, sCls, sLimiter, whereSql, filterMap, filter, fieldNames, orderBys, logic, fetchSize, matchColumn == null,
                list -> to.batchInsertOrUpdate(tnp, list, insertFieldNames, to.getBatchSize(), commit, uniqueFields));
    }

    @Override
    public <T> void streamUpdate(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> update,
                                 List<String> updateFieldNames, List<String> selectfieldNames, Boolean logic, int fetchSize, boolean commit) {
        // Reads rows and hands lists to batchUpdateById with this service's batchSize; the update
        // predicate is passed as the filter.
        Runner.run(source(tnp, cls, whereSql, filterMap, selectfieldNames, logic, fetchSize),
                list -> batchUpdateById(tnp, list, updateFieldNames, batchSize, commit), update, fetchSize, executor);
    }

    @Override
    public <T> void streamDelete(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> select,
                                 List<String> fieldNames, Boolean logic, int fetchSize, boolean commit) {
        // Reads rows and hands lists to batchDeleteById with this service's batchSize; the select
        // predicate is passed as the filter.
        Runner.run(source(tnp, cls, whereSql, filterMap, fieldNames, logic, fetchSize),
                list -> batchDeleteById(tnp, list, batchSize, commit), select, fetchSize, executor);
    }

    //--------------------------------------------------------------------------------------------------------proxy

    /**
     * @Query执行给定SQL,结果按泛型返回类型转换;@Update与@Delete返回影响条数;其他方法按@Where参数与特殊参数查询实体
     */
    @Override
    public <T, K> Object proxyExecute(Method method, Object[] args) {
        // A method with no arguments may pass null, which is treated as an empty array.
        Object[] a = args == null ? ArrayConstant.EMPTY_OBJECT_ARRAY : args;
        Query query = method.getAnnotation(Query.class);
        if (query != null) return query(method, query.value(), a);
        Update update = method.getAnnotation(Update.class);
        Delete delete = method.getAnnotation(Delete.class);
        if (update != null || delete != null) {
            int rows = namedParameterJdbcTemplate.update(update != null ? update.value() : delete.value(), params(method, a));
            // A void method returns null; other return types get the row count cast to them.
            return method.getReturnType() == void.class ? null : FieldSetter.cast(rows, method.getReturnType());
        }
        return derived(method, a);
    }

    private MapSqlParameterSource params(Method method, Object[] args) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        Parameter[] parameters = method.getParameters();
        // Only parameters annotated with @Param are bound, under the annotation's name.
        for (int i = 0; i < args.length; i++) {
            Param param = parameters[i].getAnnotation(Param.class);
            // Arrays become lists because NamedParameterJdbcTemplate expands a collection into
            // comma-separated markers, as an in clause needs.
            if (param != null) params.addValue(param.value(), args[i] != null && args[i].getClass().isArray() ? toList(args[i]) : args[i]);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static <A> A arg(Object[] args, Class<A> cls) {
        // The first argument of the given type wins.
        for (Object arg : args) {
            if (cls.isInstance(arg)) return (A) arg;
        }
        return null;
    }

    private static Type typeArg(Type type, int i) {
        // A raw type gives Object, which leaves the rows as maps.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    /**
     * 行转换:实体按映射,常用类型取第一列,否则为行本身
     */
    private List<Object> rows(List<Map<String, Object>> rows, Type type) {
        // An entity type is mapped by its fields, a common type takes the first column's value
        // cast to it, and any other type keeps the row map.
        Class<?> cls = TypeHelp.toClass(type);
        ClassInfo classInfo = cls == null ? null : classInfo(cls);
        return ToList.explicitCollect(rows.stream().map(row -> classInfo != null ? toEntity(classInfo, row)
                : AccessibleHelp.isCommon(cls) ? FieldSetter.cast(row.values().iterator().next(), cls) : row), rows.size());
    }

    private static Object value(Class<?> cls, Object value) {
        // A missing value for a primitive return type becomes 0, so an int method with no rows
        // returns 0.
        return value == null && cls.isPrimitive() ? FieldSetter.cast(0, cls) : value;
    }

    private Object query(Method method, String sql, Object[] args) {
        MapSqlParameterSource params = params(method, args);
        Type returnType = method.getGenericReturnType();
        PageInfo<Object> pageInfo = arg(args, PageInfo.class);
        // Paging applies only when a PageInfo argument is present and the method also returns a
        // PageInfo.
        if (pageInfo != null && PageInfo.class.isAssignableFrom(method.getReturnType())) {
            // The given SQL is wrapped as a subquery to count its rows.
            Integer total = namedParameterJdbcTemplate.queryForObject("select count(*) from (" + sql + ") t", params, Integer.class);
            pageInfo.setTotal(total == null ? 0 : total);
            pageInfo.reset();
            // The page size and offset are bound as _limit and _offset, names added to the @Param
            // values.
            params.addValue("_limit", pageInfo.getPageSize()).addValue("_offset", (pageInfo.getPageNum() - 1) * pageInfo.getPageSize());
            pageInfo.setData(rows(namedParameterJdbcTemplate.queryForList(sql + " limit :_limit offset :_offset", params), typeArg(returnType, 0)));
            return pageInfo;
        }
        List<Map<String, Object>> rows = namedParameterJdbcTemplate.queryForList(sql, params);
        // A list return type converts every row using the list's element type.
        if (List.class.isAssignableFrom(method.getReturnType())) return rows(rows, typeArg(returnType, 0));
        // Otherwise only the first row is converted, and an empty result gives null.
        List<Object> first = rows(rows.isEmpty() ? rows : rows.subList(0, 1), returnType);
        return value(method.getReturnType(), first.isEmpty() ? null : first.get(0));
    }

    /**
     * 类型或其泛型参数中的第一个实体类
     */
    @SuppressWarnings("unchecked")
    private Class<Object> entity(Type type) {
        // Checks the type itself first, then its type arguments depth-first in order; for example
        // List<User> gives User.
        Class<?> cls = TypeHelp.toClass(type);
        if (cls != null && classInfo(cls) != null) return (Class<Object>) cls;
        if (type instanceof ParameterizedType) {
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                Class<Object> entity = entity(arg);
                if (entity != null) return entity;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object derived(Method method, Object[] args) {
        // The entity comes from the return type first, then from the parameter types in order.
        Class<Object> cls = entity(method.getGenericReturnType());
        for (int i = 0; cls == null && i < args.length; i++) cls = entity(method.getGenericParameterTypes()[i]);
        ClassInfo classInfo = checkEntity(cls == null ? null : classInfo(cls), method.getDeclaringClass());
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < args.length; i++) {
            Where where = parameters[i].getAnnotation(Where.class);
            // Parameters without @Where, or with a null argument, add no condition.
            if (where == null || args[i] == null) continue;
            if (sb.length() > 0) sb.append(" and ");
            // The column comes from the @Where value or else the parameter's reflected name; an
            // unknown name throws.
            condition(sb, values, column(classInfo, NullHelp.isBlank(where.value()) ? parameters[i].getName() : where.value()), where.condition(), args[i]);
        }
        WhereSql whereSql = whereSql(sb, values);
        OrmMapFilter filterMap = arg(args, OrmMapFilter.class);
        OrmFilter filter = arg(args, OrmFilter.class);
        OrmComparator comparator = arg(args, OrmComparator.class);
        LongLimiter limiter = arg(args, LongLimiter.class);
        PageInfo pageInfo = arg(args, PageInfo.class);
        OrmConsumer consumer = arg(args, OrmConsumer.class);
        OrmMultiGroup multiGroup = arg(args, OrmMultiGroup.class);
        OrmGroup group = arg(args, OrmGroup.class);
        OrmMerger merger = arg(args, OrmMerger.class);
        // Either filter sends the read through the streamed paths, which apply the filters in
        // Java.
        boolean filtered = filterMap != null || filter != null;
        if (pageInfo != null) {
            // The first matching special argument decides the result: PageInfo, consumer, limiter,
            // multi group, group with merger, group, then the return type.
            return filtered || comparator != null ? page(pageInfo, cls, whereSql, filterMap, filter, comparator) : page(pageInfo, cls, whereSql);
        }
        if (consumer != null) {
            // The consumer path uses the entity's own table and logic null, and returns nothing.
            stream(null, cls, whereSql, null, null, null, fetchSize, limiter, filterMap, filter, consumer);
            return null;
        }
        if (limiter != null) {
            List<Object> list = filter(cls, limiter, whereSql, filterMap, filter);
            // The comparator sorts the collected list in memory after the read.
            if (comparator != null) list.sort(comparator::applyAsInt);
            return list;
        }
        if (multiGroup != null) return selectTopN(cls, multiGroup, whereSql, filterMap, filter, comparator);
        if (group != null && merger != null) return selectMerge(cls, group, whereSql, filterMap, filter, merger, arg(args, OrmMapper.class));
        if (group != null) return selectTopOne(cls, group, whereSql, filterMap, filter, comparator);
        Class<?> returnType = method.getReturnType();
        // Numeric return types count the matching rows, streaming only when a filter is given.
        if (returnType == int.class || returnType == Integer.class || returnType == long.class || returnType == Long.class) {
            return FieldSetter.cast(filtered ? selectCount(cls, whereSql, filterMap, filter) : selectCount(cls, whereSql), returnType);
        }
        if (List.class.isAssignableFrom(returnType)) {
            // A filtered list is streamed with no limiter; an unfiltered one is a plain select.
            List<Object> list = filtered ? filter(cls, null, whereSql, filterMap, filter) : selectList(cls, whereSql);
            if (comparator != null) list.sort(comparator::applyAsInt);
            return list;
        }
        if (!filtered && comparator == null) return selectOne(cls, whereSql);
        // With a filter or comparator, the single result is the top one by the comparator among
        // rows that pass.
        List<Object> top = selectTopN(cls, 1, whereSql, filterMap, filter, comparator);
        return top.isEmpty() ? null : top.get(0);
    }
}
