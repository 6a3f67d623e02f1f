// Stand-in for the media library's cues with their start time and duration.
package subtitle;

import java.util.List;

public final class TimedCues {
    public long startTimeUs;
    public List<String> cues;
    public long durationUs;

    public TimedCues(long startTimeUs, List<String> cues, long durationUs) {
        this.startTimeUs = startTimeUs;
        this.cues = cues;
        this.durationUs = durationUs;
    }
}
