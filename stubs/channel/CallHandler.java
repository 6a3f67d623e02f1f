// Stand-in for the Flutter embedding's method call handler.
package channel;

public interface CallHandler {
    void onMethodCall(PlatformCall call, CallResult result);
}
