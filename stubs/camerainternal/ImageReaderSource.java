// Stand-in for the camera library's image reader, a device handed in by its caller.
package camerainternal;

import app.widget.bridge.CameraImage;

public interface ImageReaderSource {
    CameraImage acquireLatestImage();
}
