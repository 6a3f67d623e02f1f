// Stand-in for the media library's PlayerError type.
package media;

public class PlayerError {
}
