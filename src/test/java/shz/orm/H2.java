/*
 * Builds a JdbcService over a new in-memory H2 database on each call, with schema.sql already
 * applied.
 */
package shz.orm;

import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * A JdbcService over a new H2 database in memory, with the test schema.
 */
final class H2 {
    private static final AtomicInteger COUNT = new AtomicInteger();

    static JdbcService service() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The counter makes each URL distinct, e.g. test1 then test2, so callers never share data;
        // DB_CLOSE_DELAY=-1 keeps the database alive after its last connection closes.
        dataSource.setURL("jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        // Tables are created before the service is built.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        return new JdbcService(dataSource);
    }
}
