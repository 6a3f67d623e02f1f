// Stand-in for the language runtime's string concatenation helper.
package textutil;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }
}
