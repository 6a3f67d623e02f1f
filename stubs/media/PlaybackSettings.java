// Stand-in for the media library's PlaybackSettings type.
package media;

public class PlaybackSettings {
}
