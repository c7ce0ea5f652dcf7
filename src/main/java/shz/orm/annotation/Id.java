/*
 * Runtime field annotation marking the key field; every member has a default, so a bare @Id is
 * valid.
 */
package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.core.id.LongIdProducerSupplier;

/**
 * 主键字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    /**
     * The default for generate is the LongIdProducerSupplier type itself rather than any subtype.
     */
    String value() default "";

    /**
     * 由数据库自增生成
     */
    boolean auto() default false;

    /**
     * id生成提供类,默认使用SFIdProducer
     */
    Class<? extends LongIdProducerSupplier> generate() default LongIdProducerSupplier.class;
}
