/**
 * Base of every actor of a level: the player (Player2) and the actors that SceneCamera loads from
 * the scene records. Positions and speeds are 8.8 fixed point; posX is the middle of the body and
 * posY its lowest pixel row.
 * <p>
 * Types: 1, 2 and 3 enemies (hurt the player on contact, beaten by his attacks; flags[1] keeps
 * one from falling), 4 a controller when resident and inactive, else an enemy whose hit points
 * are its owner's when it has one, 5 the player, 6 a hazard, 7 a movable block, 8 a pickup
 * (subtype 0 a life, 1 the powerup slot in param), 9 the marker that shows where an attack hit,
 * 10 a checkpoint, 11 the exit, 12 a message (subtype 0) or hint (subtype 1) showing
 * strings[param].
 * <p>
 * Scene record: +0 length, +2 type, +3 subtype, +4 flag byte (bit i is flags[i]), +5 frame set,
 * +6 param, +7 state, +8 timers[0] (hit points of an enemy), +9 motion[0] (above 0: movable),
 * +10..+17 activation bounds, +18 x and +20 y in pixels. save writes back the flags, state,
 * timers[0] and position.
 * <p>
 * The frame set's point set s is the animation of state s: its anchors are (frame, updates)
 * pairs, its flag byte has 1 loop, 2 no gravity, 4 stop on entry, and its first two shorts are
 * velX (in the facing direction) and velY given on entry when not 0. A frame's first offset box
 * is the body box, its second the reach of an attack.
 */
public class Actor {
   static final int GRAVITY = 256;
   static final int MAX_FALL = 1792;

   boolean[] flags = new boolean[8];
   int posX, posY, velX, velY;
   int type, subtype;
   int[] timers = new int[1];
   int[] motion = new int[1];
   Actor owner;
   Actor platform;
   byte[] bounds = new byte[4];
   int state;
   int mode;
   int leftBlock, rightBlock;
   int groundContact;
   int stepCount;
   boolean animDone;
   int hurtTimer;
   int spawnX, spawnY, targetX, targetY;
   int lives, maxLives;

   int frameSet;
   int param;
   int frame;
   int animStep;
   int animTime;
   boolean snapping;
   boolean touching;

   FrameSet frames() {
      return SceneCamera.frameSets[frameSet];
   }

   /** The point set that animates the current state: its own, or set 0 when it has none. */
   int animation() {
      return state < frames().pointCounts.length ? state : 0;
   }

   void load(byte[] data, int off) {
      type = data[off + 2];
      subtype = data[off + 3];
      for (int i = 0; i < 8; i++) {
         flags[i] = (data[off + 4] & (1 << i)) != 0;
      }
      frameSet = data[off + 5] & 255;
      param = data[off + 6] & 255;
      timers[0] = data[off + 8];
      motion[0] = data[off + 9];
      // The marker record has no position.
      if (GameCanvas.readUnsignedShort(data, off) >= 20) {
         posX = GameCanvas.readUnsignedShort(data, off + 18) << 8;
         posY = GameCanvas.readUnsignedShort(data, off + 20) << 8;
      }
      velX = velY = 0;
      platform = null;
      touching = false;
      setState(data[off + 7], 1);
   }

   void save(byte[] data, int off) {
      int bits = 0;
      for (int i = 0; i < 8; i++) {
         if (flags[i]) {
            bits |= 1 << i;
         }
      }
      data[off + 4] = (byte) bits;
      data[off + 7] = (byte) state;
      data[off + 8] = (byte) timers[0];
      if (GameCanvas.readUnsignedShort(data, off) >= 20) {
         data[off + 18] = (byte) (posX >> 16);
         data[off + 19] = (byte) (posX >> 8);
         data[off + 20] = (byte) (posY >> 16);
         data[off + 21] = (byte) (posY >> 8);
      }
   }

   void setFlag(int i, boolean value) {
      flags[i] = value;
   }

   void setFacing(boolean left) {
      flags[0] = left;
      setFrame(frame);
   }

