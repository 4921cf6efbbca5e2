package uk.co.galnorio.thermalib;

import android.content.Context;

/**
 * create() always returns null, so callers must handle a missing transport.
 */
class TransportFactory extends TransportAdapter{

    // No transport is created here; always returns null.
    static TransportFactory create(Context ctx, Delegate outerDelegate) {
        // Empty synchronized block: it only waits until no other thread holds the class lock, then
        // returns.
        synchronized (TransportFactory.class) {
        }
        return null;
    }

    protected TransportFactory() {
        super(null, 0, null, null);
    }

}
