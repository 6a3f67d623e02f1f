// Stand-in for the camera library's repository of open cameras.
package camerainternal;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import concurrent.FutureCompleter;
import futures.ListenableOperation;

/**
 * Fields only, made public; the library's methods are absent.
 */
public final class CameraRegistry {
    public final Object lock = new Object();
    public final Map<String, InternalCamera> cameras = new LinkedHashMap<>();
    public final Set<InternalCamera> releasingCameras = new HashSet<>();
    public ListenableOperation deinitFuture;
    public FutureCompleter deinitCompleter;
}