   /** restart 0 only takes the state's first pose; 1 also starts its animation and motion. */
   void setState(int newState, int restart) {
      state = newState;
      snapping = true;
      FrameSet fs = frames();
      int s = animation();
      if (restart != 0) {
         stepCount = 0;
         animStep = 0;
         animTime = 0;
         animDone = false;
         int bits = fs.flags[s];
         if ((bits & 4) != 0) {
            velX = 0;
         }
         if ((bits & 2) != 0) {
            velY = 0;
         }
         if (fs.points[s * 4] != 0) {
            velX = flags[0] ? -fs.points[s * 4] : fs.points[s * 4];
         }
         if (fs.points[s * 4 + 1] != 0) {
            velY = fs.points[s * 4 + 1];
         }
      }
      setFrame(fs.getX(s, 0));
   }

   /** Sets the frame and takes its body box, mirrored when facing left. */
   void setFrame(int f) {
      frame = f;
      byte[] box = frames().offsets;
      if (flags[0]) {
         bounds[0] = (byte) -box[f * 8 + 2];
         bounds[2] = (byte) -box[f * 8];
      } else {
         bounds[0] = box[f * 8];
         bounds[2] = box[f * 8 + 2];
      }
      bounds[1] = box[f * 8 + 1];
      bounds[3] = box[f * 8 + 3];
   }

   byte[] getBox() {
      return bounds;
   }

   byte[] getHitBox() {
      return bounds;
   }

   /** Advances the animation of the current state; returns true when the frame changed. */
   boolean animate() {
      FrameSet fs = frames();
      int s = animation();
      if (++animTime < fs.getY(s, animStep)) {
         return false;
      }
      animTime = 0;
      if (++animStep >= fs.pointCounts[s]) {
         animDone = true;
         if ((fs.flags[s] & 1) == 0) {
            animStep--;
            return false;
         }
         animStep = 0;
      }
      int old = frame;
      setFrame(fs.getX(s, animStep));
      return frame != old;
   }

   void setPlatform(Actor other) {
      platform = other;
   }

   void setSnapping(boolean on) {
      snapping = on;
   }

   void halt(boolean all) {
      velX = 0;
      if (all) {
         velY = 0;
      }
   }

   static boolean solid(int x, int y) {
      return GameCanvas.tileType(x < 0 ? -1 : x / GameCanvas.tileW, y < 0 ? -1 : y / GameCanvas.tileH) == 3;
   }

   /**
    * Counts the solid tiles met by the pixels from (x0, y0) to (x1, y1): a column when x0 is x1,
    * a row when y0 is y1.
    */
   static int solidTiles(int x0, int y0, int x1, int y1) {
      int n = 0;
      for (int y = y0; y < y1 + GameCanvas.tileH; y += GameCanvas.tileH) {
         for (int x = x0; x < x1 + GameCanvas.tileW; x += GameCanvas.tileW) {
            if (solid(Math.min(x, x1), Math.min(y, y1))) {
               n++;
            }
         }
      }
      return n;
   }

   /** Moves by (vx, vy) and stops at solid tiles, first across, then up or down. */
   public void moveStep(int vx, int vy) {
      int x = posX >> 8;
      int y = posY >> 8;
      if (vx != 0) {
         int nx = (posX + vx) >> 8;
         int edge = nx + (vx > 0 ? bounds[2] : bounds[0]);
         if (solidTiles(edge, y + bounds[1], edge, y + bounds[3]) > 0) {
            int tile = (edge < 0 ? -1 : edge / GameCanvas.tileW) * GameCanvas.tileW;
            posX = (vx > 0 ? tile - 1 - bounds[2] : tile + GameCanvas.tileW - bounds[0]) << 8;
            // The player keeps his speed, so a jump against a step carries him onto it.
            if (type != 5) {
               velX = 0;
            }
         } else {
            posX += vx;
         }
         x = posX >> 8;
      }
      if (vy != 0) {
         int ny = (posY + vy) >> 8;
         int edge = ny + (vy > 0 ? bounds[3] : bounds[1]);
         if (solidTiles(x + bounds[0], edge, x + bounds[2], edge) > 0) {
            int tile = (edge < 0 ? -1 : edge / GameCanvas.tileH) * GameCanvas.tileH;
            posY = (vy > 0 ? tile - 1 - bounds[3] : tile + GameCanvas.tileH - bounds[1]) << 8;
            velY = 0;
         } else {
            posY += vy;
         }
      }
   }

