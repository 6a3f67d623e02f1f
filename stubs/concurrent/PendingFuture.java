// Stand-in for the camera library's settable future: once done, each listener runs on its executor.
package concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import futures.ListenableOperation;

public class PendingFuture extends CompletableFuture<Object> implements ListenableOperation {
    @Override
    public void addListener(Executor executor, Runnable listener) {
        whenComplete((value, failure) -> executor.execute(listener));
    }
}
