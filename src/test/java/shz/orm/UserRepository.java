/*
 * Maps queries on orm_user. Methods with @Query, @Update or @Delete run their SQL with parameters
 * bound by name (:age, :ids, :name). Unannotated methods are built from their parameters: values
 * and tuples become conditions on the same-named column, and the filter, comparator, consumer,
 * limiter, group and page parameters shape the result.
 */
package shz.orm;

import java.util.List;
import java.util.Map;

import shz.core.model.PageInfo;
import shz.core.structure.limiter.LongLimiter;
import shz.core.tuple.Tuple2;
import shz.orm.annotation.Delete;
import shz.orm.annotation.Query;
import shz.orm.annotation.Repository;
import shz.orm.annotation.Update;
import shz.orm.annotation.Where;
import shz.orm.enums.Condition;
import shz.orm.param.OrmComparator;
import shz.orm.param.OrmConsumer;
import shz.orm.param.OrmFilter;
import shz.orm.param.OrmGroup;

@Repository
public interface UserRepository {
    @Query("select * from orm_user where age >= :age and del_flag = 0 order by age")
    List<User> olderThan(int age);

    @Query("select name from orm_user where id in (:ids) order by name")
    List<String> namesOf(List<Long> ids);

    @Query("select count(*) from orm_user")
    int countAll();

    @Query("select * from orm_user order by age")
    PageInfo<User> pageAll(PageInfo<User> page);

    @Update("update orm_user set age = :age where name = :name")
    int setAge(String name, int age);

    @Delete("delete from orm_user where name = :name")
    int remove(String name);

    /**
     * Null arguments add no condition. A Tuple2 is expected to act as a range: (10, 25) keeps age
     * 20.
     */
    List<User> find(String name, List<Long> id, Tuple2<Integer, Integer> age);

    User byName(String name);

    /**
     * LIKE makes "o" match any name containing it, so only bob among ann, bob and cid.
     */
    List<User> nameLike(@Where(condition = Condition.LIKE) String name);

    PageInfo<User> pageByAge(Tuple2<Integer, Integer> age, PageInfo<User> page);

    List<User> filtered(OrmFilter<User> filter, OrmComparator<User> comparator);

    void each(OrmConsumer<User> consumer, OrmFilter<User> filter);

    List<User> first(LongLimiter limiter, OrmComparator<User> comparator);

    User best(OrmFilter<User> filter, OrmComparator<User> comparator);

    Map<Boolean, User> youngestByGroup(OrmGroup<User, Boolean> group, OrmComparator<User> comparator);
}
