package unnamed;

/**
 * A unit: lives in entity slots 0 to 63. It carries out the orders the cursor gives through
 * assign (2 move, 3 attack-move, 4 service/repair, 6 capture a building, 7 use an object),
 * fights what comes within its range and is freed from its slot when its health runs out.
 * Stats come from World.unitStat (entry 223).
 */
public class Unit extends Entity {
    /** The unit card (0 to 14). */
    public int unitType;
    public int maxHealth;
    /** Control group 0 to 2. */
    public int group;
    /** In the selected group and under the player's control. */
    public boolean active;
    /** Drawn white on the radar. */
    public boolean highlighted;
    /** Fighting or carrying out an order (scripts wait for it). */
    public boolean engaged;
    /** Cursor hover mark, cleared each frame by the World. */
    public boolean targeted;
    /**
     * Ability bits (UnitAi): 1 hits units on the ground, 2 hits buildings and flying units, 4/8
     * capture, 128 repair, 256 flies.
     */
    public int traits;
    /** Manhattan distance it fires at. */
    public int attackRange;
    /** Id of what it attacks now, -1 when none. */
    public int lastTarget = -1;
    /** Hit box {left, top, right, bottom}. */
    public int[] hitBox = new int[4];
    public boolean targetable = true;
    /** Set after a player order. */
    public boolean dirty;

    /** Current order (0 idle) and its target and goal. */
    int order;
    int orderTarget = -1;
    int goalX;
    int goalY;
    int rallyX;
    int rallyY;
    int speed;
    int damage;
    int reloadTime;
    int sight;
    /** Ticks until it may fire again. */
    int reload;
    /** Waypoints (x, y pairs) from Pathing, how many and the next one. */
    int[] path = new int[32];
    int pathLength;
    int pathIndex;
    /** Ticks before the path to a moving target is looked up again. */
    int repath;
    /** An enemy unit it fights back against on its way to a building, -1 none. */
    int threat = -1;

    /** A new unit of card for owner in group at (px, py). */
    void setup(int card, int newOwner, int group, int px, int py) {
        kind = 5;
        unitType = card;
        owner = newOwner;
        this.group = group;
        x = px;
        y = py;
        // A unit starts at full health.
        maxHealth = health = World.unitStat(card, 0);
        speed = World.unitStat(card, 1);
        damage = World.unitStat(card, 2);
        attackRange = World.unitStat(card, 3);
        reloadTime = World.unitStat(card, 4);
        traits = World.unitStat(card, 5);
        sight = World.unitStat(card, 8);
        order = 0;
        orderTarget = -1;
        lastTarget = -1;
        pingTimer = -1;
        resetHitBox();
    }

    /** Gives an order (see the class comment); target -1 for none, x/y -1 for the target's place. */
    public void assign(int newOrder, int targetId, int px, int py) {
        order = newOrder;
        orderTarget = targetId;
        Entity target = World.getEntity(targetId);
        // With px below 0, the goal is the target's position at the moment of the order.
        if (px < 0 && target != null) {
            px = target.x;
            py = target.y;
        }
        goalX = px;
        goalY = py;
        lastTarget = -1;
        engaged = newOrder != 0;
        // This tests newOrder, so an attack turned into a move gets no marker. engaged stays true
        // until the walk ends.
        if (newOrder == 3 && (target == null || !canHit(target))) {
            // Nothing to fight there: walk to the point instead.
            order = 2;
            orderTarget = -1;
        }
        if (newOrder == 2) {
            Effects.add(Effects.MARKER, px, py, 0, 0, 14);
        }
        walkTo(goalX, goalY);
    }

    /** The group's anchor after a move. */
    public void setRally(int px, int py) {
        rallyX = px;
        rallyY = py;
    }

    /** A valid cursor target: with no selection only the player's own units are. */
    public boolean canEngage(boolean noSelection) {
        return health > 0 && (!noSelection || owner == 0);
    }

    /** May be sent to a service object. */
    public boolean canRetreat() {
        return health > 0 && health < maxHealth;
    }

    /** Puts the hit box back around the position. */
    public void resetHitBox() {
        // The box is a 12 px square centred on the unit; walk() calls this after every step.
        hitBox[0] = x - 6;
        hitBox[1] = y - 6;
        hitBox[2] = x + 6;
        hitBox[3] = y + 6;
    }

    /** Whether this unit's weapons can hit e (an enemy unit or building). */
    boolean canHit(Entity e) {
        if (damage <= 0 || e == null) {
            return false;
        }
        if (e.kind == 5) {
            Unit u = (Unit) e;
            // Neutral (owner 2 and up), friendly and dead units are never targets.
            if (u.owner == owner || u.owner > 1 || u.health <= 0) {
                return false;
            }
            // Flying targets need trait 2 and ground targets trait 1, so traits 3 hits both.
            return (u.traits & 256) != 0 ? (traits & 2) != 0 : (traits & 1) != 0;
        }
        if (e.kind == 6) {
            Building b = (Building) e;
            // Buildings need trait 2 and a live enemy owner below 2.
            return b.owner != owner && b.owner < 2 && b.health > 0 && (traits & 2) != 0;
        }
        return false;
    }

