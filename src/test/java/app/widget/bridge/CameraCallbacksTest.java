/*
 * Robolectric tests that drive DispatchHandler the way the camera callbacks reach it: each case
 * builds a target, wraps it with a kind number, calls one callback and checks the target's state.
 * The reader helper turns a fixed list of images into a reader that hands them out in order.
 * HeldExecutor queues tasks so a test can check state before and after they run.
 */
package app.widget.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import camera2.SessionConfigUpdater;
import camera2.ZslController;
import camerainternal.CameraRegistry;
import camerainternal.ImageReaderSource;
import camerainternal.InternalCamera;
import cameracharacteristics.CharacteristicsCompat;
import concurrent.FutureCompleter;
import concurrent.PendingFuture;

/** DispatchHandler called back by the camera library. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallbacksTest {
    /** An image reader holding a queue of images; null once it is empty. */
    private static ImageReaderSource reader(CameraImage... images) {
        ArrayDeque<CameraImage> queue = new ArrayDeque<>(Arrays.asList(images));
        // poll returns null once the queue is empty, which the handler treats as no image
        // available.
        return queue::poll;
    }

    /** An executor that keeps its tasks until the test runs them. */
    private static final class HeldExecutor implements java.util.concurrent.Executor {
        final List<Runnable> tasks = new ArrayList<>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        void runAll() {
            // Iterating over a copy lets a task add to tasks during the run without breaking the
            // loop. The clear then also drops any task added that way.
            new ArrayList<>(tasks).forEach(Runnable::run);
            tasks.clear();
        }
    }

    @Test
    public void imageAvailableForPendingProcessorTakesOneImagePerPendingCount() {
        PendingImageProcessor processor = new PendingImageProcessor();
        processor.pendingCount = 1;
        CameraImage first = new CameraImage();
        CameraImage second = new CameraImage();
        // The call adds one to pendingCount, so 1 becomes 2. Two of the three offered images are
        // taken, the third stays in the reader, and the count falls to 0.
        new DispatchHandler(processor, 2).onImageAvailable(reader(first, second, new CameraImage()));
        assertEquals(Arrays.asList(first, second), processor.images);
        assertEquals(0, processor.pendingCount);

        // An empty reader raises the count to 1, but the first null stops the drain, so nothing is
        // added and the count waits for the next image.
        new DispatchHandler(processor, 2).onImageAvailable(reader());
        assertEquals(1, processor.pendingCount);
        assertEquals(2, processor.images.size());
    }

    @Test
    public void imageAvailableForZslKeepsNewestImagesAndLogsReaderFailures() {
        // After three one-image readers the buffer holds only the newest two. The empty reader
        // adds nothing.
        ZslController zsl = new ZslController(2);
        DispatchHandler handler = new DispatchHandler(zsl, 7);
        CameraImage[] images = {new CameraImage(), new CameraImage(), new CameraImage()};
        for (CameraImage image : images) {
            handler.onImageAvailable(reader(image));
        }
        handler.onImageAvailable(reader());
        assertEquals(Arrays.asList(images[1], images[2]), new ArrayList<>(zsl.imageBuffer.images));

        // A reader that throws leaves the buffer as it was. The failure is logged with the
        // exception's simple name and message.
        handler.onImageAvailable(() -> {
            throw new IllegalStateException("closed");
        });
        assertEquals(2, zsl.imageBuffer.images.size());
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ZslControlImpl").get(0);
        assertEquals("Failed to acquire latest image IllegalStateException = closed", logged.msg);
    }

    @Test
    public void frameGoesToTheTargetCallback() {
        List<CameraFrame> frames = new ArrayList<>();
        CameraFrame frame = new CameraFrame();
        new DispatchHandler((FrameCallback) frames::add, 3).onFrame(frame);
        assertEquals(Arrays.asList(frame), frames);
    }

    @Test
    public void getReadsFlashAvailabilityFromCharacteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The shadow sets the flash key on otherwise empty characteristics, and get reads it back
        // as Boolean.TRUE.
        assertEquals(Boolean.TRUE, new DispatchHandler(new CharacteristicsCompat(characteristics), 4).get());
    }

    @Test
    public void shutdownWithNoCamerasSettlesTheCallerAtOnce() {
        // Runnable::run settles tasks at once, and an empty registry has no camera to release. So
        // the caller's completer is done before shutdownAsync returns, and the init flag is
        // already cleared.
        CameraSystem system = new CameraSystem(new CameraRegistry(), Runnable::run);
        FutureCompleter completer = new FutureCompleter();
        assertEquals("CameraX shutdownInternal", new DispatchHandler(system, 0).shutdownAsync(completer));
        assertFalse(system.initTracker.initialized);
        assertTrue(completer.delegate.isDone());
    }

    @Test
    public void shutdownWithCamerasWaitsForEveryReleaseThenSettlesOnTheSystemExecutor() {
        // Two cameras whose release futures the test completes by hand, plus a held executor, let
        // each stage of deinit be seen in turn.
        CameraRegistry registry = new CameraRegistry();
        PendingFuture[] releases = {new PendingFuture(), new PendingFuture()};
        InternalCamera cameraA = () -> releases[0];
        InternalCamera cameraB = () -> releases[1];
        registry.cameras.put("0", cameraA);
        registry.cameras.put("1", cameraB);
        HeldExecutor executor = new HeldExecutor();
        CameraSystem system = new CameraSystem(registry, executor);
        DispatchHandler handler = new DispatchHandler(system, 0);

        FutureCompleter first = new FutureCompleter();
        FutureCompleter second = new FutureCompleter();
        handler.shutdownAsync(first);
        Object deinit = registry.deinitFuture;
        handler.shutdownAsync(second);
        // A second shutdown while deinit is pending reuses the same deinit future, and both
        // cameras have moved from cameras to releasingCameras.
        assertSame(deinit, registry.deinitFuture);
        assertTrue(registry.cameras.isEmpty());
        assertEquals(2, registry.releasingCameras.size());

        releases[0].complete(null);
        // One release is still outstanding, so nothing has been queued for either caller yet.
        assertTrue(executor.tasks.isEmpty());
        releases[1].complete(null);
        assertTrue(registry.releasingCameras.isEmpty());
        assertEquals(null, registry.deinitFuture);
        // The last release empties releasingCameras and clears deinitFuture. One settle task per
        // shutdownAsync call is queued on the system executor, but none has run yet.
        assertEquals(2, executor.tasks.size());
        assertFalse(first.delegate.isDone());
        executor.runAll();
        assertTrue(first.delegate.isDone());
        assertTrue(second.delegate.isDone());
    }

    @Test
    public void shutdownKind24AppliesTheSessionConfigOnTheUpdaterExecutor() {
        HeldExecutor executor = new HeldExecutor();
        // The updater is built with a held executor and the config it will apply. shutdownAsync
        // returns a label and defers the apply until the executor runs.
        SessionConfigUpdater updater = new SessionConfigUpdater(executor, "config-2");
        FutureCompleter completer = new FutureCompleter();
        assertEquals("updateSessionConfigAsync", new DispatchHandler(updater, 24).shutdownAsync(completer));
        assertEquals(null, updater.appliedConfig);
        executor.runAll();
        assertEquals("config-2", updater.appliedConfig);
        assertTrue(completer.delegate.isDone());
    }

    @Test
    public void shutdownOtherKindsFetchTheCurrentAvailability() throws Exception {
        HeldExecutor executor = new HeldExecutor();
        CameraAvailabilityFetcher fetcher = new CameraAvailabilityFetcher(executor, "OPEN");
        FutureCompleter completer = new FutureCompleter();
        assertEquals("FetchData for CameraAvailability", new DispatchHandler(fetcher, 9).shutdownAsync(completer));
        // The availability changes after the call but before its task runs, and the completer
        // still gets CLOSED. So the value is read when the task runs, not when it is queued.
        fetcher.availability = "CLOSED";
        executor.runAll();
        assertEquals("CLOSED", completer.delegate.get());
    }
}
