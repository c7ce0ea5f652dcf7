/*
 * Annotation kept at runtime so reflection can read a field's column settings; every member has a
 * default, so a bare @Column is valid.
 */
package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.orm.enums.ValueStrategy;

/**
 * 表字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String value() default "";

    boolean exist() default true;

    /**
     * 未指定字段插入或更新时的取值策略
     */
    ValueStrategy strategy() default ValueStrategy.NOT_NULL;

    /**
     * 所属的唯一约束分组
     */
    int[] unique() default {};
}
