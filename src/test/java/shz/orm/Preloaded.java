package shz.orm;

import shz.orm.annotation.Id;
import shz.orm.annotation.Table;

/**
 * Mapped only by the preload at start: no test asks for it by class.
 */
@Table(name = "orm_preloaded")
public class Preloaded {
    @Id
    Long id;
}
