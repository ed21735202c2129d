/*
 * Runs scripted on-screen prompt tasks for the level script, each task a row in the shared static
 * slots table. An add method claims the first inactive row, writes the fields its type reads, and
 * may spawn a marker entity or record a starting count. tick then runs once per frame. It queues
 * each task's texts through PagedTextScreen once, checks the task's end condition and frees the
 * row. render draws arrows, hint frames and highlight boxes for the task types that have an
 * on-screen part. initSlots must run before anything else, because slots stays null until then.
 */
package unnamed;

/**
 * Fixed pool of scripted prompt tasks, each an int row indexed by the SLOT_ constants. A task is
 * live only while SLOT_ACTIVE is 1; clearing it also zeroes SLOT_OWNER, so cancelByOwner never
 * matches a finished task. Every add method returns without doing anything when tips are off or
 * the pool is full, so callers cannot count on a task existing.
 */
public final class TaskScheduler {

  // 8 tasks, each with 11 slots: [0]active, [1]type, [2]ownerId, [3]targetX,
  // [4]targetY,
  // [5]blink timer, [6]group or entity id, [7]marker entity id or count,
  // [8]focus id / card level / extra text,
  // [9]first text, [10]second text or target entity id

  static int SLOT_ACTIVE = 0, SLOT_TYPE = 1, SLOT_OWNER = 2, SLOT_X = 3,
      SLOT_Y = 4,
      SLOT_TIMER = 5, SLOT_GROUP = 6, SLOT_AUXVAL = 7, SLOT_FOCUS = 8,
      SLOT_TEXT_A = 9, SLOT_TEXT_B = 10;
  /**
   * Bounds every loop and findFreeSlot. Rows are allocated to this size in initSlots, so raising
   * it afterwards would make the loops index past the table.
   */
  static int MAX_TASKS = 8;
  /**
   * Shared by every method here. A row counts as free whenever SLOT_ACTIVE is 0, whatever its
   * other fields still hold.
   */
  static int[][] slots;
  /**
   * One shared text buffer. render refills it with GfxUtil.getText before each wrap, so only the
   * text fetched last in a frame survives.
   */
  private static Bitmap label = new Bitmap("");

  /**
   * Fields not set here start at 0 by Java array default, so a fresh row has type 0 but is
   * inactive and is never run.
   */
  static void initSlots() {
    slots = new int[MAX_TASKS][];
    for (int i = 0; i < MAX_TASKS; i++) {
      slots[i] = new int[11];
      slots[i][SLOT_ACTIVE] = 0;
      slots[i][SLOT_OWNER] = 0;
    }
  }

  /**
   * Only marks rows free. Stale fields stay until the next add method overwrites the ones its type
   * reads. Unlike cancelByOwner, it removes no marker entities.
   */
  static void resetSlots() {
    for (int i = 0; i < MAX_TASKS; i++) {
      slots[i][SLOT_ACTIVE] = 0;
      slots[i][SLOT_OWNER] = 0;
    }
    // A level (re)loads: its script starts again from its first command.
    TextLines.release(World.currentLevel);
  }

