// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.tuple;

public final class Tuple2<A, B> {
    private final A a;
    private final B b;

    private Tuple2(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public static <A, B> Tuple2<A, B> of(A a, B b) {
        return new Tuple2<>(a, b);
    }

    public A _1() {
        return a;
    }

    public B _2() {
        return b;
    }
}
