package app.widget.bridge;

/** Receives each camera frame. */
public interface FrameCallback {
    void onFrame(CameraFrame frame);
}
