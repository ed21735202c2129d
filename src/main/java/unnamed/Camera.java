/*
 * Keeps a static camera whose top-left corner posX/posY is held between 0 and the map size minus
 * the play area. Each update call moves it one step by mode: 0 trails UnitAi's center with a
 * 24-pixel margin, 1 and 4 pan to targetX/targetY, 2 centers on UnitAi at once and 3 chases an
 * entity. moveTo, offset and follow set target, speed and mode; modes 1, 3 and 4 carry UnitAi's
 * center along with the view. Modes 1 and 4 fall back to mode 0 on arrival or at a map edge.
 */
package unnamed;

public final class Camera {
   public static int posX;
   public static int posY;
   public static int mode;
   public static int targetX;
   public static int targetY;
   static int speed;
   static int maxSpeed;
   public static int offsetX;
   public static int offsetY;
   public static int followId;

   /**
    * Puts speed back to its starting step of 6 and its cap to 34.
    */
   public static void reset() {
      maxSpeed = 34;
      speed = 6;
   }

   /**
    * Negative targets become 0; a target past the far edge is clamped only as posX/posY reach it
    * in update. The offset keeps UnitAi's center fixed relative to the view while panning.
    */
   public static void moveTo(int x, int y) {
      targetX = x < 0 ? 0 : x;
      targetY = y < 0 ? 0 : y;
      offsetX = UnitAi.centerX - posX;
      offsetY = UnitAi.centerY - posY;
      speed = 6;
      setMode(1);
   }

   /**
    * Moves the target opposite to the given amount, doubled, e.g. dx 5 shifts targetX by -10, and
    * pans at a fixed speed 20 since mode 4 does not ramp it.
    */
   public static void offset(int dx, int dy) {
      targetX -= dx << 1;
      targetY -= dy << 1;
      offsetX = UnitAi.centerX - posX;
      offsetY = UnitAi.centerY - posY;
      speed = 20;
      setMode(4);
   }

   public static void follow(int entityId) {
      Camera.followId = entityId;
      speed = 6;
      setMode(3);
   }

   static void setMode(int m) {
      if(mode == m) {
         return;
      } else {
         mode = m;
      }
   }

