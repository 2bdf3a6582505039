/**
 * Asks the host to open the support URL (the JAD's URL-SUPPORT), as OperatorLinkTask does.
 */
final class SupportLinkTask extends OperatorLinkTask {
    SupportLinkTask(String url) {
        // Inherits run: a null or empty URL does nothing, and a failure is only logged.
        super(url);
    }
}
