package gartedex.truenet.android;

import ath.a.b.b.i;
import ath.a.j;

/**
 * Shared default completion callback that does nothing.
 */
final class EmptyCallback extends i implements ath.a.b.a.a_2 {
    public static final EmptyCallback INSTANCE;

    @Override
    public Object a() {
        noop();
        return j.a;
    }

    public final void noop() {
    }

    static {
        EmptyCallback instance = new EmptyCallback();
        INSTANCE = instance;
    }

    EmptyCallback() {
        // 0 is passed as the callback's arity, since a() takes no arguments.
        super( 0 );
    }
}
