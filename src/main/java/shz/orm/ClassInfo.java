/*
 * Holds the mapping metadata of one entity class: its Tnp, id field and how ids are produced,
 * logic-delete and version settings, and lists and maps linking field names, columns and Field
 * objects. All fields are public and mutable; outside this package an instance is only made
 * through the full constructor, which copies each argument as given.
 */
package shz.orm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import shz.core.id.IdProducer;
import shz.orm.enums.ValueStrategy;

public final class ClassInfo {

    /**
     * Package-visible instance built by the no-arg constructor, so every field is null or false.
     */
    static final ClassInfo NULL = new ClassInfo();

    public Class<?> cls;
    public Tnp tnp;

    public Field idField;
    public String idName;
    /**
     * When true, AbstractRecordService.initEntity leaves a missing id unset instead of drawing one
     * from idProducer.
     */
    public boolean auto;
    /**
     * next() supplies the id for an entity that has none when auto is false.
     */
    public IdProducer<Long, ?> idProducer;
    public Field logicField;
    public String logicName;
    public Object logicVal;
    public Object logicDelVal;
    public boolean logicEnabled;
    public Field versionField;
    public String versionName;
    public boolean versionEnabled;
    public List<String> fieldNames;
    public Map<String, Field> fieldNameFieldMap;
    public List<String> columns;
    public Map<String, Field> columnFieldMap;
    /**
     * MetaObject uses this to turn a field name into the key of its column value map; a name
     * missing here is treated as unmapped.
     */
    public Map<String, String> fieldNameColumnMap;
    public Map<String, ValueStrategy> fieldNameValueStrategyMap;

    ClassInfo() {
    }

    ClassInfo(Class<?> cls, Tnp tnp, Field idField, String idName, boolean auto, IdProducer<Long, ?> idProducer,
              Field logicField, String logicName, Object logicVal, Object logicDelVal, boolean logicEnabled,
              Field versionField, String versionName, boolean versionEnabled,
              List<String> fieldNames, Map<String, Field> fieldNameFieldMap,
              List<String> columns, Map<String, Field> columnFieldMap, Map<String, String> fieldNameColumnMap,
              Map<String, ValueStrategy> fieldNameValueStrategyMap) {
        this.cls = cls;
        this.tnp = tnp;
        this.idField = idField;
        this.idName = idName;
        this.auto = auto;
        this.idProducer = idProducer;
        this.logicField = logicField;
        this.logicName = logicName;
        this.logicVal = logicVal;
        this.logicDelVal = logicDelVal;
        this.logicEnabled = logicEnabled;
        this.versionField = versionField;
        this.versionName = versionName;
        this.versionEnabled = versionEnabled;
        this.fieldNames = fieldNames;
        this.fieldNameFieldMap = fieldNameFieldMap;
        this.columns = columns;
        this.columnFieldMap = columnFieldMap;
        this.fieldNameColumnMap = fieldNameColumnMap;
        this.fieldNameValueStrategyMap = fieldNameValueStrategyMap;
    }

}
