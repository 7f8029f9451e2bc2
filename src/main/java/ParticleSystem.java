/**
 * Animates a fixed pool of 48 particles held in parallel arrays. A slot is free when its life is 0
 * or less, and a new particle is dropped when no slot is free. The trail emitter, started by
 * startTrail and driven by updateTrail, sweeps its origin and releases rising particles on each
 * forward sweep. The smoke emitter, started by startSmoke and driven by updateSmoke, releases
 * rising puffs every 100 time units, while spawn and burst place particles directly. update ages
 * and moves live particles, and draw renders them only on screens 2 and 18, all with the single
 * shared style.
 */
public final class ParticleSystem
{
    /**
     * Time since startTrail. updateTrail stops doing anything once this passes 600.
     */
    public int elapsed;
    public int spawnTimer;
    /**
     * For the trail, swing is a sweep in 1/64 pixels that bounces between 0 and 1280. For smoke,
     * it is a pixel sway between 0 and 4, stepped by swingSpeed on each call.
     */
    public int swingSpeed;
    public int swing;
    public int originX;
    public int originY;
    // per-particle state, positions and velocities in 1/64 pixel units
    public int[] posX = new int[48];
    public int[] posY = new int[48];
    public int[] velX = new int[48];
    public int[] velY = new int[48];
    public int[] life = new int[48];
    public int style;

    public final void startSmoke() {
        clear();
        swingSpeed = 1;
        swing = 0;
        elapsed = 0;
    }

    public final void startTrail(int x, int y) {
        clear();
        swingSpeed = -160;
        // The trail origin is kept in 1/64 pixels, whereas emitSmoke treats originX and originY as
        // whole pixels and shifts the sum itself.
        originX = x << 6;
        originY = y << 6;
        swing = 0;
        spawnTimer = 0;
        elapsed = 0;
    }

    private void emitTrail(short style) {
        int slot;
        for (slot = 0; slot < 48 && life[slot] > 0; slot++) {}
        if (slot == 48) {
            return;
        }
        // Lifetime shrinks as the trail ages. With jitter 200 and elapsed 300, a particle gets 200
        // + 600 - 300 = 500.
        int jitter = 600 - GameCanvas.randomInt(0, 600);
        int lifetime = jitter + 600 - elapsed;
        int dx = 5 - GameCanvas.randomInt(0, 10);
        int px = originX + swing + (dx << 6);
        int dy = 5 - GameCanvas.randomInt(0, 10);
        int py = originY + (dy << 6);
        life[slot] = lifetime;
        posX[slot] = px;
        posY[slot] = py;
        velX[slot] = 0;
        velY[slot] = -100;
        this.style = style;
    }

    public final void updateTrail(short style, int dt) {
        if (elapsed > 600) {
            return;
        }
        // Example: dt 64 gives step 6, and with swingSpeed 110 delta is 660. The origin rises only
        // on the forward sweep, by 330 outside swing 256 to 768 and by 1320 inside that range. A
        // dt below 11 gives step 0, so the sweep does not move.
        int step = 6 * dt >> 6;
        int delta = step * swingSpeed;
        swing += delta;
        if (delta > 0) {
            if (swing < 256 || swing >= 768) {
                originY -= delta >> 1;
            } else {
                originY -= delta << 1;
            }
        }
        // At each end the sweep reverses, returning at -160 and going forward again at 110.
        // Particles are emitted at most every 16 time units, and only while the sweep moves
        // forward.
        if (swing > 1280) {
            swing = 1280;
            swingSpeed = -160;
        } else if (swing < 0) {
            swing = 0;
            swingSpeed = 110;
        }
        spawnTimer += dt;
        elapsed += dt;
        if (spawnTimer >= 16 && swingSpeed > 0) {
            spawnTimer = 0;
            emitTrail(style);
        }
    }

