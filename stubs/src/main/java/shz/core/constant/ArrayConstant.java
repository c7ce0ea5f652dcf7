// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.constant;

public final class ArrayConstant {
    private ArrayConstant() {
    }

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final int[] EMPTY_INT_ARRAY = new int[0];
}
