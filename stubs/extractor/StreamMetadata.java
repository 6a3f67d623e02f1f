// Stand-in for the media library's audio stream metadata.
package extractor;

public final class StreamMetadata {
    public int sampleRate;
    public long totalSamples;
}
