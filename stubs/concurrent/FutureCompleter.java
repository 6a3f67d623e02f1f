// Stand-in for the camera library's completer: the side of a future that settles it.
package concurrent;

public final class FutureCompleter {
    public PendingFuture delegate = new PendingFuture();
    public CompleterFuture future;
    public Object tag;

    public boolean set(Object value) {
        return delegate.complete(value);
    }
}