    public final void update(int dt) {
        for (int n = 0; n < 48; n++) {
            if (life[n] > 0) {
                // Each step moves a particle by velocity times dt divided by 64, in integer steps.
                // A particle with zero velocity only ages.
                life[n] -= dt;
                if (velX[n] != 0) {
                    posX[n] += velX[n] * dt >> 6;
                }
                if (velY[n] != 0) {
                    posY[n] += velY[n] * dt >> 6;
                }
            }
        }
    }

    public final void draw(Camera renderer) {
        if (GameCanvas.screen != 2 && GameCanvas.screen != 18) {
            return;
        }
        SpriteSet sheet = GameCanvas.spriteSheets[2];
        for (int n = 0; n < 48; n++) {
            if (life[n] > 0) {
                int frame;
                // Frames count down as life runs out. Life 100 gives frame 6, and any life of 208
                // or more is capped at frame 12.
                if ((frame = life[n] >> 4) > 12) {
                    frame = 12;
                }
                sheet.drawSequence(1, frame, posX[n] >> 6, posY[n] >> 6, style, renderer);
            }
        }
    }

    public final void clear() {
        for (int n = 0; n < 48; n++) {
            life[n] = 0;
        }
    }

    public final void updateSmoke(int dt) {
        swing += swingSpeed;
        if (swing > 4) {
            swing = 4;
            swingSpeed = -1;
        } else if (swing < 0) {
            swing = 0;
            swingSpeed = 1;
        }
        spawnTimer += dt;
        if (spawnTimer >= 100) {
            spawnTimer = 0;
            emitSmoke();
        }
    }

    private void emitSmoke() {
        int slot;
        for (slot = 0; slot < 48 && life[slot] > 0; slot++) {}
        if (slot == 48) {
            return;
        }
        // Life falls roughly between 350 and 1050. The whole sum is shifted, so originX, originY
        // and swing are taken as pixels here.
        int jitter = 350 - GameCanvas.randomInt(0, 700);
        life[slot] = 700 + jitter;
        int dx = 5 - GameCanvas.randomInt(0, 10);
        posX[slot] = originX + swing - 6 + dx << 6;
        int dy = 5 - GameCanvas.randomInt(0, 10);
        posY[slot] = originY - 13 + dy << 6;
        velX[slot] = 0;
        velY[slot] = -64;
        style = 0;
    }

    public final void spawn(int x, int y, int lifetime, int vx, int vy, int style) {
        int slot;
        for (slot = 0; slot < 48 && life[slot] > 0; slot++) {}
        if (slot == 48) {
            return;
        }
        life[slot] = lifetime;
        // The camera translation is added before converting to 1/64 pixels, and vx and vy are
        // whole-pixel velocities scaled the same way.
        posX[slot] = x + GameCanvas.camera.translateX << 6;
        posY[slot] = y + GameCanvas.camera.translateY << 6;
        velX[slot] = vx << 6;
        velY[slot] = vy << 6;
        this.style = style;
    }

    public final void burst(int x, int y, int count, int speed, int lifetime, int style, int spread) {
        int start = 0;
        for (int n = 0; n < count; n++) {
            int slot;
            // The slot search resumes after the last slot used, and the loop stops when the pool
            // is full, so fewer than count particles may appear. Example: lifetime 400 gives lives
            // of roughly 200 to 600, and spread 10 places each particle within about 5 pixels of x
            // and y.
            for (slot = start; slot < 48 && life[slot] > 0; slot++) {}
            if (slot == 48) {
                return;
            }
            start = slot + 1;
            int dx = (spread >> 1) - GameCanvas.randomInt(0, spread);
            int dy = (spread >> 1) - GameCanvas.randomInt(0, spread);
            int extraLife = (lifetime >> 1) - GameCanvas.randomInt(0, lifetime);
            life[slot] = lifetime + extraLife;
            posX[slot] = x + dx + GameCanvas.camera.translateX << 6;
            posY[slot] = y + dy + GameCanvas.camera.translateY << 6;
            velX[slot] = (speed >> 1) - GameCanvas.randomInt(0, speed) << 6;
            velY[slot] = (speed >> 1) - GameCanvas.randomInt(0, speed) << 6;
            this.style = style;
        }
    }
}
