/*
 * Tests JdbcService reads against a fresh H2 database for each test: ann 30, bob 20, cid 40 and
 * dan 35 are inserted in one batch, then dan is deleted by id. Queries therefore expect three live
 * rows, while a trailing Boolean.TRUE brings dan back. Other tests copy rows to a second H2
 * service, stream updates and deletes, and build pages, top-N lists and merged groups in memory.
 */
package shz.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import shz.core.PRException;
import shz.core.model.PageInfo;
import shz.core.model.tag.ixx.ILTag;
import shz.core.structure.limiter.LongLimiter;
import shz.orm.enums.Condition;

class JdbcServiceQueryTest {
    /**
     * Orders ascending by age, so a younger a comes first.
     */
    static final ToIntBiFunction<User, User> BY_AGE = (a, b) -> Integer.compare(a.age, b.age);

    /**
     * JUnit creates a new instance per test method, so this initializer gives each test its own
     * database.
     */
    final JdbcService service = H2.service();
    User ann, bob, cid, dan;

    @BeforeEach
    void insertUsers() {
        ann = User.of("ann", 30);
        bob = User.of("bob", 20);
        cid = User.of("cid", 40);
        dan = User.of("dan", 35);
        service.batchInsert(Arrays.asList(ann, bob, cid, dan));
        // Later assertions still find dan when logic is Boolean.TRUE, so this delete only marks
        // the row.
        service.deleteById(dan);
    }

    static List<String> names(List<User> users) {
        List<String> names = new ArrayList<>();
        users.forEach(u -> names.add(u.name));
        return names;
    }

    @Test
    void queriesLeaveOutDeletedRowsUnlessLogicIsTrue() {
        List<String> byName = Collections.singletonList("name asc");
        // With null logic the deleted dan is left out; "name asc" fixes the order.
        assertEquals(Arrays.asList("ann", "bob", "cid"), names(service.selectList(User.class, null, null, byName, null)));
        assertEquals(Arrays.asList("ann", "bob", "cid", "dan"), names(service.selectList(User.class, null, null, byName, Boolean.TRUE)));
        assertEquals(3, service.selectCount(User.class, null, Boolean.FALSE));
        // dan's row is marked deleted, so no user comes back.
        assertNull(service.selectById(User.class, dan.id));
        // Boolean.TRUE lets the deleted dan match by id next to cid.
        assertEquals(Arrays.asList("cid", "dan"), names(service.selectByIds(User.class, new HashSet<>(Arrays.asList(cid.id, dan.id)), null, byName, Boolean.TRUE)));
        // age >= 30 over live rows gives ann 30 and cid 40; dan 35 would pass but is deleted.
        assertEquals(Arrays.asList("ann", "cid"), names(service.selectListByColumn(User.class, "age", 30, Condition.GE, null, byName, null)));
        // Only id and name are selected, so age stays null on the result.
        User named = service.selectOneByColumn(User.class, "name", "bob", Condition.EQ, Arrays.asList("id", "name"), null, true);
        assertEquals(bob.id, named.id);
        assertNull(named.age);
    }

    @Test
    void existsIdAndColumn() {
        // The expected set holds only ann's id, so dan's deleted row and 1L must both be missing.
        assertEquals(Collections.singleton(ann.id), service.existsId(User.class, new HashSet<>(Arrays.asList(ann.id, dan.id, 1L))));
        // Each found name maps to its id; eve has no row, leaving two entries.
        Map<String, Long> ids = service.existsColumn(User.class, "name", new HashSet<>(Arrays.asList("ann", "bob", "eve")));
        assertEquals(2, ids.size());
        assertEquals(bob.id, ids.get("bob"));
    }

    @Test
    void sqlPageAndFilteredPage() {
        // Page 2 of size 2 over cid 40, ann 30, bob 20 (age desc) holds only bob, while the total
        // still counts all 3.
        PageInfo<User> page = service.page(PageInfo.of(2, 2), User.class, null, null, Collections.singletonList("age desc"), null);
        assertEquals(3, page.getTotal());
        assertEquals(Arrays.asList("bob"), names(page.getData()));

        // The map-row predicate drops bob (20) and the entity predicate drops ann, leaving cid;
        // asking for page 5 of size 1 with total 1 comes back as page number 1.
        page = service.page(PageInfo.of(5, 1), User.class, null, row -> ((Number) row.get("age")).intValue() > 20, u -> !u.name.equals("ann"), BY_AGE);
        assertEquals(1, page.getTotal());
        assertEquals(1, page.getPageNum());
        assertEquals(Arrays.asList("cid"), names(page.getData()));
    }

    @Test
    void consumerStopsAtLimiterAndBatches() {
        List<User> users = new ArrayList<>();
        // LongLimiter.of(2) stops after two users although three live rows exist.
        service.consumer(User.class, LongLimiter.of(2), null, null, users::add);
        assertEquals(2, users.size());

        List<Integer> sizes = new ArrayList<>();
        // Boolean.TRUE includes dan, so ann, cid and dan pass age > 20; batch size 2 delivers
        // lists of 2 then 1.
        service.consumer(User.class, null, null, null, u -> u.age > 20, list -> sizes.add(list.size()), null, null, Boolean.TRUE, 2);
        assertEquals(Arrays.asList(2, 1), sizes);
        assertEquals(2, service.filter(User.class, LongLimiter.of(2), null, null, u -> true).size());
        // In memory, ann 30 and cid 40 pass age >= 30; dan is deleted.
        assertEquals(2, service.selectCount(User.class, null, null, u -> u.age >= 30));
    }

