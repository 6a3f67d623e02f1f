// Stand-in for the media library's analytics listener.
package analytics;

public interface PlaybackAnalyticsListener {
}
