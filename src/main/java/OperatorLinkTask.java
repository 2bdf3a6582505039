import javax.microedition.io.ConnectionNotFoundException;

/**
 * Asks the host to open the operator's URL (the JAD's URL-OPERATOR). It runs on its own thread,
 * so the key handler that starts it returns at once. A null or empty URL does nothing.
 */
class OperatorLinkTask implements Runnable {
    private final String url;

    OperatorLinkTask(String url) {
        this.url = url;
    }

    public final void run() {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            // This call may wait on the host, which is why it runs off the key handler.
            GameScreen.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // A failure is only logged. The game goes on.
            GameScreen.logMessage("cannot open " + url);
        }
    }
}
