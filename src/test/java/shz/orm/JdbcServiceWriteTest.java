/*
 * Tests the write side of JdbcService on an H2-backed service, then reads each result back through
 * selectById, selectList or selectCount. It covers entity mapping, inserts that fill fields and
 * write ids back, updates under the version check, insert-or-update, logical and physical deletes,
 * and updates and deletes built from where clauses. It also covers uniqueness checks, grouping of
 * batch results, batch edit, and where and order-by clauses built from an annotated query object.
 * Exact counts such as selectCount of Item being 2 or 0 only hold if each test starts with empty
 * tables.
 */
package shz.orm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import shz.core.PRException;
import shz.core.ToList;
import shz.core.tuple.Tuple2;
import shz.orm.annotation.OrderBy;
import shz.orm.annotation.Where;
import shz.orm.enums.Condition;
import shz.orm.enums.OrderType;

class JdbcServiceWriteTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * H2.service() result.
     */
    final JdbcService service = H2.service();

    @Test
    void mapsEntityByClassTableAndSql() {
        ClassInfo classInfo = service.classInfo(User.class);
        assertEquals("orm_user", classInfo.tnp.tableName);
        // The test expects the columns to follow field order, with camelCase fields turned into
        // snake_case (delFlag to del_flag, createTime to create_time).
        assertEquals(Arrays.asList("id", "name", "age", "del_flag", "version", "create_by", "create_time", "update_by", "update_time"), classInfo.columns);
        // Both flags are expected to come from User's @Logic and @Version fields. Item is expected
        // to have logical delete off.
        assertTrue(classInfo.logicEnabled && classInfo.versionEnabled);
        assertFalse(service.classInfo(Item.class).logicEnabled);
        // assertSame checks that a lookup by table name returns the very same cached ClassInfo as
        // the lookup by class.
        assertSame(classInfo, service.classInfo(Tnp.of().tableName("orm_user")));
        // A lookup by SQL is expected to resolve through the table the statement names.
        assertSame(classInfo, service.classInfo("select id from orm_user where age > 1"));
        // A class that maps to no table is expected to give null, not an exception.
        assertNull(service.classInfo(String.class));
    }

    @Test
    void insertFillsAndWritesIdsBack() {
        User user = User.of("ann", 30);
        // selectById below reads user.id, so insert must write the generated id back into the
        // object.
        assertEquals(1, service.insert(user));
        User stored = service.selectById(User.class, user.id);
        assertEquals("ann", stored.name);
        // The audit creator is expected to be filled with 0 and the version to start at 0, though
        // neither was set on the object.
        assertEquals(0L, stored.createBy);
        assertNotNull(stored.createTime);
        assertEquals(0, stored.version);

        Note note = new Note();
        // Note's id comes from Note.Ids, whose counter starts at 1000 and is incremented before
        // use, so the first id is at least 1001.
        service.insert(note);
        assertTrue(note.id > 1000);

        List<Item> items = Arrays.asList(Item.of("a", 1), Item.of("b", 2));
        // batchInsert returns one affected-row count per entity, in list order.
        assertArrayEquals(new int[]{1, 1}, service.batchInsert(items));
        assertEquals("b", service.selectById(Item.class, items.get(1).id).code);
    }

    @Test
    void insertSkipsNullsUnlessFieldsAreListed() {
        Item skipped = Item.of("a", 1);
        Item forced = Item.of("b", 2);
        // With no field list, null fields are left out of the insert, so the test expects the
        // stored title to be "none" rather than null.
        service.insert(skipped);
        // With a field list, only code and title are written. The null title is stored as null,
        // and qty 2 is not written at all, so it reads back null.
        service.insert(forced, Arrays.asList("code", "title"));
        assertEquals("none", service.selectById(Item.class, skipped.id).title);
        Item stored = service.selectById(Item.class, forced.id);
        assertNull(stored.title);
        assertNull(stored.qty);
    }

    @Test
    void staleVersionUpdatesNothing() {
        User user = User.of("ann", 30);
        service.insert(user);
        User first = service.selectById(User.class, user.id);
        // Both copies carry version 0. Only the first update can match that version, which then
        // becomes 1.
        User second = service.selectById(User.class, user.id);
        first.age = 31;
        second.age = 32;
        assertEquals(1, service.updateById(first));
        // second still holds version 0, so the versioned update matches no row and returns 0. The
        // stored age stays 31.
        assertEquals(0, service.updateById(second));
        User stored = service.selectById(User.class, user.id);
        assertEquals(31, stored.age);
        assertEquals(1, stored.version);
        assertEquals(0L, stored.updateBy);
    }

    @Test
    void versionedUpdateWithFieldList() {
        User user = User.of("ann", 30);
        service.insert(user);
        User first = service.selectById(User.class, user.id);
        User stale = service.selectById(User.class, user.id);
        first.age = 31;
        // An update limited to "age" still checks and bumps the version, so stale (version 0)
        // fails below with {0}.
        assertEquals(1, service.updateById(first, Arrays.asList("age")));
        User stored = service.selectById(User.class, user.id);
        assertEquals(31, stored.age);
        assertEquals(1, stored.version);
        stale.age = 32;
        assertArrayEquals(new int[]{0}, service.batchUpdateById(Arrays.asList(stale), Arrays.asList("age")));
        assertEquals(31, service.selectById(User.class, user.id).age);
    }

    @Test
    void versionedInsertOrUpdateByUniqueField() {
        User ann = User.of("ann", 30);
        service.insert(ann);
        User again = User.of("ann", 35);
        User bob = User.of("bob", 20);
        // again has no id but shares the name "ann", so it is expected to update ann's row (age
        // 35, version 1). bob has no match and is inserted.
        assertArrayEquals(new int[]{1, 1}, service.batchInsertOrUpdate(Arrays.asList(again, bob), "name"));
        User stored = service.selectById(User.class, ann.id);
        assertEquals(35, stored.age);
        assertEquals(1, stored.version);
        assertEquals("bob", service.selectById(User.class, bob.id).name);
    }

    @Test
    void insertOrUpdateByIdAndByUniqueFields() {
        User user = User.of("ann", 30);
        // No id is set yet, so this inserts. After the reload the id is present and the second
        // call updates.
        service.insertOrUpdate(user);
        user = service.selectById(User.class, user.id);
        user.age = 40;
        assertEquals(1, service.insertOrUpdate(user));
        assertEquals(40, service.selectById(User.class, user.id).age);

        Item item = Item.of("a", 1);
        service.insert(item);
        Item same = Item.of("a", 5);
        Item other = Item.of("b", 7);
        // same matches the existing "a" row by code and gets its id written back. other is
        // inserted, so the count ends at 2 rather than 3.
        assertArrayEquals(new int[]{1, 1}, service.batchInsertOrUpdate(Arrays.asList(same, other), "code"));
        assertEquals(item.id, same.id);
        assertEquals(5, service.selectById(Item.class, item.id).qty);
        assertEquals(2, service.selectCount(Item.class, null));
    }

    @Test
    void deleteIsLogicalOnlyWithLogicEnabled() {
        User user = User.of("ann", 30);
        service.insert(user);
        // User has @Logic, so delete only sets del_flag to 1. A plain selectById then returns
        // null, while the call with Boolean.TRUE as last argument still finds the row.
        assertEquals(1, service.deleteById(user));
        assertNull(service.selectById(User.class, user.id));
        assertEquals(1, service.selectById(User.class, user.id, null, Boolean.TRUE).delFlag);

        Item item = Item.of("a", 1);
        service.insert(item);
        // Item has no logic field, so the row is removed outright and even the Boolean.TRUE count
        // is 0.
        assertArrayEquals(new int[]{1}, service.batchDeleteById(Item.class, Arrays.asList(item.id)));
        assertEquals(0, service.selectCount(Item.class, null, Boolean.TRUE));
    }

    @Test
    void updateAndDeleteByWhereAndByColumn() {
        service.batchInsert(Arrays.asList(Item.of("a", 1), Item.of("b", 2), Item.of("c", 3)));
        Item patch = new Item();
        patch.title = "big";
        // patch has only title set. qty >= 2 matches b (2) and c (3), so 2 rows change and their
        // codes stay untouched.
        assertEquals(2, service.update(patch, service.where(Item.class, "qty", 2, Condition.GE)));
        patch.title = "first";
        // Only row a matches, and its title becomes "first". c keeps "big" from the previous
        // update.
        assertEquals(1, service.updateByColumn(patch, "code", "a"));
        assertEquals("first", service.selectOneByColumn(Item.class, "code", "a").title);
        assertEquals("big", service.selectOneByColumn(Item.class, "code", "c").title);

        assertEquals(1, service.deleteByColumn(Item.class, "code", "a"));
        // After a is deleted, the rows titled "big" are b and c, so 2 are deleted and the table is
        // left empty.
        assertEquals(2, service.delete(Item.class, service.where(Item.class, "title", "big", Condition.EQ)));
        assertEquals(0, service.selectCount(Item.class, null));
    }

    @Test
    void uniqueChecksForInsertAndUpdate() {
        Item item = Item.of("a", 1);
        service.insert(item);
        // The second argument is passed as 1 in every call here. Code "a" already exists, so a new
        // "a" is expected to clash.
        assertTrue(service.nonUniqueForInsert(Item.of("a", 2), 1));
        assertFalse(service.nonUniqueForInsert(Item.of("b", 2), 1));
        // item is compared against its own stored row, so it is not reported as a clash.
        assertFalse(service.nonUniqueForUpdate(item, 1));
        Item other = Item.of("a", 3);
        // A different id carrying the same code "a" is expected to clash on update.
        other.id = item.id + 1;
        assertTrue(service.nonUniqueForUpdate(other, 1));
    }

    @Test
    void batchResultsGroupBySuccess() {
        User ann = User.of("ann", 30);
        User bob = User.of("bob", 40);
        service.batchInsert(Arrays.asList(ann, bob));
        ann = service.selectById(ann);
        bob = service.selectById(bob);
        // Stored versions are 0, so bob's forced version 7 matches nothing and bob's update
        // returns 0.
        bob.version = 7;
        List<User> users = Arrays.asList(ann, bob);
        int[] rows = service.batchUpdateById(users);
        assertArrayEquals(new int[]{1, 0}, rows);
        // batchFail is expected to be true because rows holds a 0.
        assertTrue(service.batchFail(rows));
        // Each user is paired with rows at its index: ann's 1 goes under TRUE and bob's 0 under
        // FALSE, each mapped to its name.
        Map<Boolean, List<String>> groups = service.groupBatchResult(users, rows, u -> u.name);
        assertEquals(Arrays.asList("ann"), groups.get(Boolean.TRUE));
        assertEquals(Arrays.asList("bob"), groups.get(Boolean.FALSE));
    }

    @Test
    void batchEditDeletesUpdatesAndInserts() {
        service.batchInsert(Arrays.asList(Item.of("a", 1), Item.of("b", 2)));
        List<Item> sources = service.selectList(Item.class, null);
        List<Item> dataset = Arrays.asList(Item.of("b", 20), Item.of("c", 30));
        // Rows are matched by code. Stored a has no match in dataset and is deleted. b is updated,
        // keeping the source id set through the id setter. c has no source and is inserted. The
        // test expects the call to return false.
        assertFalse(service.batchEdit(sources, dataset, i -> i.id, (i, id) -> i.id = id, i -> i.code));
        List<Item> stored = service.selectList(Item.class, null, null, Arrays.asList("code asc"), null);
        assertEquals(2, stored.size());
        assertEquals(20, stored.get(0).qty);
        // The id check relies on selectList without an order returning b second, as inserted.
        assertEquals(sources.get(1).id, stored.get(0).id);
        assertEquals("c", stored.get(1).code);
    }

    static class ItemQuery {
        @Where(value = "code", condition = Condition.IN)
        List<String> codes;
        @Where(value = "qty", condition = Condition.BETWEEN)
        Tuple2<Integer, Integer> qtyRange;
        @Where(value = "qty", condition = Condition.GT)
        Integer qtyAbove;
        @Where(value = "qty", condition = Condition.LE)
        Integer qtyAtMost;
        @Where(value = "title", condition = Condition.LIKE_RIGHT)
        String titlePrefix;
        @Where(value = "title", condition = Condition.LIKE_LEFT)
        String titleSuffix;
        @Where(value = "title", condition = Condition.LIKE)
        String titlePart;
        @Where(value = "qty", condition = Condition.GE)
        Integer qtyFrom;
        @Where(value = "qty", condition = Condition.LT)
        Integer qtyBelow;
        String code;
        @OrderBy("qty")
        OrderType qtyOrder;
    }

    @Test
    void whereAndOrderBysFromExample() {
        Item a = Item.of("a", 1);
        a.title = "red apple";
        Item b = Item.of("b", 2);
        b.title = "green apple";
        Item c = Item.of("c", 3);
        c.title = "red cherry";
        service.batchInsert(Arrays.asList(a, b, c));
        ItemQuery query = new ItemQuery();
        query.codes = Arrays.asList("a", "b", "c");
        query.qtyRange = Tuple2.of(1, 3);
        query.qtyAbove = 0;
        query.qtyAtMost = 3;
        // All of codes a,b,c, qty from 1 to 3, qty > 0 and qty <= 3 pass every row. The title
        // prefix "red" keeps a (1) and c (3), and DESC orders them c, a.
        query.titlePrefix = "red";
        query.qtyOrder = OrderType.DESC;
        WhereSql whereSql = service.where(Item.class, query);
        List<String> orderBys = service.orderBys(Item.class, query);
        assertEquals(Arrays.asList("qty desc"), orderBys);
        assertEquals(Arrays.asList("c", "a"), codes(service.selectList(Item.class, whereSql, null, orderBys, null)));

        query = new ItemQuery();
        // The title suffix "apple" keeps a and b, and "pp" keeps both again. qty >= 2 and qty < 3
        // leaves only b.
        query.titleSuffix = "apple";
        query.titlePart = "pp";
        query.qtyFrom = 2;
        query.qtyBelow = 3;
        assertEquals(Arrays.asList("b"), codes(service.selectList(Item.class, service.where(Item.class, query))));
        query = new ItemQuery();
        query.code = "c";
        assertEquals(Arrays.asList("c"), codes(service.selectList(Item.class, service.where(Item.class, query))));
    }

    static List<String> codes(List<Item> items) {
        // Maps the items to their codes in list order, passing the list size along.
        return ToList.explicitCollect(items.stream().map(i -> i.code), items.size());
    }

    @Test
    void nonEntityAndUnknownFieldFail() {
        // A plain String is not an entity. The next two use an unknown column and an unknown field
        // name, and all three are expected to throw PRException.
        assertThrows(PRException.class, () -> service.insert("text"));
        assertThrows(PRException.class, () -> service.selectListByColumn(User.class, "nope", 1));
        assertThrows(PRException.class, () -> service.insert(User.of("ann", 1), Arrays.asList("nope")));
    }
}
