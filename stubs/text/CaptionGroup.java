// Stand-in for the media library's group of captions.
package text;

public class CaptionGroup {
}
