package app.recorder;

/**
 * Told by the drawer once its set-up task has run on the renderer thread.
 */
public interface DrawerCallback {
    void onReady();
}
