// Stand-in for the camera library's callback that starts async work for a completer.
package concurrent;

public interface CompleterResolver {
    Object shutdownAsync(FutureCompleter completer);
}
