/*
 * Test entity split across node tables by consistent hashing: consistentHash hands back the static
 * Hash, whose service method resolves a node name to a JdbcService from its map. selectFromAll
 * always returns true.
 */
package shz.orm;

import java.util.Map;

import shz.orm.annotation.Id;
import shz.orm.annotation.Table;
import shz.orm.record.OrmConsistentHash;
import shz.orm.record.OrmConsistentHashRecordEntity;

/**
 * Stored in orm_event_{node}, the node its id hashes to.
 */
@Table(name = "orm_event")
public class Event extends OrmConsistentHashRecordEntity<JdbcService, Event> {
    /**
     * Unset here, so consistentHash returns null until a test assigns it.
     */
    static Hash hash;

    @Id
    Long id;
    String name;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    protected OrmConsistentHash<JdbcService, Event> consistentHash() {
        return hash;
    }

    @Override
    protected boolean selectFromAll() {
        return true;
    }

    static class Hash extends OrmConsistentHash<JdbcService, Event> {
        final Map<String, JdbcService> services;

        Hash(Map<String, JdbcService> services) {
            super(16);
            this.services = services;
        }

        @Override
        public JdbcService service(String node) {
            // A node name absent from the map yields null.
            return services.get(node);
        }
    }

    static class Service extends AbstractRecordService<Event> {
    }
}
