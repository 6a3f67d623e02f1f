package app.widget.bridge;

import java.util.concurrent.Executor;

import camerainternal.CameraRegistry;

/** The camera system: its registry of cameras, its executor and whether it is initialised. */
public final class CameraSystem {
    public final InitTracker initTracker = new InitTracker();
    public final CameraRegistry cameraRegistry;
    public final Executor executor;

    public CameraSystem(CameraRegistry cameraRegistry, Executor executor) {
        this.cameraRegistry = cameraRegistry;
        this.executor = executor;
    }

    public static final class InitTracker {
        public volatile boolean initialized = true;

        public void reset() {
            initialized = false;
        }
    }
}
