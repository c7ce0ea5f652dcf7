/*
 * Spring factory bean that exposes a repository interface as a proxy, sending every method call
 * with its arguments to OrmService.proxyExecute.
 */
package shz.orm;

import org.springframework.beans.factory.FactoryBean;

import shz.core.InterfaceProxy;
import shz.orm.annotation.Repository;
import shz.spring.BeanContainer;

public class OrmRepositoryFactoryBean<T> implements FactoryBean<T> {

    private final Class<T> tCls;
    private final OrmService ormService;

    public OrmRepositoryFactoryBean(Class<T> tCls, Repository repository) {
        this.tCls = tCls;
        Class<? extends OrmServiceWrapper> service = repository.service();
        // The default service() value of OrmServiceWrapper.class itself selects the OrmService
        // bean; any other class is looked up as a wrapper bean and unwrapped.
        if (service == OrmServiceWrapper.class) {
            ormService = (OrmService) BeanContainer.get(OrmService.class);
        } else {
            ormService = ((OrmServiceWrapper) BeanContainer.get(service)).getService();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T getObject() {
        // Each call builds a new proxy; isSingleton returning true lets Spring keep the first one.
        return (T) InterfaceProxy.getProxy(tCls, invocation ->
                ormService.proxyExecute(invocation.method, invocation.args));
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