   /** Gravity, the move, ground snapping and the contacts that Player2 reads. */
   void physics() {
      boolean floating = flags[1] || (frames().flags[animation()] & 2) != 0;
      if (!floating && velY < MAX_FALL) {
         velY += GRAVITY;
      }
      boolean wasGrounded = groundContact >= 2;
      moveStep(velX, velY);
      probe();
      if (snapping && wasGrounded && groundContact < 2 && velY >= 0 && !floating) {
         // Keeps a walker on the ground over a drop of up to half a tile.
         settle(0, true);
      }
   }

   /** Fills groundContact, leftBlock and rightBlock from the tiles around the body. */
   void probe() {
      int x = posX >> 8;
      int y = posY >> 8;
      int feet = y + bounds[3] + 1;
      if (solid(x, feet)) {
         groundContact = 3;
      } else if (solid(x + bounds[0], feet) || solid(x + bounds[2], feet)) {
         groundContact = 2;
      } else {
         groundContact = velY < 0 ? 0 : 1;
      }
      leftBlock = blockLevel(x + bounds[0] - 1, y);
      rightBlock = blockLevel(x + bounds[2] + 1, y);
   }

   /** 0 clear, 3 part of the body height blocked, 4 a wall over the whole body height. */
   int blockLevel(int column, int y) {
      int n = solidTiles(column, y + bounds[1], column, y + bounds[3]);
      if (n == 0) {
         return 0;
      }
      return n > (bounds[3] - bounds[1]) / GameCanvas.tileH ? 4 : 3;
   }

   /**
    * Drops onto ground at most half a tile plus tiles tiles below the feet; with snap it moves
    * there. Returns true when standing.
    */
   boolean settle(int tiles, boolean snap) {
      int x = posX >> 8;
      int feet = (posY >> 8) + bounds[3];
      int reach = tiles * GameCanvas.tileH + GameCanvas.tileH / 2;
      for (int d = 0; d <= reach; d++) {
         if (solidTiles(x + bounds[0], feet + d + 1, x + bounds[2], feet + d + 1) > 0) {
            if (snap) {
               posY += d << 8;
               velY = 0;
               probe();
            }
            return true;
         }
      }
      return false;
   }

   /**
    * 1 when a wall touches that side, 2 when the floor ends there with a drop below, which sets
    * targetX/targetY to the hanging point on that edge, else 0.
    */
   int sideContact(boolean left) {
      int x = (posX >> 8) + (left ? bounds[0] - 1 : bounds[2] + 1);
      int y = posY >> 8;
      if (solidTiles(x, y + bounds[1], x, y + bounds[3]) > 0) {
         return 1;
      }
      int feet = y + bounds[3];
      if (solid(posX >> 8, feet + 1) && !solid(x, feet + 1)
              && !solid(x, feet + 1 + GameCanvas.tileH)) {
         int column = x / GameCanvas.tileW;
         targetX = (left ? (column + 1) * GameCanvas.tileW - 1 : column * GameCanvas.tileW) << 8;
         targetY = ((feet + 1) / GameCanvas.tileH * GameCanvas.tileH - 1) << 8;
         return 2;
      }
      return 0;
   }

   /**
    * The box from left to right and top to bottom, in pixels, meets the other's body box widened
    * by margin on both sides.
    */
   static boolean meets(Actor other, int left, int top, int right, int bottom, int margin) {
      int x = other.posX >> 8;
      int y = other.posY >> 8;
      return left <= x + other.bounds[2] + margin && right >= x + other.bounds[0] - margin
              && top <= y + other.bounds[3] && bottom >= y + other.bounds[1];
   }

   boolean collidesWith(Actor other) {
      return touches(other, 0);
   }

   boolean touches(Actor other, int margin) {
      int x = posX >> 8;
      int y = posY >> 8;
      return meets(other, x + bounds[0], y + bounds[1], x + bounds[2], y + bounds[3], margin);
   }

