/*
 * Drains the reader under lock, taking one image per pending count and appending it to images. A
 * null image ends the drain early and keeps the remaining count for a later call.
 */
package app.widget.bridge;

import java.util.ArrayList;
import java.util.List;

import camerainternal.ImageReaderSource;

/** Takes the images that were announced as available, one per pending count. */
public final class PendingImageProcessor {
    public final Object lock = new Object();
    public int pendingCount;
    public final List<CameraImage> images = new ArrayList<>();

    public void handleImages(ImageReaderSource imageReader) {
        synchronized (lock) {
            while (pendingCount > 0) {
                CameraImage image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                pendingCount--;
                images.add(image);
            }
        }
    }
}
