/*
 * Repository interface served by the second JdbcService, through SecondService.
 */
package shz.orm;

import java.util.List;

import shz.orm.annotation.Repository;

@Repository(service = OrmTestApp.SecondService.class)
public interface NoteRepository {
    List<Note> byText(String text);
}
