/*
 * A single callback object holds an int kind and an untyped target, and each interface method runs
 * the branch chosen by kind, casting target to the type that branch expects. The largest branch
 * answers platform channel calls. It stores a widget JSON payload and draws a circular main avatar
 * plus per-member avatars into app files, then refreshes widgets. It also hands back queued doses
 * or a pending launch route, each only once. Other methods route camera images, subtitle cues,
 * player listener events, permission results, async shutdown work and key-event replies. Target
 * casts are unchecked, so pairing a kind with the wrong target type fails with ClassCastException
 * only when that callback fires.
 */
package app.widget.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Base64;
import android.util.Log;

import com.medvault.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import camera2.DeinitTag;

import widget.ExecutorProvider;
import widget.WidgetUpdater;

/**
 * Every constructor only records kind and target. Behaviour is fixed by which interface method the
 * caller invokes together with the kind value.
 */
public final class DispatchHandler implements concurrent.CompleterResolver, FrameCallback, camerainternal.ImageAvailableListener, mediautil.ValueConsumer, channel.MessageReply, activityresult.PermissionResultCallback, channel.CallHandler, extractor.SeekTimeConverter, supply.ValueSupplier, mediautil.ListenerEvent, listeners.ValueListener {
    // Selects which of the merged callback bodies runs.
    public final int kind;
    /**
     * Its type depends on kind and on the method invoked. It is never checked before the casts
     * below.
     */
    public final Object target;

