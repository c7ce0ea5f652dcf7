/*
 * Pairs an OrmService with the Tnp of a table and compares by value on both fields. It can
 * therefore serve as a map key or set element. The fields are public and mutable, so changing one
 * after insertion changes the hash of the entry.
 */
package shz.orm;

import java.util.Objects;

/**
 * @description 记录信息
 */
public final class RecordInfo {
    public OrmService service;
    public Tnp tnp;

    public static RecordInfo of(OrmService service, Tnp tnp) {
        RecordInfo recordInfo = new RecordInfo();
        recordInfo.service = service;
        recordInfo.tnp = tnp;
        return recordInfo;
    }

    public OrmService getService() {
        return service;
    }

    public Tnp getTnp() {
        return tnp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecordInfo other = (RecordInfo) o;
        return Objects.equals(service, other.service)
                && Objects.equals(tnp, other.tnp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, tnp);
    }
}
