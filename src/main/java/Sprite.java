/**
 * Plays the animations of one Renderer at a screen position. Starts in animation 0, aframe 0,
 * looping forever.
 */
public class Sprite {
    Renderer renderer;
    int posX;
    int posY;
    /** Current aframe within the current animation. */
    int frameIndex;
    /** Position and frame size of the last draw. */
    int originX;
    int originY;
    int width;
    int height;
    private int anim;
    // Plays left: -1 forever, 0 stopped on the last aframe.
    private int loops = -1;
    private int time;

    /**
     * r may be null; such a sprite draws nothing.
     */
    Sprite(Renderer r, int x, int y) {
	renderer = r;
	posX = x;
	posY = y;
    }

    /**
     * Number of aframes in the current animation, 0 without a renderer.
     */
    int frameCount() {
	return renderer == null ? 0 : renderer.frameCount(anim);
    }

    /**
     * Starts animation anim, played loops times (-1 forever). It is not restarted while it is
     * still playing.
     */
    void setState(int anim, int loops) {
	// Calling this again with the playing animation leaves it running. Once the animation has
	// stopped (loops 0), the same one starts again.
	if (anim == this.anim && this.loops != 0) {
	    return;
	}
	this.anim = anim;
	// A loop count of 0 is taken as 1, so a new animation never starts stopped.
	this.loops = loops != 0 ? loops : 1;
	frameIndex = 0;
	time = 0;
    }

    void setSequence(int anim, int loops) {
	setState(anim, loops);
    }

    /**
     * Advances the clock by dt ms and steps through the aframes by their durations. A duration of
     * 0 or less holds its aframe.
     */
    void advance(int dt) {
	int n = frameCount();
	if (n == 0 || loops == 0) {
	    return;
	}
	// Restarts at aframe 0 if the index is past the animation's end.
	if (frameIndex >= n) {
	    frameIndex = 0;
	}
	time += dt;
	short[] a = renderer.anims[anim];
	// An aframe with a duration of 0 or less holds, which also ends this loop. Example: durations
	// of 100 and dt 250 step two aframes and keep 50.
	while (a[frameIndex * 4 + 1] > 0 && time >= a[frameIndex * 4 + 1]) {
	    time -= a[frameIndex * 4 + 1];
	    if (frameIndex + 1 < n) {
		frameIndex++;
	    } else if (loops < 0 || --loops > 0) {
		frameIndex = 0;
	    } else {
		time = 0;
		return;
	    }
	}
    }

    void tick(int dt) {
	advance(dt);
    }

    /**
     * Draws the current aframe at (posX, posY) on GameScreen.backBuffer with the renderer's palette.
     */
    void draw() {
	if (renderer == null) {
	    return;
	}
	originX = posX;
	originY = posY;
	// Past the last aframe nothing is drawn and the size is 0.
	if (frameIndex >= frameCount()) {
	    width = height = 0;
	    return;
	}
	short[] a = renderer.anims[anim];
	int f = a[frameIndex * 4];
	renderer.drawFrame(GameScreen.backBuffer, f, posX + a[frameIndex * 4 + 2], posY + a[frameIndex * 4 + 3], 0, 0, 0);
	width = renderer.getWidth(f);
	height = renderer.getHeight(f);
    }

    void redraw() {
	draw();
    }

    int getRotation() {
	return 0;
    }
}
