// Stand-in for the media library's event that is dispatched to each listener.
package mediautil;

public interface ListenerEvent {
    void dispatchCall(Object listener);
}
