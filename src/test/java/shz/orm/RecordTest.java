/*
 * Tests AbstractRecordService over two JdbcService beans. Orders are routed by amount through
 * Order, and events are placed by Event's hash. Before each test the shard tables on both services
 * are emptied and orders with amounts 1 to 8 are inserted. Every count below follows from those
 * amounts and Order's routing rule.
 */
package shz.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntBiFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

import shz.core.model.PageInfo;
import shz.core.model.tag.ixx.ILTag;
import shz.core.structure.limiter.LongLimiter;
import shz.orm.entity.DefaultRecordEntity;

@SpringBootTest(classes = OrmTestApp.class)
class RecordTest {
    /**
     * Comparing by the difference of amounts gives ascending order, and swapping the operands
     * gives descending.
     */
    static final ToIntBiFunction<Order, Order> BY_AMOUNT = (a, b) -> a.amount - b.amount;
    static final ToIntBiFunction<Order, Order> BY_AMOUNT_DESC = (a, b) -> b.amount - a.amount;

    @Autowired
    JdbcService primaryService;
    @Autowired
    @Qualifier("secondService")
    JdbcService secondService;

    final Order.Service orders = new Order.Service();
    final Event.Service events = new Event.Service();

    @BeforeEach
    void clear() {
        // Index 0 must be the primary service and index 1 the second, as Order.forInsert uses
        // amount % 2. Clearing first keeps repeated test runs from adding duplicates.
        Order.SERVICES.clear();
        Order.SERVICES.addAll(Arrays.asList(primaryService, secondService));
        for (JdbcService service : Order.SERVICES.toArray(new JdbcService[0])) {
            for (String table : new String[]{"orm_order_0", "orm_order_1", "orm_event_a", "orm_event_b", "orm_event_c"}) {
                service.jdbcTemplate.update("delete from " + table);
            }
        }
        List<Order> list = new ArrayList<>();
        // Customer is "x" for amounts 3 and 6 and "y" for the other six. Routing puts 4 and 8 in
        // the primary orm_order_0, and 3 and 7 in the second service's orm_order_1.
        for (int amount = 1; amount <= 8; amount++) list.add(Order.of(amount % 3 == 0 ? "x" : "y", amount));
        orders.batchInsert(list);
    }

    static List<Integer> amounts(List<Order> list) {
        List<Integer> amounts = new ArrayList<>();
        list.forEach(o -> amounts.add(o.amount));
        return amounts;
    }

    int count(JdbcService service, String table, Class<?> cls) {
        return service.selectCount(Tnp.of().tableName(table), cls, null);
    }

    @Test
    void routedInsertAndReadBack() {
        assertEquals(2, count(primaryService, "orm_order_0", Order.class));
        assertEquals(2, count(secondService, "orm_order_1", Order.class));
        Order order = Order.of("z", 11);
        assertEquals(1, orders.insert(order));
        // Amount 11 goes to the second service's orm_order_1, raising its count from 2 to 3.
        assertEquals(3, count(secondService, "orm_order_1", Order.class));
        // byId has no amount, so forSelect returns all four targets and the lookup goes by id
        // alone.
        Order byId = new Order();
        byId.id = order.id;
        assertEquals("z", orders.selectById(byId).customer);
    }

    @Test
    void listCountAndPageAcrossServices() {
        assertEquals(Arrays.asList(8, 7, 6, 5, 4, 3, 2, 1), amounts(orders.selectList(new Order(), null, null, BY_AMOUNT_DESC)));
        // The filter keeps even amounts below 8: 2, 4, 6.
        assertEquals(Arrays.asList(2, 4, 6), amounts(orders.filter(new Order(), null, null, null, o -> o.amount % 2 == 0 && o.amount < 8, null, BY_AMOUNT)));
        // Amounts above 3 are 4 to 8, five rows.
        assertEquals(5, orders.selectCount(new Order(), null, null, o -> o.amount > 3, null));
        // Page 2 of size 3 over the ascending amounts 1 to 8 is 4, 5, 6, with total 8.
        PageInfo<Order> page = orders.page(PageInfo.of(2, 3), new Order(), null, null, null, null, BY_AMOUNT);
        assertEquals(8, page.getTotal());
        assertEquals(Arrays.asList(4, 5, 6), amounts(page.getData()));
    }

