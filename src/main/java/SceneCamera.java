/*
 * Holds one scene's actor records as a single byte buffer and streams actors in and out as the
 * camera moves. load splits the buffer into length-prefixed records and notes each record's offset
 * and bounding box. update creates an actor when its bounds overlap the view and writes it back to
 * the buffer when it leaves. It then moves the camera toward the player, or toward the midpoint
 * with a focus actor. A backup copy lets syncState roll the scene back to the last save. render
 * draws the live actors, a marker actor and two gauges.
 */
import java.io.DataInputStream;

public class SceneCamera {
   static Player2 player;
   static Actor controller;
   static Actor marker;
   static int count;
   /**
    * Null for any record whose actor is not currently loaded.
    */
   static Actor[] sprites;
   /**
    * Per record: left, top, right and bottom in pixels, tested against the view by
    * isSpriteVisible.
    */
   static int[][] bounds;
   /**
    * Start of each record in data, passed to Actor.load and Actor.save.
    */
   static int[] offsets;
   static byte[] data;
   /**
    * Snapshot of data taken by syncState(true) and copied back by syncState(false).
    */
   static byte[] backup;
   static FrameSet[] frameSets;

   /**
    * Loaded as an actor record at offset 0 by reset to build marker.
    */
   static byte[] markerRecord = new byte[] {
      0, 0, 9, 0, 4, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
   };
   /**
    * Top-left of the view in map pixels, kept inside the map by moveCamera.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Frames of vertical shake left; moveCamera counts it down.
    */
   static int shakeTimer;
   /**
    * Optional actor the camera centres between it and the player; moveCamera clears it when the
    * two drift apart.
    */
   static Actor focus;

   /**
    * Widths last drawn for the left and right gauge fills.
    */
   private int barFill;
   private int ghostBar;

   /**
    * Reads sceneDataLen bytes and returns the offset just past the last record.
    */
   public int load(DataInputStream dis, int sceneDataLen) throws Exception {
      data = new byte[sceneDataLen];
      backup = new byte[sceneDataLen];
      dis.readFully(data, 0, sceneDataLen);

      count = GameCanvas.readUnsignedShort(data, 0);
      bounds = new int[count][];
      sprites = new Actor[count];
      offsets = new int[count];
      // All sprites are still null here, so this only copies the freshly read bytes into backup.
      syncState(true);

      int pos = 2;
      for (int i = 0; i < count; i++) {
         offsets[i] = pos;
         // Byte 2 of a record is its type; type 5 creates the player and type 4 with bit 4 of byte
         // 4 creates controller, created now but loaded from data later by reset.
         if (data[pos + 2] == 5) {
            player = new Player2();
            sprites[i] = player;
         } else if (data[pos + 2] == 4 && (data[pos + 4] & 4) != 0) {
            controller = new Actor();
            sprites[i] = controller;
         }
         bounds[i] = new int[4];
         bounds[i][0] = GameCanvas.readUnsignedShort(data, pos + 10);
         bounds[i][1] = GameCanvas.readUnsignedShort(data, pos + 12);
         bounds[i][2] = GameCanvas.readUnsignedShort(data, pos + 14);
         bounds[i][3] = GameCanvas.readUnsignedShort(data, pos + 16);
         // A record starts with its length, which excludes the two length bytes.
         pos += 2 + GameCanvas.readUnsignedShort(data, pos);
      }
      return pos;
   }

   public void unload() {
      if (frameSets == null) {
         return;
      }
      for (int i = 0; i < frameSets.length; i++) {
         frameSets[i].image = null;
         frameSets[i] = null;
      }
      frameSets = null;
      for (int i = 0; i < count; i++) {
         sprites[i] = null;
      }
      sprites = null;
      offsets = null;
      // sprites and offsets are dropped, but player, controller and bounds keep their values.
      count = 0;
      data = null;
      backup = null;

   }

   /**
    * Registers the new actor in sprites before loading it from its record, so callers may ignore
    * the return value.
    */
   static Actor loadSprite(int index) {
      Actor sprite = new Actor();
      sprites[index] = sprite;
      sprite.load(data, offsets[index]);
      // Type-4 actors with subtype below 6 are linked to controller, so load() must have created
      // it first.
      if (sprite.type == 4 && sprite.subtype < 6) {
         sprite.owner = controller;
      } else if (sprite.type == 6) {
         sprite.setFlag(1, true);
      }
      return sprite;
   }

