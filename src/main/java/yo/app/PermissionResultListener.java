package yo.app;

/**
 * Told by the app controller when the location permission request it waits for is answered.
 */
public interface PermissionResultListener {
    /**
     * Only listeners still registered when the answer arrives hear it.
     */
    void onResult(boolean granted);
}
