// Stand-in for the Flutter embedding's reply to a key event message.
package channel;

public interface MessageReply {
    void onKeyEventHandled(Object reply);
}
