// Stand-in for the activity-result callback that receives a permission request's outcome.
package activityresult;

public interface PermissionResultCallback {
    void onPermissionsResult(Object result);
}
