// Stand-in for the media library's text output that receives cues.
package textoutput;

import subtitle.TimedCues;

public interface CueSink {
    void consume(TimedCues cues);
}
