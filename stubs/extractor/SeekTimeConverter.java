// Stand-in for the media library's seek map callback that turns a time into a frame position.
package extractor;

public interface SeekTimeConverter {
    long computeFrameTime(long timeUs);
}
