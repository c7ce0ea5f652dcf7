// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.constant;

public final class NullConstant {
    private NullConstant() {
    }

    /**
     * A marker that stands for "no value" where null is a value.
     */
    public static final Object OBJECT = new Object();
}
