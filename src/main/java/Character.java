import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite actor: a sheet, the animation playing on it, and a position. The statics
 * hold the actor registry that drawWorld projects, sorts and draws, and the well-known actors
 * of the pitch, the HUD and the menus.
 */
public class Character {
    /** Every actor drawWorld sees: pitch actors and the HUD/menu actors (layer 3). */
    public static Character[] entities;
    public static int entityCount;
    /** characters[k] is the first actor drawn with Sprite.sprites[k]. */
    public static Character[] sheetActors;
    /** Depth-sorted draw list, rebuilt by drawWorld every frame. */
    public static Character[] drawOrder;
    public static int drawCount;
    public static Character excludedEntity;

    public static Character ball;
    public static Character backdrop;
    public static Character markerEntity;
    public static Character overlayEntity;
    public static Character effectActor;
    public static Character arrowActor;
    public static Character bannerActor;
    public static Character playerCursor;
    public static Character receiverCursor;
    public static Character kitPreview;
    /** The menu list pointer. */
    public static Character listPointer;
    public static Character selectionBox;
    public static Character unitD;
    public static Character unitE;
    public static Character intro;
    public static Character headerActor;
    public static Character boxActor;
    public static Character matchMarker;
    public static Character menuMarker;
    public static Character iconAnim;

    /** Ground projection of the ball: its sort key and shadow spot. */
    public static int anchorX;
    public static int anchorY;
    public static boolean trailEnabled;
    public static boolean drawingTrail;
    public static int trailLength;
    /** Ints per trailHistory entry; x, y and z come first. */
    public static int trailStride;
    public static int[] trailHistory;
    /** Kick type of the ball in flight; 7 draws no trail. */
    public static int kickType = 7;

    /** Set-piece target marker: modes 1 and 10 show it at (markerX, markerY) unless hidden. */
    public static int markerMode;
    public static boolean markerHidden;
    public static int markerX;
    public static int markerY;

    public Sprite sprite;
    /** Index of the sheet in Sprite.sprites; 0 footballer, 2 ball, 3 goal. */
    public int kind;
    /** 3 = not projected, drawn or animated by drawWorld; 2 = drawn beneath the sorted list. */
    public int layer;
    public boolean visible;
    /** Set when the animation has played through once; it keeps looping. */
    public boolean finished;
    public boolean selected;
    public boolean flipX;
    public boolean flipY;
    /** Palette given to Sprite.draw; sheet 3 always keeps its own (only that one is cached). */
    public int palette;
    public int animation;
    public int animFrame;
    /** Frame (part group) the current animation step shows. */
    public int frameIndex;
    /** World position, fixed point; z is the height. */
    public int posX;
    public int posY;
    public int posZ;
    public int velX;
    public int velY;
    public int velZ;
    /** Map-space position (projectPoint result); the camera is subtracted when drawing. */
    public int mapX;
    public int mapY;

