/*
 * Routes Order rows by amount. forInsert picks one service and table, and forSelect returns that
 * single target when amount is set and all four targets when it is null. SERVICES must be filled
 * before any routing call, because info indexes into it.
 */
package shz.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shz.orm.annotation.Id;
import shz.orm.annotation.Table;
import shz.orm.entity.RecordEntity;

/**
 * Spread by amount over two services and two tables in each: amount % 2 picks the service,
 * amount / 2 % 2 the table orm_order_0 or orm_order_1.
 */
@Table(name = "orm_order")
public class Order implements RecordEntity {
    static final List<OrmService> SERVICES = new ArrayList<>();

    @Id
    Long id;
    String customer;
    Integer amount;

    static Order of(String customer, Integer amount) {
        Order order = new Order();
        order.customer = customer;
        order.amount = amount;
        return order;
    }

    static RecordInfo info(int service, int table) {
        return RecordInfo.of(SERVICES.get(service), Tnp.of().tableName("orm_order_" + table));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public RecordInfo forInsert() {
        // For amount 11: 11 % 2 = 1 picks the second service, and 11 / 2 % 2 = 5 % 2 = 1 picks
        // orm_order_1.
        return info(amount % 2, amount / 2 % 2);
    }

    @Override
    public List<RecordInfo> forSelect() {
        if (amount != null) return Collections.singletonList(forInsert());
        List<RecordInfo> infos = new ArrayList<>();
        // i from 0 to 3 gives (0,0), (1,0), (0,1), (1,1): both tables on both services.
        for (int i = 0; i < 4; i++) infos.add(info(i % 2, i / 2));
        return infos;
    }

    static class Service extends AbstractRecordService<Order> {
    }
}