    @Test
    void supplierHandsOnMappedRowsThenNull() {
        // get() yields mapped names, then null once rows run out; the names are sorted below so
        // delivery order does not matter.
        Supplier<String> supplier = service.supplier(User.class, null, null, null, u -> u.age >= 30, u -> u.name);
        List<String> names = new ArrayList<>();
        for (String name = supplier.get(); name != null; name = supplier.get()) names.add(name);
        Collections.sort(names);
        assertEquals(Arrays.asList("ann", "cid"), names);
    }

    @Test
    void topNTopOneAndMerge() {
        // Top 2 under ascending age keeps bob 20 then ann 30.
        assertEquals(Arrays.asList("bob", "ann"), names(service.selectTopN(User.class, 2, null, null, null, BY_AGE)));
        // ILTag's first argument is 1 for the age >= 30 group and 2 otherwise; under the reversed
        // comparator the true group expects only its oldest, cid, and the false group holds bob
        // alone.
        Map<Boolean, List<User>> topByGroup = service.selectTopN(User.class, u -> ILTag.of(u.age >= 30 ? 1 : 2, u.age >= 30), null, null, null, (a, b) -> BY_AGE.applyAsInt(b, a));
        assertEquals(Arrays.asList("cid"), names(topByGroup.get(true)));
        assertEquals(Arrays.asList("bob"), names(topByGroup.get(false)));
        // Each group keeps its BY_AGE minimum: ann 30 beats cid 40.
        Map<Boolean, User> topOne = service.selectTopOne(User.class, u -> u.age >= 30, null, null, null, BY_AGE);
        assertEquals("ann", topOne.get(true).name);
        // Names and ages are summed within a group, then divided by tag.getTag(). For true, 30 +
        // 40 = 70 and 70 / 2 = 35, so getTag equals the group size here; bob alone gives 20 / 1.
        Map<Boolean, User> merged = service.selectMerge(User.class, u -> u.age >= 30, null, null, null, (a, b) -> User.of(a.name + b.name, a.age + b.age),
                tag -> User.of(tag.getData().name, tag.getData().age / tag.getTag()));
        assertEquals(35, merged.get(true).age);
        assertEquals(20, merged.get(false).age);
    }

    @Test
    void streamInsertCopiesRenamedFieldsToAnotherDatabase() {
        JdbcService to = H2.service();
        // Copies users aged 30 or more (ann, cid) into Note rows of another database, renaming
        // name to text; cid's copy must get a new id.
        service.streamInsert(Collections.singletonMap("name", "text"), to, Note.class, null, false, User.class, null,
                service.where(User.class, "age", 30, Condition.GE), null, null, null, null, null, 10, false);
        List<Note> notes = to.selectList(Note.class, null, null, Collections.singletonList("text asc"), null);
        assertEquals(2, notes.size());
        assertEquals("cid", notes.get(1).text);
        assertNotEquals(cid.id, notes.get(1).id);
    }

    @Test
    void streamInsertOrUpdateMatchesByColumn() {
        JdbcService to = H2.service();
        Item stored = Item.of("ann", 1);
        // Stored first, so stored.id holds the id read back below.
        to.insert(stored);
        Map<String, String> fromMapTo = new java.util.HashMap<>();
        fromMapTo.put("name", "code");
        fromMapTo.put("age", "qty");
        // name maps to code and age to qty. Matching on code updates ann's row from qty 1 to 30
        // and inserts bob and cid, for 3 rows; deleted dan is not copied.
        service.streamInsertOrUpdate(fromMapTo, to, Item.class, null, false, User.class, null, null, null, null, null, null, null, 10, "code");
        assertEquals(30, to.selectById(Item.class, stored.id).qty);
        assertEquals(3, to.selectCount(Item.class, null));
    }

    @Test
    void streamUpdateAndStreamDelete() {
        // Each live user's age is bumped and the return value decides whether to save: ann 31 and
        // cid 41 pass > 30, while bob's 21 fails, so bob stays 20.
        service.streamUpdate(User.class, null, null, u -> {
            u.age++;
            return u.age > 30;
        }, null);
        assertEquals(Arrays.asList(31, 20, 41), Arrays.asList(service.selectById(ann).age, service.selectById(bob).age, service.selectById(cid).age));
        // Only bob (20) is under 30, so ann and cid remain.
        service.streamDelete(User.class, null, null, u -> u.age < 30);
        assertEquals(Arrays.asList("ann", "cid"), names(service.selectList(User.class, null, null, Collections.singletonList("name"), null)));
    }

    @Test
    void initDeletesRowsMissingFromTheNewList() {
        service.batchInsert(Arrays.asList(Item.of("a", 1), Item.of("b", 2)));
        List<Item> items = Arrays.asList(Item.of("b", 20), Item.of("c", 30));
        // Matching on code, b takes qty 20, c is added and a, absent from the list, is removed.
        service.init(Item.class, items, i -> i.id, "code");
        List<Item> stored = service.selectList(Item.class, null, null, Collections.singletonList("code"), null);
        assertEquals(Arrays.asList("b", "c"), JdbcServiceWriteTest.codes(stored));
        assertEquals(20, stored.get(0).qty);
    }

    @Test
    void selectOneWithUniqueFailsOnTwoRows() {
        // The two-argument call returns ann though cid matches too; with the trailing true, two
        // matches raise PRException.
        assertEquals("ann", service.selectOne(User.class, service.where(User.class, "age", 30, Condition.GE)).name);
        assertThrows(PRException.class, () -> service.selectOne(User.class, service.where(User.class, "age", 30, Condition.GE), null, null, true));
    }
}
