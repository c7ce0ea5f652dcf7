/*
 * Spring factory bean that exposes an interface type as a proxy, forwarding each call's method and
 * arguments to an OrmService taken from the bean container.
 */
package shz.orm;

import org.springframework.beans.factory.FactoryBean;

import shz.core.InterfaceProxy;
import shz.spring.BeanContainer;

public class OrmRepositoryFactory<T> implements FactoryBean<T> {
    private final Class<T> tCls;
    private OrmService ormService;

    public OrmRepositoryFactory(Class<T> tCls) {
        this.tCls = tCls;
        // The callback fills ormService, which the proxy reads only when a method is invoked.
        BeanContainer.set(OrmService.class, value -> ormService = value);
    }

    @Override
    public final T getObject() {
        return InterfaceProxy.getProxy(tCls, p -> ormService.proxyExecute(p.method, p.args));
    }

    @Override
    public final Class<?> getObjectType() {
        return tCls;
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }
}
