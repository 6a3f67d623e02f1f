// Stand-in for the camera library's listenable future.
package futures;

import java.util.concurrent.Executor;

public interface ListenableOperation {
    void addListener(Executor executor, Runnable listener);
}
