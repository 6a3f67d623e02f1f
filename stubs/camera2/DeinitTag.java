// Stand-in for a camera library class that tags the registry's deinit completer.
package camera2;

public final class DeinitTag {
    private DeinitTag() {
    }
}
