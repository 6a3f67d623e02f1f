// Stand-in for the camera library's camera, a device handed in by whoever opens it.
package camerainternal;

import futures.ListenableOperation;

public interface InternalCamera {
    ListenableOperation release();
}
