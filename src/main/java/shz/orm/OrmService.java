package shz.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.core.AccessibleHelp;
import shz.core.FieldSetter;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.Runner;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.ToSet;
import shz.core.constant.ArrayConstant;
import shz.core.id.IdInfo;
import shz.core.id.IdProducer;
import shz.core.id.LongIdProducerSupplier;
import shz.core.id.SFIdProducer;
import shz.core.model.PageInfo;
import shz.core.model.UnInfo;
import shz.core.model.tag.ixx.ILTag;
import shz.core.msg.ServerFailureMsg;
import shz.core.queue.a.IArrayQueue;
import shz.core.st.tst.LTST;
import shz.core.structure.limiter.LongLimiter;
import shz.orm.annotation.Column;
import shz.orm.annotation.Id;
import shz.orm.annotation.IgnoreLogic;
import shz.orm.annotation.Logic;
import shz.orm.annotation.OrderBy;
import shz.orm.annotation.Table;
import shz.orm.annotation.Version;
import shz.orm.enums.Condition;
import shz.orm.enums.ValueStrategy;
import shz.spring.BeanContainer;

/**
 * 持久化服务，提供基础的持久化能力
 *
 * @see ILTag
 * @see Runner
 */
public abstract class OrmService {
    /**
     * Each instance gets its own uid at construction, and equals and hashCode use only that uid.
     * Two services are therefore equal only when they share it, and instances of different classes
     * never are.
     */
    protected final String uid = Help.uuid();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrmService other = (OrmService) o;
        return Objects.equals(uid, other.uid);
    }

    @Override
    public final int hashCode() {
        return uid.hashCode();
    }

    /**
     * 批处理数量,默认2000
     */
    protected int batchSize = 2000;

    /**
     * 流式查询的获取数量,默认3000
     */
    protected int fetchSize = 3000;

    /**
     * 执行器,用于{@link Runner}的并发处理
     *
     * @see Runner
     */
    protected Executor executor;

    public final int getBatchSize() {
        return batchSize;
    }

    /**
     * The overloads without explicit values read batchSize and fetchSize at each call, so a change
     * affects later calls only.
     */
    public final void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public final int getFetchSize() {
        return fetchSize;
    }

    public final void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public final Executor getExecutor() {
        return executor;
    }

    /**
     * The consumer and supplier methods pass this to Runner; it is null until set.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * 实体属性是否为表字段
     *
     * @param field 属性
     * @return 属性是否为表字段
     */
    private boolean existField(Field field) {
        // Static and final fields are never columns. @OrderBy fields carry sort settings rather
        // than data. @Column(exist = false) opts a field out.
        if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
            return false;
        }
        if (field.isAnnotationPresent(OrderBy.class)) {
            return false;
        }
        Column column = field.getAnnotation(Column.class);
        return column == null || column.exist();
    }

    /**
     * 字段映射表的字段名称,如果没有表的字段名称,将自动使用驼峰转下划线映射
     *
     * @param field 属性
     * @return 表字段名称, 如果没有表的字段名称,将自动使用驼峰转下划线映射
     */
    private String columnName(Field field) {
        // Null in gives null out, so callers can pass an absent id, logic or version field
        // straight through.
        if (field == null) {
            return null;
        }
        // @Id takes precedence over @Column for the name. A blank name falls back to the converted
        // field name, for example userName to user_name.
        Id id = field.getAnnotation(Id.class);
        if (id != null) {
            return NullHelp.isBlank(id.value()) ? humpToUnderline(field.getName()) : id.value();
        }
        Column column = field.getAnnotation(Column.class);
        return (column == null || NullHelp.isBlank(column.value())) ? humpToUnderline(field.getName()) : column.value();
    }

    /**
     * 驼峰转换为下划线
     *
     * @param name 驼峰表达式
     * @return 下划线表达式
     */
    protected String humpToUnderline(String name) {
        // This is overridable and is used for both column names and table names.
        return Help.humpToUnderlineLowerCase(name);
    }

    /**
     * 是否是id字段<br/>
     * 不校验字段的重复
     *
     * @param field 属性
     * @return 是否是id字段
     */
    private boolean isIdField(Field field) {
        return field.isAnnotationPresent(Id.class);
    }

    /**
     * id是否自动生成
     *
     * @param field id字段
     * @return id是否自动生成
     */
    private boolean auto(Field field) {
        // A null or non-@Id field is never auto.
        if (field == null) {
            return false;
        }
        Id id = field.getAnnotation(Id.class);
        return id != null && id.auto();
    }

    /**
     * 返回id生成器
     *
     * @param field id字段
     * @return id生成器
     */
    private IdProducer<Long, ?> idProducer(Field field) {
        // Auto ids get no producer; backId then removes the id column instead of generating a
        // value.
        if (auto(field)) {
            return null;
        }
        LongIdProducerSupplier<?> longIdProducerSupplier;
        if (field != null) {
            Id id = field.getAnnotation(Id.class);
            //指定了id生成提供类则使用其生成器，否则使用默认的SFIdProducer
            Class<? extends LongIdProducerSupplier> generate;
            // The annotation default, the interface itself, means no supplier was chosen. A
            // container bean is preferred; otherwise one is created by reflection. If both fail, a
            // server failure is raised.
            if (id != null && (generate = id.generate()) != LongIdProducerSupplier.class) {
                //获取实例
                longIdProducerSupplier = BeanContainer.get(generate);
                //如果容器中维护的实例为空，利用反射获取
                longIdProducerSupplier = longIdProducerSupplier == null ? AccessibleHelp.newInstance(generate) : longIdProducerSupplier;
                ServerFailureMsg.requireNonNull(longIdProducerSupplier, "id生成提供类:%s无法实例化", generate.getTypeName());
                return longIdProducerSupplier.get();
            }
        }
        // This is used when no supplier is configured, and also for a null field. In the null case
        // idName is null, so backId never calls the producer. Each loaded class gets its own
        // producer instance.
        return new SFIdProducer(new IdInfo());
    }

    /**
     * 是否是逻辑删除标记，不校验逻辑删除的重复
     *
     * @param field 属性
     * @return 是否是逻辑删除标记
     */
    private boolean isLogicField(Field field) {
        return field.isAnnotationPresent(Logic.class);
    }

    /**
     * 获取逻辑删除字段的逻辑未删除值
     *
     * @param field 字段
     * @return 逻辑字段值
     */
    protected Object logicVal(Field field) {
        if (field == null) {
            return null;
        }
        Logic logic = field.getAnnotation(Logic.class);
        // A blank annotation value gives null, and so does a value that is blank after casting to
        // the field type.
        if (logic == null || NullHelp.isBlank(logic.value())) {
            return null;
        }
        Object val = FieldSetter.cast(logic.value(), field.getType());
        return NullHelp.isBlank(val) ? null : val;
    }

    /**
     * 获取逻辑删除字段的逻辑已删除值
     *
     * @param field 字段
     * @return 逻辑字段值
     */
    protected Object logicDelVal(Field field) {
        if (field == null) {
            return null;
        }
        Logic logic = field.getAnnotation(Logic.class);
        // Same rules as logicVal, applied to the deleted value.
        if (logic == null || NullHelp.isBlank(logic.delValue())) {
            return null;
        }
        Object val = FieldSetter.cast(logic.delValue(), field.getType());
        return NullHelp.isBlank(val) ? null : val;
    }

    /**
     * 是否是乐观锁标识字段,不校验版本号字段的重复
     *
     * @param field 属性
     * @return 是否是乐观锁标识字段
     */
    private boolean isVersionField(Field field) {
        return field.isAnnotationPresent(Version.class);
    }

    /**
     * The cache is static and so shared by every service instance. Whichever instance first
     * resolves a class fixes its Tnp, using that instance's humpToUnderline.
     */
    private static final Map<Class<?>, Tnp> TNP_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取实体类对应的表信息
     *
     * @param cls 类
     * @return 对应的表信息
     */
    public final Tnp tnp(Class<?> cls) {
        // Without @Table the name comes from the simple class name and no schema is set. With
        // @Table a blank name falls back the same way, and the schema is taken as written.
        return TNP_CACHE.computeIfAbsent(cls, k -> {
            Table table = cls.getAnnotation(Table.class);
            if (table == null) {
                return Tnp.of().tableName(humpToUnderline(cls.getSimpleName()));
            }
            return Tnp.of().tableName(NullHelp.isBlank(table.name()) ? humpToUnderline(cls.getSimpleName()) : table.name())
                    .tableSchema(table.schema());
        });
    }

    /**
     * 是否启用逻辑删除
     *
     * @param cls 类
     * @return 是否启用逻辑删除
     */
    private boolean logicEnabled(Class<?> cls) {
        // Logic deletion is on by default and is switched off by @IgnoreLogic.
        return !cls.isAnnotationPresent(IgnoreLogic.class);
    }

    /**
     * 是否启用乐观锁机制
     *
     * @param cls 类
     * @return 是否启用乐观锁机制
     */
    private boolean versionEnabled(Class<?> cls) {
        // Version checking is off by default and is switched on by @Version on the class.
        return cls.isAnnotationPresent(Version.class);
    }

    /**
     * 类对应的映射信息缓存
     */
    private static final Map<Class<?>, ClassInfo> CLASS_INFO_CACHE = new ConcurrentHashMap<>(128);
    /**
     * 表对应的映射信息缓存
     */
    private static final Map<String, Map<String, ClassInfo>> TNP_CLASS_INFO_CACHE = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, ClassInfo> TN_CLASS_INFO_CACHE = new ConcurrentHashMap<>(128);

    void loadClassInfo(Class<?> cls) {
        // Non-entity classes return without caching anything; classInfo(Class) stores the NULL
        // marker for them instead.
        if (!cls.isAnnotationPresent(Table.class)) {
            return;
        }
        // Only fields passing existField are mapped. Static, final, @OrderBy and @Column(exist =
        // false) fields are left out.
        List<Field> fields = AccessibleHelp.fields(cls, this::existField);
        Field idField = null;
        Field logicField = null;
        Field versionField = null;
        List<String> fieldNames = new ArrayList<>(fields.size());
        Map<String, Field> fieldNameFieldMap = ToMap.<String, Field>get(fields.size()).build();
        List<String> columns = new ArrayList<>(fields.size());
        Map<String, Field> columnFieldMap = ToMap.<String, Field>get(fields.size()).build();
        Map<String, String> fieldNameColumnMap = ToMap.<String, String>get(fields.size()).build();
        Map<String, ValueStrategy> fieldNameValueStrategyMap = ToMap.<String, ValueStrategy>get(fields.size()).build();
        for (Field f : fields) {
            // Only the first @Id, @Logic and @Version field is used. Later ones are mapped as
            // ordinary columns, and duplicates are not reported.
            if (idField == null && isIdField(f)) {
                idField = f;
            }
            if (logicField == null && isLogicField(f)) {
                logicField = f;
            }
            if (versionField == null && isVersionField(f)) {
                versionField = f;
            }
            fieldNames.add(f.getName());
            fieldNameFieldMap.put(f.getName(), f);
            String columnName = columnName(f);
            columns.add(columnName);
            // If two fields map to one column name, columns keeps both entries but columnFieldMap
            // keeps only the later field.
            columnFieldMap.put(columnName, f);
            fieldNameColumnMap.put(f.getName(), columnName);
            Column column = f.getAnnotation(Column.class);
            // A strategy is recorded only for @Column fields; metaObject treats a missing entry
            // like NOT_NULL.
            if (column != null) {
                fieldNameValueStrategyMap.put(f.getName(), column.strategy());
            }
        }
        Tnp tnp = tnp(cls);
        // Every helper accepts a null field, so a class with no id, logic or version field still
        // loads, with null names and false flags. Logic deletion needs the field and no
        // @IgnoreLogic on the class. Version checking needs the field and @Version on the class.
        ClassInfo classInfo = new ClassInfo(cls, tnp,
                idField, columnName(idField), auto(idField), idProducer(idField),
                logicField, columnName(logicField), logicVal(logicField), logicDelVal(logicField), logicField != null && logicEnabled(cls),
                versionField, columnName(versionField), versionField != null && versionEnabled(cls),
                fieldNames, fieldNameFieldMap, columns,
                columnFieldMap, fieldNameColumnMap, fieldNameValueStrategyMap);
        // The entry is registered three ways: by schema and table name, by table name alone, and
        // by class. All three are written before the SQL cache is cleared, so a retried SQL lookup
        // sees the new entry.
        Map<String, ClassInfo> classInfoMap = TNP_CLASS_INFO_CACHE.computeIfAbsent(tnp.tableSchema, ts -> new ConcurrentHashMap<>(128));
        classInfoMap.put(tnp.tableName, classInfo);
        // This map is keyed by table name only. A later class mapped to the same table name in
        // another schema replaces this entry. classInfo(Tnp) falls back to it only when the
        // schema-qualified lookup misses.
        TN_CLASS_INFO_CACHE.put(tnp.tableName, classInfo);
        CLASS_INFO_CACHE.put(cls, classInfo);
        //清除已缓存为空的SQL,以便其重新匹配新加载的实体
        Iterable<char[]> sqlChars = SQL_CLASS_INFO_CACHE.getChars(ci -> ci == ClassInfo.NULL, 0);
        sqlChars.forEach(chars -> {
            Matcher matcher = TNP_PATTERN.matcher(new String(chars));
            if (matcher.find()) {
                SQL_CLASS_INFO_CACHE.delete(chars);
            }
        });
    }

    /**
     * 获取字段属性的字段数据
     *
     * @param cls 实体类
     * @return 属性数据, 可能为空
     */
    public final ClassInfo classInfo(Class<?> cls) {
        // The first read takes no lock. Only a miss takes the lock shared by every instance, and
        // the cache is checked again before loading.
        ClassInfo classInfo = CLASS_INFO_CACHE.get(cls);
        if (classInfo == null) {
            synchronized (OrmService.class) {
                classInfo = CLASS_INFO_CACHE.get(cls);
                if (classInfo == null) {
                    // Classes without @Table are cached as the NULL marker so their reflection is
                    // not repeated, and callers receive null for them.
                    if (cls.isAnnotationPresent(Table.class)) {
                        loadClassInfo(cls);
                    } else {
                        CLASS_INFO_CACHE.put(cls, ClassInfo.NULL);
                    }
                    // loadClassInfo stores into the cache itself, so the result is read back here.
                    classInfo = CLASS_INFO_CACHE.get(cls);
                }
            }
        }
        return classInfo == ClassInfo.NULL ? null : classInfo;
    }


    /**
     * 获取字段属性的字段数据
     *
     * @param tnp 表
     * @return 属性数据, 可能为空
     */
    protected final ClassInfo classInfo(Tnp tnp) {
        ClassInfo classInfo = null;
        // The exact schema and table pair is tried first. On a miss the name-only entry is used,
        // and that entry may belong to another schema.
        Map<String, ClassInfo> classInfoMap = TNP_CLASS_INFO_CACHE.get(tnp.tableSchema);
        if (classInfoMap != null) {
            classInfo = classInfoMap.get(tnp.tableName);
        }
        return classInfo == null ? TN_CLASS_INFO_CACHE.get(tnp.tableName) : classInfo;
    }

    private static final LTST<ClassInfo> SQL_CLASS_INFO_CACHE = LTST.of();

    /**
     * 获取字段属性的字段数据
     *
     * @param sql 表基础查询SQL
     * @return 属性数据, 可能为空
     */
    protected final ClassInfo classInfo(String sql) {
        // Every SQL text is cached under its characters, whether it resolved or not. Unresolved
        // ones hold the NULL marker, so the regex is not run again until loadClassInfo clears
        // them.
        char[] chars = sql.toCharArray();
        ClassInfo classInfo = SQL_CLASS_INFO_CACHE.get(chars);
        if (classInfo == null) {
            Tnp tnp = tnp(sql);
            if (tnp != null) {
                classInfo = classInfo(tnp);
            }
            if (classInfo == null) {
                SQL_CLASS_INFO_CACHE.put(chars, ClassInfo.NULL);
            } else {
                SQL_CLASS_INFO_CACHE.put(chars, classInfo);
            }
        }
        return classInfo == ClassInfo.NULL ? null : classInfo;
    }

    /**
     * Finds a FROM clause: the keyword as a whole word in any case, whitespace, an optional schema
     * and dot, then the table. Each name may be wrapped in a backtick or single quote, and the
     * back-references require the same mark to close it. Group 2 is the schema and group 4 the
     * table. Example: "select id from `db`.`user_info` where ..." gives schema db and table
     * user_info, while "FROM user_info u" gives no schema and table user_info.
     */
    private static final Pattern TNP_PATTERN = Pattern.compile("\\b(?i:from)\\s+(?:((?:`|')?)([\\w_]+)\\1\\.)?((?:`|')?)([\\w_]+)\\3\\s*");

    /**
     * 获取表基础查询SQL 对应的tnp
     *
     * @param sql 表基础查询SQL
     * @return tnp/null
     */
    protected final Tnp tnp(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher matcher = TNP_PATTERN.matcher(sql);
        // Only the first match counts, so when SQL has several FROM clauses the earliest one
        // decides the mapping. No match returns null rather than an empty Tnp.
        return matcher.find() ? Tnp.of().tableSchema(matcher.group(2)).tableName(matcher.group(4)) : null;
    }

    /**
     * 获取字段属性的字段数据
     *
     * @param tnp 表
     * @param cls 实体类
     * @return 属性数据, 可能为空
     */
    public final ClassInfo classInfo(Tnp tnp, Class<?> cls) {
        ClassInfo classInfo = null;
        if (tnp != null) {
            classInfo = classInfo(tnp);
        }
        // A table-based match wins over the class mapping. The class is used only when tnp is null
        // or unknown.
        return classInfo == null ? classInfo(cls) : classInfo;
    }

    /**
     * 获取字段属性的字段数据
     *
     * @param cls 实体类
     * @param sql 表基础查询SQL
     * @return 属性数据, 可能为空
     */
    public final ClassInfo classInfo(Class<?> cls, String sql) {
        ClassInfo classInfo = classInfo(cls);
        // Precedence is the reverse of classInfo(Tnp, Class): the class mapping wins, and the SQL
        // is parsed only for non-entity classes.
        return classInfo == null ? classInfo(sql) : classInfo;
    }

    private MetaObject metaObject(Object value, List<String> fieldNames) {
        Class<?> cls = value.getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        // A null or empty list means all mapped fields, filtered by value strategy. A non-empty
        // list switches to force mode.
        boolean force = NullHelp.nonEmpty(fieldNames);
        return metaObject(value, force ? fieldNames : classInfo.fieldNames, classInfo, force);
    }

    /**
     * Turns a missing mapping into an exception that names the class, so callers can use the
     * result without a null check.
     */
    protected final ClassInfo checkEntity(ClassInfo classInfo, Class<?> cls) {
        if (classInfo == null) {
            throw PRException.of(ServerFailureMsg.fail("类:%s不是实体类", cls.getTypeName()));
        }
        return classInfo;
    }

    private MetaObject metaObject(Object value, List<String> fieldNames, ClassInfo classInfo, boolean force) {
        Map<String, Object> cp = ToMap.<String, Object>get(fieldNames.size()).build();
        for (String fieldName : fieldNames) {
            Field field = classInfo.fieldNameFieldMap.get(fieldName);
            // This can only be reached with an explicit list, because classInfo.fieldNames holds
            // mapped fields only. Listed names must be Java field names, not column names.
            if (field == null) {
                throw nonFieldException(value.getClass(), fieldName);
            }
            Object val = AccessibleHelp.getField(field, value);
            // With an explicit list (force), every listed field is written as it is, so null
            // values are sent too.
            if (!force) {
                // Without an explicit field list, each value is kept or skipped by its field's
                // strategy. No strategy or NOT_NULL skips null; NOT_EMPTY skips empty values;
                // NOT_BLANK skips blank values. Any other strategy keeps every value, null
                // included.
                ValueStrategy strategy = classInfo.fieldNameValueStrategyMap.get(fieldName);
                //按取值策略跳过不满足条件的值,未指定策略时跳过null
                if ((strategy == null || strategy == ValueStrategy.NOT_NULL) ? val == null :
                        (strategy == ValueStrategy.NOT_EMPTY ? NullHelp.isEmpty(val) :
                                (strategy == ValueStrategy.NOT_BLANK && NullHelp.isBlank(val)))) {
                    continue;
                }
            }
            // Keys are column names, not field names; backId, for one, looks the id up under its
            // column name.
            cp.put(classInfo.fieldNameColumnMap.get(fieldName), val);
        }
        return new MetaObject(value, cp, classInfo);
    }

    protected final PRException nonFieldException(Class<?> cls, String fieldName) {
        return PRException.of(ServerFailureMsg.fail("类:%s不存在属性:%s", cls.getTypeName(), fieldName));
    }

    private List<MetaObject> metaObjects(List<?> values, List<String> fieldNames, boolean force) {
        // Null or empty input returns an empty list before any class lookup, so no entity check
        // takes place.
        if (NullHelp.isEmpty(values)) {
            return Collections.emptyList();
        }
        // The first element decides the mapping for the whole list, so every element must be of
        // that same class.
        Class<?> cls = values.get(0).getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        // Callers set force only for a non-empty fieldNames, so an explicit field list here is
        // never empty.
        List<String> realFieldNames = force ? fieldNames : classInfo.fieldNames;
        return ToList.explicitCollect(values.stream().map(value -> metaObject(value, realFieldNames, classInfo, force)), values.size());
    }

    /**
     * 添加时填充字段
     *
     * @param metaObject 待插入的实体填充
     */
    protected void insertFill(MetaObject metaObject) {
        // createBy is filled only when it is unset and the current user is non-null. createTime is
        // filled only when it is unset.
        Object val = metaObject.getFieldValByName("createBy");
        if (val == null) {
            Long currentUser = currentUser();
            if (currentUser != null) {
                metaObject.setFieldValByName("createBy", currentUser);
            }
        }
        val = metaObject.getFieldValByName("createTime");
        if (val == null) {
            metaObject.setFieldValByName("createTime", LocalDateTime.now());
        }
        // Update, logic-delete and version fields are dropped, so an insert never takes them from
        // the entity.
        metaObject.removeFieldByName("updateBy");
        metaObject.removeFieldByName("updateTime");
        metaObject.removeFieldByName("delFlag");
        metaObject.removeFieldByName("version");
    }

    /**
     * 获取当前会话用户ID
     *
     * @return 当前会话用户ID
     */
    protected Long currentUser() {
        // The default user is 0; override this to supply the session user. Returning null leaves
        // createBy and updateBy unset.
        return 0L;
    }

    /**
     * 更新时填充字段
     *
     * @param metaObject 待更新的实体填充
     */
    protected void updateFill(MetaObject metaObject) {
        Object val = metaObject.getFieldValByName("updateBy");
        if (val == null) {
            Long currentUser = currentUser();
            if (currentUser != null) {
                metaObject.setFieldValByName("updateBy", currentUser);
            }
        }
        val = metaObject.getFieldValByName("updateTime");
        if (val == null) {
            metaObject.setFieldValByName("updateTime", LocalDateTime.now());
        }
        // Creation fields and delFlag are dropped so that an update never overwrites them. Unlike
        // insertFill, version is not dropped here.
        metaObject.removeFieldByName("createBy");
        metaObject.removeFieldByName("createTime");
        metaObject.removeFieldByName("delFlag");
    }

    /**
     * 生成并往实体中回填id,自增id则从参数中移除
     */
    protected final void backId(MetaObject metaObject) {
        // Auto ids are left to the database: the id column is removed even when the entity carries
        // a value.
        if (metaObject.classInfo.auto) {
            metaObject.cp.remove(metaObject.classInfo.idName);
        } else if (metaObject.classInfo.idName != null && metaObject.classInfo.idProducer != null) {
            Object id = metaObject.cp.get(metaObject.classInfo.idName);
            // An id already present is kept. Only a missing id is generated, and it is written
            // into both the parameters and the entity so the caller sees it.
            if (id == null) {
                id = metaObject.classInfo.idProducer.next();
                metaObject.cp.put(metaObject.classInfo.idName, id);
                metaObject.setIdVal(id);
            }
        }
    }

    /**
     * 根据对象生成where参数
     *
     * @param cls     类
     * @param example 查询对象
     * @return where参数
     */
    public abstract WhereSql where(Class<?> cls, Object example);

    /**
     * 根据对象生成where参数
     *
     * @param example 查询对象
     * @return where语句和实参
     */
    public final WhereSql where(Object example) {
        return where(example.getClass(), example);
    }

    /**
     * 根据条件属性生成where参数
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @return where参数
     */
    public abstract WhereSql where(Tnp tnp, Class<?> cls, String fieldName, Object fieldValue, Condition condition);

    /**
     * 根据条件属性生成where参数
     *
     * @param cls        类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @return where参数
     */
    public final WhereSql where(Class<?> cls, String fieldName, Object fieldValue, Condition condition) {
        return where(null, cls, fieldName, fieldValue, condition);
    }

    /**
     * 排序语句
     *
     * @param cls     类
     * @param example 对象
     * @return 排序语句
     */
    public abstract List<String> orderBys(Class<?> cls, Object example);

    /**
     * 排序语句
     *
     * @param example 对象
     * @return 排序语句
     */
    public final List<String> orderBys(Object example) {
        return orderBys(example.getClass(), example);
    }

    /**
     * Hook for subclasses. The base version just calls the supplier, and accept is routed through
     * it.
     */
    public <T> T apply(Supplier<T> supplier) {
        return supplier.get();
    }

    public final void accept(Runnable runnable) {
        apply(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 插入数据
     *
     * @param tnp        表
     * @param metaObject 待插入数据
     * @return 影响条数
     */
    protected abstract int insert0(Tnp tnp, MetaObject metaObject);

    /**
     * 插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略<br/>
     * 批量插入请使用{@link #batchInsert(List, List, int, boolean)}等方法
     *
     * @param tnp        表
     * @param value      对象
     * @param fieldNames 字段名称
     * @return 影响条数
     */
    public final int insert(Tnp tnp, Object value, List<String> fieldNames) {
        return insert0(tnp, metaObject(value, fieldNames));
    }

    /**
     * 插入数据,对象中为null的字段将被忽略<br/>
     * 批量插入请使用{@link #batchInsert(List)}等方法
     *
     * @param tnp   表
     * @param value 对象
     * @return 影响条数
     */
    public final int insert(Tnp tnp, Object value) {
        return insert(tnp, value, null);
    }

    /**
     * 插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略<br/>
     * 批量插入请使用{@link #batchInsert(List, List, int, boolean)}等方法
     *
     * @param value      对象
     * @param fieldNames 字段名称
     * @return 影响条数
     */
    public final int insert(Object value, List<String> fieldNames) {
        return insert(null, value, fieldNames);
    }

    /**
     * 插入数据,对象中为null的字段将被忽略<br/>
     * 批量插入请使用{@link #batchInsert(List)}等方法
     *
     * @param value 对象
     * @return 影响条数
     */
    public final int insert(Object value) {
        return insert(null, value, null);
    }

    /**
     * 批量插入数据
     *
     * @param tnp         表
     * @param metaObjects 待插入数据
     * @param batchSize   分割批量数
     * @param commit      是否提交
     * @param force       是否为指定字段
     * @return 影响条数
     */
    protected abstract int[] batchInsert0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force);

    /**
     * 批量插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     实体
     * @param fieldNames 字段名称
     * @param batchSize  分割批量数
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchInsert(Tnp tnp, List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        // force is true only for a non-empty field list and is passed on to the writer.
        boolean force = NullHelp.nonEmpty(fieldNames);
        return batchInsert0(tnp, metaObjects(values, fieldNames, force), batchSize, commit, force);
    }

    /**
     * 批量插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     实体
     * @param fieldNames 字段名称
     * @return 影响条数
     */
    public final int[] batchInsert(Tnp tnp, List<?> values, List<String> fieldNames) {
        return batchInsert(tnp, values, fieldNames, batchSize, false);
    }

    /**
     * 批量插入数据,对象中为null的字段将被忽略
     *
     * @param tnp    表
     * @param values 实体
     * @return 影响条数
     */
    public final int[] batchInsert(Tnp tnp, List<?> values) {
        return batchInsert(tnp, values, null);
    }

    /**
     * 批量插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     实体
     * @param fieldNames 字段名称
     * @param batchSize  分割批量数
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchInsert(List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        return batchInsert(null, values, fieldNames, batchSize, commit);
    }

    /**
     * 批量插入数据,指定字段时仅插入指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     实体
     * @param fieldNames 字段名称
     * @return 影响条数
     */
    public final int[] batchInsert(List<?> values, List<String> fieldNames) {
        return batchInsert(null, values, fieldNames);
    }

    /**
     * 批量插入数据,对象中为null的字段将被忽略
     *
     * @param values 实体
     * @return 影响条数
     */
    public final int[] batchInsert(List<?> values) {
        // The cast selects the (Tnp, List) overload; a bare null would also fit batchInsert(List,
        // List).
        return batchInsert((Tnp) null, values);
    }

    /**
     * 根据id更新
     *
     * @param tnp        表
     * @param metaObject 更新数据
     * @return 影响条数
     */
    protected abstract int updateById0(Tnp tnp, MetaObject metaObject);

    /**
     * 根据id更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param value      更新对象
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int updateById(Tnp tnp, Object value, List<String> fieldNames) {
        return updateById0(tnp, metaObject(value, fieldNames));
    }

    /**
     * 根据id更新,对象中为null的字段将被忽略,不被更新
     *
     * @param tnp   表
     * @param value 更新对象
     * @return 影响条数
     */
    public final int updateById(Tnp tnp, Object value) {
        return updateById(tnp, value, null);
    }

    /**
     * 根据id更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param value      更新对象
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int updateById(Object value, List<String> fieldNames) {
        return updateById(null, value, fieldNames);
    }

    /**
     * 根据id更新,对象中为null的字段将被忽略,不被更新
     *
     * @param value 更新对象
     * @return 影响条数
     */
    public final int updateById(Object value) {
        return updateById(value, null);
    }

    /**
     * 根据id批量更新
     *
     * @param tnp         表
     * @param metaObjects 更新数据
     * @param batchSize   批量数量
     * @param commit      是否提交
     * @param force       是否为指定字段
     * @return 影响条数
     */
    protected abstract int[] batchUpdateById0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force);

    /**
     * 根据id批量更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     更新对象
     * @param fieldNames 更新字段
     * @param batchSize  批量数量
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchUpdateById(Tnp tnp, List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        boolean force = NullHelp.nonEmpty(fieldNames);
        return batchUpdateById0(tnp, metaObjects(values, fieldNames, force), batchSize, commit, force);
    }

    /**
     * 根据id批量更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     更新对象
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int[] batchUpdateById(Tnp tnp, List<?> values, List<String> fieldNames) {
        return batchUpdateById(tnp, values, fieldNames, batchSize, false);
    }

    /**
     * 根据id批量更新,对象的字段为null则跳过该字段
     *
     * @param tnp    表
     * @param values 更新对象
     * @return 影响条数
     */
    public final int[] batchUpdateById(Tnp tnp, List<?> values) {
        return batchUpdateById(tnp, values, null);
    }

    /**
     * 根据id批量更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     更新对象
     * @param fieldNames 更新字段
     * @param batchSize  批量数量
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchUpdateById(List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        return batchUpdateById(null, values, fieldNames, batchSize, commit);
    }

    /**
     * 根据id批量更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     更新对象
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int[] batchUpdateById(List<?> values, List<String> fieldNames) {
        return batchUpdateById(null, values, fieldNames);
    }

    /**
     * 根据id批量更新,对象的字段为null则跳过该字段
     *
     * @param values 更新对象
     * @return 影响条数
     */
    public final int[] batchUpdateById(List<?> values) {
        // The cast selects the (Tnp, List) overload over the (List, List) one.
        return batchUpdateById((Tnp) null, values);
    }

    /**
     * 添加或更新,存在id时根据id更新,否则添加
     *
     * @param tnp        表
     * @param metaObject 数据
     * @return 影响条数
     */
    private int insertOrUpdate0(Tnp tnp, MetaObject metaObject) {
        // existId decides between an update by id and an insert.
        if (metaObject.existId) {
            return updateById0(tnp, metaObject);
        } else {
            return insert0(tnp, metaObject);
        }
    }

    protected abstract Object setId(Tnp tnp, Object value, String... uniqueFields);

    /**
     * 添加或更新,根据id判断添加和更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param value      对象
     * @param fieldNames 字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Tnp tnp, Object value, List<String> fieldNames) {
        return insertOrUpdate0(tnp, metaObject(value, fieldNames));
    }

    /**
     * 添加或更新,根据id判断添加和更新,对象中为null的字段将被忽略
     *
     * @param tnp   表
     * @param value 对象
     * @return 影响条数
     */
    public final int insertOrUpdate(Tnp tnp, Object value) {
        // The cast picks the List overload; a bare null would also match the String... overload.
        return insertOrUpdate(tnp, value, (List<String>) null);
    }

    /**
     * 根据唯一约束字段设置id后添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp          表
     * @param value        对象
     * @param fieldNames   字段
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Tnp tnp, Object value, List<String> fieldNames, String... uniqueFields) {
        // setId runs first, and its return value is what gets inserted or updated.
        return insertOrUpdate(tnp, setId(tnp, value, uniqueFields), fieldNames);
    }

    /**
     * 根据唯一约束字段设置id后添加或更新,对象中为null的字段将被忽略
     *
     * @param tnp          表
     * @param value        对象
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Tnp tnp, Object value, String... uniqueFields) {
        return insertOrUpdate(tnp, value, null, uniqueFields);
    }

    /**
     * 添加或更新,根据id判断添加和更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param value      对象
     * @param fieldNames 字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Object value, List<String> fieldNames) {
        return insertOrUpdate(null, value, fieldNames);
    }

    /**
     * 添加或更新,根据id判断添加和更新,对象中为null的字段将被忽略
     *
     * @param value 对象
     * @return 影响条数
     */
    public final int insertOrUpdate(Object value) {
        // The cast picks the List overload rather than the String... one.
        return insertOrUpdate(value, (List<String>) null);
    }

    /**
     * 根据唯一约束字段设置id后添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param value        对象
     * @param fieldNames   字段
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Object value, List<String> fieldNames, String... uniqueFields) {
        return insertOrUpdate(null, value, fieldNames, uniqueFields);
    }

    /**
     * 根据唯一约束字段设置id后添加或更新,对象中为null的字段将被忽略
     *
     * @param value        对象
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int insertOrUpdate(Object value, String... uniqueFields) {
        return insertOrUpdate(value, null, uniqueFields);
    }

    /**
     * 批量添加或更新
     *
     * @param tnp         表
     * @param metaObjects 数据
     * @param batchSize   批量数量
     * @param commit      是否提交
     * @param force       是否为指定字段
     * @return 影响条数
     */
    protected abstract int[] batchInsertOrUpdate0(Tnp tnp, List<MetaObject> metaObjects, int batchSize, boolean commit, boolean force);

    protected abstract List<?> setIds(Tnp tnp, List<?> values, String... uniqueFields);

    /**
     * 批量添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     对象
     * @param fieldNames 字段
     * @param batchSize  批量数量
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        boolean force = NullHelp.nonEmpty(fieldNames);
        return batchInsertOrUpdate0(tnp, metaObjects(values, fieldNames, force), batchSize, commit, force);
    }

    /**
     * 批量添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param values     对象
     * @param fieldNames 字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values, List<String> fieldNames) {
        return batchInsertOrUpdate(tnp, values, fieldNames, batchSize, false);
    }

    /**
     * 批量添加或更新,对象中为null的字段将被忽略
     *
     * @param tnp    表
     * @param values 对象
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values) {
        // The cast picks the List overload rather than the String... one.
        return batchInsertOrUpdate(tnp, values, (List<String>) null);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param tnp          表
     * @param values       对象
     * @param fieldNames   字段
     * @param batchSize    批量数量
     * @param commit       是否提交
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values, List<String> fieldNames, int batchSize, boolean commit, String... uniqueFields) {
        return batchInsertOrUpdate(tnp, setIds(tnp, values, uniqueFields), fieldNames, batchSize, commit);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param tnp          表
     * @param values       对象
     * @param fieldNames   字段
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values, List<String> fieldNames, String... uniqueFields) {
        return batchInsertOrUpdate(tnp, values, fieldNames, batchSize, false, uniqueFields);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param tnp          表
     * @param values       对象
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(Tnp tnp, List<?> values, String... uniqueFields) {
        return batchInsertOrUpdate(tnp, values, null, uniqueFields);
    }

    /**
     * 批量添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     对象
     * @param fieldNames 字段
     * @param batchSize  批量数量
     * @param commit     是否提交
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values, List<String> fieldNames, int batchSize, boolean commit) {
        return batchInsertOrUpdate(null, values, fieldNames, batchSize, commit);
    }

    /**
     * 批量添加或更新,指定字段时仅处理指定的字段,否则对象中为null的字段将被忽略
     *
     * @param values     对象
     * @param fieldNames 字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values, List<String> fieldNames) {
        return batchInsertOrUpdate(null, values, fieldNames);
    }

    /**
     * 批量添加或更新,对象中为null的字段将被忽略
     *
     * @param values 对象
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values) {
        // The cast selects the (Tnp, List) overload over the (List, List) one.
        return batchInsertOrUpdate((Tnp) null, values);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param values       对象
     * @param fieldNames   字段
     * @param batchSize    批量数量
     * @param commit       是否提交
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values, List<String> fieldNames, int batchSize, boolean commit, String... uniqueFields) {
        return batchInsertOrUpdate(null, values, fieldNames, batchSize, commit, uniqueFields);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param values       对象
     * @param fieldNames   字段
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values, List<String> fieldNames, String... uniqueFields) {
        return batchInsertOrUpdate(null, values, fieldNames, uniqueFields);
    }

    /**
     * 根据唯一约束字段设置id后批量添加或更新
     *
     * @param values       对象
     * @param uniqueFields 唯一约束字段
     * @return 影响条数
     */
    public final int[] batchInsertOrUpdate(List<?> values, String... uniqueFields) {
        return batchInsertOrUpdate((Tnp) null, values, uniqueFields);
    }

    /**
     * 根据id删除
     *
     * @param tnp 表
     * @param cls 类
     * @param id  id值
     * @return 影响条数
     */
    public abstract int deleteById(Tnp tnp, Class<?> cls, Object id);

    /**
     * 根据id删除
     *
     * @param cls 类
     * @param id  id值
     * @return 影响条数
     */
    public final int deleteById(Class<?> cls, Object id) {
        return deleteById(null, cls, id);
    }

    /**
     * 根据实体的id删除
     *
     * @param tnp    表
     * @param object 实体
     * @return 影响条数
     */
    public final int deleteById(Tnp tnp, Object object) {
        Class<?> cls = object.getClass();
        // The id is read from the entity's mapped @Id field; the object's class must be an entity.
        return deleteById(tnp, cls, AccessibleHelp.getField(checkEntity(classInfo(cls), cls).idField, object));
    }

    /**
     * 根据实体的id删除
     *
     * @param object 实体
     * @return 影响条数
     */
    public final int deleteById(Object object) {
        return deleteById((Tnp) null, object);
    }

    /**
     * 根据id批量删除
     *
     * @param tnp       表
     * @param cls       待删除实体类
     * @param ids       id集合
     * @param batchSize 批量数量
     * @param commit    是否提交
     * @return 影响条数
     */
    public abstract int[] batchDeleteById(Tnp tnp, Class<?> cls, List<?> ids, int batchSize, boolean commit);

    /**
     * 根据id批量删除
     *
     * @param tnp 表
     * @param cls 待删除实体类
     * @param ids id集合
     * @return 影响条数
     */
    public final int[] batchDeleteById(Tnp tnp, Class<?> cls, List<?> ids) {
        return batchDeleteById(tnp, cls, ids, batchSize, false);
    }

    /**
     * 根据实体的id批量删除
     *
     * @param tnp       表
     * @param values    实体，必须都是同一实体类
     * @param batchSize 分割批量数
     * @param commit    是否提交
     * @return 影响条数
     */
    public final int[] batchDeleteById(Tnp tnp, List<?> values, int batchSize, boolean commit) {
        // A null or empty list returns an empty array without reaching the database.
        if (NullHelp.isEmpty(values)) {
            return ArrayConstant.EMPTY_INT_ARRAY;
        }
        Class<?> cls = values.get(0).getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        // Ids are collected in list order with duplicates kept.
        return batchDeleteById(tnp, cls, ToList.explicitCollect(values.stream().map(value -> AccessibleHelp.getField(classInfo.idField, value)),
                values.size()), batchSize, commit);
    }

    /**
     * 根据实体的id批量删除
     *
     * @param tnp    表
     * @param values 实体
     * @return 影响条数
     */
    public final int[] batchDeleteById(Tnp tnp, List<?> values) {
        return batchDeleteById(tnp, values, batchSize, false);
    }

    /**
     * 根据id批量删除
     *
     * @param cls       待删除实体类
     * @param ids       id集合
     * @param batchSize 批量数量
     * @param commit    是否提交
     * @return 影响条数
     */
    public final int[] batchDeleteById(Class<?> cls, List<?> ids, int batchSize, boolean commit) {
        return batchDeleteById(null, cls, ids, batchSize, commit);
    }

    /**
     * 根据id批量删除
     *
     * @param cls 待删除实体类
     * @param ids id集合
     * @return 影响条数
     */
    public final int[] batchDeleteById(Class<?> cls, List<?> ids) {
        return batchDeleteById(cls, ids, batchSize, false);
    }

    /**
     * 根据实体的id批量删除
     *
     * @param values    实体
     * @param batchSize 分割批量数
     * @param commit    是否提交
     * @return 影响条数
     */
    public final int[] batchDeleteById(List<?> values, int batchSize, boolean commit) {
        return batchDeleteById((Tnp) null, values, batchSize, commit);
    }

    /**
     * 根据实体的id批量删除
     *
     * @param values 实体
     * @return 影响条数
     */
    public final int[] batchDeleteById(List<?> values) {
        return batchDeleteById(values, batchSize, false);
    }

    /**
     * 根据条件更新
     *
     * @param tnp        表
     * @param metaObject 更新数据
     * @param whereSql   条件
     * @return 影响条数
     */
    protected abstract int update0(Tnp tnp, MetaObject metaObject, WhereSql whereSql);

    /**
     * 根据条件更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param tnp        表
     * @param value      更新对象
     * @param whereSql   where语句和实参,见{@link #where(Object)}
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int update(Tnp tnp, Object value, WhereSql whereSql, List<String> fieldNames) {
        return update0(tnp, metaObject(value, fieldNames), whereSql);
    }

    /**
     * 根据条件更新,对象的字段为null则跳过该字段
     *
     * @param tnp      表
     * @param value    更新对象
     * @param whereSql where语句和实参,见{@link #where(Object)}
     * @return 影响条数
     */
    public final int update(Tnp tnp, Object value, WhereSql whereSql) {
        return update(tnp, value, whereSql, null);
    }

    /**
     * 根据条件更新,指定字段时仅更新指定的字段,否则对象中为null的字段将被忽略
     *
     * @param value      更新对象
     * @param whereSql   where语句和实参,见{@link #where(Object)}
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int update(Object value, WhereSql whereSql, List<String> fieldNames) {
        return update(null, value, whereSql, fieldNames);
    }

    /**
     * 根据条件更新,对象的字段为null则跳过该字段
     *
     * @param value    更新对象
     * @param whereSql where语句和实参,见{@link #where(Object)}
     * @return 影响条数
     */
    public final int update(Object value, WhereSql whereSql) {
        return update(value, whereSql, null);
    }

    /**
     * 根据属性条件更新
     *
     * @param tnp        表
     * @param metaObject 更新数据
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 影响条数
     */
    protected abstract int updateByColumn0(Tnp tnp, MetaObject metaObject, String fieldName, Object fieldValue, Condition condition);

    /**
     * 根据属性条件更新
     *
     * @param tnp        表
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int updateByColumn(Tnp tnp, Object object, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames) {
        return updateByColumn0(tnp, metaObject(object, fieldNames), fieldName, fieldValue, condition);
    }

    /**
     * 根据属性条件更新
     *
     * @param tnp        表
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 影响条数
     */
    public final int updateByColumn(Tnp tnp, Object object, String fieldName, Object fieldValue, Condition condition) {
        return updateByColumn(tnp, object, fieldName, fieldValue, condition, null);
    }

    /**
     * 根据属性相等条件更新
     *
     * @param tnp        表
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @return 影响条数
     */
    public final int updateByColumn(Tnp tnp, Object object, String fieldName, Object fieldValue) {
        return updateByColumn(tnp, object, fieldName, fieldValue, Condition.EQ);
    }


    /**
     * 根据属性条件更新
     *
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 更新字段
     * @return 影响条数
     */
    public final int updateByColumn(Object object, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames) {
        return updateByColumn(null, object, fieldName, fieldValue, condition, fieldNames);
    }

    /**
     * 根据属性条件更新
     *
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 影响条数
     */
    public final int updateByColumn(Object object, String fieldName, Object fieldValue, Condition condition) {
        return updateByColumn(object, fieldName, fieldValue, condition, null);
    }

    /**
     * 根据属性相等条件更新
     *
     * @param object     更新实体
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @return 影响条数
     */
    public final int updateByColumn(Object object, String fieldName, Object fieldValue) {
        return updateByColumn(object, fieldName, fieldValue, Condition.EQ);
    }


    /**
     * 根据条件删除
     *
     * @param tnp      表
     * @param cls      实体类
     * @param whereSql 参数
     * @return 影响条数
     */
    public abstract int delete(Tnp tnp, Class<?> cls, WhereSql whereSql);

    /**
     * 根据条件删除
     *
     * @param cls      实体类
     * @param whereSql 参数
     * @return 影响条数
     */
    public final int delete(Class<?> cls, WhereSql whereSql) {
        return delete(null, cls, whereSql);
    }

    /**
     * 根据属性条件删除
     *
     * @param tnp        表
     * @param cls        实体类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件,参考{@link #where(Class, String, Object, Condition)}
     * @return 影响条数
     */
    public abstract int deleteByColumn(Tnp tnp, Class<?> cls, String fieldName, Object fieldValue, Condition condition);

    /**
     * 根据属性相等条件删除
     *
     * @param tnp        表
     * @param cls        实体类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @return 影响条数
     */
    public final int deleteByColumn(Tnp tnp, Class<?> cls, String fieldName, Object fieldValue) {
        return deleteByColumn(tnp, cls, fieldName, fieldValue, Condition.EQ);
    }


    /**
     * 根据属性条件删除
     *
     * @param cls        实体类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @param condition  条件,参考{@link #where(Class, String, Object, Condition)}
     * @return 影响条数
     */
    public final int deleteByColumn(Class<?> cls, String fieldName, Object fieldValue, Condition condition) {
        return deleteByColumn(null, cls, fieldName, fieldValue, condition);
    }

    /**
     * 根据属性相等条件删除
     *
     * @param cls        实体类
     * @param fieldName  属性名
     * @param fieldValue 属性值
     * @return 影响条数
     */
    public final int deleteByColumn(Class<?> cls, String fieldName, Object fieldValue) {
        return deleteByColumn(cls, fieldName, fieldValue, Condition.EQ);
    }

    /**
     * 条件查询
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return 集合
     */
    public abstract <T> List<T> selectList(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic);

    /**
     * 条件查询
     *
     * @param tnp      表
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 集合
     */
    public final <T> List<T> selectList(Tnp tnp, Class<T> cls, WhereSql whereSql) {
        // The cast picks the List overload; orderBys and logic stay null.
        return selectList(tnp, cls, whereSql, (List<String>) null, null, null);
    }

    /**
     * 条件查询
     *
     * @param cls        包装类型
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return 集合
     */
    public final <T> List<T> selectList(Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        return selectList(null, cls, whereSql, fieldNames, orderBys, logic);
    }

    /**
     * 条件查询
     *
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 集合
     */
    public final <T> List<T> selectList(Class<T> cls, WhereSql whereSql) {
        return selectList(null, cls, whereSql);
    }

    /**
     * 条件分页查询
     *
     * @param tnp        表
     * @param p          分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return 分页数据
     */
    public abstract <T> PageInfo<T> page(Tnp tnp, PageInfo<T> p, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic);

    /**
     * 条件分页查询
     *
     * @param tnp      表
     * @param p        分页参数
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(Tnp tnp, PageInfo<T> p, Class<T> cls, WhereSql whereSql) {
        return page(tnp, p, cls, whereSql, (List<String>) null, null, null);
    }

    /**
     * 条件分页查询
     *
     * @param p          分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(PageInfo<T> p, Class<T> cls, WhereSql whereSql, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        return page(null, p, cls, whereSql, fieldNames, orderBys, logic);
    }

    /**
     * 条件分页查询
     *
     * @param p        分页参数
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(PageInfo<T> p, Class<T> cls, WhereSql whereSql) {
        return page(null, p, cls, whereSql);
    }

    /**
     * 条件分页查询,流式查询并在内存中过滤、排序
     *
     * @param tnp        表
     * @param pageInfo   分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分页数据
     */
    public abstract <T> PageInfo<T> page(Tnp tnp, PageInfo<T> pageInfo, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                         List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize);

    /**
     * 条件分页查询,流式查询并在内存中过滤、排序
     *
     * @param tnp        表
     * @param pageInfo   分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(Tnp tnp, PageInfo<T> pageInfo, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        // No field list or logic flag is passed; the service's fetchSize applies.
        return page(tnp, pageInfo, cls, whereSql, filterMap, filter, null, comparator, null, fetchSize);
    }

    /**
     * 条件分页查询,流式查询并在内存中过滤、排序
     *
     * @param pageInfo   分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(PageInfo<T> pageInfo, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                      List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        return page(null, pageInfo, cls, whereSql, filterMap, filter, fieldNames, comparator, logic, fetchSize);
    }


    /**
     * 条件分页查询,流式查询并在内存中过滤、排序
     *
     * @param pageInfo   分页参数
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分页数据
     */
    public final <T> PageInfo<T> page(PageInfo<T> pageInfo, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return page(null, pageInfo, cls, whereSql, filterMap, filter, comparator);
    }


    /**
     * 条件查询,count语句
     *
     * @param tnp      表
     * @param cls      包装类型
     * @param whereSql 参数
     * @param logic    是否是逻辑删除判定值
     * @return 数量
     */
    public abstract int selectCount(Tnp tnp, Class<?> cls, WhereSql whereSql, Boolean logic);

    /**
     * 条件查询,count语句
     *
     * @param tnp      表
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 数量
     */
    public final int selectCount(Tnp tnp, Class<?> cls, WhereSql whereSql) {
        return selectCount(tnp, cls, whereSql, (Boolean) null);
    }

    /**
     * 条件查询,count语句
     *
     * @param cls      包装类型
     * @param whereSql 参数
     * @param logic    是否是逻辑删除判定值
     * @return 数量
     */
    public final int selectCount(Class<?> cls, WhereSql whereSql, Boolean logic) {
        return selectCount(null, cls, whereSql, logic);
    }

    /**
     * 条件查询,count语句
     *
     * @param cls      包装类型
     * @param whereSql 参数
     * @return 数量
     */
    public final int selectCount(Class<?> cls, WhereSql whereSql) {
        return selectCount(cls, whereSql, (Boolean) null);
    }

    /**
     * 条件查询数量,流式查询并在内存中过滤
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 数量
     */
    public abstract <T> int selectCount(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                        List<String> fieldNames, Boolean logic, int fetchSize);

    /**
     * 条件查询数量,流式查询并在内存中过滤
     *
     * @param tnp       表
     * @param cls       包装类型
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @return 数量
     */
    public final <T> int selectCount(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        return selectCount(tnp, cls, whereSql, filterMap, filter, null, null, fetchSize);
    }

    /**
     * 条件查询数量,流式查询并在内存中过滤
     *
     * @param cls        包装类型
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 数量
     */
    public final <T> int selectCount(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, Boolean logic, int fetchSize) {
        return selectCount(null, cls, whereSql, filterMap, filter, fieldNames, logic, fetchSize);
    }

    /**
     * 条件查询数量,流式查询并在内存中过滤
     *
     * @param cls       包装类型
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @return 数量
     */
    public final <T> int selectCount(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        return selectCount(null, cls, whereSql, filterMap, filter);
    }

    /**
     * 根据id查询,无数据会返回null
     *
     * @param tnp        表
     * @param cls        实体类
     * @param id         id参数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @return 实体或null
     */
    public abstract <T> T selectById(Tnp tnp, Class<T> cls, Object id, List<String> fieldNames, Boolean logic);

    /**
     * 根据id查询,无数据会返回null
     *
     * @param tnp 表
     * @param cls 实体类
     * @param id  id参数
     * @return 实体或null
     */
    public final <T> T selectById(Tnp tnp, Class<T> cls, Object id) {
        return selectById(tnp, cls, id, (List<String>) null, null);
    }

    /**
     * 根据实体的id查询,无数据会返回null
     *
     * @param tnp        表
     * @param t          实体
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @return 实体或null
     */
    public final <T> T selectById(Tnp tnp, T t, List<String> fieldNames, Boolean logic) {
        Class<T> cls = (Class<T>) t.getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        return selectById(tnp, cls, AccessibleHelp.getField(classInfo.idField, t), fieldNames, logic);
    }

    /**
     * 根据实体的id查询,无数据会返回null
     *
     * @param tnp 表
     * @param t   实体
     * @return 实体或null
     */
    public final <T> T selectById(Tnp tnp, T t) {
        return selectById(tnp, t, (List<String>) null, null);
    }

    /**
     * 根据id查询,无数据会返回null
     *
     * @param cls        实体类
     * @param id         id参数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @return 实体或null
     */
    public final <T> T selectById(Class<T> cls, Object id, List<String> fieldNames, Boolean logic) {
        return selectById(null, cls, id, fieldNames, logic);
    }

    /**
     * 根据id查询,无数据会返回null
     *
     * @param cls 实体类
     * @param id  id参数
     * @return 实体或null
     */
    public final <T> T selectById(Class<T> cls, Object id) {
        return selectById(cls, id, (List<String>) null, null);
    }

    /**
     * 根据实体的id查询,无数据会返回null
     *
     * @param t          参数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @return 实体或null
     */
    public final <T> T selectById(T t, List<String> fieldNames, Boolean logic) {
        return selectById((Tnp) null, t, fieldNames, logic);
    }

    /**
     * 根据实体的id查询,无数据会返回null
     *
     * @param t 参数
     * @return 实体或null
     */
    public final <T> T selectById(T t) {
        return selectById(t, (List<String>) null, null);
    }

    /**
     * id批量查询
     *
     * @param tnp        表
     * @param cls        实体类
     * @param ids        id参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return n个实体
     */
    public abstract <T> List<T> selectByIds(Tnp tnp, Class<T> cls, Set<?> ids, List<String> fieldNames, List<String> orderBys, Boolean logic);

    /**
     * id批量查询
     *
     * @param tnp 表
     * @param cls 实体类
     * @param ids id参数
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Tnp tnp, Class<T> cls, Set<?> ids) {
        return selectByIds(tnp, cls, ids, null, null, null);
    }

    /**
     * 根据实体的id批量查询
     *
     * @param tnp        表
     * @param values     实体集合
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Tnp tnp, Collection<T> values, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        if (NullHelp.isEmpty(values)) {
            return Collections.emptyList();
        }
        // The class of the first element maps all elements. Ids are collected into a set, so
        // duplicates collapse.
        Class<T> cls = (Class<T>) values.iterator().next().getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        return selectByIds(tnp, cls, ToSet.explicitCollect(values.stream().map(value -> AccessibleHelp.getField(classInfo.idField, value)),
                values.size()), fieldNames, orderBys, logic);
    }

    /**
     * 根据实体的id批量查询
     *
     * @param tnp    表
     * @param values 实体集合
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Tnp tnp, Collection<T> values) {
        return selectByIds(tnp, values, null, null, null);
    }

    /**
     * id批量查询
     *
     * @param cls        实体类
     * @param ids        id参数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Class<T> cls, Set<?> ids, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        return selectByIds(null, cls, ids, fieldNames, orderBys, logic);
    }

    /**
     * id批量查询
     *
     * @param cls 实体类
     * @param ids id参数
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Class<T> cls, Set<?> ids) {
        return selectByIds(cls, ids, null, null, null);
    }

    /**
     * 根据实体的id批量查询
     *
     * @param values     实体集合
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Collection<T> values, List<String> fieldNames, List<String> orderBys, Boolean logic) {
        return selectByIds(null, values, fieldNames, orderBys, logic);
    }

    /**
     * 根据实体的id批量查询
     *
     * @param values 实体集合
     * @return n个实体
     */
    public final <T> List<T> selectByIds(Collection<T> values) {
        return selectByIds(values, null, null, null);
    }

    /**
     * 看 ids中哪些id存在
     *
     * @param tnp   表
     * @param cls   实体类
     * @param ids   id参数
     * @param logic 是否是逻辑删除判定值
     * @return 存在的id
     */
    public abstract <ID> Set<ID> existsId(Tnp tnp, Class<?> cls, Set<?> ids, Boolean logic);

    /**
     * 看 ids中哪些id存在
     *
     * @param tnp 表
     * @param cls 实体类
     * @param ids id参数
     * @return 存在的id
     */
    public final <ID> Set<ID> existsId(Tnp tnp, Class<?> cls, Set<?> ids) {
        return existsId(tnp, cls, ids, null);
    }

    /**
     * 看 ids中哪些id存在
     *
     * @param cls   实体类
     * @param ids   id参数
     * @param logic 是否是逻辑删除判定值
     * @return 存在的id
     */
    public final <ID> Set<ID> existsId(Class<?> cls, Set<?> ids, Boolean logic) {
        return existsId(null, cls, ids, logic);
    }

    /**
     * 看 ids中哪些id存在
     *
     * @param cls 实体类
     * @param ids id参数
     * @return 存在的id
     */
    public final <ID> Set<ID> existsId(Class<?> cls, Set<?> ids) {
        return existsId(cls, ids, null);
    }

    /**
     * 看属性值中哪些存在
     *
     * @param tnp         表
     * @param cls         实体类
     * @param fieldName   属性名
     * @param fieldValues 属性值
     * @param logic       是否是逻辑删除判定值
     * @return 存在的属性值及对应id
     */
    public abstract <T, ID> Map<T, ID> existsColumn(Tnp tnp, Class<?> cls, String fieldName, Set<?> fieldValues, Boolean logic);

    /**
     * 看属性值中哪些存在
     *
     * @param tnp         表
     * @param cls         实体类
     * @param fieldName   属性名
     * @param fieldValues 属性值
     * @return 存在的属性值及对应id
     */
    public final <T, ID> Map<T, ID> existsColumn(Tnp tnp, Class<?> cls, String fieldName, Set<?> fieldValues) {
        return existsColumn(tnp, cls, fieldName, fieldValues, null);
    }

    /**
     * 看属性值中哪些存在
     *
     * @param cls         实体类
     * @param fieldName   属性名
     * @param fieldValues 属性值
     * @param logic       是否是逻辑删除判定值
     * @return 存在的属性值及对应id
     */
    public final <T, ID> Map<T, ID> existsColumn(Class<?> cls, String fieldName, Set<?> fieldValues, Boolean logic) {
        return existsColumn(null, cls, fieldName, fieldValues, logic);
    }

    /**
     * 看属性值中哪些存在
     *
     * @param cls         实体类
     * @param fieldName   属性名
     * @param fieldValues 属性值
     * @return 存在的属性值及对应id
     */
    public final <T, ID> Map<T, ID> existsColumn(Class<?> cls, String fieldName, Set<?> fieldValues) {
        return existsColumn(cls, fieldName, fieldValues, null);
    }

    /**
     * 查询第一个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param unique     是否校验单条查询
     * @return 单个实体或null
     */
    public abstract <T> T selectOne(Tnp tnp, Class<T> cls, WhereSql whereSql, List<String> fieldNames, Boolean logic, boolean unique);

    /**
     * 查询第一个元素
     *
     * @param tnp      表
     * @param cls      实体类
     * @param whereSql 参数
     * @return 单个实体或null
     */
    public final <T> T selectOne(Tnp tnp, Class<T> cls, WhereSql whereSql) {
        // unique is false, so the first row is returned without checking for more.
        return selectOne(tnp, cls, whereSql, (List<String>) null, null, false);
    }

    /**
     * 查询第一个元素
     *
     * @param cls        实体类
     * @param whereSql   参数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param unique     是否校验单条查询
     * @return 单个实体或null
     */
    public final <T> T selectOne(Class<T> cls, WhereSql whereSql, List<String> fieldNames, Boolean logic, boolean unique) {
        return selectOne(null, cls, whereSql, fieldNames, logic, unique);
    }

    /**
     * 查询第一个元素
     *
     * @param cls      实体类
     * @param whereSql 参数
     * @return 单个实体或null
     */
    public final <T> T selectOne(Class<T> cls, WhereSql whereSql) {
        return selectOne(null, cls, whereSql);
    }

    /**
     * 根据属性条件查询
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 查询字段
     * @param order      排序
     * @param logic      是否是逻辑删除判定值
     * @return 集合
     */
    public abstract <T> List<T> selectListByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, List<String> order, Boolean logic);

    /**
     * 根据属性条件查询
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 集合
     */
    public final <T> List<T> selectListByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition) {
        return selectListByColumn(tnp, cls, fieldName, fieldValue, condition, (List<String>) null, null, null);
    }

    /**
     * 根据属性IN条件查询
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @return 集合
     */
    public final <T> List<T> selectListByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue) {
        // The default condition here is IN, while the column-based update, delete and selectOne
        // overloads default to EQ.
        return selectListByColumn(tnp, cls, fieldName, fieldValue, Condition.IN);
    }

    /**
     * 根据属性条件查询
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 查询字段
     * @param order      排序
     * @param logic      是否是逻辑删除判定值
     * @return 集合
     */
    public final <T> List<T> selectListByColumn(Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, List<String> order, Boolean logic) {
        return selectListByColumn(null, cls, fieldName, fieldValue, condition, fieldNames, order, logic);
    }

    /**
     * 根据属性条件查询
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 集合
     */
    public final <T> List<T> selectListByColumn(Class<T> cls, String fieldName, Object fieldValue, Condition condition) {
        return selectListByColumn(null, cls, fieldName, fieldValue, condition);
    }

    /**
     * 根据属性IN条件查询
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @return 集合
     */
    public final <T> List<T> selectListByColumn(Class<T> cls, String fieldName, Object fieldValue) {
        return selectListByColumn(null, cls, fieldName, fieldValue);
    }

    /**
     * 根据属性条件查询第一个元素
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param unique     是否校验单条查询
     * @return 单条记录或null
     */
    public abstract <T> T selectOneByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, Boolean logic, boolean unique);

    /**
     * 根据属性条件查询第一个元素
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 单条记录或null
     */
    public final <T> T selectOneByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue, Condition condition) {
        return selectOneByColumn(tnp, cls, fieldName, fieldValue, condition, (List<String>) null, null, false);
    }

    /**
     * 根据属性相等条件查询第一个元素
     *
     * @param tnp        表
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @return 单条记录或null
     */
    public final <T> T selectOneByColumn(Tnp tnp, Class<T> cls, String fieldName, Object fieldValue) {
        return selectOneByColumn(tnp, cls, fieldName, fieldValue, Condition.EQ);
    }

    /**
     * 根据属性条件查询第一个元素
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param unique     是否校验单条查询
     * @return 单条记录或null
     */
    public final <T> T selectOneByColumn(Class<T> cls, String fieldName, Object fieldValue, Condition condition, List<String> fieldNames, Boolean logic, boolean unique) {
        return selectOneByColumn(null, cls, fieldName, fieldValue, condition, fieldNames, logic, unique);
    }

    /**
     * 根据属性条件查询第一个元素
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @param condition  条件
     * @return 单条记录或null
     */
    public final <T> T selectOneByColumn(Class<T> cls, String fieldName, Object fieldValue, Condition condition) {
        return selectOneByColumn(null, cls, fieldName, fieldValue, condition);
    }

    /**
     * 根据属性相等条件查询第一个元素
     *
     * @param cls        类
     * @param fieldName  属性
     * @param fieldValue 属性值
     * @return 单条记录或null
     */
    public final <T> T selectOneByColumn(Class<T> cls, String fieldName, Object fieldValue) {
        return selectOneByColumn(null, cls, fieldName, fieldValue);
    }

    /**
     * 根据组生成唯一约束条件,应用于唯一约束校验
     *
     * @param tnp   表
     * @param obj   参数bean
     * @param group 组
     * @return 语句
     */
    public abstract WhereSql uniqueWhere(Tnp tnp, Object obj, int group);

    /**
     * 根据组生成唯一约束条件,应用于唯一约束校验
     *
     * @param obj   参数bean
     * @param group 组
     * @return 语句
     */
    public final WhereSql uniqueWhere(Object obj, int group) {
        return uniqueWhere(null, obj, group);
    }

    /**
     * 插入前的唯一性校验,存在满足唯一约束条件的数据即非唯一
     *
     * @param tnp   表
     * @param obj   参数bean
     * @param group 组
     * @return 是否非唯一
     */
    public final boolean nonUniqueForInsert(Tnp tnp, Object obj, int group) {
        WhereSql whereSql = uniqueWhere(tnp, obj, group);
        Class<?> cls = obj.getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        // Any row matching the unique condition means the insert would duplicate it. Only the id
        // column is selected, which requires classInfo.idField to be non-null.
        return selectOne(tnp, cls, whereSql, Collections.singletonList(classInfo.idField.getName()), null, false) != null;
    }

    /**
     * 插入前的唯一性校验,存在满足唯一约束条件的数据即非唯一
     *
     * @param obj   参数bean
     * @param group 组
     * @return 是否非唯一
     */
    public final boolean nonUniqueForInsert(Object obj, int group) {
        return nonUniqueForInsert(null, obj, group);
    }

    /**
     * 更新前的唯一性校验,查询至多两条满足唯一约束条件的数据,两条或一条且id不同即非唯一
     *
     * @param tnp   表
     * @param obj   参数bean
     * @param group 组
     * @return 是否非唯一
     */
    public final boolean nonUniqueForUpdate(Tnp tnp, Object obj, int group) {
        WhereSql whereSql = uniqueWhere(tnp, obj, group);
        Class<?> cls = obj.getClass();
        ClassInfo classInfo = checkEntity(classInfo(cls), cls);
        // Only the id column and at most two matches are needed. Two matches always mean another
        // row shares the unique values. One match is a conflict only when its id differs from
        // obj's.
        PageInfo<?> page = page(tnp, PageInfo.of(1, 2), cls, whereSql, Collections.singletonList(classInfo.idField.getName()), null, null);
        List<?> data = page.getData();
        if (data.size() == 2) {
            return true;
        }
        if (data.size() == 0) {
            return false;
        }
        // A single match with the same id is obj's own row, so updating it keeps the values
        // unique.
        return Help.nonEquals(AccessibleHelp.getField(classInfo.idField, obj), AccessibleHelp.getField(classInfo.idField, data.get(0)));
    }

    /**
     * 更新前的唯一性校验,查询至多两条满足唯一约束条件的数据,两条或一条且id不同即非唯一
     *
     * @param obj   参数bean
     * @param group 组
     * @return 是否非唯一
     */
    public final boolean nonUniqueForUpdate(Object obj, int group) {
        return nonUniqueForUpdate(null, obj, group);
    }

    /**
     * 条件查询,排序最前的n个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param topN       数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 集合
     */
    public abstract <T> List<T> selectTopN(Tnp tnp, Class<T> cls, int topN, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize);

    /**
     * 条件查询,排序最前的n个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param topN       数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 集合
     */
    public final <T> List<T> selectTopN(Tnp tnp, Class<T> cls, int topN, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopN(tnp, cls, topN, whereSql, filterMap, filter, null, comparator, null, fetchSize);
    }

    /**
     * 条件查询,排序最前的n个元素
     *
     * @param cls        实体类
     * @param topN       数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 集合
     */
    public final <T> List<T> selectTopN(Class<T> cls, int topN, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        return selectTopN(null, cls, topN, whereSql, filterMap, filter, fieldNames, comparator, logic, fetchSize);
    }

    /**
     * 条件查询,排序最前的n个元素
     *
     * @param cls        实体类
     * @param topN       数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 集合
     */
    public final <T> List<T> selectTopN(Class<T> cls, int topN, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopN(null, cls, topN, whereSql, filterMap, filter, comparator);
    }

    /**
     * 条件查询,分组后取每组排序最前的n个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param group      分组及数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public abstract <T, K> Map<K, List<T>> selectTopN(Tnp tnp, Class<T> cls, Function<T, ILTag<K>> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                                      Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize);

    /**
     * 条件查询,分组后取每组排序最前的n个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param group      分组及数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分组结果
     */
    public final <T, K> Map<K, List<T>> selectTopN(Tnp tnp, Class<T> cls, Function<T, ILTag<K>> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopN(tnp, cls, group, whereSql, filterMap, filter, null, comparator, null, fetchSize);
    }

    /**
     * 条件查询,分组后取每组排序最前的n个元素
     *
     * @param cls        实体类
     * @param group      分组及数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public final <T, K> Map<K, List<T>> selectTopN(Class<T> cls, Function<T, ILTag<K>> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        return selectTopN(null, cls, group, whereSql, filterMap, filter, fieldNames, comparator, logic, fetchSize);
    }

    /**
     * 条件查询,分组后取每组排序最前的n个元素
     *
     * @param cls        实体类
     * @param group      分组及数量
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分组结果
     */
    public final <T, K> Map<K, List<T>> selectTopN(Class<T> cls, Function<T, ILTag<K>> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopN(null, cls, group, whereSql, filterMap, filter, comparator);
    }

    /**
     * 条件查询,分组后取每组排序最前的一个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public abstract <T, K> Map<K, T> selectTopOne(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                                  Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize);

    /**
     * 条件查询,分组后取每组排序最前的一个元素
     *
     * @param tnp        表
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectTopOne(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopOne(tnp, cls, group, whereSql, filterMap, filter, null, comparator, null, fetchSize);
    }

    /**
     * 条件查询,分组后取每组排序最前的一个元素
     *
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param comparator 排序函数
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectTopOne(Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, ToIntBiFunction<T, T> comparator, Boolean logic, int fetchSize) {
        return selectTopOne(null, cls, group, whereSql, filterMap, filter, fieldNames, comparator, logic, fetchSize);
    }

    /**
     * 条件查询,分组后取每组排序最前的一个元素
     *
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param comparator 排序函数
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectTopOne(Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, ToIntBiFunction<T, T> comparator) {
        return selectTopOne(null, cls, group, whereSql, filterMap, filter, comparator);
    }

    /**
     * 条件查询,同组的数据元素合并为1个
     *
     * @param tnp        表
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param merger     合并函数
     * @param mapper     映射函数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public abstract <T, K> Map<K, T> selectMerge(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                                 Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper,
                                                 List<String> fieldNames, Boolean logic, int fetchSize);

    /**
     * 条件查询,同组的数据元素合并为1个
     *
     * @param tnp       表
     * @param cls       实体类
     * @param group     分组
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @param merger    合并函数
     * @param mapper    映射函数
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectMerge(Tnp tnp, Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper) {
        return selectMerge(tnp, cls, group, whereSql, filterMap, filter, merger, mapper, null, null, fetchSize);
    }

    /**
     * 条件查询,同组的数据元素合并为1个
     *
     * @param cls        实体类
     * @param group      分组
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param merger     合并函数
     * @param mapper     映射函数
     * @param fieldNames 查询字段
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectMerge(Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper, List<String> fieldNames, Boolean logic, int fetchSize) {
        return selectMerge(null, cls, group, whereSql, filterMap, filter, merger, mapper, fieldNames, logic, fetchSize);
    }

    /**
     * 条件查询,同组的数据元素合并为1个
     *
     * @param cls       实体类
     * @param group     分组
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @param merger    合并函数
     * @param mapper    映射函数
     * @return 分组结果
     */
    public final <T, K> Map<K, T> selectMerge(Class<T> cls, Function<T, K> group, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper) {
        return selectMerge(null, cls, group, whereSql, filterMap, filter, merger, mapper);
    }

    /**
     * 条件查询,条件map过滤,实体过滤
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 实体
     */
    public abstract <T> List<T> filter(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize);

    /**
     * 条件查询,条件map过滤,实体过滤
     *
     * @param tnp       表
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @return 实体
     */
    public final <T> List<T> filter(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        return filter(tnp, cls, limiter, whereSql, filterMap, filter, null, null, null, fetchSize);
    }

    /**
     * 条件查询,条件map过滤,实体过滤
     *
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     再过滤条件
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 实体
     */
    public final <T> List<T> filter(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        return filter(null, cls, limiter, whereSql, filterMap, filter, fieldNames, orderBys, logic, fetchSize);
    }

    /**
     * 条件查询,条件map过滤,实体过滤
     *
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    再过滤条件
     * @return 实体
     */
    public final <T> List<T> filter(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        return filter(null, cls, limiter, whereSql, filterMap, filter);
    }

    /**
     * 条件查询,逐条消费
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param consumer   消费者
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     */
    public abstract <T> void consumer(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize);

    /**
     * 条件查询,逐条消费
     *
     * @param tnp       表
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param consumer  消费者
     */
    public final <T> void consumer(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer) {
        consumer(tnp, cls, limiter, whereSql, filterMap, consumer, null, null, null, fetchSize);
    }

    /**
     * 条件查询,使用{@link Runner}批量处理
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     过滤器
     * @param consumer   消费者
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     */
    public final <T> void consumer(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<List<T>> consumer, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        // The single-row query is handed to Runner together with filter, fetchSize and executor,
        // and Runner delivers rows to the list consumer.
        Runner.run(singleConsumer -> consumer(tnp, cls, limiter, whereSql, filterMap, singleConsumer, fieldNames, orderBys, logic, fetchSize), consumer, filter, fetchSize, executor);
    }

    /**
     * 条件查询,使用{@link Runner}批量处理
     *
     * @param tnp       表
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    过滤器
     * @param consumer  消费者
     */
    public final <T> void consumer(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<List<T>> consumer) {
        consumer(tnp, cls, limiter, whereSql, filterMap, filter, consumer, null, null, null, fetchSize);
    }

    /**
     * 条件查询,逐条消费
     *
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param consumer   消费者
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     */
    public final <T> void consumer(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        consumer(null, cls, limiter, whereSql, filterMap, consumer, fieldNames, orderBys, logic, fetchSize);
    }

    /**
     * 条件查询,逐条消费
     *
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param consumer  消费者
     */
    public final <T> void consumer(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Consumer<T> consumer) {
        consumer(null, cls, limiter, whereSql, filterMap, consumer);
    }

    /**
     * 条件查询,使用{@link Runner}批量处理
     *
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     过滤器
     * @param consumer   消费者
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     */
    public final <T> void consumer(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<List<T>> consumer, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        consumer(null, cls, limiter, whereSql, filterMap, filter, consumer, fieldNames, orderBys, logic, fetchSize);
    }

    /**
     * 条件查询,使用{@link Runner}批量处理
     *
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    过滤器
     * @param consumer  消费者
     */
    public final <T> void consumer(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Consumer<List<T>> consumer) {
        consumer(null, cls, limiter, whereSql, filterMap, filter, consumer);
    }


    /**
     * 条件查询,并使用{@link Runner}处理数据
     *
     * @param tnp        表
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     过滤器
     * @param mapper     数据处理函数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 处理结果的提供者
     */
    public final <T, R> Supplier<R> supplier(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Function<T, R> mapper, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        return Runner.supplier(singleConsumer -> consumer(tnp, cls, limiter, whereSql, filterMap, singleConsumer, fieldNames, orderBys, logic, fetchSize), filter, mapper, fetchSize, executor);
    }

    /**
     * 条件查询,并使用{@link Runner}处理数据
     *
     * @param tnp       表
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    过滤器
     * @param mapper    数据处理函数
     * @return 处理结果的提供者
     */
    public final <T, R> Supplier<R> supplier(Tnp tnp, Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Function<T, R> mapper) {
        return supplier(tnp, cls, limiter, whereSql, filterMap, filter, mapper, null, null, null, fetchSize);
    }


    /**
     * 条件查询,并使用{@link Runner}处理数据
     *
     * @param cls        包装类型
     * @param limiter    限制器
     * @param whereSql   参数
     * @param filterMap  再过滤条件
     * @param filter     过滤器
     * @param mapper     数据处理函数
     * @param fieldNames 查询字段
     * @param orderBys   排序
     * @param logic      是否是逻辑删除判定值
     * @param fetchSize  参考{@link #fetchSize}
     * @return 处理结果的提供者
     */
    public final <T, R> Supplier<R> supplier(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Function<T, R> mapper, List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize) {
        return supplier(null, cls, limiter, whereSql, filterMap, filter, mapper, fieldNames, orderBys, logic, fetchSize);
    }

    /**
     * 条件查询,并使用{@link Runner}处理数据
     *
     * @param cls       包装类型
     * @param limiter   限制器
     * @param whereSql  参数
     * @param filterMap 再过滤条件
     * @param filter    过滤器
     * @param mapper    数据处理函数
     * @return 处理结果的提供者
     */
    public final <T, R> Supplier<R> supplier(Class<T> cls, LongLimiter limiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, Function<T, R> mapper) {
        return supplier(null, cls, limiter, whereSql, filterMap, filter, mapper);
    }

    /**
     * 执行代理的方法
     *
     * @param method 代理对象的方法
     * @param args   方法对应的实参列表
     * @return 处理结果
     */
    public abstract <T, K> Object proxyExecute(Method method, Object[] args);

    /**
     * 流式插入,从当前服务查询源数据并插入到目标服务
     *
     * @param fromMapTo        字段映射
     * @param to               目标服务
     * @param tnp              目标表
     * @param cls              目标实体类
     * @param insertFieldNames 插入字段
     * @param commit           是否提交
     * @param sTnp             源表
     * @param sCls             源实体类
     * @param sLimiter         限制器
     * @param whereSql         参数
     * @param filterMap        源表过滤条件
     * @param filter           过滤条件
     * @param selectfieldNames 查询字段
     * @param orderBys         排序
     * @param logic            逻辑删除标志
     * @param fetchSize        流式查询参数
     * @param hasId            是否含有id
     */
    public abstract <S, T, OS extends OrmService> void streamInsert(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                    Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                    List<String> selectfieldNames, List<String> orderBys, Boolean logic, int fetchSize, boolean hasId);

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(OS to, Tnp tnp, Class<T> cls,
                                                                 Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        // The shortest form uses no field mapping, all fields, no commit, the service's fetchSize,
        // and hasId true.
        streamInsert(null, to, tnp, cls, null, false, sTnp, sCls, sLimiter, whereSql, filterMap, filter,
                null, null, null, fetchSize, true);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(Map<String, String> fromMapTo, OS to, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                 Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql,
                                                                 Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                 List<String> selectfieldNames, List<String> orderBys, Boolean logic, int fetchSize, boolean hasId) {
        streamInsert(fromMapTo, to, null, cls, insertFieldNames, commit, sTnp, sCls, sLimiter, whereSql,
                filterMap, filter, selectfieldNames, orderBys, logic, fetchSize, hasId);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(OS to, Class<T> cls,
                                                                 Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsert(to, null, cls, sTnp, sCls, sLimiter, whereSql, filterMap, filter);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                 Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql,
                                                                 Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                 List<String> selectfieldNames, List<String> orderBys, Boolean logic, int fetchSize, boolean hasId) {
        streamInsert(fromMapTo, to, tnp, cls, insertFieldNames, commit, null, sCls, sLimiter, whereSql,
                filterMap, filter, selectfieldNames, orderBys, logic, fetchSize, hasId);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(OS to, Tnp tnp, Class<T> cls,
                                                                 Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsert(to, tnp, cls, null, sCls, sLimiter, whereSql, filterMap, filter);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(Map<String, String> fromMapTo, OS to, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                 Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql,
                                                                 Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                 List<String> selectfieldNames, List<String> orderBys,
                                                                 Boolean logic, int fetchSize, boolean hasId) {
        streamInsert(fromMapTo, to, null, cls, insertFieldNames, commit, null, sCls, sLimiter, whereSql,
                filterMap, filter, selectfieldNames, orderBys, logic, fetchSize, hasId);
    }

    /**
     * 流式插入
     */
    public final <S, T, OS extends OrmService> void streamInsert(OS to, Class<T> cls,
                                                                 Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsert(to, null, cls, null, sCls, sLimiter, whereSql, filterMap, filter);
    }


    /**
     * 流式更新
     *
     * @param tnp              表
     * @param cls              实体类
     * @param whereSql         参数
     * @param filterMap        过滤条件
     * @param update           更新处理
     * @param updateFieldNames 更新字段
     * @param selectfieldNames 查询字段
     * @param logic            逻辑删除标志
     * @param fetchSize        流式查询参数
     * @param commit           是否提交
     */
    public abstract <T> void streamUpdate(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateFieldNames, List<String> selectfieldNames, Boolean logic, int fetchSize, boolean commit);

    /**
     * 流式更新
     *
     * @param tnp              表
     * @param cls              实体类
     * @param whereSql         参数
     * @param filterMap        过滤条件
     * @param update           更新处理
     * @param updateFieldNames 更新字段
     */
    public final <T> void streamUpdate(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateFieldNames) {
        // commit defaults to false here, and the service's fetchSize applies.
        streamUpdate(tnp, cls, whereSql, filterMap, update, updateFieldNames, null, null, fetchSize, false);
    }

    /**
     * 流式更新
     *
     * @param cls              实体类
     * @param whereSql         参数
     * @param filterMap        过滤条件
     * @param update           更新处理
     * @param updateFieldNames 更新字段
     * @param selectfieldNames 查询字段
     * @param logic            逻辑删除标志
     * @param fetchSize        流式查询参数
     * @param commit           是否提交
     */
    public final <T> void streamUpdate(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateFieldNames, List<String> selectfieldNames, Boolean logic, int fetchSize, boolean commit) {
        streamUpdate(null, cls, whereSql, filterMap, update, updateFieldNames, selectfieldNames, logic, fetchSize, commit);
    }

    /**
     * 流式更新
     *
     * @param cls              实体类
     * @param whereSql         参数
     * @param filterMap        过滤条件
     * @param update           更新处理
     * @param updateFieldNames 更新字段
     */
    public final <T> void streamUpdate(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateFieldNames) {
        streamUpdate(null, cls, whereSql, filterMap, update, updateFieldNames);
    }

    /**
     * 流式插入或更新,从当前服务查询源数据并插入或更新到目标服务
     */
    public abstract <S, T, OS extends OrmService> void streamInsertOrUpdate(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                            Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                            List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize, String matchColumn);

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(OS to, Tnp tnp, Class<T> cls,
                                                                         Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        // This form passes no matchColumn and no commit.
        streamInsertOrUpdate(null, to, tnp, cls, null, false, sTnp, sCls, sLimiter, whereSql, filterMap, filter, null, null, null, fetchSize, null);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(Map<String, String> fromMapTo, OS to, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                         Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql,
                                                                         Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                         List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize, String matchColumn) {
        streamInsertOrUpdate(fromMapTo, to, null, cls, insertFieldNames, commit, sTnp, sCls, sLimiter, whereSql,
                filterMap, filter, fieldNames, orderBys, logic, fetchSize, matchColumn);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(OS to, Class<T> cls,
                                                                         Tnp sTnp, Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsertOrUpdate(to, null, cls, sTnp, sCls, sLimiter, whereSql, filterMap, filter);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(Map<String, String> fromMapTo, OS to, Tnp tnp, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                         Class<S> sCls, LongLimiter sLimiter,
                                                                         WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                         List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize, String matchColumn) {
        streamInsertOrUpdate(fromMapTo, to, tnp, cls, insertFieldNames, commit, null, sCls, sLimiter, whereSql,
                filterMap, filter, fieldNames, orderBys, logic, fetchSize, matchColumn);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(OS to, Tnp tnp, Class<T> cls,
                                                                         Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsertOrUpdate(to, tnp, cls, null, sCls, sLimiter, whereSql, filterMap, filter);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(Map<String, String> fromMapTo, OS to, Class<T> cls, List<String> insertFieldNames, boolean commit,
                                                                         Class<S> sCls,
                                                                         LongLimiter sLimiter, WhereSql whereSql,
                                                                         Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                                                         List<String> fieldNames, List<String> orderBys, Boolean logic, int fetchSize, String matchColumn) {
        streamInsertOrUpdate(fromMapTo, to, null, cls, insertFieldNames, commit, null, sCls, sLimiter, whereSql,
                filterMap, filter, fieldNames, orderBys, logic, fetchSize, matchColumn);
    }

    /**
     * 流式插入或更新
     */
    public final <S, T, OS extends OrmService> void streamInsertOrUpdate(OS to, Class<T> cls,
                                                                         Class<S> sCls, LongLimiter sLimiter, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> filter) {
        streamInsertOrUpdate(to, null, cls, null, sCls, sLimiter, whereSql, filterMap, filter);
    }

    /**
     * 流式删除
     *
     * @param tnp        表
     * @param cls        实体类
     * @param whereSql   参数
     * @param filterMap  过滤条件
     * @param select     待删除的过滤器
     * @param fieldNames 查询字段
     * @param logic      逻辑删除标志
     * @param fetchSize  流式查询参数
     * @param commit     是否提交
     */
    public abstract <T> void streamDelete(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                          Predicate<T> select, List<String> fieldNames, Boolean logic, int fetchSize, boolean commit);

    /**
     * 流式删除
     *
     * @param tnp       表
     * @param cls       实体类
     * @param whereSql  参数
     * @param filterMap 过滤条件
     * @param select    待删除的过滤器
     */
    public final <T> void streamDelete(Tnp tnp, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> select) {
        // commit defaults to false here, and the service's fetchSize applies.
        streamDelete(tnp, cls, whereSql, filterMap, select, null, null, fetchSize, false);
    }

    /**
     * 流式删除
     *
     * @param cls        实体类
     * @param whereSql   参数
     * @param filterMap  过滤条件
     * @param select     待删除的过滤器
     * @param fieldNames 查询字段
     * @param logic      逻辑删除标志
     * @param fetchSize  流式查询参数
     * @param commit     是否提交
     */
    public final <T> void streamDelete(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                       Predicate<T> select, List<String> fieldNames, Boolean logic, int fetchSize, boolean commit) {
        streamDelete(null, cls, whereSql, filterMap, select, fieldNames, logic, fetchSize, commit);
    }

    /**
     * 流式删除
     *
     * @param cls       实体类
     * @param whereSql  参数
     * @param filterMap 过滤条件
     * @param select    待删除的过滤器
     */
    public final <T> void streamDelete(Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, Predicate<T> select) {
        streamDelete(null, cls, whereSql, filterMap, select);
    }

    public abstract <T> Consumer<Consumer<T>> runnable(Set<Tnp> tnps, Class<T> cls, WhereSql whereSql, Predicate<Map<String, Object>> filterMap, List<String> fieldNames, int fetchSize);

    /**
     * 单持久化处理后的操作是否失败
     *
     * @param row 影响条数
     * @return 是否失败
     */
    public final boolean fail(int row) {
        // Any count other than exactly one is a failure, which covers both zero rows matched and
        // more than one row affected.
        return row != 1;
    }

    /**
     * 批量持久化处理是否失败
     *
     * @param rows 影响条数集合
     * @return 是否有失败
     */
    public final boolean batchFail(int[] rows) {
        // An empty array contains no failures.
        return Arrays.stream(rows).anyMatch(row -> row != 1);
    }

    /**
     * 批量持久化处理的失败下标
     *
     * @param rows 影响条数集合
     * @return 失败的下标
     */
    public final int[] batchFailIdx(int[] rows) {
        IArrayQueue queue = IArrayQueue.of();
        // Indexes are offered in ascending order, and groupBatchResult relies on that for its
        // single-pass walk.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != 1) {
                queue.offer(i);
            }
        }
        return queue.toArray();
    }

    /**
     * 根据批量处理的结果{@code rows}将原集合{@code list}分类,注意rows和list的对应关系
     *
     * @param list   原集合
     * @param rows   批量处理结果
     * @param mapper 结果映射
     * @return 成功集合key:{@link Boolean#TRUE}和失败集合key:{@link Boolean#FALSE}
     */
    public final <T, R> Map<Boolean, List<R>> groupBatchResult(List<T> list, int[] rows, Function<T, R> mapper) {
        // rows[i] must describe list.get(i). Example: rows {1, 0, 1, 2} give failure indexes {1,
        // 3}, so items 0 and 2 go under TRUE and items 1 and 3 under FALSE.
        int[] failIdx = batchFailIdx(rows);
        int size = list.size();
        // With no failures the map holds only the TRUE key, so callers cannot expect a FALSE
        // entry.
        if (failIdx.length == 0) {
            return ToMap.<Boolean, List<R>>get(1).put(Boolean.TRUE, ToList.explicitCollect(list.stream().map(mapper), size)).build();
        }
        Map<Boolean, List<R>> result = ToMap.<Boolean, List<R>>get(2).build();
        // If rows reports more failures than list has items, this capacity is negative and the
        // ArrayList constructor throws IllegalArgumentException.
        List<R> successList = new ArrayList<>(size - failIdx.length);
        List<R> failList = new ArrayList<>(failIdx.length);
        result.put(Boolean.TRUE, successList);
        result.put(Boolean.FALSE, failList);
        for (int i = 0, j = 0; i < size; i++) {
            // failIdx is ascending, so a single cursor j walks it alongside i. A failure index at
            // or past the list size is never reached and is ignored.
            if (j < failIdx.length && i == failIdx[j]) {
                failList.add(mapper.apply(list.get(i)));
                j++;
            } else {
                successList.add(mapper.apply(list.get(i)));
            }
        }
        return result;
    }

    /**
     * 初始化表数据:批量添加或更新{@code entities},再删除表中不在{@code entities}内的数据
     *
     * @param cls          实体类
     * @param entities     初始数据
     * @param idMapper     id映射器
     * @param filter       过滤器,不满足的数据不删除,{@code null}代表不过滤
     * @param exist        已存在数据的回调,{@code null}代表不处理
     * @param delete       删除数据的回调,{@code null}代表不处理
     * @param uniqueFields 唯一约束字段
     */
    public final <T> void init(Class<T> cls, List<T> entities, Function<T, ?> idMapper, Predicate<T> filter, Consumer<T> exist,
                               Consumer<T> delete, String... uniqueFields) {
        // A null or empty list returns before anything runs, so in that case no existing rows are
        // deleted.
        if (NullHelp.isEmpty(entities)) {
            return;
        }
        // The upsert runs first and the ids are read afterwards, so idMapper sees any id written
        // back into the entities during the upsert.
        batchInsertOrUpdate(entities, uniqueFields);
        // idMapper must return values whose equals matches the ids read back from stored rows. A
        // stored row whose id is not recognised here is treated as absent from the new data and
        // deleted.
        Set<?> ids = ToSet.explicitCollect(entities.stream().map(idMapper), entities.size());
        // No where clause is given, so every row of the table for cls is streamed and tested. Rows
        // failing filter are kept. Rows whose id is in the new data are kept after the exist
        // callback. All other rows get the delete callback and are selected for deletion. The
        // callbacks run inside the predicate, so they see each row before it is removed.
        streamDelete(cls, null, null, entity -> {
            if (filter != null && !filter.test(entity)) {
                return false;
            }
            if (ids.contains(idMapper.apply(entity))) {
                if (exist != null) {
                    exist.accept(entity);
                }
                return false;
            }
            if (delete != null) {
                delete.accept(entity);
            }
            return true;
        });
    }

    /**
     * 初始化表数据:批量添加或更新{@code entities},再删除表中不在{@code entities}内的数据
     *
     * @param cls          实体类
     * @param entities     初始数据
     * @param idMapper     id映射器
     * @param uniqueFields 唯一约束字段
     */
    public final <T> void init(Class<T> cls, List<T> entities, Function<T, ?> idMapper, String... uniqueFields) {
        init(cls, entities, idMapper, null, null, null, uniqueFields);
    }

    /**
     * 初始化表数据:批量添加或更新{@code entities},再删除表中不在{@code entities}内的数据
     *
     * @param entities     初始数据
     * @param idMapper     id映射器
     * @param filter       过滤器,不满足的数据不删除,{@code null}代表不过滤
     * @param exist        已存在数据的回调,{@code null}代表不处理
     * @param delete       删除数据的回调,{@code null}代表不处理
     * @param uniqueFields 唯一约束字段
     */
    public final <T> void init(List<T> entities, Function<T, ?> idMapper, Predicate<T> filter, Consumer<T> exist,
                               Consumer<T> delete, String... uniqueFields) {
        if (NullHelp.isEmpty(entities)) {
            return;
        }
        init((Class<T>) entities.get(0).getClass(), entities, idMapper, filter, exist, delete, uniqueFields);
    }

    /**
     * 初始化表数据:批量添加或更新{@code entities},再删除表中不在{@code entities}内的数据
     *
     * @param entities     初始数据
     * @param idMapper     id映射器
     * @param uniqueFields 唯一约束字段
     */
    public final <T> void init(List<T> entities, Function<T, ?> idMapper, String... uniqueFields) {
        init(entities, idMapper, null, null, null, uniqueFields);
    }

    /**
     * 批量编辑,分出待删除、更新、插入的数据并依次执行
     *
     * @param sources     源数据
     * @param dataset     数据集
     * @param idGetter    id获取器
     * @param idSetter    id设置器
     * @param classifiers 分类器
     * @return 编辑过程是否有失败
     */
    @SafeVarargs
    public final <T, ID> boolean batchEdit(List<T> sources, List<T> dataset, Function<T, ID> idGetter,
                                           BiConsumer<T, ID> idSetter, Function<T, ?>... classifiers) {
        UnInfo<T> unInfo = UnInfo.of(sources, dataset, idGetter, idSetter, classifiers);
        // The order is delete, then update, then insert. The || short-circuits: once a step
        // reports any count other than one, the later steps are not run, and the steps already run
        // are not undone here.
        return batchFail(batchDeleteById(unInfo.getDelete())) || batchFail(batchUpdateById(unInfo.getUpdate())) || batchFail(batchInsert(unInfo.getInsert()));
    }

    public static Tnp getTnp(Class<?> cls) {
        // Static helpers delegate to the OrmService bean held by BeanContainer.
        return BeanContainer.get(OrmService.class).tnp(cls);
    }

    public static Tnp getTnp(String sql) {
        return BeanContainer.get(OrmService.class).tnp(sql);
    }

    public static ClassInfo getClassInfo(Class<?> cls) {
        return BeanContainer.get(OrmService.class).classInfo(cls);
    }

    public static ClassInfo getClassInfo(Tnp tnp) {
        return BeanContainer.get(OrmService.class).classInfo(tnp);
    }

    public static ClassInfo getClassInfo(String sql) {
        return BeanContainer.get(OrmService.class).classInfo(sql);
    }

    public static ClassInfo getClassInfo(Tnp tnp, Class<?> cls) {
        return BeanContainer.get(OrmService.class).classInfo(tnp, cls);
    }

    public static ClassInfo getClassInfo(Class<?> cls, String sql) {
        return BeanContainer.get(OrmService.class).classInfo(cls, sql);
    }

}
