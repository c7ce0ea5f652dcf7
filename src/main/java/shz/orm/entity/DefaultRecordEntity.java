/*
 * Maps a record entity onto sharded tables. tnpArray builds the schema and suffixed table names
 * once per concrete class from tnp() and tableNum(), and caches them in a shared map. Inserts use
 * the table whose suffix is the id modulo tableNum(). Selects use that same table when an id is
 * set, and every table otherwise.
 */
package shz.orm.entity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.ToSet;
import shz.orm.Tnp;
import shz.orm.annotation.Table;

/**
 * 记录实体
 */
public abstract class DefaultRecordEntity implements RecordEntity {
    /**
     * Keyed by concrete subclass, so each entity type computes its table array only once; later
     * changes to tableNum() or tnp() results are not picked up.
     */
    private static final Map<Class<?>, Tnp[]> RECORD_TNP_CACHE = new ConcurrentHashMap<>();
    protected static final Set<Integer> ALL_INDEXES = new HashSet<>();

    protected final Tnp[] tnpArray() {
        return RECORD_TNP_CACHE.computeIfAbsent(getClass(), k -> {
            int tableNum = tableNum();
            Tnp tnp = tnp();

            Tnp[] tnpArray = new Tnp[tableNum];
            for (int i = 0; i < tableNum; i++)
                tnpArray[i] = Tnp.of().tableSchema(tnp.tableSchema).tableName(tnp.tableName + "_" + i);
            return tnpArray;
        });
    }

    // 默认按这个数量分表
    protected int tableNum() {
        return 1024;
    }

    protected Tnp tnp() {
        Class<?> cls = this.getClass();
        Table table = cls.getAnnotation(Table.class);
        if (table == null)
            return Tnp.of().tableName(Help.humpToUnderlineLowerCase(cls.getSimpleName()));
        else
            return Tnp.of().tableName(
                    !NullHelp.isBlank(table.name()) ? table.name() : Help.humpToUnderlineLowerCase(cls.getSimpleName()))
                    .tableSchema(table.schema());
    }

    protected int idxForInsert() {
        // For example, id 2050 with 1024 tables gives 2050 % 1024 = 2, table "_2".
        return (int) (getId() % tableNum());
    }

    protected Set<Integer> indexesForSelect() {
        // Without an id, every index below tableNum() is queried.
        return getId() != null ? Collections.singleton((int) (getId() % tableNum()))
                : ToSet.explicitCollect(IntStream.range(0, tableNum()).boxed(), tableNum());
    }

    public final Tnp tnpForInsert() {
        return tnpArray()[idxForInsert()];
    }

    public final List<Tnp> tnpForSelect() {
        Set<Integer> indexes = indexesForSelect();
        // An empty index set yields no tables rather than an error.
        if (NullHelp.isEmpty(indexes)) return Collections.emptyList();

        Tnp[] tnpArray = tnpArray();
        return ToList.explicitCollect(indexes.stream().map(idx -> tnpArray[idx]), indexes.size());
    }

}
