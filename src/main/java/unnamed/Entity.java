package unnamed;

/**
 * One thing in the battle world: the base of units (slots 0 to 63), buildings (64 to 159) and
 * the other objects and markers (160 to 415). Its id is the slot in the low 16 bits and a
 * generation count above them, so an id kept after the slot was freed no longer resolves.
 */
public class Entity {
    /** World position in pixels. */
    public int x;
    public int y;
    /** 5 unit, 6 building, 7/9/10/11/13 objects, 14 marker, 15 one-shot effect. */
    public int kind;
    /** 16 hidden from the radar, 1024 never targetable by the cursor, 0x8000 see UnitAi. */
    public int flags;
    /** Pool id: slot | generation << 16. */
    public int id;
    /** Generic object state; [1] use of a kind 13 object, [4] cursor hover mark. */
    public short[] states = new short[8];
    /** Sprite sheet and animation a marker or object is drawn with, and its frame timer. */
    public int sheet;
    public int anim;
    public int frame;
    /** Script tag that findEntity looks up, 0 when none. */
    public int tag;
    /** Entity id a marker follows, -1 when none. */
    public int follow;
    /** Hit box {left, top, right, bottom} in world pixels. */
    int[] box = new int[4];
    /** Units and buildings: 0 player, 1 opponent, 2 neutral. */
    public int owner;
    public int health;
    /** Radar ping of an own unit or building under attack: ticks left (-1 none), ring, seen. */
    public int pingTimer = -1;
    public int pingRadius;
    public boolean pingSeen;

    public int getId() {
        return id;
    }

    /** The hit box {left, top, right, bottom}, kept around the position. */
    public int[] getBounds() {
        // The same array is refilled on every call, so a box a caller keeps changes with the
        // entity. The box spans 16 by 16 pixels around the position.
        box[0] = x - 8;
        box[1] = y - 8;
        box[2] = x + 8;
        box[3] = y + 8;
        return box;
    }

    /**
     * Sets up a marker or object: position, kind (13 object, 14 marker), sprite animation,
     * flags, type and tag. The argument order is TaskScheduler's: (x, y, kind, anim, flags,
     * type, tag).
     */
    public void init(int px, int py, int newKind, int newAnim, int newFlags, int type, int newTag) {
        x = px;
        y = py;
        kind = newKind;
        anim = newAnim;
        // Bit 1024 is always added, so an entity set up here is never targetable by the cursor.
        flags = newFlags | 1024;
        sheet = 13;
        states[0] = (short) type;
        states[1] = 0;
        states[4] = 0;
        tag = newTag;
        follow = -1;
        frame = 0;
    }

    /**
     * A unit or building takes damage from an attack of owner `by` (none for the player's own
     * under GOD_MODE); destroyed(by) follows when it falls.
     */
    void hurt(int amount, int by) {
        // Damage to an already fallen entity returns here, so destroyed runs once per fall. Cheat
        // 3 blocks all damage to the player's things.
        if (health <= 0 || owner == 0 && GameMain.isCheatEnabled(3)) {
            return;
        }
        // The ping starts only when none is running, so repeated hits do not restart its ring.
        if (owner == 0 && pingTimer < 0) {
            pingTimer = 28;
            pingRadius = 0;
            pingSeen = false;
        }
        health -= amount;
        // Neutral owners never get destroyed.
        if (health <= 0 && owner < 2) {
            destroyed(by);
        }
    }

    /** The player's or the opponent's unit or building was destroyed by an attack of owner `by`. */
    void destroyed(int by) {
    }

    /** Kind 11: may service units now. */
    public boolean canRepair() {
        return false;
    }

    /** Kind 11: may be upgraded now. */
    public boolean canUpgrade() {
        return false;
    }

    /** Kind 11: the own object was chosen with the cursor. */
    public void onSelected() {
    }

    /** Kind 9: its level (1 or other). */
    public int getLevel() {
        return states[2];
    }

    /** Bit n of the object's state flags. */
    public boolean isFlagSet(int bit) {
        return (states[3] & (1 << bit)) != 0;
    }

    /** A carry target has reached its goal. */
    public boolean isDone() {
        return states[5] != 0;
    }

    /** One tick of a plain object: markers follow their entity. */
    void update() {
        ++frame;
        if (follow != -1) {
            // If the followed id no longer resolves, the marker stays where it last was.
            Entity e = World.getEntity(follow);
            if (e != null) {
                x = e.x;
                // The marker sits 16 pixels above the entity it follows.
                y = e.y - 16;
            }
        }
    }

    /**
     * Draws a plain object at (sx, sy) on screen: a resource site as a gold frame, a marker with
     * its sheet's animation over a blinking yellow arrow.
     */
    void paint(Graphics g, int sx, int sy) {
        if (kind == 10) {
            g.setColor(0xE0C040);
            g.drawRect(sx - 6, sy - 6, 12, 12);
            return;
        }
        Sprite s = sheet >= 0 && sheet < Assets.sprites.length ? Assets.sprites[sheet] : null;
        if (s != null && s.frameCount(anim) > 0) {
            Sprite.setGraphics(g);
            // The frame counter wraps round the animation's length, so the animation loops.
            s.drawAnimation(anim, frame % s.frameCount(anim), sx, sy, 0);
        }
        // Bit 2 of the frame shows the arrow for 4 ticks, then hides it for 4.
        if ((frame & 4) == 0) {
            g.setColor(0xFFFF00);
            g.fillTriangle(sx - 5, sy - 10, sx + 5, sy - 10, sx, sy - 3);
        }
    }
}
