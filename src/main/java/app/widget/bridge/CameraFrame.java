package app.widget.bridge;

/** One camera frame handed to a FrameCallback. */
public class CameraFrame {
}
