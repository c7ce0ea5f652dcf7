/*
 * Runtime type annotation carrying a table name and schema, both empty by default.
 */
package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表映射,名称为空时由类名驼峰转下划线得到
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";

    String schema() default "";
}
