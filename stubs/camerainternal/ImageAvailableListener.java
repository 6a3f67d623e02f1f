// Stand-in for the camera library's image reader listener.
package camerainternal;

public interface ImageAvailableListener {
    void onImageAvailable(ImageReaderSource imageReader);
}
