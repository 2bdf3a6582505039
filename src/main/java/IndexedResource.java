/**
 * A Renderer that records its SpriteFactory cache slot, which the release methods use to find its
 * reference count.
 */
public final class IndexedResource extends Renderer {
    int resourceIndex;
}