    @Override
    public void onMethodCall(channel.PlatformCall call, channel.CallResult result) {
        // The cast happens whatever kind holds, so this method works only when target is the
        // activity.
        MainActivity mainActivity = (MainActivity) this.target;
        String method = call.method;
        switch (method) {
            case "updateAllWidgets":
                String payloadJson = (String) call.argument("payloadJson");
                if (payloadJson == null) {
                    // A missing payload is stored as "{}" so later readers of the preference
                    // always get parseable JSON.
                    payloadJson = "{}";
                }
                String avatarBase64 = (String) call.argument("avatarBase64");
                if (avatarBase64 == null) {
                    // An empty string reaches the blank check below, which deletes any saved
                    // avatar file instead of writing one.
                    avatarBase64 = "";
                }
                Map memberAvatars = (Map) call.argument("memberAvatars");
                if (memberAvatars == null) {
                    // A missing map becomes empty, so the member loop runs zero times.
                    memberAvatars = MapsKt.emptyMap();
                }
                Context applicationContext = mainActivity.getApplicationContext();
                // apply() writes in the background. The same preferences file also holds the
                // pending_doses queue read by consumePendingDoses.
                applicationContext.getSharedPreferences("medvault_widget_prefs", Context.MODE_PRIVATE).edit().putString("payloadJson", payloadJson).apply();
                File avatarFile = new File(applicationContext.getFilesDir(), "medvault_widget_avatar.png");
                // A blank avatar removes the old file so widgets stop showing a stale picture.
                if (StringsKt.isBlank(avatarBase64)) {
                    if (avatarFile.exists()) {
                        avatarFile.delete();
                    }
                } else {
                    // Any exception from Base64 decoding or file writing is swallowed here, so a
                    // bad avatar never stops the call from reporting success.
                    try {
                        byte[] avatarBytes = Base64.decode(avatarBase64, Base64.DEFAULT);
                        Bitmap decodedAvatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                        // decodeByteArray gives null for bytes that are not an image; then nothing
                        // is written and any earlier file is kept.
                        if (decodedAvatar != null) {
                            // Scaled to 140x140 to match the canvas exactly, so the shader maps
                            // the image one-to-one onto it.
                            Bitmap scaledAvatar = Bitmap.createScaledBitmap(decodedAvatar, 140, 140, true);
                            Bitmap circularAvatar = Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(circularAvatar);
                            // For a 140 px bitmap the centre and radius are both 70.
                            float radius = 140 / 2.0f;
                            Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            backdropPaint.setColor(Color.parseColor("#7EEAD6"));
                            backdropPaint.setStyle(Paint.Style.FILL);
                            // A full 70-radius circle in the parsed colour is drawn first as a
                            // backdrop. Corners outside it stay transparent because ARGB_8888
                            // starts cleared.
                            canvas.drawCircle(radius, radius, radius, backdropPaint);
                            Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            imagePaint.setShader(new BitmapShader(scaledAvatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                            // The image fills a 65.5-radius circle over the backdrop, leaving a
                            // 4.5 px coloured ring around it.
                            canvas.drawCircle(radius, radius, radius - 4.5f, imagePaint);
                            FileOutputStream avatarOut = new FileOutputStream(avatarFile);
                            try {
                                // If compress throws, closeFinally closes the stream with that
                                // throwable and it is rethrown into the outer catch.
                                circularAvatar.compress(Bitmap.CompressFormat.PNG, 92, avatarOut);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(avatarOut, th);
                                throw th;
                            }
                            avatarOut.close();
                            // Recycling runs only after a successful close and frees the three
                            // bitmaps' pixel memory; on an exception they are left to the
                            // collector.
                            decodedAvatar.recycle();
                            scaledAvatar.recycle();
                            circularAvatar.recycle();
                        }
                    } catch (Exception ignored) {
                    }
                }
                for (Map.Entry entry : (Set<Map.Entry>) memberAvatars.entrySet()) {
                    // Keys and values are cast to String outside any try block, so a non-string
                    // entry throws out of onMethodCall before the refresh and reply.
                    String memberKey = (String) entry.getKey();
                    String memberAvatar = (String) entry.getValue();
                    Pattern unsafeChars = Pattern.compile("[^a-zA-Z0-9_-]");
                    Objects.requireNonNull(memberKey);
                    // Every character other than letters, digits, underscore and hyphen becomes an
                    // underscore, e.g. "a.b/c" gives "a_b_c". The name never holds a path
                    // separator, but distinct keys can map to the same file.
                    String safeName = unsafeChars.matcher(memberKey).replaceAll("_");
                    // The file name is built from the prefix, the sanitized key and the extension.
                    File memberAvatarFile = new File(applicationContext.getFilesDir(), "member_av_" + safeName + ".png");
                    // Blank values delete that member's file, mirroring the main avatar rule.
                    if (StringsKt.isBlank(memberAvatar)) {
                        if (memberAvatarFile.exists()) {
                            memberAvatarFile.delete();
                        }
                    } else {
                        try {
                            byte[] memberBytes = Base64.decode(memberAvatar, Base64.DEFAULT);
                            Bitmap decodedMember = BitmapFactory.decodeByteArray(memberBytes, 0, memberBytes.length);
                            if (decodedMember != null) {
                                // Member avatars are only scaled to 96x96, with no circular mask
                                // or ring.
                                Bitmap scaledMember = Bitmap.createScaledBitmap(decodedMember, 96, 96, true);
                                FileOutputStream memberOut = new FileOutputStream(memberAvatarFile);
                                try {
                                    scaledMember.compress(Bitmap.CompressFormat.PNG, 90, memberOut);
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(memberOut, th);
                                    throw th;
                                }
                                memberOut.close();
                                decodedMember.recycle();
                                scaledMember.recycle();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Runs after all files and the payload are saved, so refreshed widgets can pick up
                // the new data.
                WidgetUpdater.updateAllWidgets(applicationContext);
                result.success(Boolean.TRUE);
                return;
            // Read-then-reset queue: the stored JSON list is returned and replaced with "[]", so
            // each queued entry is delivered once.
            case "consumePendingDoses":
                Context applicationContext2 = mainActivity.getApplicationContext();
                SharedPreferences sharedPreferences = applicationContext2.getSharedPreferences("medvault_widget_prefs", Context.MODE_PRIVATE);
                String storedDoses = sharedPreferences.getString("pending_doses", "[]");
                // A null stored value is reported as an empty list rather than null.
                String pendingDoses = storedDoses == null ? "[]" : storedDoses;
                sharedPreferences.edit().putString("pending_doses", "[]").apply();
                result.success(pendingDoses);
                return;
            case "consumeLaunchRoute":
                // Read-and-clear: a second call before a new route is set returns null.
                String launchRoute = mainActivity.pendingLaunchRoute;
                mainActivity.pendingLaunchRoute = null;
                result.success(launchRoute);
                return;
            // Unknown method names get notImplemented rather than an error.
            default:
                result.notImplemented();
                return;
        }
    }

    @Override
    public long computeFrameTime(long timeUs) {
        // Maps a time in microseconds to a sample index clamped to the valid range.
        extractor.StreamMetadata metadata = (extractor.StreamMetadata) this.target;
        // E.g. sampleRate 44100 and timeUs 500000 give 22050. With totalSamples 10000 the result
        // is clamped to 9999, and negative times clamp to 0.
        return mediautil.Numbers.clamp((metadata.sampleRate * timeUs) / 1000000, 0L, metadata.totalSamples - 1);
    }

    @Override
    public void onImageAvailable(camerainternal.ImageReaderSource imageReader) {
        switch (this.kind) {
            // The counter rises under the processor's lock, but handleImages runs outside it so
            // the lock is not held during processing.
            case 2:
                PendingImageProcessor processor = (PendingImageProcessor) this.target;
                synchronized (processor.lock) {
                    processor.pendingCount++;
                }
                processor.handleImages(imageReader);
                return;
            default:
                // Only the newest image is taken; a null result means none was ready and nothing
                // is queued.
                camera2.ZslController zslController = (camera2.ZslController) this.target;
                Objects.requireNonNull(zslController);
                try {
                    CameraImage latestImage = imageReader.acquireLatestImage();
                    if (latestImage != null) {
                        zslController.imageBuffer.enqueue(latestImage);
                        return;
                    }
                    return;
                } catch (IllegalStateException e) {
                    CameraLogger.log("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
                    return;
                }
        }
    }

    @Override
    public void accept(Object obj) {
        switch (this.kind) {
            // Every encoded cue sample is kept in pending, whether or not it is emitted now.
            case 5:
                subtitle.CueCollector collector = (subtitle.CueCollector) this.target;
                subtitle.TimedCues timedCues = (subtitle.TimedCues) obj;
                subtitle.CueSample sample = new subtitle.CueSample(timedCues.startTimeUs, encoding.CueEncoder.encode(timedCues.cues, timedCues.durationUs));
                collector.pending.add(sample);
                long outputStartTimeUs = collector.outputStartTimeUs;
                // The sample is emitted when outputStartTimeUs holds this sentinel or the cue
                // starts at or after it; earlier cues stay only in pending.
                if (outputStartTimeUs == -9223372036854775807L || timedCues.startTimeUs >= outputStartTimeUs) {
                    collector.emit(sample);
                    return;
                }
                return;
            // Other kinds pass the cues unchanged to the sink held as target.
            default:
                ((textoutput.CueSink) this.target).consume((subtitle.TimedCues) obj);
                return;
        }
    }

    @Override
    public void dispatchCall(Object obj) {
        // Here obj is the listener and target the event payload; each kind selects a different
        // notification.
        switch (this.kind) {
            case 14:
                ((media.PlayerListener) obj).onDetailsChanged((media.MediaDetails) this.target);
                return;
            case 15:
                ((media.PlayerListener) obj).onAudioSettingsChanged((media.AudioSettings) this.target);
                return;
            case 16:
                ((media.PlayerListener) obj).onCaptions((text.CaptionGroup) this.target);
                return;
            case 17:
                ((media.PlayerListener) obj).onDetailsChanged(((player.PlayerHolder) this.target).player.mediaDetails);
                return;
            case 18:
                ((media.PlayerListener) obj).onPlaybackSettingsChanged((media.PlaybackSettings) this.target);
                return;
            case 19:
                player.FrameCounters counters = (player.FrameCounters) this.target;
                analytics.MetricsCollector metricsCollector = (analytics.MetricsCollector) obj;
                // Counts add up over successive calls, so totals grow with each dispatched event.
                metricsCollector.droppedTotal += counters.droppedCount;
                metricsCollector.skippedTotal += counters.skippedCount;
                return;
            // Only the latest error is kept; each dispatch overwrites the one before.
            case 20:
                ((analytics.MetricsCollector) obj).pendingError = (media.PlayerError) this.target;
                return;
            // This branch only touches the listener, which throws if it is null.
            case 21:
                ((analytics.PlaybackAnalyticsListener) obj).getClass();
                return;
            // Reached by kind 22 from the load-event constructor; it records the load's data type
            // on the collector.
            default:
                source.MediaLoadInfo loadInfo = (source.MediaLoadInfo) this.target;
                analytics.MetricsCollector loadCollector = (analytics.MetricsCollector) obj;
                loadCollector.lastLoadDataType = loadInfo.dataType;
                return;
        }
    }

    @Override
    public void onFrame(CameraFrame frame) {
        ((FrameCallback) this.target).onFrame(frame);
    }

    @Override
    public void onChannelResult(Object obj) {
        // Only kind 28 selects the first handler type; any other kind casts target to the second.
        switch (this.kind) {
            case 28:
                ((com.llfbandit.record.methodcall.FirstResultHandler) this.target).onResult(obj);
                return;
            default:
                ((com.llfbandit.record.methodcall.SecondResultHandler) this.target).onResult(obj);
                return;
        }
    }

    @Override
    public void onPermissionsResult(Object obj) {
        health.HealthPermissionSession session = (health.HealthPermissionSession) this.target;
        Set<String> grantedPermissions = (Set) obj;
        Objects.requireNonNull(grantedPermissions);
        // The flag lets only the first result reply, so duplicate callbacks are ignored.
        if (session.permissionResultHandled) {
            return;
        }
        // An empty granted set counts as refusal and replies false; any non-empty set replies
        // true.
        if (grantedPermissions.isEmpty()) {
            messaging.ReplyingResult pendingResult = session.pendingResult;
            // With no pending result the outcome is only logged.
            if (pendingResult != null) {
                pendingResult.success(Boolean.FALSE);
            }
            Log.i("FLUTTER_HEALTH", "Health Connect permissions were not granted! Make sure to declare the required permissions in the AndroidManifest.xml file.");
        } else {
            messaging.ReplyingResult pendingResult = session.pendingResult;
            if (pendingResult != null) {
                pendingResult.success(Boolean.TRUE);
            }
            Log.i("FLUTTER_HEALTH", grantedPermissions.size() + " Health Connect permissions were granted!");
            Log.i("FLUTTER_HEALTH", "Permissions granted: " + grantedPermissions);
        }
        // Set after either branch so even a refusal closes the session to later results.
        session.permissionResultHandled = true;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            // Kind 13 returns the target itself; other kinds query the target for flash
            // availability.
            case 13:
                return (player.ComponentHolder) this.target;
            default:
                return ((cameracharacteristics.CharacteristicsCompat) this.target).query(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
    }

    @Override
    public Object shutdownAsync(concurrent.FutureCompleter completer) {
        // Each branch schedules work that later finishes the given completer and returns a label
        // for the future it completes.
        switch (this.kind) {
            case 0:
                CameraSystem cameraSystem = (CameraSystem) this.target;
                // The init tracker is reset before the registry is torn down.
                cameraSystem.initTracker.reset();
                camerainternal.CameraRegistry registry = cameraSystem.cameraRegistry;
                futures.ListenableOperation deinitFuture;
                // Under the registry lock, either an existing deinit future is reused or release
                // of all cameras starts.
                synchronized (registry.lock) {
                    boolean empty = registry.cameras.isEmpty();
                    deinitFuture = registry.deinitFuture;
                    if (empty) {
                        if (deinitFuture == null) {
                            // No cameras and nothing pending: a completed future is used so
                            // shutdown proceeds at once.
                            deinitFuture = futureutils.CompletedFuture.NULL_RESULT;
                        }
                    } else {
                        // One deinit future is created and stored so repeated shutdowns while
                        // cameras release share it.
                        if (deinitFuture == null) {
                            concurrent.FutureCompleter deinitCompleter = new concurrent.FutureCompleter();
                            deinitCompleter.delegate = new concurrent.PendingFuture();
                            concurrent.CompleterFuture completerFuture = new concurrent.CompleterFuture(deinitCompleter);
                            deinitFuture = completerFuture;
                            deinitCompleter.future = completerFuture;
                            deinitCompleter.tag = DeinitTag.class;
                            try {
                                // Re-entering the same monitor is allowed because Java locks are
                                // reentrant.
                                synchronized (registry.lock) {
                                    registry.deinitCompleter = deinitCompleter;
                                }
                                deinitCompleter.tag = "CameraRepository-deinit";
                            } catch (Exception e) {
                                // A failure while storing the completer fails the deinit future
                                // instead of escaping.
                                completerFuture.setFailure(e);
                            }
                            registry.deinitFuture = completerFuture;
                        }
                        // Cameras are copied to the releasing set before release, and each release
                        // future runs a kind-10 task on the direct executor when done.
                        registry.releasingCameras.addAll(registry.cameras.values());
                        for (camerainternal.InternalCamera camera : (Collection<camerainternal.InternalCamera>) registry.cameras.values()) {
                            futures.ListenableOperation releaseFuture = camera.release();
                            CameraTask releaseTask = new CameraTask(10, registry, camera);
                            releaseFuture.addListener(ExecutorProvider.directExecutor(), releaseTask);
                        }
                        // Clearing the map makes a later shutdown see an empty registry and reuse
                        // the stored deinit future.
                        registry.cameras.clear();
                    }
                }
                CameraTask shutdownTask = new CameraTask(1, cameraSystem, completer);
                // The kind-1 task holding the caller's completer runs on the system executor only
                // after deinit finishes.
                deinitFuture.addListener(cameraSystem.executor, shutdownTask);
                return "CameraX shutdownInternal";
            case 24:
                camera2.SessionConfigUpdater updater = (camera2.SessionConfigUpdater) this.target;
                // The session update runs on the updater's executor, which completes the
                // completer.
                updater.executor.execute(new tasks.CompleterTask(1, updater, completer));
                return "updateSessionConfigAsync";
            default:
                CameraAvailabilityFetcher fetcher = (CameraAvailabilityFetcher) this.target;
                fetcher.executor.execute(new tasks.CompleterTask(6, fetcher, completer));
                return "FetchData for CameraAvailability";
        }
    }

    @Override
    public void onKeyEventHandled(Object obj) {
        // A null reply or unreadable JSON counts as not handled, so the callback always completes.
        keyboard.KeyEventReplyContext replyContext = (keyboard.KeyEventReplyContext) this.target;
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((input.KeyHandledCallback) replyContext.callback).complete(handled);
    }

    public DispatchHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only loadInfo is kept; kind 22 routes dispatchCall to its default branch.
     */
    public DispatchHandler(analytics.EventTime eventTime, source.LoadEventDetails loadEvent, source.MediaLoadInfo loadInfo, IOException error, boolean wasCanceled) {
        this.kind = 22;
        this.target = loadInfo;
    }

    /**
     * The event time is ignored; target and kind are stored as given.
     */
    public DispatchHandler(analytics.EventTime eventTime, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The event time and extra are ignored and kind is fixed at 21.
     */
    public DispatchHandler(analytics.EventTime eventTime, Object target, long extra) {
        this.kind = 21;
        this.target = target;
    }
}
