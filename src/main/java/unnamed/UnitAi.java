/*
 * Moves a point (centerX, centerY) over the play area, picks the nearest eligible entity under it
 * each frame, and on an input flag turns that pick into orders for the units in slots 0..63.
 * update() first refreshes targetId through findTarget(). It then dispatches on chooseAction() and
 * finally rebuilds stateFlags, attackerId, inCombat and mode from the live units. chooseAction()
 * maps the target's kind and owner, the tile under the point and the stateFlags bits to an action
 * code. playAnimation() maps that same code to a sprite animation. All state is static and shared
 * across these methods; reset() sets the starting values.
 */
package unnamed;

public final class UnitAi implements AiTask {

   /**
    * World coordinates of the point; playAnimation converts them to screen space by subtracting
    * Camera.posX/posY and adding the top bar height.
    */
   static int centerX = 0;
   static int centerY = 0;
   /**
    * update only ever sets this to true, when any live active unit exists in slots 0..63; only
    * reset and refreshSelection can clear it, and findTarget passes its negation to canEngage.
    */
   static boolean inCombat = false;
   /**
    * Incremented and then clamped to at most 6 on every update.
    */
   private static short stepCounter;
   /**
    * An 8x8 rectangle centred on the point, rebuilt at the start of each findTarget and used for
    * every overlap test there.
    */
   private static int[] searchArea = new int[4];
   /**
    * Id of the current pick, or -1 for none; update casts by its low 16 bits, so ids carry the
    * slot in those bits.
    */
   static int targetId;
   /**
    * frameIndex, frameTimer and lastAnimation form playAnimation's frame state, restarted whenever
    * the chosen animation changes.
    */
   private static int frameIndex;
   private static int frameTimer;
   private static int lastAnimation;
   /**
    * Id of the last live type-5 unit seen by update, or -1; chooseAction reads it when flag 512 is
    * set.
    */
   private static int attackerId;
   /**
    * OR of the traits of live active units, with bits 2 and 4 removed while World.blocked; hasFlag
    * tests it.
    */
   private static int stateFlags;
   /**
    * 2 when group 2 is the only group among bits 0..2 of the live units, otherwise 1.
    */
   private static int mode;


   /**
    * Puts the point at the centre of the play area, clears the target and attacker, and restarts
    * the animation state so the first frame treats any animation as new.
    */
   static void reset() {
      centerX = GameMain.playWidth / 2;
      centerY = GameMain.playHeight / 2;
      targetId = -1;
      stepCounter = 6;
      inCombat = false;
      searchArea = Background.makeRect(searchArea, centerX - 4, centerY - 4, 8, 8);
      frameIndex = 0;
      frameTimer = 0;
      lastAnimation = -1;
      attackerId = -1;
      stateFlags = 0;
      mode = 1;
   }

