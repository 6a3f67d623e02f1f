// Stand-in for the media library's subtitle extractor that collects encoded cue samples.
package subtitle;

import java.util.ArrayList;
import java.util.List;

public final class CueCollector {
    public final List<CueSample> pending = new ArrayList<>();
    public final List<CueSample> output = new ArrayList<>();
    public long outputStartTimeUs = -9223372036854775807L;

    public void emit(CueSample sample) {
        output.add(sample);
    }
}
