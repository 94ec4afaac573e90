package app.resources;

/**
 * A page that polls for updates: paused when it leaves the screen, resumed when it is shown.
 */
public interface PollListener {
    /**
     * Called when the page leaves the screen.
     */
    void pausePolling();

    void resumePolling();
}
