package app.widget.bridge;

import camerainternal.CameraRegistry;
import camerainternal.InternalCamera;
import concurrent.FutureCompleter;

/**
 * Kind 10 (registry, camera): a camera has been released; once none is left releasing, the
 * registry's deinit completer is settled and cleared. Kind 1 (camera system, completer): deinit is
 * done, so the caller's shutdown completer is settled.
 */
public final class CameraTask implements Runnable {
    private final int kind;
    private final Object first;
    private final Object second;

    public CameraTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 10) {
            CameraRegistry registry = (CameraRegistry) first;
            synchronized (registry.lock) {
                registry.releasingCameras.remove((InternalCamera) second);
                if (registry.releasingCameras.isEmpty() && registry.deinitCompleter != null) {
                    registry.deinitCompleter.set(null);
                    registry.deinitCompleter = null;
                    registry.deinitFuture = null;
                }
            }
        } else {
            ((FutureCompleter) second).set(null);
        }
    }
}
