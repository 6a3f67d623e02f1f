package app.widget.bridge;

import java.util.concurrent.Executor;

/** Hands the current camera availability to whoever asks, on its executor. */
public final class CameraAvailabilityFetcher {
    public final Executor executor;
    public volatile Object availability;

    public CameraAvailabilityFetcher(Executor executor, Object availability) {
        this.executor = executor;
        this.availability = availability;
    }
}
