// Stand-in for the Flutter keyboard channel's pending key event, holding the callback to complete.
package keyboard;

public final class KeyEventReplyContext {
    public Object callback;
}
