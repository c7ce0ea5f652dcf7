package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 逻辑删除字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Logic {
    /**
     * 逻辑未删除值
     */
    String value() default "";

    /**
     * 逻辑已删除值
     */
    String delValue() default "";
}
