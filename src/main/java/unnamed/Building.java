package unnamed;

/**
 * A building: lives in entity slots 64 to 159. Its card (unitType) says what it does: 0 base,
 * 1 power, 2 extractor, 3/4 factories, 5/6 towers, 7/8/9 spell buildings (8 radar). Its solid
 * footprint cells are marked 12 on the map while it stands, so nothing walks or builds there.
 * Stats come from World.buildingStat (entry 222).
 */
public class Building extends Entity {
    /** The building card (0 to 9). */
    public int unitType;
    public int faction;
    public int maxHp;
    /** Hit box {left, top, right, bottom}: its footprint. */
    public int[] bounds = new int[4];
    public boolean targetable = true;
    /** Cursor hover mark, cleared each frame by the World. */
    public boolean marked;

    /** 0 standing, 4 being sold. */
    int state;
    /** Production queue of unit cards with their groups, and the ticks left on the first. */
    int[] queue = new int[6];
    int[] queueGroup = new int[6];
    int queueLength;
    int buildTimer;
    /** Tower: ticks until it may fire, and what it fires at. */
    int reload;
    int lastTarget = -1;
    /** Footprint: first cell column and row, columns, rows, and the map cells it covers. */
    int cellX;
    int cellY;
    int cols;
    int rows;
    byte[] saved;
    byte[] mask;

    /** 4 sells the building (the HQ, card 0, cannot be sold). */
    public void setState(int newState) {
        // A sell request for the HQ is ignored; its state stays as it was.
        if (newState == 4 && unitType == 0) {
            return;
        }
        state = newState;
    }

    /** Queues a unit card; charges its cost to the owner and takes GameState.chosenGroup as its group. */
    public void queueUnit(int card) {
        // At most six cards wait; a fallen building takes no orders.
        if (queueLength >= queue.length || health <= 0) {
            return;
        }
        int cost = World.unitStat(card, 10);
        // Cost is charged up front, and only for owners 0 and 1. A neutral owner builds for
        // nothing. A card that costs more than the owner has is refused.
        if (owner == 0) {
            if (cost > World.money) {
                return;
            }
            World.money -= cost;
        } else if (owner == 1) {
            if (cost > World.enemyMoney) {
                return;
            }
            World.enemyMoney -= cost;
        }
        // The player's units go to group 1 or 2, any other choice falls back to 1; other owners
        // always use group 1.
        int group = owner == 0 ? GameState.chosenGroup : 1;
        if (owner == 0 && (group < 1 || group > 2)) {
            group = 1;
        }
        queue[queueLength] = card;
        queueGroup[queueLength] = group;
        // The timer is set only when the queue was empty; otherwise the front card keeps its
        // countdown.
        if (queueLength++ == 0) {
            buildTimer = World.unitStat(card, 7);
        }
        // Units are counted when queued, before they exist on the map.
        ++World.units[owner];
        if (owner == 0) {
            ++World.unitCount;
        }
    }

