import javax.microedition.io.ConnectionNotFoundException;

/**
 * Asks the host to open the support URL (the JAD's URL-SUPPORT). It runs on its own thread,
 * so the key handler that starts it returns at once. A null or empty URL does nothing.
 */
final class SupportLinkTask implements Runnable {
    private final String url;

    SupportLinkTask(String url) {
        this.url = url;
    }

    public final void run() {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            GameScreen.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            GameScreen.logMessage("cannot open " + url);
        }
    }
}