   /**
    * Order matters: findTarget() refreshes targetId before the input is handled, and stateFlags,
    * attackerId and mode are rebuilt only afterwards, so the action chosen here sees the
    * previous frame's stateFlags.
    */
   static void update() {
      findTarget();
      ++stepCounter;
      if(stepCounter > 6) {
         stepCounter = 6;
      }

      // The whole inputFlags word is zeroed, not just bit 128, so every other input bit set in
      // this frame is dropped once the action runs.
      if((GameMain.inputFlags & 128) != 0) {
         GameMain.inputFlags = 0;
         // Codes 1, 3, 4/14/15, 5/12/13, 6/7, 9, 10 and 17 issue orders or open screens; 0, 2, 8,
         // 11, 16 and 18 fall to default and do nothing here.
         switch(chooseAction()) {
         case 1:
            // Only ids whose low 16 bits fall in 64..159, the tower slot range, are cast to Building.
            if((targetId & 0xffff) >= 64 && (targetId & 0xffff) < 160) {
               Building tower = (Building)World.getEntity(targetId);
               if(tower != null) {
                  // unitType 0 opens screen mode 2 on slot 0, 3 or 4 on slot 1, and 7 to 9 on slot
                  // 2; any other type leaves the screen unchanged.
                  switch(tower.unitType) {
                  case 0:
                     GameState.setScreenMode(2, true);
                     GameState.selectedSlot = 0;
                     break;
                  case 3:
                  case 4:
                     GameState.setScreenMode(2, true);
                     GameState.selectedSlot = 1;
                     break;
                  case 7:
                  case 8:
                  case 9:
                     GameState.setScreenMode(2, true);
                     GameState.selectedSlot = 2;
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         case 3:
            // Old order markers are cleared before new move orders are issued to every active
            // unit.
            World.clearOrderMarkers(-1, 0);

            for(int slot = 0; slot < 64; ++slot) {
               if(World.occupied[slot] == 1) {
                  Unit unit = (Unit)World.entities[slot];
                  if(unit.active) {
                     int dx = unit.x - World.originX;

                     // halve the offset until it lies within 64 of the centre
                     for(int dy = unit.y - World.originY; Math.abs(dx) + Math.abs(dy) > 64; dy >>= 1) {
                        dx >>= 1;
                     }

                     int dy = unit.y - World.originY;
                     dx = unit.x - World.originX;
                     // Each step halves dx and dy together, so the formation shrinks toward the
                     // point while keeping its shape; e.g. offset (100, 60), sum 160, gives (50,
                     // 30), sum 80, then (25, 15), sum 40.
                     for(; Math.abs(dx) + Math.abs(dy) > 64; dy >>= 1) {
                        dx >>= 1;
                     }

                     // Order 2 has no target id; the destination is the point plus the scaled
                     // offset, and the rally spot is the point itself.
                     unit.assign(2, -1, dx + centerX, dy + centerY);
                     unit.setRally(centerX, centerY);
                     unit.dirty = true;
                  }
               }
            }
            break;
         case 4:
         case 14:
         case 15:
            World.clearOrderMarkers(-1, 0);

            for(int slot = 0; slot < 64; ++slot) {
               if(World.occupied[slot] == 1) {
                  Unit unit = (Unit)World.entities[slot];
                  if(unit.active) {
                     int dx = unit.x - World.originX;
                     int dy = unit.y - World.originY;

                     // halve the offset until it lies within 64 of the centre
                     for(; Math.abs(dx) + Math.abs(dy) > 64; dy >>= 1) {
                        dx >>= 1;
                     }

                     // Order 3 carries targetId plus the same scaled-offset destination, so units
                     // spread around the target instead of stacking on it.
                     unit.assign(3, targetId, dx + centerX, dy + centerY);
                     unit.dirty = true;
                  }
               }
            }
            break;
         case 5:
         case 12:
         case 13:
            Entity target = World.getEntity(targetId);
            if(target != null) {
               // For kinds 9 and 13 only the first active unitType 4 unit in slot order gets order
               // 4. For kind 11 every active unit that canRetreat gets it, provided the target
               // canRepair.
               if(target.kind != 9 && target.kind != 13) {
                  if(target.kind == 11) {
                     target = World.getEntity(targetId);

                     for(int slot = 0; slot < 64; ++slot) {
                        if(World.occupied[slot] == 1) {
                           Unit unit = (Unit)World.entities[slot];
                           if(unit.active && unit.canRetreat() && target.canRepair()) {
                              unit.assign(4, targetId, -1, -1);
                           }
                        }
                     }
                  }
               } else {
                  for(int slot = 0; slot < 64; ++slot) {
                     if(World.occupied[slot] == 1) {
                        Unit unit = (Unit)World.entities[slot];
                        if(unit.active && unit.unitType == 4) {
                           unit.assign(4, targetId, -1, -1);
                           break;
                        }
                     }
                  }
               }
            }
            break;
         case 6:
         case 7:
            Entity towerTarget = World.getEntity(targetId);
            // Only a kind-6 target is used; hasFlag(4) is tested before hasFlag(8), and in either
            // branch only the first matching unit gets order 6.
            if(towerTarget != null && towerTarget.kind == 6) {
               for(int slot = 0; slot < 64; ++slot) {
                  if(World.occupied[slot] == 1) {
                     Unit unit = (Unit)World.entities[slot];
                     if(hasFlag(4)) {
                        if(unit.active && unit.unitType == 6) {
                           unit.assign(6, targetId, -1, -1);
                           break;
                        }
                     } else if(hasFlag(8) && unit.active && (unit.unitType == 5 || unit.unitType == 4)) {
                        unit.assign(6, targetId, -1, -1);
                        break;
                     }
                  }
               }
            }
            break;
         case 9:
            Entity selected = World.getEntity(targetId);
            if(selected != null && selected.kind == 11) {
               // Code 9 hands the selection to the kind-11 entity itself and orders no units.
               selected.onSelected();
            }
            break;
         case 10:
            Entity upgradeTarget = World.getEntity(targetId);
            if(upgradeTarget != null && upgradeTarget.kind == 11) {
               for(int slot = 0; slot < 64; ++slot) {
                  if(World.occupied[slot] == 1) {
                     Unit unit = (Unit)World.entities[slot];
                     // Every active owner-0 unit of unitType 10 gets order 7, not just the first.
                     if(unit.unitType == 10 && unit.active && unit.owner == 0) {
                        unit.assign(7, targetId, -1, -1);
                     }
                  }
               }
            }
            break;
         case 17:
            Entity repairTarget = World.getEntity(targetId);
            // Code 17 sends only the first active unitType 4 unit in slot order to the kind-6
            // target, using order 4.
            if(repairTarget.kind == 6) {
               for(int slot = 0; slot < 64; ++slot) {
                  if(World.occupied[slot] == 1) {
                     Unit unit = (Unit)World.entities[slot];
                     if(unit.active && unit.unitType == 4) {
                        unit.assign(4, targetId, -1, -1);
                        break;
                     }
                  }
               }
            }
            break;
         default:
            break;
         }
      }

      // Rebuilt from scratch each frame: stateFlags is the OR of traits over live active units in
      // slots 0..63, and attackerId is the last type-5 unit found in slot order.
      stateFlags = 0;
      attackerId = -1;
      int groupMask = 0;

      for(int slot = 0; slot < 64; ++slot) {
         if(World.occupied[slot] == 1) {
            Entity entity = World.entityAt(slot);
            if(entity != null) {
               Unit unit = (Unit)entity;
               if(unit.health > 0 && unit.active) {
                  stateFlags |= unit.traits;
                  if(unit.unitType == 5) {
                     attackerId = unit.getId();
                  }

                  // 1 << unit.group is a plain int shift; only bits 0..2 are counted below.
                  groupMask |= 1 << unit.group;
                  inCombat = true;
               }
            }
         }
      }

      // -3 and -5 clear bits 2 and 4, so later chooseAction calls cannot take the branches keyed
      // on hasFlag(2) or hasFlag(4) while the world is blocked.
      if(World.blocked) {
         stateFlags &= -3;
         stateFlags &= -5;
      }

      int usedGroups = 0;

      // Counts how many of groups 0, 1 and 2 appear in groupMask; bits above 2 are ignored.
      for(int bit = 0; bit < 3; ++bit) {
         if((groupMask & 1 << bit) != 0) {
            ++usedGroups;
         }
      }

      // only group 2 in use
      if(usedGroups == 1 && (groupMask & 4) != 0) {
         mode = 2;
      } else {
         mode = 1;
      }

   }

   /**
    * Draws the indicator at the point for the action chooseAction reports now, using the
    * stateFlags just rebuilt by update. For example, code 8 with pendingSpell 3 picks animation
    * 17, and code 11 with pendingSpell 4 picks 20.
    */
   static void playAnimation(Graphics g) {
      int screenX = centerX - Camera.posX;
      int screenY = GameMain.topBarHeight + centerY - Camera.posY;
      int action = chooseAction();
      Sprite sprite = Assets.sprites[13];
      int animation = 4;
      switch(action) {
      case 0:
         animation = 4;
         break;
      case 1:
         animation = 4;
         break;
      case 2:
         animation = 4;
         break;
      case 3:
         animation = 4;
         break;
      case 4:
         animation = 4;
         break;
      case 5:
         animation = 9;
         break;
      case 6:
      case 13:
         animation = 13;
         break;
      case 7:
         animation = 12;
         break;
      case 8:
         switch(GameState.pendingSpell) {
         case 1:
            animation = 16;
            break;
         case 2:
            animation = 15;
            break;
         case 3:
            animation = 17;
            break;
         case 4:
            animation = 19;
            break;
         case 5:
            animation = 18;
            break;
         default:
            animation = 14;
         }
         break;
      case 9:
         animation = 10;
         break;
      case 10:
         animation = 10;
         break;
      case 11:
         animation = 14;
         if(GameState.pendingSpell == 4) {
            animation = 20;
         }
         break;
      case 12:
         animation = 11;
         break;
      case 14:
         animation = 4;
         break;
      case 15:
         animation = 4;
         break;
      case 16:
         animation = 21;
         break;
      case 17:
         animation = 4;
         break;
      case 18:
         animation = 35;
         break;
      default:
         break;
      }

      // A changed animation restarts at frame 0. Otherwise frameTimer counts calls until it
      // reaches the current frame's duration, then frameIndex advances, wrapping modulo the
      // animation's frame count.
      if(animation != lastAnimation) {
         lastAnimation = animation;
         frameIndex = 0;
         frameTimer = 0;
      } else if(++frameTimer >= sprite.frameDuration(lastAnimation, frameIndex)) {
         frameIndex = (frameIndex + 1) % sprite.frameCount(lastAnimation);
         frameTimer = 0;
      }

      // Animation 4 is the choice for most plain codes and is tracked but never drawn.
      if(animation >= 0 && animation != 4) {
         sprite.drawAnimation(lastAnimation, frameIndex, screenX, screenY, 0);
      }

   }

   /**
    * Runs up to four passes in priority order: own-slot units 0..63, then kinds 7 and 9 in slots
    * 160..415, then buildings in 64..159, then kinds 10, 11 and 13 in 160..415. A pass runs only
    * if the earlier ones found nothing. Within a pass the smallest Manhattan distance to the point
    * wins, and the strict comparison keeps the earlier slot on ties.
    */
   static void findTarget() {
      searchArea = Background.makeRect(searchArea, centerX - 4, centerY - 4, 8, 8);
      int bestDistance = -1;
      targetId = -1;

      for(int slot = 0; slot < 64; ++slot) {
         if(World.occupied[slot] == 1) {
            Unit unit = (Unit)World.entities[slot];
            boolean enlarged = false;
            // small targetable units get a 32x32 hit box while searching
            if(unit.owner == 1 && unit.targetable && unit.hitBox[2] - unit.hitBox[0] < 32) {
               unit.hitBox = Background.makeRect(unit.hitBox, unit.x - 16, unit.y - 16, 32, 32);
               enlarged = true;
            }

            // canEngage gets true when not in combat, so eligibility depends on whether the
            // selected group can take focus.
            if(unit.canEngage(!inCombat) && Background.overlaps(unit.hitBox, searchArea) && unit.targetable) {
               int distance = Math.abs(unit.x - centerX) + Math.abs(unit.y - centerY);
               if(bestDistance < 0 || bestDistance > distance) {
                  bestDistance = distance;
                  targetId = unit.getId();
               }
            }

            if(enlarged) {
               unit.resetHitBox();
            }
         }
      }

      // Only the nearest unit found is marked targeted.
      if(targetId >= 0) {
         ((Unit)World.getEntity(targetId)).targeted = true;
      }

      if(targetId < 0) {
         // Entities with flag 1024 are skipped in this pass and in the last one.
         for(int slot = 160; slot < 416; ++slot) {
            if(World.occupied[slot] == 1) {
               Entity entity = World.entities[slot];
               if((entity.flags & 1024) != 0) {
                  continue;
               }

               if(entity.kind == 7 || entity.kind == 9) {
                  if(Background.overlaps(entity.getBounds(), searchArea)) {
                     int distance = Math.abs(entity.x - centerX) + Math.abs(entity.y - centerY);
                     if(bestDistance < 0 || bestDistance > distance) {
                        bestDistance = distance;
                        targetId = entity.getId();
                     }
                  }
               }
            }

            if(targetId >= 0) {
               Entity target = World.getEntity(targetId);
               if(target != null && target.kind == 13) {
                  target.states[4] = 1;
               }
            }
         }
      }

      if(targetId < 0) {
         // Owner-1 buildings of unitType 5 or 6 get 8 extra units on the left and right for the
         // overlap test; the same amounts are undone afterwards.
         for(int slot = 64; slot < 160; ++slot) {
            if(World.occupied[slot] == 1) {
               Building tower = (Building)World.entities[slot];
               boolean widened = false;
               if(tower.owner == 1 && tower.targetable && (tower.unitType == 5 || tower.unitType == 6)) {
                  tower.bounds[0] -= 8;
                  tower.bounds[2] += 8;
                  widened = true;
               }

               byte outOfCombat = 0;
               if(!inCombat) {
                  outOfCombat = 1;
               }

               // Dead buildings and those with flag 16 never qualify. Out of combat only owner-0
               // buildings qualify; in combat, owner-1 buildings with flag 0x8000 and buildings
               // with flag 1024 are excluded.
               int eligible = 0;
               if(tower.health <= 0) {
                  eligible = 0;
               } else if((tower.flags & 16) != 0) {
                  eligible = 0;
               } else if(outOfCombat != 0) {
                  if(tower.owner != 0) {
                     eligible = 0;
                  } else {
                     eligible = 1;
                  }
               } else if(tower.owner == 1 && (tower.flags & 0x8000) != 0) {
                  eligible = 0;
               } else if((tower.flags & 1024) != 0) {
                  eligible = 0;
               } else {
                  eligible = 1;
               }

               if(eligible != 0 && Background.overlaps(tower.bounds, searchArea) && tower.targetable) {
                  int distance = Math.abs(tower.x - centerX) + Math.abs(tower.y - centerY);
                  if(bestDistance < 0 || bestDistance > distance) {
                     bestDistance = distance;
                     targetId = tower.getId();
                  }
               }

               if(widened) {
                  tower.bounds[0] += 8;
                  tower.bounds[2] -= 8;
               }
            }
         }

         // The chosen building is marked only once the whole building pass is done.
         if(targetId >= 0) {
            ((Building)World.getEntity(targetId)).marked = true;
         }
      }

      if(targetId < 0) {
         // This last pass covers kinds 11, 13 and 10, so it is reached only when the point is over
         // none of the earlier candidates.
         for(int slot = 160; slot < 416; ++slot) {
            if(World.occupied[slot] == 1) {
               Entity entity = World.entities[slot];
               if((entity.flags & 1024) != 0) {
                  continue;
               }

               if((entity.kind == 11 || entity.kind == 13 || entity.kind == 10) && Background.overlaps(entity.getBounds(), searchArea)) {
                  int distance = Math.abs(entity.x - centerX) + Math.abs(entity.y - centerY);
                  if(bestDistance < 0 || bestDistance > distance) {
                     bestDistance = distance;
                     targetId = entity.getId();
                  }
               }
            }
         }

         if(targetId >= 0) {
            Entity target = World.getEntity(targetId);
            if(target != null && target.kind == 13) {
               // A kind-13 pick gets states[4] set to 1.
               target.states[4] = 1;
            }
         }
      }

   }

   static void issueOrder() {
      World.setFocus(World.selectedGroup);
   }

   /**
    * Screen mode 2 sub-modes 3, 4 and 5 decide first. Out of combat the result is 1 with a target
    * or 0 without. In combat the target's kind decides, and most fallbacks share one rule: a tile
    * above 4, or a blocked world on tile 3, gives 2, and otherwise 3.
    */
   static int chooseAction() {
      if(GameState.screenMode == 2) {
         if(GameState.subMode == 5) {
            Entity entity = World.getEntity(targetId);
            if(entity != null && entity.kind == 6) {
               Building tower = (Building)entity;
               if(tower.unitType != 0 && tower.owner == 0) {
                  return 16;
               }

               return 18;
            }

            return 18;
         }

         if(GameState.subMode == 3) {
            // Sub-mode 3 yields spell code 8 unless spell 4 is pending on tile 3 in a blocked
            // world; sub-mode 4 also gives 2 on any tile above 4.
            if(World.blocked && Level.tileAt(centerX, centerY) == 3 && GameState.pendingSpell == 4) {
               return 2;
            }

            return 8;
         }

         if(GameState.subMode == 4) {
            if(World.blocked && Level.tileAt(centerX, centerY) == 3 && GameState.pendingSpell == 4) {
               return 2;
            }

            if(Level.tileAt(centerX, centerY) > 4) {
               return 2;
            }

            return 11;
         }
      }

      if(!inCombat) {
         if(targetId >= 0) {
            return 1;
         }

         return 0;
      } else {
         Entity target = World.getEntity(targetId);
         if(target == null) {
            if(Level.tileAt(centerX, centerY) > 4) {
               return 2;
            } else {
               if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                  return 2;
               }

               return 3;
            }
         } else {
            // For kind-5 units, owner 0 gives 1 and owner 2 gives 2 or 3 by tile. Other owners are
            // tested against traits bit 256 and then flags 512 and 1 in that order.
            switch(target.kind) {
            case 5:
               Unit unit = (Unit)target;
               if(unit.owner == 0) {
                  return 1;
               } else if(unit.owner == 2) {
                  if(Level.tileAt(centerX, centerY) > 4) {
                     return 2;
                  } else {
                     return 3;
                  }
               } else if((unit.traits & 256) != 0) {
                  if(hasFlag(2)) {
                     if(World.blocked) {
                        return 2;
                     }

                     return 4;
                  } else {
                     if(Level.tileAt(centerX, centerY) > 4) {
                        return 2;
                     }

                     if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                        return 2;
                     }

                     return 3;
                  }
               } else if(hasFlag(512)) {
                  // This assumes attackerId holds a live type-5 unit whenever flag 512 is set;
                  // no null check is made.
                  Unit attacker = (Unit)World.getEntity(attackerId);
                  int distance = Math.abs(attacker.x - unit.x) + Math.abs(attacker.y - unit.y);
                  // Within attackRange by Manhattan distance and reachable with limit 10, the
                  // result is 15 if the attacker's lastTarget is already this target, else 14;
                  // update treats both like 4.
                  if(distance < attacker.attackRange && Level.canReach(attacker, target, 10)) {
                     return attacker.lastTarget == target.getId()?15:14;
                  }

                  return 4;
               } else if(hasFlag(1)) {
                  if(World.blocked) {
                     return 2;
                  }

                  return 4;
               } else {
                  if(Level.tileAt(centerX, centerY) > 4) {
                     return 2;
                  }

                  if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                     return 2;
                  }

                  return 3;
               }
            case 6:
               Building tower = (Building)target;
               if(tower.owner == 0) {
                  // Own damaged buildings under flag 128 give repair code 17, except unitType 5
                  // and 6.
                  if(hasFlag(128) && tower.health < tower.maxHp && tower.unitType != 5 && tower.unitType != 6) {
                     return 17;
                  }

                  return 1;
               } else if(tower.owner == 2) {
                  return 0;
               } else {
                  // For other owners, flag 4 gives 6, or flag 8 gives 7 when unitCounts[1] has
                  // none of that unitType; unitType 5 and 6 skip both and go to the flag 2 test.
                  if(tower.unitType != 5 && tower.unitType != 6) {
                     if(hasFlag(4)) {
                        return 6;
                     }

                     if(hasFlag(8) && World.unitCounts[1][tower.unitType] == 0) {
                        return 7;
                     }
                  }

                  if(hasFlag(2)) {
                     return 4;
                  } else {
                     if(Level.tileAt(centerX, centerY) > 4) {
                        return 2;
                     }

                     if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                        return 2;
                     }

                     return 3;
                  }
               }
            case 7:
               if(hasFlag(16)) {
                  return 4;
               }

               if(Level.tileAt(centerX, centerY) > 4) {
                  return 2;
               }

               if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                  return 2;
               }

               return 3;
            case 9:
               if(hasFlag(128)) {
                  // A kind-9 target under flag 128 gives 12 at level 1 and 13 otherwise; without
                  // the flag the result is 2.
                  if(target.getLevel() == 1) {
                     return 12;
                  }

                  return 13;
               }

               return 2;
            case 11:
               // If flag 0 is set on the target, the result is repair 5 or upgrade 9 when
               // possible, else 2. Otherwise flag 1024 with canUpgrade gives 10, flag 32 gives 4,
               // and tiles above 4 give 2.
               if(target.isFlagSet(0)) {
                  if(hasFlag(64) && target.canRepair()) {
                     return 5;
                  }

                  if(target.canUpgrade()) {
                     return 9;
                  }

                  return 2;
               }

               if(hasFlag(1024) && target.canUpgrade()) {
                  return 10;
               }

               if(hasFlag(32)) {
                  return 4;
               }

               if(Level.tileAt(centerX, centerY) > 4) {
                  return 2;
               }

               return 3;
            case 13:
               // states[1] of 1 gives 4 and 0 gives 2; any other value gives 5 only under flag
               // 128, else 2.
               short state = target.states[1];
               if(state == 1) {
                  return 4;
               } else {
                  if(state == 0) {
                     return 2;
                  }

                  if(hasFlag(128)) {
                     return 5;
                  }

                  return 2;
               }
            default:
               if(Level.tileAt(centerX, centerY) > 4) {
                  return 2;
               } else {
                  if(World.blocked && Level.tileAt(centerX, centerY) == 3) {
                     return 2;
                  }

                  return 3;
               }
            }
         }
      }
   }

   /**
    * Re-derives inCombat from whether the selected group can take focus, which changes the
    * eligibility rules findTarget applies on its next run.
    */
   static void refreshSelection() {
      inCombat = World.isFocusable(World.selectedGroup);
      // Focus ids 0 and -1 spawn no effect; the effect id is 73 plus selectedGroup minus 1, e.g. selectedGroup
      // 2 gives 74.
      if(World.selectedGroup != 0 && World.selectedGroup != -1 && World.getEntity(World.groupLeader(World.selectedGroup)) != null) {
         World.spawnEffect(0, centerX, centerY, 73 + World.selectedGroup - 1);
      }

   }

   /**
    * Tests a bit of stateFlags as last rebuilt at the end of update.
    */
   private static boolean hasFlag(int flag) {
      return (stateFlags & flag) != 0;
   }
}