    @Test
    void topNTopOneAndMergeAcrossServices() {
        assertEquals(Arrays.asList(8, 7, 6), amounts(orders.selectTopN(new Order(), 3, null, null, null, null, BY_AMOUNT_DESC)));
        // The expected result holds one x order (3, not 6) and two y orders (1 and 2), the
        // smallest by amount in each group.
        Map<String, List<Order>> top = orders.selectTopN(new Order(), o -> ILTag.of(o.customer.equals("x") ? 1 : 2, o.customer), null, null, null, null, BY_AMOUNT);
        assertEquals(Arrays.asList(3), amounts(top.get("x")));
        assertEquals(Arrays.asList(1, 2), amounts(top.get("y")));
        // The x orders are 3 and 6, and the top one descending is 6.
        assertEquals(6, orders.selectTopOne(new Order(), o -> o.customer, null, null, null, null, BY_AMOUNT_DESC).get("x").amount);
        Map<String, Order> sums = orders.selectMerge(new Order(), o -> o.customer, null, null, null,
                (a, b) -> Order.of(a.customer, a.amount + b.amount), tag -> Order.of(tag.getData().customer, tag.getTag()), null);
        // The expected 2 and 6 equal the number of x and y orders, not their sums (9 and 27). The
        // amount in each result comes from tag.getTag() in the last function.
        assertEquals(2, sums.get("x").amount);
        assertEquals(6, sums.get("y").amount);
    }

    @Test
    void consumersAcrossServices() {
        List<Order> rows = Collections.synchronizedList(new ArrayList<>());
        // The limiter caps delivery at 5 rows in total, even though rows come from four targets.
        orders.consumer(new Order(), LongLimiter.of(5), null, null, rows::add, null);
        assertEquals(5, rows.size());
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        orders.consumer(new Order(), (WhereSql) null, null, o -> o.amount > 2, list -> sizes.add(list.size()), null);
        // The filter keeps amounts 3 to 8, six rows. They are delivered as lists whose sizes must
        // add up to 6, whatever the number of lists.
        assertEquals(6, sizes.stream().mapToInt(Integer::intValue).sum());
    }

    static class Sharded extends DefaultRecordEntity {
        public Long getId() {
            return null;
        }

        public void setId(Long id) {
        }

        public RecordInfo forInsert() {
            return null;
        }

        public List<RecordInfo> forSelect() {
            return null;
        }
    }

    @Test
    void defaultRecordEntityWithoutIdSelectsEveryTable() {
        // With getId returning null, the test expects tnpForSelect to list 1024 table targets.
        assertEquals(1024, new Sharded().tnpForSelect().size());
    }

    @Test
    void consistentHashMovesRowsWithTheirNodes() {
        Map<String, JdbcService> services = new HashMap<>();
        services.put("a", primaryService);
        services.put("b", secondService);
        // Nodes a and c share the primary service but use different tables.
        services.put("c", primaryService);
        Event.hash = new Event.Hash(services);
        // The hash is static, so it is replaced and filled with a and b before any event is
        // inserted.
        Event.hash.add("a");
        Event.hash.add("b");
        List<Event> list = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            Event event = new Event();
            event.name = "e" + i;
            list.add(event);
        }
        events.batchInsert(list);
        // With only a and b on the hash, all 40 events are split between their two tables.
        assertEquals(40, count(primaryService, "orm_event_a", Event.class) + count(secondService, "orm_event_b", Event.class));
        assertEquals(40, events.selectCount(new Event(), null, null, null, null));

        Event.hash.add("c");
        // inC counts the events whose key now hashes to c. Those rows are expected to have moved
        // into orm_event_c, and the three tables together still hold 40.
        int inC = (int) list.stream().filter(e -> "c".equals(Event.hash.get(e.key()))).count();
        assertTrue(inC > 0);
        assertEquals(inC, count(primaryService, "orm_event_c", Event.class));
        assertEquals(40, count(primaryService, "orm_event_a", Event.class) + count(secondService, "orm_event_b", Event.class) + inC);
        list.forEach(e -> assertEquals(e.name, events.selectById(e).name));

        Event.hash.remove("a");
        // Removing node a is expected to empty orm_event_a into the other nodes. selectById still
        // finds every event afterwards.
        assertEquals(0, count(primaryService, "orm_event_a", Event.class));
        assertEquals(40, count(secondService, "orm_event_b", Event.class) + count(primaryService, "orm_event_c", Event.class));
        list.forEach(e -> assertEquals(e.name, events.selectById(e).name));
    }
}
