// Stand-in for the media library's load event details.
package source;

public class LoadEventDetails {
}
