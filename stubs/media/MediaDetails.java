// Stand-in for the media library's MediaDetails type.
package media;

public class MediaDetails {
}