    /** Marks the footprint's solid cells 12 on the map, keeping what was there. */
    void setCells(byte[] cells) {
        mask = cells;
        // Only solid cells get a saved value; the other entries stay 0.
        saved = new byte[cols * rows];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                int col = cellX + c;
                int row = cellY + r;
                // Cells off the map are skipped, so a footprint may reach past the edge.
                if (cells[r * cols + c] == 12 && col >= 0 && row >= 0 && col < Level.cols && row < Level.rows) {
                    saved[r * cols + c] = Level.tiles[row * Level.cols + col];
                    Level.tiles[row * Level.cols + col] = 12;
                }
            }
        }
    }

    /** Gives the footprint's cells back to the map. */
    void clearCells() {
        // A null saved means the cells were already given back, so a second call does nothing.
        // cellX, cellY, cols and rows must be those used in setCells.
        if (saved == null || Level.tiles == null) {
            return;
        }
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                int col = cellX + c;
                int row = cellY + r;
                if (mask[r * cols + c] == 12 && col >= 0 && row >= 0 && col < Level.cols && row < Level.rows) {
                    Level.tiles[row * Level.cols + col] = saved[r * cols + c];
                }
            }
        }
        saved = null;
    }

    void destroyed(int by) {
        ++World.stats[owner][World.STAT_RAZED];
        if (owner == 0 && World.inFirstCampaign()) {
            // Fortress: a building lost in the first campaign.
            GameMenu.spoilFortress();
        } else if (owner == 1 && by == 0) {
            // Two Fronts: an enemy building destroyed.
            GameMenu.logEnemyDestroyed(false);
        }
    }

    /** An engineer takes the building over for newOwner. */
    void capture(int newOwner) {
        // The flag is raised only when the player gains or loses the building.
        if (owner == 0 || newOwner == 0) {
            World.buildingsChanged = true;
        }
        if (newOwner == 0) {
            // Conqueror counts buildings the player captures.
            GameMenu.logBuildingCaptured();
        }
        owner = newOwner;
        // Queued cards are dropped, and their cost is not refunded.
        queueLength = 0;
        lastTarget = -1;
        Effects.add(Effects.FLASH, x, y, 0, 0, 14);
    }

    /** One tick: selling, production, tower fire. */
    void update() {
        if (health <= 0) {
            return;
        }
        if (state == 4) {
            // Half the cost comes back; it does not count as money earned.
            if (owner == 0) {
                // Integer halving rounds down: a cost of 301 returns 150.
                World.money += World.buildingStat(faction, unitType, 15) / 2;
            } else if (owner == 1) {
                World.enemyMoney += World.buildingStat(faction, unitType, 15) / 2;
            }
            Effects.add(Effects.BLAST, x, y, 12, 0, 10);
            World.removeEntity(this);
            return;
        }
        // Owners above 1 ignore the disabled counters.
        if (queueLength > 0 && World.canAct(owner) && (owner > 1 || World.disabled[owner][unitType] <= 0)) {
            if (--buildTimer <= 0) {
                // free packs the column in the low 16 bits and the row above them; a negative
                // value means none. Column 5 gives a centre x of 5 * 6 + 3 = 33.
                int free = World.nearestFree(x, bounds[3] + 4);
                Unit u = null;
                if (free >= 0) {
                    u = World.spawnUnit(queue[0], owner, queueGroup[0], (free & 0xFFFF) * 6 + 3, (free >> 16) * 6 + 3);
                }
                if (u != null) {
                    for (int i = 1; i < queueLength; ++i) {
                        queue[i - 1] = queue[i];
                        queueGroup[i - 1] = queueGroup[i];
                    }
                    if (--queueLength > 0) {
                        buildTimer = World.unitStat(queue[0], 7);
                    }
                    Effects.add(Effects.FLASH, u.x, u.y, 0, 0, 7);
                } else {
                    // With no free cell, or no spawned unit, the card stays first in the queue and
                    // retries after 14 ticks.
                    buildTimer = 14;
                }
            }
        }
        // Reload counts down even in ticks when the tower cannot fire.
        if (reload > 0) {
            --reload;
        }
        int damage = World.buildingStat(faction, unitType, 5);
        if (damage > 0 && reload == 0 && World.canAct(owner)) {
            int range = World.buildingStat(faction, unitType, 10);
            if (owner == 0 && World.rangeBoost) {
                range <<= 1;
            }
            int hits = World.buildingStat(faction, unitType, 7);
            Unit best = null;
            int bestDistance = range;
            // Units live only in slots 0 to 63.
            for (int s = 0; s < 64; ++s) {
                if (World.occupied[s] == 1) {
                    Unit u = (Unit) World.entities[s];
                    // Bit 1 of hits allows targets with trait 256 and bit 0 allows the others.
                    // Neutral units are never chosen.
                    if (u.owner != owner && u.owner < 2 && u.health > 0 && ((u.traits & 256) != 0 ? hits & 2 : hits & 1) != 0) {
                        // Distance is Manhattan, and it must be strictly below range, so a unit
                        // exactly at range is out.
                        int d = Math.abs(u.x - x) + Math.abs(u.y - y);
                        if (d < bestDistance) {
                            bestDistance = d;
                            best = u;
                        }
                    }
                }
            }
            if (best != null) {
                // Reload is set only after a shot, so a tower with no target looks again next
                // tick.
                reload = World.buildingStat(faction, unitType, 6);
                lastTarget = best.id;
                Effects.add(Effects.SHOT, x, y - 4, best.x, best.y, 3);
                best.hurt(damage, owner);
                // Health is read after the hit, so only the shot that brings the unit down counts.
                if (owner == 0 && best.health <= 0) {
                    // Sharpshooter counts enemy units the player's towers destroy.
                    GameMenu.logTowerKill();
                }
            } else {
                lastTarget = -1;
            }
        }
    }

    /** Its footprint in the owner's colour, a letter-like mark for its card and a health bar. */
    void paint(Graphics g, int sx, int sy) {
        // The footprint is centred on the screen point, 6 pixels per cell.
        int left = sx - cols * 3;
        int top = sy - rows * 3;
        int w = cols * 6;
        int h = rows * 6;
        g.setColor(World.colourOf(owner));
        g.fillRect(left, top, w, h);
        g.setColor(0x000000);
        g.fillRect(left + 3, top + 3, w - 6, h - 6);
        g.setColor(World.colourOf(owner));
        // A small pattern per card: bars for the number of the card.
        for (int i = 0; i < unitType && i < 6; ++i) {
            g.fillRect(left + 4 + (i % 3) * 3, top + 4 + (i / 3) * 4, 2, 3);
        }
        if (unitType == 0) {
            g.fillRect(sx - 3, sy - 3, 6, 6);
        }
        g.setColor(marked ? 0xFFFFFF : state == 4 ? 0xFFFF00 : 0x000000);
        g.drawRect(left, top, w - 1, h - 1);
        if (queueLength > 0) {
            g.setColor(0xFFFF00);
            // The bar fills with build progress: w 24, total 70, 35 ticks left gives 12 pixels.
            // Math.max keeps a build time of 0 from dividing by zero.
            g.fillRect(left, top + h + 1, w * (World.unitStat(queue[0], 7) - buildTimer) / Math.max(1, World.unitStat(queue[0], 7)), 2);
        }
        if (health < maxHp && maxHp > 0) {
            g.setColor(0x000000);
            g.fillRect(left, top - 4, w, 2);
            // Health above a third of the maximum is drawn green, anything lower red.
            g.setColor(health * 3 > maxHp ? 0x30E030 : 0xE03030);
            g.fillRect(left, top - 4, w * health / maxHp, 2);
        }
    }
}
