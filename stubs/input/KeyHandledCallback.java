// Stand-in for the Flutter keyboard channel's callback told whether the framework handled a key.
package input;

public interface KeyHandledCallback {
    void complete(boolean handled);
}
