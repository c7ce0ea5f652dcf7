// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.id;

public interface LongIdProducerSupplier<I> {
    IdProducer<Long, I> get();
}
