/*
 * Runtime annotation allowed on a field or a method parameter, pairing a property name with a
 * Condition, both defaulted.
 */
package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.orm.enums.Condition;

/**
 * 查询条件
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Where {
    /**
     * 实体属性名
     */
    String value() default "";

    Condition condition() default Condition.DEFAULT;
}
