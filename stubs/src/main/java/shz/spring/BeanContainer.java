// Small stand-in for the shz.spring library of this project's maker: only the members this project calls.
package shz.spring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.aop.framework.Advised;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Static access to the beans of the running Spring context. Spring Boot registers it from
 * META-INF/spring/org.springframework.boot.autoconfigure.AutoConfiguration.imports; it keeps the
 * bean factory and runs the actions given to set once the context is refreshed, and forgets it
 * when the context closes.
 */
public class BeanContainer implements BeanFactoryPostProcessor, ApplicationListener<ApplicationContextEvent> {
    private static ConfigurableListableBeanFactory beanFactory;
    private static boolean refreshed;
    private static final List<Action<?>> ACTIONS = new ArrayList<>();

    private static final class Action<T> {
        final int order;
        final Class<T> cls;
        final Consumer<T> consumer;

        Action(int order, Class<T> cls, Consumer<T> consumer) {
            this.order = order;
            this.cls = cls;
            this.consumer = consumer;
        }

        void run() {
            T bean = get(cls);
            if (bean != null) consumer.accept(bean);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
        synchronized (ACTIONS) {
            beanFactory = factory;
            refreshed = false;
        }
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        List<Action<?>> actions;
        synchronized (ACTIONS) {
            if (event.getApplicationContext().getAutowireCapableBeanFactory() != beanFactory) return;
            if (event instanceof ContextClosedEvent) {
                beanFactory = null;
                refreshed = false;
            }
            if (!(event instanceof ContextRefreshedEvent)) return;
            refreshed = true;
            actions = new ArrayList<>(ACTIONS);
            ACTIONS.clear();
        }
        actions.sort(Comparator.comparingInt(a -> a.order));
        actions.forEach(Action::run);
    }

    /**
     * The bean of the type, null without a context or such a bean.
     */
    public static <T> T get(Class<T> cls) {
        ConfigurableListableBeanFactory factory = beanFactory;
        if (factory == null) return null;
        return factory.getBeanProvider(cls).getIfAvailable();
    }

    /**
     * Runs the action with the bean once the context is refreshed, or at once when it already is;
     * a lower order runs first, and no bean means no run.
     */
    public static <T> void set(int order, Class<T> cls, Consumer<T> consumer) {
        Action<T> action = new Action<>(order, cls, consumer);
        synchronized (ACTIONS) {
            if (!refreshed) {
                ACTIONS.add(action);
                return;
            }
        }
        action.run();
    }

    public static <T> void set(Class<T> cls, Consumer<T> consumer) {
        set(0, cls, consumer);
    }

    /**
     * The object behind an AOP proxy, or the bean itself.
     */
    public static Object getTargetBean(Object bean) {
        try {
            while (bean instanceof Advised) {
                Object target = ((Advised) bean).getTargetSource().getTarget();
                if (target == null) break;
                bean = target;
            }
            return bean;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers, once per type, a bean of the type made by the factory bean class from the
     * constructor arguments.
     */
    public static void registerBeanDefinition(Class<?> type, Class<?> factoryBeanClass, Object... constructorArgs) {
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
        String name = type.getName();
        synchronized (ACTIONS) {
            if (registry.containsBeanDefinition(name)) return;
            GenericBeanDefinition definition = new GenericBeanDefinition();
            definition.setBeanClass(factoryBeanClass);
            for (int i = 0; i < constructorArgs.length; i++) {
                definition.getConstructorArgumentValues().addIndexedArgumentValue(i, constructorArgs[i]);
            }
            definition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, type);
            registry.registerBeanDefinition(name, definition);
        }
    }
}