   static void update() {
      int snapDone;
      Entity entity;
      switch(mode) {
      case 0:                // Free follow: track the unit with a dead zone
         // If the unit's center comes within 24 pixels of the left edge, the view moves so it sits
         // 24 in, e.g. centerX 100 and posX 90 give posX 76; the assignment runs only when the
         // first test holds.
         if(posX > UnitAi.centerX - 24 && (posX = UnitAi.centerX - 24) < 0) {
            posX = 0;
         }
         if(posX < UnitAi.centerX + 24 - GameMain.playWidth && (posX = UnitAi.centerX + 24 - GameMain.playWidth) > Level.mapWidth - GameMain.playWidth) {
            posX = Level.mapWidth - GameMain.playWidth;
         }
         // The top margin is 24 plus boardOffsetY.
         if(posY > UnitAi.centerY - GameMain.boardOffsetY - 24 && (posY = UnitAi.centerY - GameMain.boardOffsetY - 24) < 0) {
            posY = 0;
         }
         if(posY < UnitAi.centerY + 24 - GameMain.playHeight && (posY = UnitAi.centerY + 24 - GameMain.playHeight) > Level.mapHeight - GameMain.playHeight) {
            posY = Level.mapHeight - GameMain.playHeight;
         }
         targetX = posX;
         targetY = posY;
         break;
      case 1:                // Pan to a world position
         snapDone = 0;
         // Speed ramps by 6 per update up to maxSpeed, so after moveTo it runs 12, 18, 24, 30, 34.
         speed += 6;
         if(speed > maxSpeed) {
            speed = maxSpeed;
         }
         // True means the view moved, so a clamp at an edge ends the pan; false means it came
         // within 4 of the target.
         if(stepToward()) {
            if(posX < 0) {
               posX = 0;
               snapDone = 1;
            }
            if(posX > Level.mapWidth - GameMain.playWidth) {
               posX = Level.mapWidth - GameMain.playWidth;
               snapDone = 1;
            }
            if(posY < 0) {
               posY = 0;
               snapDone = 1;
            }
            if(posY > Level.mapHeight - GameMain.playHeight) {
               posY = Level.mapHeight - GameMain.playHeight;
               snapDone = 1;
            }
         } else {
            if(posX < 0) {
               posX = 0;
            }
            if(posX > Level.mapWidth - GameMain.playWidth) {
               posX = Level.mapWidth - GameMain.playWidth;
            }
            if(posY < 0) {
               posY = 0;
            }
            if(posY > Level.mapHeight - GameMain.playHeight) {
               posY = Level.mapHeight - GameMain.playHeight;
            }
            snapDone = 1;
         }
         // UnitAi's center moves with the view at the offset taken in moveTo.
         UnitAi.centerX = posX + offsetX;
         UnitAi.centerY = posY + offsetY;
         if(snapDone != 0) {
            setMode(0);
         }
         break;
      case 2:                // Center on the unit at once
         posX = UnitAi.centerX - (GameMain.playWidth >> 1);
         posY = UnitAi.centerY - (GameMain.playHeight >> 1);
         if(posX < 0) {
            posX = 0;
         }
         if(posX > Level.mapWidth - GameMain.playWidth) {
            posX = Level.mapWidth - GameMain.playWidth;
         }
         if(posY < 0) {
            posY = 0;
         }
         if(posY > Level.mapHeight - GameMain.playHeight) {
            posY = Level.mapHeight - GameMain.playHeight;
         }
         targetX = posX;
         targetY = posY;
         break;
      case 3:                // Follow a specific entity
         entity = World.getEntity(followId);
         // A missing entity drops back to free follow.
         if(entity == null) {
            setMode(0);
            return;
         }
         speed += 6;
         if(speed > maxSpeed) {
            speed = maxSpeed;
         }
         targetX = entity.x - (GameMain.playWidth >> 1);
         targetY = entity.y - (GameMain.playHeight >> 1);
         // Offsets are retaken each step, so UnitAi's center moves rigidly with the view.
         offsetX = UnitAi.centerX - posX;
         offsetY = UnitAi.centerY - posY;
         if(targetX < 0) {
            targetX = 0;
         }
         if(targetX > Level.mapWidth - GameMain.playWidth) {
            targetX = Level.mapWidth - GameMain.playWidth;
         }
         if(targetY < 0) {
            targetY = 0;
         }
         if(targetY > Level.mapHeight - GameMain.playHeight) {
            targetY = Level.mapHeight - GameMain.playHeight;
         }
         stepToward();
         UnitAi.centerX = posX + offsetX;
         UnitAi.centerY = posY + offsetY;
         break;
      case 4:                // Offset the current target
         snapDone = 0;
         if(stepToward()) {
            if(posX < 0) {
               posX = 0;
               snapDone = 1;
            }
            if(posX > Level.mapWidth - GameMain.playWidth) {
               posX = Level.mapWidth - GameMain.playWidth;
               snapDone = 1;
            }
            if(posY < 0) {
               posY = 0;
               snapDone = 1;
            }
            if(posY > Level.mapHeight - GameMain.playHeight) {
               posY = Level.mapHeight - GameMain.playHeight;
               snapDone = 1;
            }
         } else {
            if(posX < 0) {
               posX = 0;
            }
            if(posX > Level.mapWidth - GameMain.playWidth) {
               posX = Level.mapWidth - GameMain.playWidth;
            }
            if(posY < 0) {
               posY = 0;
            }
            if(posY > Level.mapHeight - GameMain.playHeight) {
               posY = Level.mapHeight - GameMain.playHeight;
            }
            snapDone = 1;
         }
         UnitAi.centerX = posX + offsetX;
         UnitAi.centerY = posY + offsetY;
         if(snapDone != 0) {
            setMode(0);
         }
      }

   }

   /**
    * Moves toward the target by speed pixels on the longer axis, the other scaled to match, in
    * 1/64-pixel fixed point; a distance |dx|+|dy| up to 4 snaps and returns false, up to speed
    * snaps and returns true. E.g. dx 100, dy 50, speed 20: stepX 1280 and stepY 640, so the view
    * moves 20 and 10 pixels.
    */
   private static boolean stepToward() {
      int dx = targetX - posX;
      int dy = targetY - posY;
      int adx = Math.abs(dx);
      int ady = Math.abs(dy);
      int dist = adx + ady;
      if(dist <= 4) {
         posX = targetX;
         posY = targetY;
         return false;
      } else if(dist <= speed) {
         posX = targetX;
         posY = targetY;
         return true;
      } else {
         int major = adx > ady ? adx : ady;
         int stepX = (dx * speed << 6) / major;
         int stepY = (dy * speed << 6) / major;
         posX = (posX << 6) + stepX >> 6;
         posY = (posY << 6) + stepY >> 6;
         return true;
      }
   }

   static {
      // Starts in free follow; speed stays 0 until a move or reset sets it.
      mode = 0;
      speed = 0;
      maxSpeed = 34;
   }
}
