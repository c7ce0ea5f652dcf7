/*
 * Spring Boot tests of repository interfaces and start-up mapping. They cover UserRepository over
 * three users inserted before each test and NoteRepository reading through the second service.
 * They also cover the preload that maps Preloaded by table and by SQL, starting a fresh context
 * after one is closed, and failing the context when @Repository sits on a class.
 */
package shz.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.annotation.DirtiesContext;

import shz.core.model.PageInfo;
import shz.core.structure.limiter.LongLimiter;
import shz.core.tuple.Tuple2;
import shz.orm.annotation.Repository;

@SpringBootTest(classes = OrmTestApp.class)
class RepositoryTest {
    @Autowired
    JdbcService primaryService;
    @Autowired
    @Qualifier("secondService")
    JdbcService secondService;
    @Autowired
    UserRepository users;
    @Autowired
    NoteRepository notes;

    User ann, bob, cid;

    @BeforeEach
    void insertUsers() {
        // orm_user is emptied on the primary service, then ann (30), bob (20) and cid (40) are
        // inserted, so every expected list follows from these three rows.
        primaryService.jdbcTemplate.update("delete from orm_user");
        ann = User.of("ann", 30);
        bob = User.of("bob", 20);
        cid = User.of("cid", 40);
        primaryService.batchInsert(Arrays.asList(ann, bob, cid));
    }

    static List<String> names(List<User> list) {
        return JdbcServiceQueryTest.names(list);
    }

    @Test
    void sqlMethods() {
        // Age >= 25, ordered by age, gives ann (30) and then cid (40).
        assertEquals(Arrays.asList("ann", "cid"), names(users.olderThan(25)));
        assertEquals(Arrays.asList("ann", "bob"), users.namesOf(Arrays.asList(ann.id, bob.id)));
        assertEquals(3, users.countAll());
        // Ordered by age the rows are bob, ann, cid. Page 2 of size 2 holds only cid, with total
        // 3.
        PageInfo<User> page = users.pageAll(PageInfo.of(2, 2));
        assertEquals(3, page.getTotal());
        assertEquals(Arrays.asList("cid"), names(page.getData()));
        assertEquals(1, users.setAge("bob", 21));
        assertEquals(21, primaryService.selectById(bob).age);
        // remove runs a plain SQL delete, so the row is gone even for the Boolean.TRUE lookup that
        // finds logically deleted rows.
        assertEquals(1, users.remove("bob"));
        assertNull(primaryService.selectById(User.class, bob.id, null, Boolean.TRUE));
    }

    @Test
    void derivedMethods() {
        assertEquals(Arrays.asList("ann"), names(users.find("ann", null, null)));
        // Null name adds no condition. The ids keep ann and bob, and age between 10 and 25 keeps
        // bob (20).
        assertEquals(Arrays.asList("bob"), names(users.find(null, Arrays.asList(ann.id, bob.id), Tuple2.of(10, 25))));
        assertEquals(bob.id, users.byName("bob").id);
        assertEquals(Arrays.asList("bob"), names(users.nameLike("o")));
        // Age 25 to 50 matches ann and cid, so the total is 2 while page 1 of size 1 holds one
        // row.
        PageInfo<User> page = users.pageByAge(Tuple2.of(25, 50), PageInfo.of(1, 1));
        assertEquals(2, page.getTotal());
        assertEquals(1, page.getData().size());
        // The filter keeps ann and cid, and the descending age comparator gives cid, ann.
        assertEquals(Arrays.asList("cid", "ann"), names(users.filtered(u -> u.age >= 30, (a, b) -> b.age - a.age)));
        // The group key age >= 30 puts ann and cid under true and bob under false. The ascending
        // comparator picks the youngest of each.
        Map<Boolean, User> youngest = users.youngestByGroup(u -> u.age >= 30, (a, b) -> a.age - b.age);
        assertEquals("ann", youngest.get(true).name);
        assertEquals("bob", youngest.get(false).name);
    }

    @Test
    void derivedMethodsPassEveryParam() {
        List<User> seen = new ArrayList<>();
        // The filter runs before the consumer, so only ann and cid reach seen.
        users.each(seen::add, u -> u.age >= 30);
        assertEquals(Arrays.asList("ann", "cid"), names(seen));
        // Limit 3, ordered by age descending, gives cid (40), ann (30), bob (20).
        assertEquals(Arrays.asList("cid", "ann", "bob"), names(users.first(LongLimiter.of(3), (a, b) -> b.age - a.age)));
        // The filter drops cid, and the reversed name comparator ranks bob before ann.
        assertEquals("bob", users.best(u -> !u.name.equals("cid"), (a, b) -> b.name.compareTo(a.name)).name);
    }

    @Test
    void wrapperChoosesTheService() {
        Note note = new Note();
        note.text = "second";
        // The note exists only in the second service's database. Finding it while the primary
        // count stays 0 shows the repository reads through SecondService.
        secondService.insert(note);
        assertEquals(note.id, notes.byText("second").get(0).id);
        assertEquals(0, primaryService.selectCount(Note.class, null));
    }

    @Test
    void preloadMapsEntitiesByTableAndSqlAtStart() {
        assertSame(Preloaded.class, OrmService.getClassInfo(Tnp.of().tableName("orm_preloaded")).cls);
        assertSame(Preloaded.class, OrmService.getClassInfo("select id from orm_preloaded").cls);
        // valid_from is no field of Preloaded, yet the SQL lookup is still expected to resolve to
        // it.
        assertSame(Preloaded.class, OrmService.getClassInfo("select valid_from from orm_preloaded").cls);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class DataSourceApp {
        /**
         * The only bean is a JdbcService over the auto-configured DataSource.
         */
        @Bean
        JdbcService jdbcService(DataSource dataSource) {
            return new JdbcService(dataSource);
        }
    }

    // BeanContainer forgets the shared test context along the way, so that context is rebuilt after.
    @Test
    @DirtiesContext
    void aSecondContextStartsOnceTheFirstIsClosed() {
        // The first context is fully started and closed before the second is built, so the second
        // start must still map Preloaded.
        new SpringApplicationBuilder(DataSourceApp.class).run().close();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(DataSourceApp.class).run()) {
            assertSame(Preloaded.class, OrmService.getClassInfo(Tnp.of().tableName("orm_preloaded")).cls);
        }
    }

    @Repository
    static class NotAnInterface {
    }

    static class Holder {
        NotAnInterface repository;
    }

    @Test
    void repositoryOnAClassFailsTheContext() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The initializer is applied before Holder is registered. The test then expects
            // refresh to fail with a BeanCreationException whose message holds the checked text.
            new OrmServiceInitializer().initialize(context);
            context.register(Holder.class);
            BeanCreationException e = assertThrows(BeanCreationException.class, context::refresh);
            assertTrue(e.getMessage().contains("Repository注解应在接口上"));
        }
    }
}