    /** Manhattan distance from this unit to e (to a building's nearest edge). */
    int distanceTo(Entity e) {
        if (e.kind == 6) {
            int[] b = ((Building) e).bounds;
            // A point inside the bounds is at distance 0. For example, x 10 with a left edge at 20
            // gives dx 10.
            int dx = x < b[0] ? b[0] - x : x > b[2] ? x - b[2] : 0;
            int dy = y < b[1] ? b[1] - y : y > b[3] ? y - b[3] : 0;
            return dx + dy;
        }
        return Math.abs(e.x - x) + Math.abs(e.y - y);
    }

    void destroyed(int by) {
        ++World.stats[owner][World.STAT_LOST];
        if (owner == 0) {
            // Survivor counts the player's units lost; a loss spoils Flawless.
            GameMenu.logUnitLost();
            GameMenu.spoilFlawless();
        } else if (by == 0) {
            // Two Fronts: an enemy unit destroyed.
            GameMenu.logEnemyDestroyed(true);
        }
    }

    /** Asks Pathing for the way to (px, py); flying units go straight. */
    void walkTo(int px, int py) {
        pathIndex = 0;
        pathLength = 0;
        // A chase looks up its path again after 14 ticks.
        repath = 14;
        if ((traits & 256) != 0) {
            // A flying unit gets a single waypoint clamped to the map.
            path[0] = World.clamp(px, 0, Level.mapWidth - 1);
            path[1] = World.clamp(py, 0, Level.mapHeight - 1);
            pathLength = 1;
            return;
        }
        int n = Pathing.findPath(x, y, px, py, path);
        if (n < 0) {
            // The point itself is blocked (a building, water): go to the free cell nearest it.
            int free = World.nearestFree(px, py);
            if (free >= 0) {
                // Cells are 6 px and the target is the cell's centre. For example, free = 5 | 7 <<
                // 16 gives (33, 45).
                n = Pathing.findPath(x, y, (free & 0xFFFF) * 6 + 3, (free >> 16) * 6 + 3, path);
            }
        }
        // If the point is still unreachable, the path is empty and walk() reports arrival at once.
        pathLength = n < 0 ? 0 : n;
    }