   /** The reach of the current frame's attack overlaps the target, which is not beaten yet. */
   boolean canAttack(Actor target) {
      byte[] box = frames().offsets;
      int f = frame * 8 + 4;
      if (box[f] == box[f + 2] || target.life().timers[0] <= 0) {
         return false;
      }
      int x = posX >> 8;
      int y = posY >> 8;
      return meets(target, flags[0] ? x - box[f + 2] : x + box[f], y + box[f + 1],
              flags[0] ? x - box[f] : x + box[f + 2], y + box[f + 3], 0);
   }

   /** The actor holding the hit points: the owner of a type-4 actor that has one. */
   Actor life() {
      return type == 4 && owner != null ? owner : this;
   }

   /** An attack hit this enemy: one hit point less; at 0 it is beaten. */
   void hit() {
      Actor life = life();
      life.timers[0]--;
      SceneCamera.marker.posX = posX;
      SceneCamera.marker.posY = posY + (bounds[1] + bounds[3] << 7);
      SceneCamera.marker.flags[3] = true;
      SceneCamera.marker.setState(0, 1);
      SceneCamera.focus = this;
      if (life.timers[0] > 0) {
         setState(1, 1);
      } else {
         setState(2, 1);
         SceneCamera.focus = null;
         SceneCamera.shakeTimer = 6;
      }
   }

   /** Damage reaches the player unless he blinks after a respawn or holds up his shield. */
   void hurtPlayer() {
      Player2 p = SceneCamera.player;
      if (p.invulnTimer == 0 && p.state != 6 && p.state != 7) {
         p.handleEvent(3, this);
      }
   }

   public boolean update(int camX, int camY) {
      if (!flags[3]) {
         return false;
      }
      stepCount++;
      boolean changed = animate();
      Player2 p = SceneCamera.player;
      switch (type) {
         case 1:
         case 2:
         case 3:
         case 4:
            physics();
            if (state == 2) {
               break;
            }
            if (life().timers[0] <= 0) {
               setState(2, 1);
               break;
            }
            if (state == 1 && animDone) {
               setState(0, 1);
            }
            if (state == 0 && stepCount > 8
                    && (velX == 0 || sideContact(flags[0]) == 2 || SceneCamera.hasThreat(this))) {
               flags[0] = !flags[0];
               setState(0, 1);
            }
            if (collidesWith(p)) {
               hurtPlayer();
            }
            break;
         case 5:
            physics();
            if (changed) {
               Actor target = SceneCamera.findAttackable(this);
               if (target != null) {
                  target.hit();
               }
            }
            break;
         case 6:
            if (collidesWith(p)) {
               hurtPlayer();
            }
            break;
         case 7:
            physics();
            // Touching means side by side with the player, as when he runs into it or holds it.
            boolean touch = touches(p, 1);
            if (touch) {
               p.handleEvent(1, this);
            } else if (touching) {
               p.handleEvent(2, this);
            }
            touching = touch;
            break;
         case 8:
            if (collidesWith(p) && (subtype == 0 ? p.addLife() : p.collectPowerup(param))) {
               flags[3] = false;
            }
            break;
         case 9:
            if (animDone) {
               flags[3] = false;
            }
            break;
         case 10:
            if (collidesWith(p)) {
               // Spent before the event, so the restore point keeps it spent.
               flags[3] = false;
               p.handleEvent(4, this);
            }
            break;
         case 11:
            if (collidesWith(p)) {
               flags[3] = false;
               GameCanvas.endLevel(true);
            }
            break;
         case 12:
            if (collidesWith(p) && (subtype == 0 || GameCanvas.hintsOn != 0)) {
               flags[3] = false;
               GameCanvas.textIndex = param;
               GameCanvas.messagePage = 0;
               // A key held on arrival does not turn the first page.
               GameCanvas.messageEnd = GameCanvas.now + 700;
            }
            break;
      }
      return true;
   }

   void draw(int camX, int camY) {
      frames().drawFrame((posX >> 8) - camX, (posY >> 8) - camY, flags[0], false, frame);
   }
}
