/*
 * Versioned entity on orm_user with logical delete. del_flag is 0 for live rows and 1 once
 * deleted, version guards updates, and the create and update audit fields are filled by the
 * service on write.
 */
package shz.orm;

import java.time.LocalDateTime;

import shz.orm.annotation.Column;
import shz.orm.annotation.Id;
import shz.orm.annotation.Logic;
import shz.orm.annotation.Table;
import shz.orm.annotation.Version;

@Table(name = "orm_user")
@Version
public class User {
    @Id
    Long id;
    String name;
    Integer age;
    @Logic(value = "0", delValue = "1")
    Integer delFlag;
    @Version
    Integer version;
    Long createBy;
    LocalDateTime createTime;
    Long updateBy;
    LocalDateTime updateTime;

    static User of(String name, Integer age) {
        User user = new User();
        user.name = name;
        user.age = age;
        return user;
    }
}
