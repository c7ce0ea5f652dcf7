package shz.orm;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;

import shz.core.AccessibleHelp;
import shz.spring.BeanContainer;

final class OrmServiceInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
    @Override
    public void initialize(ConfigurableApplicationContext context) {
        // Registers an action on OrmService, with the value Integer.MIN_VALUE, that passes every
        // class from AccessibleHelp.consumerClasses to loadClassInfo.
        BeanContainer.set(Integer.MIN_VALUE, OrmService.class, service ->
                AccessibleHelp.consumerClasses(c -> {
                    service.loadClassInfo(c);
                    return 0;
                }, 0));
        // Added here, ahead of the ordered post processors, so that the repository definitions
        // exist before Spring autowires the fields.
        context.getBeanFactory().addBeanPostProcessor(new OrmRepositoryInstantiationAwareBeanPostProcessor());
    }

    @Override
    public int getOrder() {
        return HIGHEST_PRECEDENCE;
    }
}
