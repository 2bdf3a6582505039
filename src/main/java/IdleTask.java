/**
 * A Runnable whose constructor ignores its screen and whose run does nothing.
 */
final class IdleTask implements Runnable {
    IdleTask(GameScreen screen) {}

    public final void run() {
    }
}
