// Stand-in for a camera library class that is used only as a tag.
package camera2;

public final class StringFormatter {
    private StringFormatter() {
    }
}
