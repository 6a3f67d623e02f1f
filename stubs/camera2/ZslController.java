// Stand-in for the camera library's zero-shutter-lag controller and its ring buffer of images.
package camera2;

import java.util.ArrayDeque;

import app.widget.bridge.CameraImage;

public final class ZslController {
    public final RingBuffer imageBuffer;

    public ZslController(int capacity) {
        this.imageBuffer = new RingBuffer(capacity);
    }

    /** Keeps the newest images up to its capacity and drops the oldest. */
    public static final class RingBuffer {
        private final int capacity;
        public final ArrayDeque<CameraImage> images = new ArrayDeque<>();

        public RingBuffer(int capacity) {
            this.capacity = capacity;
        }

        public synchronized void enqueue(CameraImage image) {
            if (images.size() >= capacity) {
                images.removeFirst();
            }
            images.addLast(image);
        }
    }
}
