/*
 * Boots Spring with example/schema.sql as the schema script, registers a JdbcService over the
 * context's DataSource, runs Runner once, then closes the context. Runner stores three books in
 * one batch, prints the count and reads them back through BookRepository.
 */
package example;

import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

import shz.orm.JdbcService;

/**
 * Starts on an H2 database in memory, stores three books and reads them through BookRepository.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        // Spring calls CommandLineRunner beans inside run(), so closing the returned context right
        // away ends the program after Runner has printed.
        new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.sql.init.schema-locations=classpath:example/schema.sql", "spring.main.banner-mode=off")
                .run(args).close();
    }

    @Bean
    JdbcService jdbcService(DataSource dataSource) {
        return new JdbcService(dataSource);
    }

    @Component
    static class Runner implements CommandLineRunner {
        @Autowired
        JdbcService service;
        @Autowired
        BookRepository books;

        @Override
        public void run(String... args) {
            service.batchInsert(Arrays.asList(Book.of("Dune", 1965), Book.of("Neuromancer", 1984), Book.of("Hyperion", 1989)));
            System.out.println("books: " + service.selectCount(Book.class, null));
            // The SQL also requires del_flag = 0; of the three years only 1984 and 1989 satisfy
            // published >= 1980.
            System.out.println("published since 1980: " + books.publishedSince(1980));
            System.out.println("by title: " + books.byTitle("Dune"));
        }
    }
}