    /** Steps along the path; true once the end is reached. */
    boolean walk() {
        if (pathIndex >= pathLength) {
            return true;
        }
        // path holds x, y pairs, so waypoint i is at 2i and 2i+1.
        int tx = path[pathIndex << 1];
        int ty = path[(pathIndex << 1) + 1];
        int dx = tx - x;
        int dy = ty - y;
        // This is the Chebyshev distance, so each step moves speed px along the longer axis. For
        // example, dx 10, dy 5 and speed 4 moves (4, 2). Snapping once within speed avoids
        // overshooting and, for a non-negative speed, keeps dist 0 out of the division.
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist <= speed) {
            x = tx;
            y = ty;
            ++pathIndex;
        } else {
            x += dx * speed / dist;
            y += dy * speed / dist;
        }
        resetHitBox();
        return pathIndex >= pathLength;
    }

    /** The nearest enemy this unit can hit within reach, or null. */
    Entity findEnemy(int reach) {
        Entity best = null;
        // A target exactly at reach still counts.
        int bestDistance = reach + 1;
        for (int s = 0; s < 160; ++s) {
            Entity e = World.entityAt(s);
            if (e != null && canHit(e)) {
                int d = distanceTo(e);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /**
     * While it attacks a building, an enemy unit that comes within range is fought first (looked
     * for every 7 ticks); true while it does so.
     */
    boolean fightBack() {
        Entity t = World.getEntity(threat);
        // The threat is kept while it stays hittable and strictly within range.
        if (t == null || !canHit(t) || distanceTo(t) >= attackRange) {
            threat = -1;
            // The search runs every 7 ticks, staggered by the id's low bits so units do not all
            // search on the same tick.
            if ((World.turnCount + (id & 7)) % 7 != 0) {
                return false;
            }
            t = null;
            // Only unit slots are searched; the first hit in slot order wins, not the nearest.
            for (int s = 0; s < 64 && t == null; ++s) {
                Entity e = World.entityAt(s);
                if (e != null && canHit(e) && distanceTo(e) < attackRange) {
                    t = e;
                    threat = e.id;
                }
            }
            if (t == null) {
                return false;
            }
        }
        pathLength = 0;
        // repath 0 makes the next approach look up a new path at once.
        repath = 0;
        fire(t);
        return true;
    }

    /** Fires at e when the weapon is ready. */
    void fire(Entity e) {
        // The target is marked even on ticks the weapon is still reloading.
        lastTarget = e.id;
        if (reload > 0) {
            return;
        }
        // A reload time of 0 or less falls back to 10 ticks.
        reload = reloadTime > 0 ? reloadTime : 10;
        Effects.add(Effects.SHOT, x, y, e.x, e.y, 3);
        e.hurt(damage, owner);
    }

    /** One tick of the current order. */
    void update() {
        if (reload > 0) {
            --reload;
        }
        if (health <= 0) {
            return;
        }
        Entity target = World.getEntity(orderTarget);
        switch (order) {
        case 2:
            // Move: ignores enemies until there.
            if (walk()) {
                order = 0;
                engaged = false;
            }
            break;
        case 3:
            // A stale id resolves to null, and a captured or dead target fails canHit; either ends
            // the order.
            if (target == null || !canHit(target)) {
                order = 0;
                lastTarget = -1;
                engaged = false;
                break;
            }
            engaged = true;
            if (target.kind == 6 && fightBack()) {
                break;
            }
            // Range is strict. Unless the target is a building or the unit flies, Level.canReach
            // must also agree before it fires.
            if (distanceTo(target) < attackRange && ((traits & 256) != 0 || target.kind == 6 || Level.canReach(this, target, 6))) {
                pathLength = 0;
                fire(target);
            } else {
                // Out of range, the path is renewed every 14 ticks toward the target's current
                // place.
                if (--repath <= 0) {
                    walkTo(target.x, target.y);
                }
                walk();
            }
            break;
        case 4:
        case 6:
        case 7:
            // Repair, capture or use: walk up to the target, then act on it.
            if (target == null) {
                order = 0;
                engaged = false;
                break;
            }
            if (distanceTo(target) > 10) {
                // The path is looked up again only after the current one runs out and the repath
                // count expires.
                if (pathIndex >= pathLength && --repath <= 0) {
                    walkTo(target.x, target.y);
                }
                walk();
                break;
            }
            pathLength = 0;
            if (order == 4 && target.kind == 6) {
                Building b = (Building) target;
                if (b.owner == owner && b.health < b.maxHp) {
                    // Repair adds 3 a tick up to maxHp. The order goes on until the building is
                    // full, and that is logged only for the player.
                    b.health += 3;
                    if (b.health >= b.maxHp) {
                        b.health = b.maxHp;
                        if (owner == 0) {
                            // Mechanic counts buildings repaired to full.
                            GameMenu.logBuildingRepaired();
                        }
                    }
                    break;
                }
            } else if (order == 6 && target.kind == 6) {
                Building b = (Building) target;
                if (b.owner != owner && b.health > 0) {
                    b.capture(owner);
                    // A capture spends the unit: at health 0 it is freed at the end of the tick.
                    health = 0;
                    break;
                }
            } else if (order == 7 && target.kind == 11) {
                target.onSelected();
            }
            // This is reached after a use, or when the act does not apply (wrong kind, own or full
            // building); the order then ends.
            order = 0;
            engaged = false;
            break;
        default:
            // Idle: fight what comes within reach.
            engaged = false;
            // The idle search runs every 7 ticks and reaches 24 px beyond attack range.
            if (damage > 0 && (World.turnCount + (id & 7)) % 7 == 0) {
                Entity enemy = findEnemy(attackRange + 24);
                if (enemy != null) {
                    order = 3;
                    orderTarget = enemy.id;
                    walkTo(enemy.x, enemy.y);
                }
            }
            break;
        }
    }

    /** A filled box in the owner's colour, white edged while selected, with a health bar. */
    void paint(Graphics g, int sx, int sy) {
        int size = (traits & 256) != 0 ? 8 : unitType == 2 || unitType == 10 || unitType == 8 || unitType == 13 ? 9 : 7;
        int h = size >> 1;
        if ((traits & 256) != 0) {
            g.setColor(0x202020);
            // A flying unit gets a dark shadow offset below it and is drawn 3 px higher.
            g.fillRect(sx - h + 2, sy - h + 4, size, size);
            sy -= 3;
        }
        g.setColor(World.colourOf(owner));
        g.fillRect(sx - h, sy - h, size, size);
        g.setColor(active || targeted ? 0xFFFFFF : 0x000000);
        g.drawRect(sx - h, sy - h, size - 1, size - 1);
        if (health < maxHealth && maxHealth > 0) {
            g.setColor(0x000000);
            g.fillRect(sx - h, sy - h - 3, size, 2);
            // The bar is green above a third of max health. For example, with max 90, health 31 is
            // green (93 > 90) and 30 is red.
            g.setColor(health * 3 > maxHealth ? 0x30E030 : 0xE03030);
            // The maxHealth > 0 test above keeps this division safe.
            g.fillRect(sx - h, sy - h - 3, size * health / maxHealth, 2);
        }
    }
}
