/*
 * Registers a repository bean definition for each field of a bean whose type carries Repository,
 * as Spring populates that bean's properties. A field's type is taken first from the bindings of
 * the bean class's generic superclass, so a field declared with a type variable in a generic base
 * resolves to its concrete argument. When no binding is found, the declared type is used. The two
 * instantiation callbacks only delegate to the interface defaults, and getOrder puts this
 * processor first among ordered processors.
 */
package shz.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.core.Ordered;

import shz.core.AccessibleHelp;
import shz.core.PRException;
import shz.core.TypeHelp;
import shz.core.msg.ServerFailureMsg;
import shz.orm.annotation.Repository;
import shz.spring.BeanContainer;

class OrmRepositoryInstantiationAwareBeanPostProcessor implements InstantiationAwareBeanPostProcessor, Ordered {
    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        return InstantiationAwareBeanPostProcessor.super.postProcessBeforeInstantiation(beanClass, beanName);
    }

    @Override
    public boolean postProcessAfterInstantiation(Object bean, String beanName) throws BeansException {
        return InstantiationAwareBeanPostProcessor.super.postProcessAfterInstantiation(bean, beanName);
    }

    @Override
    public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName) throws BeansException {
        Object targetBean = BeanContainer.getTargetBean(bean);
        final Class<?> beanCls = targetBean.getClass();
        final List<Field> fields = AccessibleHelp.fields(beanCls);
        if (!fields.isEmpty()) {
            // Maps each field to the type it has under the generic superclass's type arguments; a
            // field missing from the map falls back to its declared type below.
            final Map<Field, Type> fieldTypeMap = TypeHelp.fieldType(beanCls.getGenericSuperclass(), false);
            for (Field field : fields) {
                Class<?> fCls = TypeHelp.toClass(fieldTypeMap.get(field));
                if (fCls == null) {
                    fCls = field.getType();
                }
                final Repository repository = fCls.getAnnotation(Repository.class);
                if (repository == null) {
                    continue;
                }
                // A Repository type must be an interface; any other class aborts property
                // population for this bean with an error naming the type.
                if (!fCls.isInterface()) {
                    throw PRException.of(ServerFailureMsg.fail("Repository注解应在接口上,类:%s 不是接口", fCls.getTypeName()));
                }
                // The definition is backed by OrmRepositoryFactoryBean and receives the interface
                // and its Repository annotation as further arguments.
                BeanContainer.registerBeanDefinition(fCls, OrmRepositoryFactoryBean.class, fCls, repository);
            }
        }
        // Passes the property values on unchanged; this processor only adds definitions and never
        // edits pvs.
        return InstantiationAwareBeanPostProcessor.super.postProcessProperties(pvs, bean, beanName);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
