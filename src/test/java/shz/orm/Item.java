/*
 * Test entity for orm_item with a database-generated id and code in unique group 1; @IgnoreLogic
 * on the class switches off the delFlag logic column.
 */
package shz.orm;

import shz.orm.annotation.Column;
import shz.orm.annotation.Id;
import shz.orm.annotation.IgnoreLogic;
import shz.orm.annotation.Logic;
import shz.orm.annotation.Table;

@Table(name = "orm_item")
@IgnoreLogic
public class Item {
    @Id(auto = true)
    Long id;
    /**
     * JdbcServiceQueryTest matches rows on code in init and streamInsertOrUpdate.
     */
    @Column(unique = 1)
    String code;
    String title;
    Integer qty;
    /**
     * Not a logic column: the class has @IgnoreLogic.
     */
    @Logic(value = "0", delValue = "1")
    Integer delFlag;

    static Item of(String code, Integer qty) {
        Item item = new Item();
        item.code = code;
        item.qty = qty;
        return item;
    }
}
