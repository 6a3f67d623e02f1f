/*
 * Robolectric tests that call DispatchHandler the way the media library, the keyboard channel and
 * two plug-ins do, each with the target and kind that callback needs. RecordingListener keeps the
 * player events in order, so one assertion shows which object each kind passes on. The other cases
 * read back the fields of small holder objects that the handler writes.
 */
package app.widget.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.MetricsCollector;
import extractor.StreamMetadata;
import health.HealthPermissionSession;
import keyboard.KeyEventReplyContext;
import media.AudioSettings;
import media.MediaDetails;
import media.PlaybackSettings;
import media.PlayerError;
import messaging.ReplyingResult;
import player.ComponentHolder;
import player.FrameCounters;
import player.PlayerHolder;
import source.MediaLoadInfo;
import subtitle.CueCollector;
import subtitle.TimedCues;
import text.CaptionGroup;

/** DispatchHandler called back by the media library, the keyboard channel and two plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediaCallbacksTest {
    /** A player listener that records each event it is told of. */
    private static final class RecordingListener implements media.PlayerListener {
        /**
         * One list for all event types keeps the call order visible across the different methods.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onDetailsChanged(MediaDetails details) {
            events.add(details);
        }

        @Override
        public void onAudioSettingsChanged(AudioSettings settings) {
            events.add(settings);
        }

        @Override
        public void onCaptions(CaptionGroup captions) {
            events.add(captions);
        }

        @Override
        public void onPlaybackSettingsChanged(PlaybackSettings settings) {
            events.add(settings);
        }
    }

    @Test
    public void frameTimeIsTheSampleIndexClampedToTheStream() {
        StreamMetadata metadata = new StreamMetadata();
        metadata.sampleRate = 44100;
        metadata.totalSamples = 100000;
        DispatchHandler handler = new DispatchHandler(metadata, 0);
        // The argument is treated as microseconds. 500000 µs at 44100 samples per second is 500000
        // × 44100 / 1000000 = 22050 samples, and a negative time gives 0.
        assertEquals(22050, handler.computeFrameTime(500000));
        assertEquals(0, handler.computeFrameTime(-5));
        metadata.totalSamples = 10000;
        // With only 10000 samples, 22050 is clamped to the last index, totalSamples − 1 = 9999.
        assertEquals(9999, handler.computeFrameTime(500000));
    }

    @Test
    public void cuesAreEncodedKeptAndEmittedFromTheOutputStartOn() throws Exception {
        CueCollector collector = new CueCollector();
        DispatchHandler handler = new DispatchHandler(collector, 5);
        handler.accept(new TimedCues(100, Arrays.asList("Hello", "there"), 2000));
        // The encoded block is read back in this order: the third TimedCues value as a long, the
        // cue count as an int, then each cue in writeUTF form. The first TimedCues value becomes
        // the output's timeUs.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(collector.output.get(0).data));
        assertEquals(2000, data.readLong());
        assertEquals(2, data.readInt());
        assertEquals("Hello", data.readUTF());
        assertEquals("there", data.readUTF());
        assertEquals(100, collector.output.get(0).timeUs);

        collector.outputStartTimeUs = 1000;
        handler.accept(new TimedCues(999, Collections.singletonList("early"), 10));
        handler.accept(new TimedCues(1000, Collections.singletonList("on time"), 10));
        // With outputStartTimeUs at 1000, both new cues go to pending, which now holds three. Only
        // the cue at 1000 reaches output; the one at 999 is before the start.
        assertEquals(3, collector.pending.size());
        assertEquals(2, collector.output.size());
        assertEquals(1000, collector.output.get(1).timeUs);

        List<TimedCues> sunk = new ArrayList<>();
        TimedCues cues = new TimedCues(5, Collections.emptyList(), 1);
        // With a CueSink target, the same TimedCues object is passed on unchanged.
        new DispatchHandler((textoutput.CueSink) sunk::add, 6).accept(cues);
        assertSame(cues, sunk.get(0));
    }

    @Test
    public void listenerEventsNotifyAndCollectMetrics() {
        RecordingListener listener = new RecordingListener();
        MediaDetails details = new MediaDetails();
        AudioSettings audio = new AudioSettings();
        CaptionGroup captions = new CaptionGroup();
        PlayerHolder holder = new PlayerHolder();
        holder.player.mediaDetails = new MediaDetails();
        PlaybackSettings playback = new PlaybackSettings();
        // Kinds 14 to 18 each hand their target to a different listener method. Kind 17 passes the
        // player's current media details taken from the holder, not the holder itself.
        new DispatchHandler(details, 14).dispatchCall(listener);
        new DispatchHandler(audio, 15).dispatchCall(listener);
        new DispatchHandler(captions, 16).dispatchCall(listener);
        new DispatchHandler(holder, 17).dispatchCall(listener);
        new DispatchHandler(playback, 18).dispatchCall(listener);
        assertEquals(Arrays.asList(details, audio, captions, holder.player.mediaDetails, playback), listener.events);

        MetricsCollector metrics = new MetricsCollector();
        FrameCounters counters = new FrameCounters();
        counters.droppedCount = 3;
        counters.skippedCount = 1;
        // Each call adds the counters to the running totals, so two calls with 3 dropped and 1
        // skipped give 6 and 2.
        new DispatchHandler(counters, 19).dispatchCall(metrics);
        new DispatchHandler(counters, 19).dispatchCall(metrics);
        assertEquals(6, metrics.droppedTotal);
        assertEquals(2, metrics.skippedTotal);

        PlayerError latest = new PlayerError();
        new DispatchHandler(new PlayerError(), 20).dispatchCall(metrics);
        // Each error overwrites pendingError, so the later one replaces the earlier.
        new DispatchHandler(latest, 20).dispatchCall(metrics);
        assertSame(latest, metrics.pendingError);

        // This call has no assertion of its own and only has to return without throwing.
        new DispatchHandler(null, "ignored", 5L).dispatchCall(metrics);
        MediaLoadInfo load = new MediaLoadInfo();
        load.dataType = 4;
        // The load info reaches the metrics, which keep its dataType of 4.
        new DispatchHandler(null, null, load, null, false).dispatchCall(metrics);
        assertEquals(4, metrics.lastLoadDataType);
    }

    @Test
    public void channelResultsGoToTheRecordHandlerThatKindSelects() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // Kinds 28 and 29 choose between the two result-handler interfaces, and each result
        // reaches only its own list.
        new DispatchHandler((com.llfbandit.record.methodcall.FirstResultHandler) first::add, 28).onChannelResult("a");
        new DispatchHandler((com.llfbandit.record.methodcall.SecondResultHandler) second::add, 29).onChannelResult("b");
        assertEquals(Arrays.asList("a"), first);
        assertEquals(Arrays.asList("b"), second);
    }

    @Test
    public void onlyTheFirstPermissionResultAnswers() {
        HealthPermissionSession session = new HealthPermissionSession();
        session.pendingResult = new ReplyingResult();
        DispatchHandler handler = new DispatchHandler(session, 0);
        handler.onPermissionsResult(new HashSet<>(Arrays.asList("READ_STEPS")));
        // A non-empty granted set answers TRUE. The later empty set leaves that answer in place,
        // so only the first result answers.
        assertEquals(Boolean.TRUE, session.pendingResult.value);
        handler.onPermissionsResult(Collections.emptySet());
        assertEquals(Boolean.TRUE, session.pendingResult.value);

        HealthPermissionSession refused = new HealthPermissionSession();
        refused.pendingResult = new ReplyingResult();
        new DispatchHandler(refused, 0).onPermissionsResult(Collections.emptySet());
        // An empty granted set answers FALSE.
        assertEquals(Boolean.FALSE, refused.pendingResult.value);

        HealthPermissionSession unanswered = new HealthPermissionSession();
        new DispatchHandler(unanswered, 0).onPermissionsResult(Collections.emptySet());
        // With no pending result there is nothing to answer, yet the session is still marked
        // handled.
        assertTrue(unanswered.permissionResultHandled);
    }

    @Test
    public void getWithKind13ReturnsTheComponentHolder() {
        ComponentHolder holder = new ComponentHolder();
        // With kind 13, get returns its target itself.
        assertSame(holder, new DispatchHandler(holder, 13).get());
    }

    @Test
    public void keyEventReplyCompletesTheCallbackWithHandled() throws Exception {
        List<Boolean> completed = new ArrayList<>();
        KeyEventReplyContext context = new KeyEventReplyContext();
        context.callback = (input.KeyHandledCallback) completed::add;
        DispatchHandler handler = new DispatchHandler(context, 0);
        handler.onKeyEventHandled(new JSONObject("{\"handled\":true}"));
        handler.onKeyEventHandled(null);
        handler.onKeyEventHandled(new JSONObject("{}"));
        // handled:true completes the callback with true. A null reply and a reply without the key
        // both complete it with false.
        assertEquals(Arrays.asList(true, false, false), completed);
    }
}
