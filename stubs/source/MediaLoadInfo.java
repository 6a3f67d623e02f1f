// Stand-in for the media library's media load information.
package source;

public final class MediaLoadInfo {
    public int dataType;
}
