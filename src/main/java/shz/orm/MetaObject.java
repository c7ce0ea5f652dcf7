/*
 * Pairs an entity object with a map of its values keyed by column, plus the class's ClassInfo, and
 * produces column lists and value lists in matching order for building statements. The id is
 * looked up once at construction and stored in the map under idName when present.
 */
package shz.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import shz.core.AccessibleHelp;
import shz.core.FieldSetter;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.constant.NullConstant;

public final class MetaObject {

    final Object val;

    public final Map<String, Object> cp;

    public final ClassInfo classInfo;

    public final boolean existId;

    /**
     * cp is kept, not copied, so the puts and removes here change the caller's map. The id is read
     * from cp first and, if blank, from the entity's id field by reflection; a non-blank id is
     * written back into cp.
     */
    MetaObject(Object val, Map<String, Object> cp, ClassInfo classInfo) {
        this.val = val;
        this.cp = cp;
        this.classInfo = classInfo;
        if (this.classInfo.idField == null) {
            this.existId = false;
        } else {
            Object idValue = this.cp.get(this.classInfo.idName);
            if (NullHelp.isBlank(idValue)) {
                idValue = AccessibleHelp.getField(this.classInfo.idField, this.val);
            }
            this.existId = NullHelp.nonBlank(idValue);
            if (this.existId) this.cp.put(this.classInfo.idName, idValue);
        }
    }

    public Object getIdVal() {
        return cp.get(classInfo.idName);
    }

    public void setIdVal(Object id) {
        if (id == null || classInfo.idField == null) return;
        FieldSetter.simpleSet(classInfo.idField, val, id);
    }

    public Object getVersionVal() {
        return cp.get(classInfo.versionName);
    }

    /**
     * An unmapped field name yields NullConstant.OBJECT instead of null, so it can be told apart
     * from a mapped column whose value is null.
     */
    public Object getFieldValByName(String fieldName) {
        String column = classInfo.fieldNameColumnMap.get(fieldName);
        if (column == null) {
            return NullConstant.OBJECT;
        }
        return cp.get(column);
    }

    public void setFieldValByName(String fieldName, Object val) {
        String column = classInfo.fieldNameColumnMap.get(fieldName);
        if (column == null) return;
        cp.put(column, val);
    }

    public void removeFieldByName(String fieldName) {
        String column = classInfo.fieldNameColumnMap.get(fieldName);
        if (column == null) return;
        cp.remove(column);
    }

    public List<String> columns() {
        return new ArrayList<>(cp.keySet());
    }

    public List<Object> values(List<String> columns) {
        return ToList.explicitCollect(columns.stream().map(cp::get), columns.size());
    }

    /**
     * The id column, and the version column when versioning is on, are left out; if nothing
     * remains an immutable empty list is returned.
     */
    public List<String> columnsForUpdate() {
        ArrayList<String> columns = new ArrayList<>(cp.keySet());
        columns.remove(classInfo.idName);
        if (classInfo.versionEnabled) columns.remove(classInfo.versionName);
        return columns.isEmpty() ? Collections.emptyList() : columns;
    }

    /**
     * Capacity is columns plus 2 to leave room for the version value, when enabled, and then the
     * id value, which always comes last.
     */
    public List<Object> valuesForUpdate(List<String> columns) {
        List<Object> values = ToList.explicitCollect(columns.stream().map(cp::get), columns.size() + 2);
        if (classInfo.versionEnabled) values.add(cp.get(classInfo.versionName));
        values.add(cp.get(classInfo.idName));
        return values;
    }

    /**
     * extra values go after the column values; a null or empty extra array adds nothing.
     */
    public List<Object> values(List<String> columns, Object[] extra) {
        if (NullHelp.isEmpty(extra))
            return ToList.explicitCollect(columns.stream().map(cp::get), columns.size());
        List<Object> values = ToList.explicitCollect(columns.stream().map(cp::get), columns.size() + extra.length);
        values.addAll(Arrays.asList(extra));
        return values;
    }

}
