// The scene camera and draw target. Between beginDraw and endDraw, SpriteSet draws go to
// SpriteSet.pixels for the current region; otherwise to GameCanvas.graphics, offset by the view.
public final class Camera {
    // World position of the view's top-left corner
    public short translateX, translateY;
    // View size (also the scroll buffer size)
    public int viewWidth, viewHeight;
    // Facing hint 0-3, set when the player turns
    public int facing;

    // Followed entity; snap = keep it exactly centred, otherwise ease toward it
    public Entity target;
    public boolean snap;

    // Pixel-buffer pass: on between beginDraw and endDraw
    public boolean buffered;
    // Current region: world origin, size, position in the scroll buffer
    public int regionX, regionY, regionWidth, regionHeight, bufferX, bufferY;

    public Camera() {
        // Falls back to 176x220 when GameCanvas has no positive screen size.
        viewWidth = GameCanvas.screenWidth > 0 ? GameCanvas.screenWidth : 176;
        viewHeight = GameCanvas.screenHeight > 0 ? GameCanvas.screenHeight : 220;
    }

    // Back to the start state for a new level
    public void reset() {
        target = null;
        snap = true;
        translateX = 0;
        translateY = 0;
        facing = 0;
        buffered = false;
    }

    // Follow e; snap jumps at once and then keeps e centred, otherwise update() eases to it
    public void follow(Entity e, boolean snap) {
        target = e;
        this.snap = snap;
        if (snap) {
            // Half the view on each side: e at x 300 in a 176-wide view gives translateX 212.
            translateX = (short)(e.x - (viewWidth >> 1));
            translateY = (short)(e.y - (viewHeight >> 1));
        }
    }

    // Move toward the followed entity. Easing ends exactly on the centred position.
    public void update(int dt) {
        if (target == null) {
            return;
        }
        int goalX = target.x - (viewWidth >> 1);
        int goalY = target.y - (viewHeight >> 1);
        if (snap) {
            translateX = (short)goalX;
            translateY = (short)goalY;
            return;
        }
        // Each axis eases on its own, so a diagonal move can finish on one axis first.
        translateX = (short)(translateX + step(goalX - translateX, dt));
        translateY = (short)(translateY + step(goalY - translateY, dt));
    }

    // Part of the distance d covered in dt ms: about a fifth per 50 ms, at least 1, never past d
    private static int step(int d, int dt) {
        if (d == 0) {
            return 0;
        }
        // With dt 50 this is about a fifth of d: d 100 gives a step of 19.
        int s = d * dt / 256;
        if (s == 0) {
            // Integer division rounds small distances to 0, and the minimum step of 1 keeps the
            // camera from stopping short of the goal.
            s = d > 0 ? 1 : -1;
        }
        // A dt above 256 would give a step longer than d. Clamping makes the camera land exactly
        // on the goal instead of overshooting.
        if (d > 0 ? s > d : s < d) {
            s = d;
        }
        return s;
    }

    // Start the pixel-buffer pass
    public void beginDraw() {
        buffered = true;
    }

    // End it: later draws go to the screen
    public void endDraw() {
        buffered = false;
    }

    // Select the world region that SpriteSet.pixels holds (stride = w)
    public void setRegion(short worldX, short worldY, short w, short h, short bufX, short bufY) {
        regionX = worldX;
        regionY = worldY;
        regionWidth = w;
        regionHeight = h;
        bufferX = bufX;
        bufferY = bufY;
    }
}
