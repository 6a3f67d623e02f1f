// Stand-in for the media library's player listener.
package media;

import text.CaptionGroup;

public interface PlayerListener {
    void onDetailsChanged(MediaDetails details);

    void onAudioSettingsChanged(AudioSettings settings);

    void onCaptions(CaptionGroup captions);

    void onPlaybackSettingsChanged(PlaybackSettings settings);
}
