// Stand-in for the media library's playback metrics collector.
package analytics;

import media.PlayerError;

public final class MetricsCollector implements PlaybackAnalyticsListener {
    public long droppedTotal;
    public long skippedTotal;
    public PlayerError pendingError;
    public int lastLoadDataType;
}
