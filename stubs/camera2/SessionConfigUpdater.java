// Stand-in for the camera library's session that applies a new capture configuration on its executor.
package camera2;

import java.util.concurrent.Executor;

public final class SessionConfigUpdater {
    public final Executor executor;
    public Object pendingConfig;
    public Object appliedConfig;

    public SessionConfigUpdater(Executor executor, Object pendingConfig) {
        this.executor = executor;
        this.pendingConfig = pendingConfig;
    }
}