    /**
     * Creates every actor at boot, before any sheet is loaded; initEntities then gives each its
     * sheet and starts its animation. Menu actors use sheets 0, 4, 5 and 6, which stay loaded;
     * sheets 1 and 3 are loaded only for a match. The animation ids the callers play do not
     * overlap within a sheet: sheet 4 has header 0, box 2, arrows 3..5, unitE 11, intro 15-16,
     * effects 20/31/32/37/38, aim marker 33-34 (and 23 for drawBanner); sheet 5 has the formation
     * markers 1..4/6..9 and the text icons 13/33; sheet 6 shows the list pointer in frames 0..3
     * and selectionBox in frames 4..6.
     */
    public static void createActors() {
        // 22 is the ball, the backdrop, the two goals and the 18 HUD and menu actors created
        // below. Adding an actor here means raising it, or the array overflows.
        Character[] list = new Character[22 + GameState.teams[0].players.length + GameState.teams[1].players.length];
        int n = 0;
        list[n++] = ball = create(2, 0, 0);
        list[n++] = backdrop = create(1, 0, 0);
        // One goal at each end, each with its own view of the net.
        Character goal = create(3, 0, 0);
        goal.posX = Unit.GOAL_X;
        list[n++] = goal;
        goal = create(3, 1, 0);
        goal.posX = -Unit.GOAL_X;
        list[n++] = goal;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < GameState.teams[t].players.length; i++) {
                list[n++] = GameState.teams[t].players[i];
            }
        }
        list[n++] = effectActor = create(4, 20, 3);
        list[n++] = markerEntity = create(4, 33, 3);
        list[n++] = bannerActor = create(4, 21, 3);
        list[n++] = overlayEntity = create(4, 22, 3);
        list[n++] = playerCursor = create(4, 24, 3);
        list[n++] = receiverCursor = create(4, 25, 3);
        list[n++] = headerActor = create(4, 0, 3);
        list[n++] = boxActor = create(4, 2, 3);
        list[n++] = arrowActor = create(4, 3, 3);
        list[n++] = unitE = create(4, 11, 3);
        list[n++] = intro = create(4, 15, 3);
        list[n++] = matchMarker = create(5, 6, 3);
        list[n++] = menuMarker = create(5, 6, 3);
        list[n++] = iconAnim = create(5, 13, 3);
        list[n++] = listPointer = create(6, 0, 3);
        list[n++] = selectionBox = create(6, 1, 3);
        list[n++] = unitD = create(6, 2, 3);
        list[n++] = kitPreview = create(0, 68, 3);

        // entities is trimmed to the count actually filled, so every slot below entityCount holds
        // an actor.
        entities = new Character[n];
        System.arraycopy(list, 0, entities, 0, n);
        entityCount = n;
        drawOrder = new Character[n];
        sheetActors = new Character[12];
        for (int i = 0; i < n; i++) {
            int k = entities[i].kind;
            // The first actor in list order wins: the ball holds sheet 2 and the goal at +GOAL_X
            // holds sheet 3. Kinds outside 0..11 are skipped.
            if (k >= 0 && k < sheetActors.length && sheetActors[k] == null) {
                sheetActors[k] = entities[i];
            }
        }
        // Three entries of x, y and z make nine ints, and entry 2 is the newest.
        trailStride = 3;
        trailLength = 3;
        trailHistory = new int[trailLength * trailStride];
    }

    private static Character create(int kind, int animation, int state) {
        Character c = new Character();
        c.kind = kind;
        c.animation = animation;
        c.layer = state;
        return c;
    }

    /** Puts the ball on the ground at rest at world (x, y). */
    public static void placeBall(int x, int y) {
        ball.posX = x;
        ball.posY = y;
        ball.posZ = 0;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
        // Every entry is set to the rest spot, so no ghost of the last flight is left on screen.
        for (int t = 0; t < trailLength; t++) {
            trailHistory[t * trailStride] = x;
            trailHistory[t * trailStride + 1] = y;
            trailHistory[t * trailStride + 2] = 0;
        }
        kickType = 7;
        trailEnabled = false;
    }

    /**
     * Asked only with the ball behind a goal line: false keeps the goal (posts, net) over the ball
     * while it is inside the net.
     */
    public static boolean isBallOnTop() {
        return ball.posY < -Unit.POST_Y || ball.posY > Unit.POST_Y || ball.posZ > Unit.BAR_Z;
    }

    /** Restarts only when forced or when the animation changes, so per-frame calls keep playing. */
    public void setAnimation(int anim, boolean force) {
        if (!force && anim == animation) {
            return;
        }
        animation = anim;
        animFrame = 0;
        finished = false;
        resolveFrame();
    }

    /** One animation step; callers pace it (the ball steps faster the faster it moves). */
    public void update() {
        if (sprite == null || sprite.animationLengths == null || animation < 0 || animation >= sprite.animationLengths.length) {
            return;
        }
        // Lengths are unsigned bytes. The frame wraps to 0, so finished stays set while the
        // animation loops.
        if (++animFrame >= (sprite.animationLengths[animation] & 0xff)) {
            animFrame = 0;
            finished = true;
        }
        resolveFrame();
    }

    public void reset() {
        animFrame = 0;
        finished = false;
        resolveFrame();
    }

    // Sheets 1 and 3 are released between matches, so the tables may be missing.
    private int record() {
        if (sprite == null || sprite.frameStarts == null || sprite.frameRecords == null || sprite.partCounts == null
                || animation < 0 || animation >= sprite.frameStarts.length) {
            return -1;
        }
        // Records are five bytes each. Byte 0 holds the part's low bits, bytes 2 and 3 the signed
        // x and y offsets, and byte 4 the flips (bits 0, 1) and the part's top bits (6, 7).
        // Example: frameStarts 10 and animFrame 2 read bytes 60..64.
        int r = (sprite.frameStarts[animation] + animFrame) * 5;
        // A short table gives -1 instead of an exception, so callers draw nothing and frameIndex
        // keeps its old value.
        return r >= 0 && r + 4 < sprite.frameRecords.length ? r : -1;
    }

    private void resolveFrame() {
        int r = record();
        if (r >= 0) {
            // Part numbers run to 10 bits: bits 6-7 of byte 4 become bits 8-9. Example: byte 0 =
            // 0x05 with byte 4 = 0x40 gives 0x105 = 261.
            frameIndex = (sprite.frameRecords[r] & 0xff) | ((sprite.frameRecords[r + 4] & 0xc0) << 2);
        }
    }

    /** Projects the world position to map space; the backdrop keeps the spot updateCamera gives it. */
    public void updateMapPos(int camX, int camY) {
        if (this != backdrop) {
            GameCanvas.projectPoint(posX, posY, posZ);
            mapX = GameCanvas.mapX;
            mapY = GameCanvas.mapY;
            // Only a kind-2 actor writes the shared anchor, so the ball must be the only actor of
            // that kind.
            if (kind == 2) {
                GameCanvas.projectPoint(posX, posY, 0);
                anchorX = GameCanvas.mapX;
                anchorY = GameCanvas.mapY;
            }
        }
        int x = mapX - camX;
        int y = mapY - camY;
        // The window is relative to the camera, with 48 of slack at the left and top.
        visible = x > -48 && x < 224 && y > -48 && y < 252;
    }

    /** Draws a pitch actor and records it for the replay. */
    public void draw(Graphics g, int camX, int camY) {
        drawAt(g, mapX - camX, mapY - camY, true);
    }

    /**
     * Draws this cursor over target (a Character, or nothing when null). HUD drawing comes after
     * the replay frame is closed, so it is not recorded.
     */
    public void draw(Graphics g, int camX, int camY, Object target) {
        if (target instanceof Character) {
            // The cursor steps its animation once per draw. Without a target it neither steps nor
            // draws.
            update();
            drawAt(g, ((Character) target).mapX - camX, ((Character) target).mapY - camY, false);
        }
    }

    /** Like draw, for HUD actors: not recorded for the replay. */
    public void paint(Graphics g, int camX, int camY) {
        drawAt(g, mapX - camX, mapY - camY, false);
    }

    // The frame is taken from (animation, animFrame) each time: the ball trail restores those two
    // fields directly after drawing its ghosts.
    private void drawAt(Graphics g, int x, int y, boolean recorded) {
        int r = record();
        if (r < 0) {
            return;
        }
        byte[] rec = sprite.frameRecords;
        int part = (rec[r] & 0xff) | ((rec[r + 4] & 0xc0) << 2);
        if (part >= sprite.partCounts.length) {
            return;
        }
        int flags = (flipX ? 1 : 0) | (flipY ? 2 : 0);
        // The actor's flip mirrors the part's offset. The XOR with the record's own flip bits then
        // cancels the flip for a part the sheet already mirrors.
        x += (flags & 1) != 0 ? -rec[r + 2] : rec[r + 2];
        y += (flags & 2) != 0 ? -rec[r + 3] : rec[r + 3];
        flags ^= rec[r + 4] & 0xf;
        // Goals (kind 3) take the sheet's current palette, whatever this actor's palette holds.
        int pal = kind == 3 ? sprite.currentPalette : palette;
        sprite.draw(g, x, y, (flags & 1) != 0, (flags & 2) != 0, part, pal);
        if (recorded) {
            GameCanvas.recordSprite(kind, x, y, (flags & 1) != 0, (flags & 2) != 0, part, pal);
        }
    }

    /** Locomotion step of footballers (kind 0); see Unit. */
    public void move() {
    }

    /**
     * Ball step, called every frame on the ball: at the carrier's feet, or flying and rolling with
     * gravity, bounces and friction, stopped by the net; it also keeps the trail of positions.
     */
    public void updateBall() {
        if (this != ball) {
            return;
        }
        Unit c = Unit.ballCarrier;
        if (c != null) {
            // Puts the ball about 1024 ahead of the carrier along his facing. The max(1, ...)
            // keeps a zero direction vector from dividing by zero.
            int d = Math.max(1, GameCanvas.approxDistance(Unit.DIR_X[c.direction], Unit.DIR_Y[c.direction]));
            posX = c.posX + Unit.DIR_X[c.direction] * 1024 / d;
            posY = c.posY + Unit.DIR_Y[c.direction] * 1024 / d;
            posZ = 0;
            // The carrier's velocity is kept, so a ball he loses rolls on at his speed.
            velX = c.velX;
            velY = c.velY;
            velZ = 0;
            // facing away from the viewer, the ball is behind his feet
            Unit.offsetBallUp = c.direction <= 2 || c.direction == 7;
        } else {
            Unit.offsetBallUp = false;
            posX += velX;
            posY += velY;
            if (posZ > 0 || velZ != 0) {
                posZ += velZ;
                // Gravity is 64 per frame while the ball is airborne.
                velZ -= 64;
                if (posZ <= 0) {
                    posZ = 0;
                    // A landing faster than 192 downward bounces at 2/5 of that speed, so -500
                    // gives 200. Slower landings stop bouncing.
                    velZ = velZ < -192 ? -velZ * 2 / 5 : 0;
                }
            }
            // A rolling ball loses 1/16 of its speed per frame and an airborne one 1/64. For
            // example, 1600 rolling drops to 1500.
            int drag = posZ == 0 && velZ == 0 ? 4 : 6;
            velX -= velX >> drag;
            velY -= velY >> drag;
            // The shift never cuts a positive speed below 16 (15 >> 4 is 0), so rolling speeds
            // under a combined 48 are zeroed outright.
            if (drag == 4 && Math.abs(velX) + Math.abs(velY) < 48) {
                velX = 0;
                velY = 0;
            }
            // the back of the net, and no further than just off the pitch
            int ax = Math.abs(posX);
            // Inside the goal mouth and more than 5120 behind the line, the ball is pinned at the
            // back of the net and sent back at a quarter of its speed.
            if (ax > Unit.GOAL_X + 5120 && Math.abs(posY) < Unit.POST_Y && posZ < Unit.BAR_Z) {
                posX = posX > 0 ? Unit.GOAL_X + 5120 : -Unit.GOAL_X - 5120;
                velX = -velX / 4;
                velY /= 2;
            } else if (ax > Unit.GOAL_X && Math.abs(posX - velX) > Unit.GOAL_X && Math.abs(posY - velY) < Unit.POST_Y
                    && Math.abs(posY) >= Unit.POST_Y && posZ < Unit.BAR_Z) {
                // the side netting of a goal the ball is in
                posY -= velY;
                // This position and the previous one are both behind the line, with the previous
                // one inside the posts. The y step just taken is undone, and the reversed quarter
                // speed keeps the ball in the goal.
                velY = -velY / 4;
            } else if (ax > Unit.GOAL_X + 12288 || Math.abs(posY) > Unit.TOUCH_Y + 10240) {
                // Anywhere else beyond 12288 past a goal line or 10240 past a touchline, the ball
                // is held at that edge and stopped.
                posX = GameCanvas.clamp(posX, -Unit.GOAL_X - 12288, Unit.GOAL_X + 12288);
                posY = GameCanvas.clamp(posY, -Unit.TOUCH_Y - 10240, Unit.TOUCH_Y + 10240);
                velX = 0;
                velY = 0;
            }
        }
        // oldest first: drawWorld draws entry 0 as the smallest ghost
        for (int t = 0; t < trailLength - 1; t++) {
            trailHistory[t * trailStride] = trailHistory[(t + 1) * trailStride];
            trailHistory[t * trailStride + 1] = trailHistory[(t + 1) * trailStride + 1];
            trailHistory[t * trailStride + 2] = trailHistory[(t + 1) * trailStride + 2];
        }
        int last = (trailLength - 1) * trailStride;
        trailHistory[last] = posX;
        trailHistory[last + 1] = posY;
        trailHistory[last + 2] = posZ;
    }
}
