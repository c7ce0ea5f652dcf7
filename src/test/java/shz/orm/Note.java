/*
 * Entity on table orm_note whose id comes from Ids. Ids hands out one shared counter, so ids rise
 * from 1001 across every insert in the run.
 */
package shz.orm;

import java.util.concurrent.atomic.AtomicLong;

import shz.core.id.IdProducer;
import shz.core.id.LongIdProducerSupplier;
import shz.orm.annotation.Id;
import shz.orm.annotation.Table;

@Table(name = "orm_note")
public class Note {
    @Id(generate = Ids.class)
    Long id;
    String text;

    public static class Ids implements LongIdProducerSupplier<Void> {
        static final AtomicLong NEXT = new AtomicLong(1000);

        @Override
        public IdProducer<Long, Void> get() {
            return NEXT::incrementAndGet;
        }
    }
}
