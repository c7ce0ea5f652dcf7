/*
 * Repository for Book: publishedSince carries explicit SQL with a :year placeholder, while byTitle
 * has no SQL annotation.
 */
package example;

import java.util.List;

import shz.orm.annotation.Query;
import shz.orm.annotation.Repository;

@Repository
public interface BookRepository {
    @Query("select * from book where published >= :year and del_flag = 0 order by published")
    List<Book> publishedSince(int year);

    Book byTitle(String title);
}
