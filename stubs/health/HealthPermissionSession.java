// Stand-in for the health plug-in's permission request state.
package health;

import messaging.ReplyingResult;

public final class HealthPermissionSession {
    public boolean permissionResultHandled;
    public ReplyingResult pendingResult;
}
