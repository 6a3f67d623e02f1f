package app.widget.bridge;

/** One image taken from a camera image reader. */
public class CameraImage {
}
