// Stand-in for the camera library's future handed out for a completer.
package concurrent;

import java.util.concurrent.Executor;

import futures.ListenableOperation;

public final class CompleterFuture implements ListenableOperation {
    private final FutureCompleter completer;

    public CompleterFuture(FutureCompleter completer) {
        this.completer = completer;
    }

    @Override
    public void addListener(Executor executor, Runnable listener) {
        completer.delegate.addListener(executor, listener);
    }

    public boolean setFailure(Throwable failure) {
        return completer.delegate.completeExceptionally(failure);
    }
}
