/*
 * Entity mapped to the book table, with an @Id field and a @Logic flag whose live value is 0 and
 * deleted value 1.
 */
package example;

import shz.orm.annotation.Id;
import shz.orm.annotation.Logic;
import shz.orm.annotation.Table;

@Table(name = "book")
public class Book {
    @Id
    Long id;
    String title;
    Integer published;
    @Logic(value = "0", delValue = "1")
    Integer delFlag;

    /**
     * Sets only title and year; id and delFlag stay null.
     */
    static Book of(String title, int published) {
        Book book = new Book();
        book.title = title;
        book.published = published;
        return book;
    }

    @Override
    public String toString() {
        return title + " (" + published + ")";
    }
}