   /**
    * Saving writes the actor's state back into its record, so it resumes from there when next
    * loaded; a type-1 subtype-3 actor whose first timer has run out is saved with flags[3]
    * cleared.
    */
   static void unloadSprite(int index) {
      if (sprites[index].type == 1 && sprites[index].subtype == 3
              && sprites[index].timers[0] <= 0) {
         sprites[index].flags[3] = false;
      }
      sprites[index].save(data, offsets[index]);
      if (focus != null && focus.equals(sprites[index])) {
         focus = null;
      }
      sprites[index] = null;
   }

   static void syncState(boolean save) {
      // Writes every live actor into data first, so the snapshot holds current state.
      if (save) {
         for (int i = 0; i < count; i++) {
            if (sprites[i] != null) {
               sprites[i].save(data, offsets[i]);
            }
         }
         System.arraycopy(data, 0, backup, 0, data.length);
      } else {
         // Restores the bytes saved by the last save call and drops every loaded actor except
         // player and controller.
         System.arraycopy(backup, 0, data, 0, data.length);
         for (int i = 0; i < count; i++) {
            if (sprites[i] != null) {
               if (!sprites[i].equals(player) && !sprites[i].equals(controller)) {
                  sprites[i] = null;
               }
            }
         }
         focus = null;
         System.gc();
      }
   }

   /**
    * frameSets must be set before this runs. Surviving actors reload from their records, the
    * camera snaps to the player, and only then are actors in the new view loaded, so visibility
    * uses the final camera position.
    */
   public void reset() {
      marker = new Actor();
      marker.load(markerRecord, 0);
      for (int i = 0; i < frameSets.length; i++) {
         frameSets[i].loadImage();
      }
      for (int i = 0; i < count; i++) {
         Actor s = sprites[i];
         if (s != null) {
            s.load(data, offsets[i]);
         }
      }
      focus = null;
      moveCamera(true);
      for (int i = 0; i < count; i++) {
         if (isSpriteVisible(cameraX, cameraY, i)) {
            if (sprites[i] == null) {
               loadSprite(i);
            }
         }
      }
      barFill = 0;
      ghostBar = 0;
      player.respawn();
   }

   public void render() {
      // Draw active sprites
      for (int i = 0; i < count; i++) {
         // Only actors with flags[3] set are drawn; drawing goes through FrameSet.drawFrame, which
         // leaves the clip on the last piece, hence the reset below.
         if (sprites[i] != null && sprites[i].flags[3]) {
            sprites[i].draw(cameraX, cameraY);
         }
      }

      // Marker drawn after the sprites
      if (marker != null && marker.flags[3]) {
         marker.draw(cameraX, cameraY);
      }

      // Reset clip to the full view before drawing the status bar
      GameCanvas.graphics.setClip(GameCanvas.BUFFER_X, GameCanvas.BUFFER_Y, GameCanvas.BUFFER_WIDTH,
              GameCanvas.BUFFER_HEIGHT);
      if (player != null) {
         drawGauges();
      }
   }

