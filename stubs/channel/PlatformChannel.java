// Stand-in for the Flutter embedding's method channel: handlers registered by channel name in this
// process, and the call that the app's UI side sends to one of them.
package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messaging.ReplyingResult;

public final class PlatformChannel {
    private static final Map<String, CallHandler> HANDLERS = new ConcurrentHashMap<>();

    private final String name;

    public PlatformChannel(String name) {
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        if (handler == null) {
            HANDLERS.remove(name);
        } else {
            HANDLERS.put(name, handler);
        }
    }

    /** Sends a call as the UI does; a channel with no handler answers notImplemented. */
    public static ReplyingResult send(String channelName, String method, Map<String, Object> arguments) {
        ReplyingResult result = new ReplyingResult();
        CallHandler handler = HANDLERS.get(channelName);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new PlatformCall(method, arguments), result);
        }
        return result;
    }
}
