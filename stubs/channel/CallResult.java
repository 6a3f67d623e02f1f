// Stand-in for the Flutter embedding's reply object of a method call.
package channel;

public interface CallResult {
    void success(Object value);

    void notImplemented();
}