   /** Draws the two status gauges at the top of the view. */
   private void drawGauges() {
      // Both gauges scale to 53 pixels at full value, 3 pixels tall, 7 pixels down.
      int barX = 18;
      int barY = 7;
      int barH = 3;
      int fullW = 53;

      // Left gauge
      int maxLivesW = fullW * player.maxLives / 7;
      // With lives 3 and maxLives 7: 53 * 3 / 7 = 22 pixels red, then 53 - 22 = 31 pixels dark up
      // to the max width.
      int livesW = fullW * player.lives / 7;
      if (livesW != barFill) {
         barFill = livesW;
      }
      GameCanvas.graphics.setColor(0xff0000);
      GameCanvas.graphics.fillRect(barX, barY, barFill, barH);
      GameCanvas.graphics.setColor(0x200000);
      GameCanvas.graphics.fillRect(barX + barFill, barY, maxLivesW - barFill, barH);
      GameCanvas.graphics.setColor(0xffffff);
      GameCanvas.graphics.drawRoundRect(barX - 1, barY - 1, maxLivesW, barH, 2, 2);

      // The right gauge is shown only while the player's third powerup counter is positive.
      if (Player2.powerups[2] <= 0) {
         return;
      }

      // Right-hand gauge; blinks while low or while the shield rises (player state 7)
      int maxHPW = fullW * player.maxHealth / 100;
      int hpW = fullW * player.health / 100;

      // The gauge is hidden for the upper half of each 300-unit period of GameCanvas.now, when
      // health is under 40% of max or the player's state is 7.
      if (GameCanvas.now % 300L > 150L && (hpW * 10 / maxHPW < 4 || player.state == 7)) {
         return;
      }

      // Right-aligned and filled from the right: maxHealth 100 gives width 53 and barX 74; health
      // 50 fills 26 pixels at 101..126, and 74..100 stay dark.
      barX = 127 - maxHPW;
      if (hpW != ghostBar) {
         ghostBar = hpW;
      }
      GameCanvas.graphics.setColor(0x80f0);
      GameCanvas.graphics.fillRect(barX + maxHPW - ghostBar, barY, ghostBar, barH);
      GameCanvas.graphics.setColor(0x1020);
      GameCanvas.graphics.fillRect(barX, barY, maxHPW - ghostBar, barH);
      GameCanvas.graphics.setColor(0xffffff);
      GameCanvas.graphics.drawRoundRect(barX - 1, barY - 1, maxHPW, barH, 2, 2);
   }

   /**
    * Scans from the highest index down and returns the first drawn actor of type 1 to 5, other
    * than self, that self.canAttack accepts, or null.
    */
   static Actor findAttackable(Actor self) {
      for (int i = count - 1; i >= 0; i--) {
         Actor target = sprites[i];
         if (target != null && target.flags[3]
                 && target != self
                 && target.type >= 1 && target.type <= 5
                 && self.canAttack(target)) {
            return target;
         }
      }
      return null;
   }

