package yo.app;

/**
 * Answer to a permission request of MainFragment.
 */
public interface PermissionCallback {
    /**
     * granted tells whether the permission that was asked for was given.
     */
    void onResult(boolean granted);
}
