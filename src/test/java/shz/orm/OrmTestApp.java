package shz.orm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * The Spring Boot application of the tests: a primary JdbcService and a second one, each on its
 * own H2 database, and a wrapper that hands out the second.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class OrmTestApp {
    @Bean
    @Primary
    JdbcService primaryService() {
        return H2.service();
    }

    @Bean
    JdbcService secondService() {
        return H2.service();
    }

    @Bean
    SecondService secondServiceWrapper() {
        return new SecondService();
    }

    public static class SecondService implements OrmServiceWrapper<JdbcService> {
        @Autowired
        @Qualifier("secondService")
        JdbcService service;

        @Override
        public JdbcService getService() {
            return service;
        }
    }
}