   /**
    * True if any drawn actor of type 4, 5 or 6 collides with self.
    */
   static boolean hasThreat(Actor self) {
      for (int i = count - 1; i >= 0; i--) {
         Actor target = sprites[i];
         if (target != null && target.flags[3]
                 && (target.type == 5 || target.type == 6 || target.type == 4)
                 && self.collidesWith(target)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Runs from the highest index down. Actors in view are loaded on demand. Actors out of view are
    * saved and dropped unless flags[2] is set, and dropped actors are not updated this frame.
    */
   public void update() {
      for (int i = count - 1; i >= 0; i--) {
         if (isSpriteVisible(cameraX, cameraY, i)) {
            if (sprites[i] == null) {
               sprites[i] = loadSprite(i);
            }
         } else if (sprites[i] != null && !sprites[i].flags[2]) {
            unloadSprite(i);
            continue;
         }
         if (sprites[i] != null) {
            sprites[i].update(cameraX, cameraY);
         }
      }
      if (marker != null) {
         marker.update(cameraX, cameraY);
      }
      // The camera moves after the actors, so the next frame's visibility uses the new view.
      moveCamera(false);
   }

   /**
    * Positions carry 8 fraction bits, hence the shifts; each type-6 actor covers px..px+24 by
    * py-24..py. The probe spans y..y+36 vertically and 8 pixels behind x (x-8..x facing right,
    * x..x+8 facing left).
    */
   static boolean isHazardAt(int y, int x, boolean faceLeft) {
      for (int i = 0; i < count; i++) {
         Actor s = sprites[i];
         if (s != null && s.flags[3] && s.type == 6) {
            int px = s.posX >> 8;
            int py = s.posY >> 8;
            int top = py - 24;
            int bottom = py;
            int front = px + 24;
            int back = px;
            if (top < y + 36 && bottom > y) {
               if ((!faceLeft && back < x && front > x - 8)
                   || (faceLeft && back < x + 8 && front > x)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Touching edges count as visible, since the tests use <= and >=.
    */
   boolean isSpriteVisible(int x, int y, int i) {
      // Rectangle overlap between the record's bounds and the view at (x, y).
      return x <= bounds[i][2] && y <= bounds[i][3]
              && x + GameCanvas.BUFFER_WIDTH >= bounds[i][0]
              && y + GameCanvas.BUFFER_HEIGHT >= bounds[i][1];
   }

   /**
    * Returns diff when it is within the speed; otherwise one or two pixels toward diff, plus speed
    * when both point the same way. diff 40, speed 3: 37 left, at least 16, so 2 + 3 = 5. diff 10,
    * speed 0: 1. diff -20, speed 2: -2.
    */
   private static int clampStep(int diff, int speed) {
      if (Math.abs(diff) > Math.abs(speed)) {
         if (speed != 0 && diff / speed > 0) {
            diff -= speed;
         }
         if (diff > 0) {
            int step;
            if (diff < 16) {
               step = 1;
            } else {
               step = 2;
            }
            if (speed > 0) {
               step += speed;
            }
            diff = step;
         } else {
            int step;
            if (diff > -16) {
               step = -1;
            } else {
               step = -2;
            }
            if (speed < 0) {
               step += speed;
            }
            diff = step;
         }
      }
      return diff;
   }

   static void moveCamera(boolean instant) {
      // -1 marks no focus target, so a focus delta of exactly -1 also falls through to player
      // tracking.
      int camDeltaX = -1;
      int camDeltaY = -1;

      if (focus != null) {
         // Centre between player and focus while close enough, else release focus
         int dx = player.posX - focus.posX >> 8;
         int dy = player.posY - focus.posY >> 8;
         if (dx < 0) {
            dx = -dx;
         }
         if (dy < 0) {
            dy = -dy;
         }
         // Focus holds while the two are within 96 pixels horizontally and 87 vertically.
         if (dx < 96 && dy < 87) {
            int midX = (player.posX + focus.posX) / 2 >> 8;
            int midY = (player.posY + focus.posY) / 2 >> 8;
            int boxMid = (player.getHitBox()[3] + player.getHitBox()[1]) / 2;
            camDeltaX = midX - GameCanvas.BUFFER_WIDTH / 2 - cameraX;
            camDeltaY = midY + boxMid - GameCanvas.BUFFER_HEIGHT / 2 - cameraY;
         } else {
            focus = null;
            camDeltaX = -1;
            camDeltaY = -1;
         }
      }

      if (camDeltaX == -1) {
         int px = player.posX >> 8;
         int py = player.posY >> 8;
         int hbTop = player.getHitBox()[1];
         int hbBot = player.getHitBox()[3];
         px += Player2.cameraLeadX;
         py += Player2.cameraLeadY;
         int targetCamX = px - GameCanvas.BUFFER_WIDTH / 2;
         // The view is centred on the player plus the lead offsets, vertically on the middle of
         // hit-box entries 1 and 3.
         int targetCamY = py + (hbTop + hbBot) / 2 - GameCanvas.BUFFER_HEIGHT / 2;
         camDeltaX = targetCamX - cameraX;
         camDeltaY = targetCamY - cameraY;
      }

      // Instant moves jump straight to the target and mark the buffer for a full redraw; otherwise
      // the step is limited by clampStep using the player's pixel velocity.
      if (instant) {
         GameCanvas.bufferDirty = true;
         cameraX += camDeltaX;
         cameraY += camDeltaY;
      } else {
         cameraX += clampStep(camDeltaX, player.velX >> 8);
         cameraY += clampStep(camDeltaY, player.velY >> 8);
         // The shake alternates +4 on odd counts and -4 on even ones, so a timer of 4 gives -4,
         // +4, -4, +4 over four frames.
         if (shakeTimer > 0) {
            cameraY += shakeTimer % 2 == 1 ? 4 : -4;
            shakeTimer--;
         }
      }

      // The view stays within the map, whose size in pixels is tiles times tile size.
      if (cameraX < 0) {
         cameraX = 0;
      }
      if (cameraX > GameCanvas.mapWidth * GameCanvas.tileW - GameCanvas.BUFFER_WIDTH) {
         cameraX = GameCanvas.mapWidth * GameCanvas.tileW - GameCanvas.BUFFER_WIDTH;
      }
      if (cameraY < 0) {
         cameraY = 0;
      }
      if (cameraY > GameCanvas.mapHeight * GameCanvas.tileH - GameCanvas.BUFFER_HEIGHT) {
         cameraY = GameCanvas.mapHeight * GameCanvas.tileH - GameCanvas.BUFFER_HEIGHT;
      }
   }
}