  static void tick() {
    // Cleared at the start of each pass, so autoSwap is true after the loop only if an active type
    // 3 or type 5 task ran in this tick.
    GameState.autoSwap = false;
    for (int i = 0; i < MAX_TASKS; i++) {
      if (slots[i][SLOT_ACTIVE] != 1)
        continue;
      switch (slots[i][SLOT_TYPE]) {
        // Type 0 counts only while SLOT_AUXVAL is 0. addArrowsTask stores 1 there and render
        // stores 0 once a key is held. Nothing sets it back to 1, so counting goes on after the
        // key is released. With ticks 30 the timer runs 1..31 and the task ends on the 31st
        // counted tick.
        case 0:
          if (slots[i][SLOT_AUXVAL] == 0) {
            slots[i][SLOT_TIMER]++;
          }
          if (slots[i][SLOT_TIMER] > slots[i][SLOT_GROUP]) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
        // The timer cycles 0, 1, 2, 3 and wraps, giving a four-tick blink phase that helpers such
        // as drawLeftMarker read.
        case 1:
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          // The text is marked used even while the world is paused, so a prompt that comes up
          // during a pause is skipped rather than shown later.
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32,
                  8, 0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          // Ends on the first of the player's units in 0..63 whose Manhattan distance to the
          // target is under 32, e.g. offsets (20, 11) give 31 and end the task. The break leaves
          // only the entity loop; the switch still ends normally.
          for (int e = 0; e < 64; e++) {
            if (World.occupied[e] == 1) {
              Entity entity = World.entities[e];
              if (entity.owner == 0) {
                if (Math.abs(slots[i][SLOT_X] - entity.x) + Math.abs(slots[i][SLOT_Y] - entity.y) < 32) {
                  slots[i][SLOT_ACTIVE] = 0;
                  slots[i][SLOT_OWNER] = 0;
                  // An SLOT_AUXVAL of -1 means addPickupTask could not spawn a marker, so there is
                  // nothing to remove.
                  if (slots[i][SLOT_AUXVAL] != -1) {
                    World.removeEntity(World.getEntity(slots[i][SLOT_AUXVAL]));
                  }
                  break;
                }
              }
            }
          }
          break;
        // Type 2 ends on any of three causes: the dismiss key, the tracked target no longer being
        // found, or the target's health check below. Each cause removes the marker if one was
        // spawned.
        case 2:
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32,
                  8, 0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          boolean cancel = false;
          // UnitAi action 4 together with key 4112 lets the player dismiss this prompt.
          if (UnitAi.chooseAction() == 4) {
            if (GameCanvas.wasPressed(4112)) {
              cancel = true;
            }
          }
          // SLOT_TEXT_B holds a tracked entity id here, not text. An id of 0 or below means a
          // fixed position with no tracking. While the target lives, the marker (if one could be
          // spawned) follows 16 pixels above it.
          if (slots[i][SLOT_TEXT_B] > 0) {
            Entity target = World.getEntity(slots[i][SLOT_TEXT_B]);
            if (target == null) {
              cancel = true;
            } else {
              Entity marker = World.getEntity(slots[i][SLOT_AUXVAL]);
              if (marker != null) {
                marker.x = target.x;
                marker.y = target.y - 16;
              }

              // Kind 5 ends when health reaches 0; kind 6 ends only when health goes negative, so 0 health
              // keeps the task. Any other kind ends only through removal or the key.
              switch (target.kind) {
                case 5:
                  Unit enemy = (Unit) target;
                  if (enemy.health <= 0) {
                    cancel = true;
                  }
                  break;
                case 6:
                  Building tower = (Building) target;
                  if (tower.health < 0) {
                    cancel = true;
                  }
                  break;
              }
            }
          }
          // All cancel causes share this one release, so the row is freed and the marker removed
          // in the same tick that the cause is seen.
          if (cancel) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
            if (slots[i][SLOT_AUXVAL] != -1) {
              World.removeEntity(World.getEntity(slots[i][SLOT_AUXVAL]));
            }
          }
          break;
        // Type 3 compares owner-0 buildings of the group against the baseline that addGuardTask
        // stored in SLOT_AUXVAL. With a baseline of 2, the task ends once a third such building
        // exists.
        case 3:
          GameState.autoSwap = true;
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32,
                  8, 0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          // The second text waits until the screen is in mode 2, sub-mode 2, with pendingCard
          // equal to the task's group. It is then shown once and marked used.
          if (slots[i][SLOT_TEXT_B] >= 0 &&
              GameState.screenMode == 2 &&
              GameState.subMode == 2 &&
              GameState.pendingCard == slots[i][SLOT_GROUP]) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_B], -1, -1, -1, -1, -1, -1,
                  6, 32,
                  8, 0, false);
            }
            slots[i][SLOT_TEXT_B] = -1;
          }
          int towerCount = 0;
          // Every live entity in 64..159 is cast to Building.
          for (int e = 64; e < 160; e++) {
            if (World.occupied[e] != 1)
              continue;
            Building tower = (Building) World.entities[e];
            if (tower.unitType != slots[i][SLOT_GROUP])
              continue;
            if (tower.owner != 0)
              continue;
            towerCount++;
          }
          // The comparison is strictly greater, so a count that only matches the baseline keeps
          // the task running.
          if (towerCount > slots[i][SLOT_AUXVAL]) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
        case 4:
          // Type 4 blinks GameState.ready every two ticks, then forces it back to true on
          // completion so it is not left false.
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 2) {
            slots[i][SLOT_TIMER] = 0;
            GameState.ready = !GameState.ready;
          }
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          // SLOT_FOCUS holds the group id passed to addWaitTask. Completion resets ready to true,
          // because the blink above may have left it false.
          if (World.selectedGroup == slots[i][SLOT_FOCUS]) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
            GameState.ready = true;
          }
          break;
        case 5:
          // Type 5 works like type 3, but over the units in 0..63 and with the card under the
          // sub-mode-1 cursor; it ends once more idle units of the group exist than when it was
          // added.
          GameState.autoSwap = true;
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          if (slots[i][SLOT_TEXT_B] >= 0 &&
              GameState.screenMode == 2 &&
              GameState.subMode == 1 &&
              GameState.slotCards[1][GameState.slotCursor[1]] == slots[i][SLOT_GROUP]) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_B], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_B] = -1;
          }
          // Counts only owner-0 units of the group. With a baseline of 4 stored at creation, a
          // fifth such unit gives 5 > 4 and ends the task.
          int unitCount = 0;
          for (int e = 0; e < 64; e++) {
            if (World.occupied[e] != 1)
              continue;
            Unit unit = (Unit) World.entities[e];
            if (unit.unitType != slots[i][SLOT_GROUP])
              continue;
            if (unit.owner != 0)
              continue;
            unitCount++;
          }
          if (unitCount > slots[i][SLOT_AUXVAL]) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
        // Type 6 shows its first text once, keeps the blink phase for render's unit markers, and
        // then checks for engagement.
        case 6:
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          // Type 6 ends as soon as any idle unit of the group is engaged; no count is stored at
          // creation.
          unitCount = 0;
          for (int e = 0; e < 64; e++) {
            if (World.occupied[e] != 1)
              continue;
            Unit unit = (Unit) World.entities[e];
            if (unit.unitType != slots[i][SLOT_GROUP])
              continue;
            if (unit.owner != 0)
              continue;
            if (unit.engaged) {
              unitCount++;
            }
          }
          if (unitCount > 0) {
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
        // Type 7 has two stages keyed on pendingSpell matching SLOT_GROUP. Sub-mode 3 shows text B
        // and ends the task for any spell but 4. For spell 4 the task waits for sub-mode 4, shows
        // the third text kept in SLOT_FOCUS, and then ends.
        case 7:
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          if (slots[i][SLOT_TEXT_B] >= 0 &&
              GameState.screenMode == 2 &&
              GameState.subMode == 3 &&
              GameState.pendingSpell == slots[i][SLOT_GROUP]) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_B], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_B] = -1;
            // Spell 4 keeps the task alive for the sub-mode-4 stage. If SLOT_FOCUS holds a
            // negative value, that stage never runs and such a task stays active.
            if (GameState.pendingSpell != 4) {
              slots[i][SLOT_ACTIVE] = 0;
              slots[i][SLOT_OWNER] = 0;
            }
          }
          // Here SLOT_FOCUS is text, not a group. A value of 0 or more both enables this stage and
          // names the text to show.
          if (slots[i][SLOT_FOCUS] >= 0 &&
              GameState.screenMode == 2 &&
              GameState.subMode == 4 &&
              GameState.pendingSpell == slots[i][SLOT_GROUP]) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_FOCUS], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_FOCUS] = -1;
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
        // Type 8 watches the entity whose id addCarryTask stored in SLOT_GROUP. When its isDone
        // reports true, the task shows text B once, destroys the marker and frees the row.
        case 8:
          slots[i][SLOT_TIMER]++;
          if (slots[i][SLOT_TIMER] >= 4) {
            slots[i][SLOT_TIMER] = 0;
          }
          if (slots[i][SLOT_TEXT_A] >= 0) {
            if (World.paused == 0) {
              PagedTextScreen.enqueue(slots[i][SLOT_TEXT_A], -1, -1, -1, -1, -1, -1,
                  6, 32, 8,
                  0, false);
            }
            slots[i][SLOT_TEXT_A] = -1;
          }
          Entity target = World.getEntity(slots[i][SLOT_GROUP]);
          if (target.isDone()) {
            if (slots[i][SLOT_TEXT_B] >= 0) {
              if (World.paused == 0) {
                PagedTextScreen.enqueue(slots[i][SLOT_TEXT_B], -1, -1, -1, -1, -1, -1,
                    6, 32,
                    8, 0, false);
              }
              slots[i][SLOT_TEXT_B] = -1;
            }
            // destroyEntity takes the stored id directly, whereas the other marker removals pass
            // the entity found by World.getEntity.
            World.destroyEntity(slots[i][SLOT_AUXVAL]);
            slots[i][SLOT_ACTIVE] = 0;
            slots[i][SLOT_OWNER] = 0;
          }
          break;
      }
    }
    // The level script starts the next task once these have ended.
    TextLines.update();
  }

  /**
   * Draws per active task. Only types 0, 3, 5, 6, 7 and 8 have a case here; the markers of types 1
   * and 2 are world entities and are not drawn by this method.
   */
  static void render(Graphics g) {
    for (int i = 0; i < MAX_TASKS; i++) {
      if (slots[i][SLOT_ACTIVE] != 1)
        continue;
      switch (slots[i][SLOT_TYPE]) {
        // Type 0 draws four arrow frames 32 pixels above, left, right and below UnitAi's centre.
        // Each arrow has a held and an idle frame. Because the key check here is what zeroes
        // SLOT_AUXVAL, a type 0 task only starts counting in tick once render has run.
        case 0:
          // World coordinates become screen coordinates by subtracting the camera position and
          // adding the top bar height.
          int sx = UnitAi.centerX - Camera.posX;
          int sy = GameMain.topBarHeight + UnitAi.centerY - Camera.posY;
          Sprite arrows = Assets.sprites[ 11 ];
          if (GameCanvas.isHeld(513)) {
            slots[i][SLOT_AUXVAL] = 0;
            arrows.drawFrame( 32, sx, sy - 32, 0 );
          } else {
            arrows.drawFrame( 31, sx, sy - 32, 0 );
          }
          if (GameCanvas.isHeld(2052)) {
            slots[i][SLOT_AUXVAL] = 0;
            arrows.drawFrame( 38, sx - 32, sy, 0 );
          } else {
            arrows.drawFrame( 37, sx - 32, sy, 0 );
          }
          if (GameCanvas.isHeld(8200)) {
            slots[i][SLOT_AUXVAL] = 0;
            arrows.drawFrame( 34, sx + 32, sy, 0 );
          } else {
            arrows.drawFrame( 33, sx + 32, sy, 0 );
          }
          if (GameCanvas.isHeld(32770)) {
            slots[i][SLOT_AUXVAL] = 0;
            arrows.drawFrame( 36, sx, sy + 32, 0 );
          } else {
            arrows.drawFrame( 35, sx, sy + 32, 0 );
          }
          break;
        // In screen mode 2, type 7 marks its card in list slot 2, but only while that list is
        // selected and outside sub-modes 3 and 4. In screen mode 1 it boxes the card on the top
        // bar and draws a hint frame.
        case 7:
          if (GameState.screenMode == 2) {
            if (GameState.subMode != 3 &&
                GameState.subMode != 4 &&
                GameState.selectedSlot == 2) {
              byte cursor = GameState.slotCursor[ 2 ];
              byte scroll = GameState.slotScroll[ 2 ];
              byte cards[] = GameState.slotCards[ 2 ];
              // List rows are 39 pixels apart, and the row at the scroll position sits at y 150. A
              // cursor at 5 with scroll 3 is drawn at 150 + 2 * 39 = 228.
              int rowY = 150;
              boolean found = false;
              int group = slots[i][SLOT_GROUP];
              // a card id may also be stored shifted by 50
              if (cursor != -1 &&
                  (cards[cursor] == slots[i][SLOT_GROUP] || cards[cursor] - 50 == slots[i][SLOT_GROUP])) {
                found = true;
                drawLeftMarker(i, 150 + ( cursor - scroll ) * 39, g);
              } else {
                // Scans only the visible rows, scroll to scroll + itemRowCount - 1. The found flag
                // keeps the marker on the first match.
                for (int row = scroll; row < scroll +
                    GameMain.itemRowCount; row++) {
                  if ((cards[row] == group || cards[row] - 50 == group) && !found) {
                    found = true;
                    drawRightMarker(i, rowY, g);
                  }
                  rowY += 39;
                }
              }
              if (!found) {
                // When no visible row matches, the group id itself is set against the scroll
                // window to choose a marker. For example, group 1 with scroll 3 draws the top
                // marker.
                if (group < scroll) {
                  drawTopMarker(i, g);
                }
              }
              if (!found) {
                if (group >= scroll + GameMain.itemRowCount) {
                  drawBottomMarker(i, g);
                }
              }
            }
            break;
          }
          // Only cards with ids below 50 take a 29-pixel place from x 149. The third such card
          // therefore sits at 149 + 58 = 207, and ids of 50 or more take no space.
          if (GameState.screenMode == 1) {
            int cardX = 149;
            byte cards[] = GameState.slotCards[2];
            byte cardCount = GameState.slotCount[2];
            for (int idx = 0; idx < cardCount; idx++) {
              byte card;
              // cooldowns is indexed by the card id, so ids below 50 must fall within that table.
              if ((card = cards[idx]) < 50) {
                // The box needs all of: a cooldown of at most 10, World.canAct(0), a nonzero blink
                // phase, and this task's card. It therefore blinks off one tick in four.
                if (GameState.cooldowns[card] <= 10 &&
                    World.canAct(0) &&
                    slots[i][SLOT_TIMER] > 0 &&
                    card == slots[i][SLOT_GROUP]) {
                  g.setColor( 16776960 );
                  // Two rectangles one pixel apart make a two-pixel outline around the card cell.
                  g.drawRect( cardX, 38, 29, 25 );
                  g.drawRect( cardX - 1, 37, 31, 27 );
                }
                cardX += 29;
              }
            }
            // Drawn every frame in screen mode 1 while the task lives, whether or not any card box
            // was drawn.
            Assets.sprites[11].drawFrame(116, GameMain.screenWidth >> 1, GameMain.screenHeight, 0);
          }
          break;
        case 6:
          Sprite markers = Assets.sprites[ 13 ];
          for (int e = 0; e < 64; e++) {
            if (World.occupied[e] != 1)
              continue;
            Unit unit = (Unit) World.entities[e];
            if (unit.unitType != slots[i][SLOT_GROUP])
              continue;
            // Marks only idle units not yet engaged, the same ones tick is still waiting on;
            // frame 19 or 20 by blink phase.
            if (unit.owner != 0) {
              continue;
            } else if (unit.engaged) {
              continue;
            }
            sx = unit.x - Camera.posX;
            sy = GameMain.topBarHeight + unit.y - Camera.posY;
            // Markers appear only in screen mode 1. The timer goes above 2 only at phase 3, so
            // frame 19 shows one tick in four and frame 20 the other three.
            if (GameState.screenMode == 1) {
              if (slots[i][SLOT_TIMER] > 2) {
                markers.drawFrame( 19, sx, sy - 24, 0 );
              } else {
                markers.drawFrame( 20, sx, sy - 24, 0 );
              }
            }
          }
          break;
        // Type 5 mirrors type 7 on list slot 1, drawing its list marker outside sub-modes 1 and 2.
        // In sub-mode 1 it instead boxes the requested level option next to the card under the
        // cursor.
        case 5:
          if (GameState.screenMode == 2) {
            if (GameState.subMode != 1 &&
                GameState.subMode != 2 &&
                GameState.selectedSlot == 1) {
              byte cursor = GameState.slotCursor[ 1 ];
              byte scroll = GameState.slotScroll[ 1 ];
              byte cards[] = GameState.slotCards[ 1 ];
              int rowY = 150;
              boolean found = false;
              if (cursor != -1 &&
                  (cards[cursor] == slots[i][SLOT_GROUP] || cards[cursor] - 50 == slots[i][SLOT_GROUP])) {
                found = true;
                drawLeftMarker(i, 150 + ( cursor - scroll ) * 39,
                    g );
              } else {
                for (int row = scroll; row < scroll +
                    GameMain.itemRowCount; row++) {
                  if ((cards[row] == slots[i][SLOT_GROUP] || cards[row] - 50 == slots[i][SLOT_GROUP]) && !found) {
                    found = true;
                    drawRightMarker(i, rowY, g);
                  }
                  rowY += 39;
                }
              }
              if (!found) {
                if (slots[i][SLOT_GROUP] < scroll) {
                  drawTopMarker(i, g);
                }
              }
              if (!found) {
                if (slots[i][SLOT_GROUP] >= scroll + GameMain.itemRowCount) {
                  drawBottomMarker(i, g);
                }
              }
            }
            // Sub-mode 1 boxes the option row matching the requested level, 1 or 2. Rows step 24
            // pixels from the cursor row's y minus 12. The box is larger when the current
            // chosenGroup already equals the requested one.
            if (GameState.subMode == 1) {
              int level = slots[i][SLOT_FOCUS];
              int group = slots[i][SLOT_GROUP];
              if (level > 0) {
                if (group == GameState.slotCards[GameState.selectedSlot][GameState.slotCursor[GameState.selectedSlot]]) {
                  byte cursor = GameState.slotCursor[ GameState.selectedSlot ];
                  byte scroll = GameState.slotScroll[ GameState.selectedSlot ];
                  int markerX = GameMain.groupPickerX;
                  // Starts 12 pixels above the cursor row, with option 1 there and option 2 24
                  // pixels lower. With cursor 2 and scroll 0, option 1 is at 150 + 78 - 12 = 216
                  // and option 2 at 240.
                  int optionY = 150 + ( cursor - scroll ) * 39 -
                      24 +
                      12;
                  // Only options 1 and 2 exist, and every branch breaks on a match. A level above
                  // 2 draws nothing, as does a match during a zero blink phase.
                  for (int option = 1; option < 3; option++) {
                    if (option == level) {
                      if (slots[i][SLOT_TIMER] > 0) {
                        g.setColor( 16776960 );
                        if (GameState.chosenGroup ==
                            level) {
                          // The 46 by 26 box is drawn when the current choice already equals the
                          // level; otherwise a tighter 36 by 23 box is drawn.
                          g.drawRect( markerX - 23, optionY - 10, 46, 26 );
                          break;
                        } else {
                          g.drawRect( markerX - 18, optionY - 8, 36, 23 );
                          break;
                        }
                      } else {
                        break;
                      }
                    }
                    optionY += 24;
                  }
                }
              }
            }
            break;
          }
          // Screen mode 1 shows hint frame 127 with text 103, centred on the bottom edge.
          if (GameState.screenMode == 1) {
            Sprite hints = Assets.sprites[11];
            GfxUtil.setFont(GameMain.fonts[4]);
            hints.drawFrame(127, GameMain.screenWidth >> 1, GameMain.screenHeight, 0);
            GfxUtil.getText(103, label);
            // The wrapped result is written back to Ui.wrapBuffer, and the text is raised by
            // its line count times the line height so its last line stays 45 pixels above the
            // bottom edge.
            Ui.wrapBuffer = GfxUtil.wrapText(
                label, Ui.wrapBuffer,
                GameMain.screenWidth >> 1,
                ( short ) 124);
            GfxUtil.drawWrapped(
                label, Ui.wrapBuffer, 1,
                Ui.wrapBuffer[ 0 ],
                GameMain.screenWidth >> 1,
                GameMain.screenHeight - 45 - (GfxUtil.fontHeight() * Ui.wrapBuffer[0]),
                17);
          }
          break;
        // Type 3 marks its card in list slot 0 only while that list is selected and outside
        // sub-modes 2 and 5. Each marker also waits for a nonzero blink phase, a check the helpers
        // repeat.
        case 3:
          if (GameState.screenMode == 2) {
            if (GameState.subMode != 2 &&
                GameState.selectedSlot == 0 &&
                GameState.subMode != 5) {
              byte cursor = GameState.slotCursor[ 0 ];
              byte scroll = GameState.slotScroll[ 0 ];
              byte cards[] = GameState.slotCards[ 0 ];
              int rowY = 150;
              boolean found = false;
              if (cursor != -1 &&
                  (cards[cursor] == slots[i][SLOT_GROUP] || cards[cursor] - 50 == slots[i][SLOT_GROUP])) {
                int cursorY = 150 + ( cursor - scroll ) * 39;
                found = true;
                if (slots[i][SLOT_TIMER] > 0 &&
                    GameState.subMode != 2 &&
                    GameState.subMode !=
                    5) {
                  drawLeftMarker(i, cursorY,
                      g );
                }
              } else {
                for (int row = scroll; row < scroll +
                    GameMain.itemRowCount; row++) {
                  if ((cards[row] == slots[i][SLOT_GROUP] || cards[row] - 50 == slots[i][SLOT_GROUP]) && !found) {
                    found = true;
                    if (slots[i][SLOT_TIMER] > 0 &&
                        GameState.subMode != 2 &&
                        GameState.subMode != 5) {
                      drawRightMarker(i, rowY, g);
                    }
                  }
                  rowY += 39;
                }
              }
              if (!found) {
                if (slots[i][SLOT_GROUP] < scroll) {
                  if (slots[i][SLOT_TIMER] > 0) {
                    drawTopMarker(i, g);
                  }
                }
              }
              if (!found) {
                if (slots[i][SLOT_GROUP] >= scroll + GameMain.itemRowCount) {
                  if (slots[i][SLOT_TIMER] > 0) {
                    drawBottomMarker(i, g);
                  }
                }
              }
            }
            break;
          }
          // Screen mode 1 shows hint frame 26 with text 104, laid out the same way as type 5's
          // hint.
          if (GameState.screenMode == 1) {
            Sprite hints = Assets.sprites[11];
            GfxUtil.setFont(GameMain.fonts[4]);
            hints.drawFrame(26, GameMain.screenWidth >> 1, GameMain.screenHeight, 0);
            GfxUtil.getText(104, label);
            Ui.wrapBuffer = GfxUtil.wrapText(
                label, Ui.wrapBuffer,
                GameMain.screenWidth >> 1,
                ( short ) 124);
            GfxUtil.drawWrapped(
                label, Ui.wrapBuffer, 1,
                Ui.wrapBuffer[ 0 ],
                GameMain.screenWidth >> 1,
                GameMain.screenHeight - 45 - (GfxUtil.fontHeight() * Ui.wrapBuffer[0]),
                17);
          }
          break;
        case 8:
          // The result of chooseAction is not used here.
          if (UnitAi.targetId == slots[i][SLOT_GROUP]) {
            UnitAi.chooseAction();
          }
          break;
      }
    }
  }

  /**
   * Clears every row whose owner matches, whether active or not. Because clearing zeroes the
   * owner, an ownerId of 0 also matches every free row. Only types 1 and 2 have their marker
   * removed here.
   */
  static void cancelByOwner(int ownerId) {
    for (int i = 0; i < MAX_TASKS; i++) {
      if (slots[i][SLOT_OWNER] == ownerId) {
        slots[i][SLOT_ACTIVE] = 0;
        slots[i][SLOT_OWNER] = 0;
        switch (slots[i][SLOT_TYPE]) {
          case 1:
          case 2:
            if (slots[i][SLOT_AUXVAL] != -1) {
              World.removeEntity(World.getEntity(slots[i][SLOT_AUXVAL]));
            }
            break;
        }
      }
    }
  }

  /**
   * Returns the lowest free index, or -1 when all rows are active. Add methods set SLOT_ACTIVE
   * right after this call, so two adds in one frame get different rows.
   */
  private static int findFreeSlot() {
    for (int i = 0; i < MAX_TASKS; i++) {
      if (slots[i][SLOT_ACTIVE] == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Type 4: SLOT_FOCUS holds the group that tick waits to see in World.selectedGroup.
   */
  static void addWaitTask(int ownerId, int groupId, int textA) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 4;
    slots[slot][SLOT_FOCUS] = groupId;
    slots[slot][SLOT_TEXT_A] = textA;
  }

  /** Type 0: done after ticks; its timer starts once render sees a direction key held. */
  static void addArrowsTask(int ownerId, int ticks) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 0;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = ticks;
    slots[slot][SLOT_AUXVAL] = 1;
  }

  /**
   * Type 1: the task still runs if no marker entity can be spawned. SLOT_AUXVAL is then -1, which
   * tick and cancelByOwner check before removing anything.
   */
  static void addPickupTask(int ownerId, int targetX, int targetY, int textA) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 1;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_X] = targetX;
    slots[slot][SLOT_Y] = targetY;
    slots[slot][SLOT_TEXT_A] = textA;
    Entity marker;
    if ((marker = World.spawnEntity( 2 )) == null) {
      slots[slot][SLOT_AUXVAL] = -1;
      return;
    }
    marker.init(targetX, targetY, 13, 0, 0, 2, 0);
    slots[slot][SLOT_AUXVAL] = marker.getId();
  }

  /**
   * Type 2: with targetId 0 or below, the prompt stays at the given position. A positive id is
   * resolved through World.findEntity. If no entity is found, the row just claimed is freed again
   * and nothing else is done.
   */
  static void addSpawnTask(int ownerId, int targetX, int targetY, int textA, int targetId) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 2;
    slots[slot][SLOT_TEXT_B] = targetId;
    slots[slot][SLOT_X] = targetX;
    slots[slot][SLOT_Y] = targetY;
    if (targetId > 0) {
      Entity target;
      if ((target = World.findEntity( -1, targetId )) == null) {
        slots[slot][SLOT_ACTIVE] = 0;
        slots[slot][SLOT_OWNER] = 0;
        return;
      }
      // Position and id are taken from the found entity. tick later passes the stored getId value
      // to World.getEntity to keep tracking it.
      slots[slot][SLOT_X] = target.x;
      slots[slot][SLOT_Y] = target.y;
      slots[slot][SLOT_TEXT_B] = target.getId();
    }
    slots[slot][SLOT_TEXT_A] = textA;
    slots[slot][SLOT_TIMER] = 0;
    Entity marker;
    if ((marker = World.spawnEntity( 2 )) == null) {
      slots[slot][SLOT_AUXVAL] = -1;
      return;
    }
    // The marker starts 16 pixels above the position, the same offset tick keeps while it follows
    // a live target.
    marker.init(slots[slot][SLOT_X], slots[slot][SLOT_Y] - 16, 14,
        6, 0, 4, 0);
    slots[slot][SLOT_AUXVAL] = marker.getId();
  }

  /**
   * Type 6 stores no baseline count, because tick ends it on the first engaged owner-0 unit of the
   * type.
   */
  static void addRestTask(int ownerId, int unitType, int textA) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 6;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = unitType;
    slots[slot][SLOT_TEXT_A] = textA;
  }

  /**
   * Type 3: counts owner-0 buildings of the type in 64..159 as the baseline that tick must exceed.
   * It also selects list slot 0. If the screen is already in sub-mode 2, it drops back to sub-mode
   * 0, so the text B check in tick needs sub-mode 2 to be entered again.
   */
  static void addGuardTask(int ownerId, int unitType, int textA, int textB) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0) {
      return;
    }
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 3;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = unitType;
    slots[slot][SLOT_TEXT_A] = textA;
    slots[slot][SLOT_TEXT_B] = textB;
    int towerCount = 0;
    for (int e = 64; e < 160; e++) {
      if (World.occupied[e] != 1)
        continue;
      Building tower = (Building) World.entities[e];
      if (tower.unitType != unitType)
        continue;
      if (tower.owner != 0)
        continue;
      towerCount++;
    }
    slots[slot][SLOT_AUXVAL] = towerCount;
    GameState.selectedSlot = 0;
    if (GameState.screenMode == 2 &&
        GameState.subMode == 2) {
      GameState.setSubMode(0);
    }
  }

  /**
   * Type 5: counts owner-0 units of the type in 0..63 as the baseline and selects list slot 1. It
   * drops sub-mode 1 or 5 back to 0 when the screen is in either.
   */
  static void addAttackTask(int ownerId, int unitType, int requestedGroup, int textA, int textB) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 5;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = unitType;
    slots[slot][SLOT_FOCUS] = requestedGroup;
    slots[slot][SLOT_TEXT_A] = textA;
    slots[slot][SLOT_TEXT_B] = textB;
    int unitCount = 0;
    for (int e = 0; e < 64; e++) {
      if (World.occupied[e] != 1)
        continue;
      Unit unit = (Unit) World.entities[e];
      if (unit.unitType != unitType)
        continue;
      if (unit.owner != 0)
        continue;
      unitCount++;
    }
    slots[slot][SLOT_AUXVAL] = unitCount;
    GameState.selectedSlot = 1;
    // A level above 0 also presets GameState.chosenGroup to that level.
    if (slots[slot][SLOT_FOCUS] > 0) {
      GameState.chosenGroup = slots[slot][SLOT_FOCUS];
    }
    if (GameState.screenMode == 2 &&
        GameState.subMode == 1) {
      GameState.setSubMode(0);
    }
    if (GameState.screenMode == 2 &&
        GameState.subMode == 5) {
      GameState.setSubMode(0);
    }
  }

  /**
   * Type 7: textC goes into SLOT_FOCUS for the second stage. It selects list slot 2 and drops
   * sub-mode 3 or 4 back to 0.
   */
  static void addChaseTask(int ownerId, int spellId, int textA, int textB, int textC) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 7;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = spellId;
    slots[slot][SLOT_TEXT_A] = textA;
    slots[slot][SLOT_TEXT_B] = textB;
    slots[slot][SLOT_FOCUS] = textC;
    GameState.selectedSlot = 2;
    if (GameState.screenMode == 2 &&
        (GameState.subMode == 3 || GameState.subMode == 4)) {
      GameState.setSubMode(0);
    }
  }

  /**
   * Type 8: the target is looked up before any field is written. findFreeSlot does not claim a
   * row, so a missing target leaves the table unchanged.
   */
  static void addCarryTask(int ownerId, int targetId, int textA, int textB) {
    if (!GameMain.tipsOn)
      return;
    int slot;
    if ((slot = findFreeSlot()) < 0)
      return;
    Entity target;
    if ((target = World.findEntity( -1, targetId )) == null)
      return;
    slots[slot][SLOT_ACTIVE] = 1;
    slots[slot][SLOT_OWNER] = ownerId;
    slots[slot][SLOT_TYPE] = 8;
    slots[slot][SLOT_TIMER] = 0;
    slots[slot][SLOT_GROUP] = target.getId();
    slots[slot][SLOT_TEXT_A] = textA;
    slots[slot][SLOT_TEXT_B] = textB;
    Entity marker;
    if ((marker = World.spawnEntity( 2 )) == null) {
      slots[slot][SLOT_AUXVAL] = -1;
      return;
    } else {
      int[] bounds = target.getBounds();
      // Addition binds tighter than the shift, so x is (bounds[0] + bounds[2]) >> 1. Bounds of 40
      // and 80 give 60, and the marker sits at y bounds[1].
      marker.init(bounds[0] + bounds[2] >> 1, bounds[1],
          13, 1, 0, 5, 0);
      slots[slot][SLOT_AUXVAL] = marker.getId();
      return;
    }
  }

  /**
   * The four marker helpers draw only when the task's blink phase is nonzero, i.e. three ticks in
   * four. The left and right boxes are 39 pixels tall to match the row pitch, with the right box
   * 13 pixels further right.
   */
  private static void drawLeftMarker(int slotIdx, int itemY, Graphics g) {
    if (slots[slotIdx][SLOT_TIMER] > 0) {
      g.setColor( 16776960 );
      g.drawRect( GameMain.panelX - 29, itemY - 21, 42, 39 );
    }
  }

  private static void drawRightMarker(int slotIdx, int itemY, Graphics g) {
    if (slots[slotIdx][SLOT_TIMER] > 0) {
      g.setColor( 16776960 );
      g.drawRect( GameMain.panelX - 16, itemY - 21, 42, 39 );
    }
  }

  /**
   * The top marker sits at a fixed y of 91 and stands for a matching card scrolled above the list.
   */
  private static void drawTopMarker(int slotIdx, Graphics g) {
    if (slots[slotIdx][SLOT_TIMER] > 0) {
      g.setColor( 16776960 );
      g.drawRect( GameMain.panelX - 19, 91, 43, 34 );
    }
  }

  /**
   * The bottom marker sits 5 pixels below itemAreaBottomY and stands for a matching card scrolled
   * below the list.
   */
  private static void drawBottomMarker(int slotIdx, Graphics g) {
    if (slots[slotIdx][SLOT_TIMER] > 0) {
      g.setColor( 16776960 );
      g.drawRect( GameMain.panelX - 19, GameMain.itemAreaBottomY +
          5, 43, 34 );
    }
  }
}
