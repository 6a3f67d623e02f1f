// Stand-in for the camera library's task that settles a completer: kind 1 applies a session
// updater's pending configuration, kind 6 hands on a fetcher's current camera availability.
package tasks;

import app.widget.bridge.CameraAvailabilityFetcher;
import camera2.SessionConfigUpdater;
import concurrent.FutureCompleter;

public final class CompleterTask implements Runnable {
    private final int kind;
    private final Object target;
    private final FutureCompleter completer;

    public CompleterTask(int kind, Object target, FutureCompleter completer) {
        this.kind = kind;
        this.target = target;
        this.completer = completer;
    }

    @Override
    public void run() {
        if (kind == 1) {
            SessionConfigUpdater updater = (SessionConfigUpdater) target;
            updater.appliedConfig = updater.pendingConfig;
            completer.set(null);
        } else {
            completer.set(((CameraAvailabilityFetcher) target).availability);
        }
    }
}
