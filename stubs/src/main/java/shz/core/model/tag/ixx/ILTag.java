// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.model.tag.ixx;

/**
 * An int tag with a value.
 */
public final class ILTag<T> {
    private final int tag;
    private final T data;

    private ILTag(int tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public static <T> ILTag<T> of(int tag, T data) {
        return new ILTag<>(tag, data);
    }

    public int getTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}
