// Stand-in for the media library's dropped and skipped frame counts.
package player;

public final class FrameCounters {
    public int droppedCount;
    public int skippedCount;
}
