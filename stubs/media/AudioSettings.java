// Stand-in for the media library's AudioSettings type.
package media;

public class AudioSettings {
}
