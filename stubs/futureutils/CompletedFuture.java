// Stand-in for the camera library's already-done futures.
package futureutils;

import concurrent.PendingFuture;
import futures.ListenableOperation;

public final class CompletedFuture {
    public static final ListenableOperation NULL_RESULT = done(null);

    private CompletedFuture() {
    }

    private static ListenableOperation done(Object value) {
        PendingFuture future = new PendingFuture();
        future.complete(value);
        return future;
    }
}
