package shz.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.orm.OrmServiceWrapper;

/**
 * 持久化接口,由代理实现
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Repository {
    /**
     * 提供OrmService的包装类,默认使用容器中的OrmService
     */
    Class<? extends OrmServiceWrapper> service() default OrmServiceWrapper.class;
}
