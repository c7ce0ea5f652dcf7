/*
 * Record entity whose rows are spread across per-node tables chosen by a consistent hash of its
 * key. It tells the ORM where to insert, namely the single node that owns the key. It tells it
 * where to select: that node, every node's own table, or each distinct service's base table. Node
 * table names are made by suffixing the base table with the node.
 */
package shz.orm.record;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.ToSet;
import shz.orm.OrmService;
import shz.orm.RecordInfo;
import shz.orm.Tnp;
import shz.orm.entity.RecordEntity;

public abstract class OrmConsistentHashRecordEntity<S extends OrmService, T extends OrmConsistentHashRecordEntity<S,
        T>>
        implements RecordEntity {

    /**
     * Routes an insert to the node the hash maps the key to, pairing that node's service with its
     * suffixed table.
     */
    @Override
    public final RecordInfo forInsert() {
        final OrmConsistentHash<S, T> hash = consistentHash();
        final String node = hash.get(key());
        return RecordInfo.of(hash.service(node), tnp(node));
    }

    @Override
    public final List<RecordInfo> forSelect() {
        final OrmConsistentHash<S, T> hash = consistentHash();
        final Set<String> nodes = hash.getNodes();
        if (NullHelp.isEmpty(nodes)) return Collections.emptyList();
        final String key = key();
        // With a key only the owning node is queried; a missing node or service yields an empty
        // list rather than a wider search.
        if (key != null) {
            final String node = hash.get(key);
            if (node == null) return Collections.emptyList();
            final S service = hash.service(node);
            if (service == null) return Collections.emptyList();
            return Collections.singletonList(RecordInfo.of(service, tnp(node)));
        }
        // Without a key and with selectFromAll, each node that has a service gives one entry on
        // its own suffixed table.
        if (selectFromAll())
            return ToList.explicitCollect(nodes.stream().map(node -> {
                final S service = hash.service(node);
                if (service == null) return null;
                return RecordInfo.of(service, tnp(node));
            }).filter(Objects::nonNull), nodes.size());
        // Otherwise services are deduplicated through a set and each one is queried once on the
        // unsuffixed base table, so two nodes sharing a service give one entry.
        final Set<S> services = ToSet.collect(nodes.stream().map(hash::service).filter(Objects::nonNull));
        final Tnp tnp = OrmService.getTnp(getClass());
        return services.isEmpty() ? Collections.emptyList() :
                ToList.explicitCollect(services.stream().map(service -> RecordInfo.of(service, tnp)), services.size());
    }

    protected abstract OrmConsistentHash<S, T> consistentHash();

    /**
     * The default key is the id passed through Help.toString; a null key leaves the record out of
     * both transfers.
     */
    public String key() {
        return Help.toString(getId());
    }

    public List<String> keyFieldNames() {
        return Collections.singletonList("id");
    }

    public final Tnp tnp() {
        return OrmService.getTnp(getClass());
    }

    /**
     * A blank node gives null; otherwise the schema is kept and the table is suffixed, so table
     * orders on node a becomes orders_a.
     */
    public final Tnp tnp(final String node) {
        if (NullHelp.isBlank(node)) return null;
        final Tnp tnp = tnp();
        return Tnp.of().tableSchema(tnp.tableSchema).tableName(joint(tnp.tableName, node));
    }

    public static String joint(final String tableName, final String node) {
        return tableName + '_' + node;
    }

    /**
     * Override to return true so that keyless selects query every node's own table.
     */
    protected boolean selectFromAll() {
        return false;
    }
}
