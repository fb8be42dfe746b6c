/*
 * Plays level 1, and a few other levels, through simulated key presses, checking the player's
 * state codes, pixel positions and the effects on actors, tiles, lives and scores. The game starts
 * once. Before each test, hints are turned off, the attack powerup is cleared and level index 0 is
 * reloaded, so changes made by a test do not carry over. Game.place moves the player; press,
 * release, tap and hold send keys; frames and until run the game loop. Positions are given in
 * pixels, while posX and spawnX keep 8 fraction bits, so pixel 324 is 324 << 8.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1, played with the keys. Feet stand on the floor at y 103. */
public class PlayTest {
   /**
    * The top of the floor; the low wall's top is at 87 and the ledge at 71, each 16 higher than
    * the one below.
    */
   static final int FLOOR = 103;

   @BeforeClass
   public static void start() {
      Game.start();
   }

   @Before
   public void freshLevel() {
      GameCanvas.hintsOn = 0;
      Player2.powerups[1] = 0;
      Game.load(0);
   }

   @Test
   public void walkJumpFallAndLand() {
      // Holding RIGHT walks (state 1); after release the player stands (0) having moved more than
      // 5 pixels.
      Game.place(120, FLOOR);
      Game.press(Game.RIGHT);
      Game.frames(3);
      assertEquals(1, Game.player().state);
      Game.release(Game.RIGHT);
      Game.frames(1);
      assertTrue(Game.x(Game.player()) > 125);
      assertEquals(0, Game.player().state);

      // A jump goes rising (3), falling (4), landing (5), standing (0), and ends back on the
      // floor.
      Game.tap(Game.UP);
      assertEquals(3, Game.player().state);
      assertTrue("rises", Game.y(Game.player()) < FLOOR - 8);
      Game.until("the fall", () -> Game.player().state == 4, 40);
      Game.until("the landing", () -> Game.player().state == 5, 40);
      Game.until("standing", () -> Game.player().state == 0, 40);
      assertEquals(FLOOR, Game.y(Game.player()));

      // off the low wall's edge
      Game.place(186, 87);
      // Walking off the top of the low wall at 87 falls to the floor.
      Game.hold(Game.RIGHT, 6);
      Game.until("the fall", () -> Game.player().state == 4, 40);
      Game.until("standing", () -> Game.player().state == 0, 40);
      assertEquals(FLOOR, Game.y(Game.player()));
   }

   @Test
   public void storedTileTypesOneAndTwoReadBackSwapped() {
      // Tile types are stored shifted left by one bit. Stored types 1 and 2 read back swapped, and
      // a position off the map reads as 3, like the floor. The tile is overwritten here, and
      // @Before reloads the level for the next test.
      int i = Pop2MIDlet.canvas.tileIndex(20, 14);
      assertEquals("the floor", 3, GameCanvas.tileType(20, 14));
      GameCanvas.tileData[i] = 1 << 1;
      assertEquals(2, GameCanvas.tileType(20, 14));
      GameCanvas.tileData[i] = 2 << 1;
      assertEquals(1, GameCanvas.tileType(20, 14));
      assertEquals("outside the map", 3, GameCanvas.tileType(-1, 14));
   }

   @Test
   public void levelReadsTheSameFromAStreamThatHandsOutOneByteAReadCall() throws IOException {
      // Keeps the arrays built when the level loaded, then leaves to the menu before reading the
      // same resource again.
      byte[] tiles = GameCanvas.tileData;
      FrameSet[] sets = SceneCamera.frameSets;
      Game.toMenu();
      // Returning at most one byte per call checks that the readers keep reading until each
      // section is complete.
      DataInputStream in = new DataInputStream(new FilterInputStream(GameCanvas.class.getResourceAsStream("/o.bin")) {
         public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 1));
         }
      });
      // The header is an unsigned count followed by that many ints, the ends of the sections
      // counted from the end of the header. The playfield lies between end[0] and end[1], and the
      // animations between end[2] and end[3].
      int[] end = new int[in.readUnsignedShort()];
      for (int i = 0; i < end.length; i++) {
         end[i] = in.readInt();
      }
      in.skipBytes(end[0]);
      // Each reader returns the number of bytes it consumed, which must equal the length of its
      // section.
      assertEquals(end[1] - end[0], Pop2MIDlet.canvas.readPlayfield(in));
      assertArrayEquals(tiles, GameCanvas.tileData);
      in.skipBytes(end[2] - end[1]);
      assertEquals(end[3] - end[2], Pop2MIDlet.canvas.readAnimations(in));
      for (int i = 0; i < sets.length; i++) {
         FrameSet read = SceneCamera.frameSets[i];
         assertArrayEquals(sets[i].regions, read.regions);
         assertArrayEquals(sets[i].frames, read.frames);
         assertArrayEquals(sets[i].offsets, read.offsets);
         assertArrayEquals(sets[i].anchors, read.anchors);
         assertArrayEquals(sets[i].flags, read.flags);
         assertArrayEquals(sets[i].points, read.points);
      }
   }

   @Test
   public void climbUpAndDown() {
      // At x 170 the low wall is climbed at once (19) to its top at 87. At 216 the player first
      // hangs (18) at x 223, and a second UP climbs up to 71.
      Game.place(170, FLOOR);
      Game.tap(Game.UP);
      assertEquals("a low wall is climbed at once", 19, Game.player().state);
      Game.until("on the wall", () -> Game.player().state == 0, 40);
      assertEquals(87, Game.y(Game.player()));

      Game.place(216, FLOOR);
      Game.tap(Game.UP);
      Game.until("hanging from the ledge", () -> Game.player().state == 18, 40);
      assertEquals(223, Game.x(Game.player()));
      Game.tap(Game.UP);
      Game.until("on the ledge", () -> Game.player().state == 0, 40);
      assertEquals(71, Game.y(Game.player()));

      // At the far side of the ledge, DOWN hangs at x 256 and a second DOWN drops to the floor.
      Game.place(253, 71);
      Game.tap(Game.DOWN);
      Game.until("hanging from the far edge", () -> Game.player().state == 18, 40);
      assertEquals(256, Game.x(Game.player()));
      Game.tap(Game.DOWN);
      Game.until("down", () -> Game.player().state == 0, 40);
      assertEquals(FLOOR, Game.y(Game.player()));
   }

   @Test
   public void pushAndPullTheBlock() {
      Actor block = Game.actor(7);
      int start = Game.x(block);
      Game.place(60, FLOOR);
      Game.press(Game.LEFT);
      // The grab (8) can pass within a frame, so either state ends the first wait.
      Game.until("the grab", () -> Game.player().state == 8 || Game.player().state == 9, 40);
      Game.until("the push", () -> Game.player().state == 9, 40);
      Game.frames(8);
      Game.release(Game.LEFT);
      int pushed = Game.x(block);
      assertTrue("pushed left", pushed < start - 4);

      Game.press(Game.RIGHT);
      Game.until("the pull", () -> Game.player().state == 10, 40);
      Game.frames(8);
      Game.release(Game.RIGHT);
      assertTrue("pulled right", Game.x(block) > pushed + 4);
      assertEquals(8, Game.player().state);
      // After a pull the player stays holding (8), 7 + 4 pixels right of the block's x. DOWN lets
      // go and steps 2 pixels further.
      assertEquals("the player stays beside it", Game.x(block) + 7 + 4, Game.x(Game.player()));

      Game.tap(Game.DOWN);
      assertEquals("let go", 0, Game.player().state);
      assertEquals("a step away from it", Game.x(block) + 7 + 4 + 2, Game.x(Game.player()));
   }

   @Test
   public void laterPowerupsDashWallJumpAndShield() {
      // Level index 1 with powerups 2, 3 and 4. Each RIGHT tap turns the player to face right
      // before the player is placed.
      Game.load(1);
      Player2.powerups[2] = Player2.powerups[3] = Player2.powerups[4] = 1;
      Player2 p = Game.player();
      Game.place(40, FLOOR);
      Game.tap(Game.RIGHT);
      Game.place(40, 50);
      // Holding UP in the air dashes (15): over 2 frames the height stays the same and x moves at
      // least 10.
      Pop2MIDlet.canvas.keyPressed(Game.UP);
      Game.frames(3);
      assertEquals("dash", 15, p.state);
      int y = Game.y(p);
      int x = Game.x(p);
      Game.frames(2);
      assertEquals("level", y, Game.y(p));
      assertTrue("fast", Game.x(p) >= x + 10);
      Game.release(Game.UP);
      Game.until("the landing", () -> p.state == 0, 40);

      Game.place(160, FLOOR);
      Game.tap(Game.RIGHT);
      // Placed falling beside the wall, rightBlock reads 4. UP then jumps off the wall (17) with a
      // negative velX.
      Game.place(171, 95);
      assertEquals("falling against the wall", 4, p.rightBlock);
      Game.tap(Game.UP);
      Game.until("the jump off the wall", () -> p.state == 17, 10);
      assertTrue("away from it", p.velX < 0);
      Game.until("the landing", () -> p.state == 0, 40);

      // A quick tap followed by holding RIGHT raises the shield (6), which lowers health while it
      // is held.
      Pop2MIDlet.canvas.keyPressed(Game.RIGHT);
      Pop2MIDlet.canvas.keyReleased(Game.RIGHT);
      Game.frames(1);
      Game.press(Game.RIGHT);
      Game.until("the shield", () -> p.state == 6, 10);
      int health = p.health;
      Game.frames(2);
      assertTrue("it costs health", p.health < health);
      Game.release(Game.RIGHT);
   }

   @Test
   public void attacksTwicePerWindowThenAgain() {
      // With the attack powerup, two SELECTs each start an attack (11). A third is ignored until
      // fireTimer reaches 0.
      Player2.powerups[1] = 1;
      Game.place(270, FLOOR);
      Game.tap(Game.SELECT);
      assertEquals(11, Game.player().state);
      Game.until("the end of the attack", () -> Game.player().state == 0, 20);
      Game.tap(Game.SELECT);
      assertEquals(11, Game.player().state);
      Game.until("the end of the attack", () -> Game.player().state == 0, 20);
      Game.tap(Game.SELECT);
      assertEquals("a third attack waits for the next window", 0, Game.player().state);
      Game.until("the end of the window", () -> GameCanvas.fireTimer == 0, 30);
      Game.tap(Game.SELECT);
      assertEquals(11, Game.player().state);
   }

   @Test
   public void twoStrikesBeatTheGuard() {
      Player2.powerups[1] = 1;
      Game.place(380, FLOOR);
      Actor guard = Game.actor(1);
      // Long invulnerability keeps the guard's hits from interrupting. Each strike waits until the
      // guard is 10 to 18 pixels ahead, compared as fixed-point posX, with both idle. It then
      // waits until the marker's flags[3] is set.
      Game.player().invulnTimer = 1000;
      for (int strikes = 0; strikes < 2; strikes++) {
         Game.until("the guard in reach", () -> guard.posX - Game.player().posX > 10 << 8
               && guard.posX - Game.player().posX < 18 << 8 && Game.player().state == 0 && guard.state == 0, 200);
         Game.tap(Game.SELECT);
         Game.until("the strike", () -> SceneCamera.marker.flags[3], 5);
      }
      assertEquals("beaten", 2, guard.state);
      assertTrue("the camera shakes", SceneCamera.shakeTimer > 0);
   }

   @Test
   public void guardAndSpikesHurtAndThePlayerBlinks() {
      // Placed on the guard, the player drops to 2 lives, counts one hurt and enters state 13. The
      // player then blinks (frame 0) until hurtTimer runs out.
      Game.place(370, FLOOR);
      Actor guard = Game.actor(1);
      Game.place(Game.x(guard), FLOOR);
      Game.frames(1);
      Player2 p = Game.player();
      assertEquals(2, p.lives);
      assertEquals(1, GameCanvas.hurtCount);
      assertEquals(13, p.state);
      Game.until("a blink", () -> p.frame == 0, 8);
      Game.until("the blinking to end", () -> p.hurtTimer == 0, 40);

      // The spikes at 492 take another life once the blinking has ended.
      Game.place(492, FLOOR);
      Game.until("the spikes", () -> p.lives == 1, 20);
      assertEquals(2, GameCanvas.hurtCount);
   }

   @Test
   public void deathReturnsToTheCheckpointAsTheLevelWasThere() {
      Game.place(324, FLOOR);
      Player2 p = Game.player();
      // Standing at 324 sets the checkpoint to 324 << 8.
      assertEquals("checkpoint taken", 324 << 8, p.spawnX);
      Actor guard = Game.actor(1);
      Actor life = Game.actor(8);
      p.lives = 2;
      Game.place(Game.x(life), FLOOR);
      assertFalse("life taken", life.flags[3]);
      // Zeroing the guard's timers[0] beats it on the next frame; after the respawn it is back at
      // 2.
      guard.timers[0] = 0;
      Game.frames(1);
      assertEquals(2, guard.state);

      // Dying on the spikes with one life goes through state 14, then to 21 at the checkpoint with
      // 3 lives and invulnerability. The beaten guard and the taken life come back as well.
      p.hurtTimer = 0;
      p.lives = 1;
      Game.place(492, FLOOR);
      Game.until("the death", () -> p.state == 14, 20);
      Game.until("the respawn", () -> p.state == 21, 40);
      assertEquals(324, Game.x(p));
      assertEquals(3, p.lives);
      assertTrue(p.invulnTimer > 0);
      Game.until("the guard back", () -> Game.actor(1) != null && Game.actor(1).state == 0, 40);
      assertEquals(2, Game.actor(1).timers[0]);
      assertTrue("the life pickup is back", Game.actor(8).flags[3]);
   }

   @Test
   public void actorsScrolledAwayResumeWhereTheyWere() {
      // Moving far away unloads the guard, so its slot reads null. Coming back reloads it within 2
      // pixels of where it was.
      Game.place(380, FLOOR);
      Game.player().invulnTimer = 1000;
      Actor guard = Game.actor(1);
      Game.place(100, FLOOR);
      int x = Game.x(guard);
      assertNull("unloaded", Game.actor(1));
      Game.place(380, FLOOR);
      assertEquals("resumes where it was", x, Game.x(Game.actor(1)), 2);

      // In level index 7, a guard of subtype 3 that is beaten and then scrolled away does not come
      // back.
      Game.load(7);
      Game.place(330, FLOOR);
      Game.player().invulnTimer = 1000;
      Actor lastGuard = Game.actor(1);
      assertEquals(3, lastGuard.subtype);
      lastGuard.timers[0] = 0;
      Game.frames(1);
      Game.place(60, FLOOR);
      Game.place(330, FLOOR);
      assertFalse("a beaten guard of subtype 3 stays gone", Game.actor(1).flags[3]);
   }

   @Test
   public void levelFailsAfterTheLastRetryThenAgainOrMenu() {
      Player2 p = Game.player();
      // On the last retry a death fails the level (13). SOFT_RIGHT restarts it with the player at
      // the start, x 84, and SOFT_LEFT goes to the main menu.
      p.retries = 4;
      p.lives = 1;
      Game.place(492, FLOOR);
      Game.until("the failure", () -> GameCanvas.state == 13, 60);
      assertTrue(Game.screen().contains("Level Failed"));
      Game.tap(Game.SOFT_RIGHT);
      Game.waitFor("the level again", () -> GameCanvas.state == 0, 10000);
      assertEquals(84, Game.x(Game.player()));
      assertEquals(0, GameCanvas.currentLevel);

      Game.frames(2);
      Game.player().retries = 4;
      Game.player().lives = 1;
      Game.place(492, FLOOR);
      Game.until("the failure", () -> GameCanvas.state == 13, 60);
      Game.tap(Game.SOFT_LEFT);
      assertEquals(2, GameCanvas.state);
   }

   @Test
   public void pickupsGiveALifeAndAnAbility() {
      Player2 p = Game.player();
      p.lives = 2;
      // The life pickup at 428 adds a life and shows a pose (21).
      Game.place(428, FLOOR);
      assertEquals(3, p.lives);
      assertEquals(21, p.state);

      // Before the pickup at 292, SELECT does nothing. After it, powerups[1] is 1 and SELECT
      // attacks once the pose ends.
      Game.place(260, FLOOR);
      Game.tap(Game.SELECT);
      assertEquals("no attack yet", 0, p.state);
      Game.place(292, FLOOR);
      assertEquals(1, Player2.powerups[1]);
      Game.until("the powerup pose to end", () -> p.state == 0, 20);
      Game.tap(Game.SELECT);
      assertEquals(11, p.state);
   }

   @Test
   public void messageFreezesPlayAndHintsFollowTheSetting() {
      // Walking into the trigger shows message 1 and freezes play. SELECT closes it, with ten
      // frames between taps.
      Game.place(100, FLOOR);
      Game.hold(Game.RIGHT, 6);
      assertEquals(1, GameCanvas.textIndex);
      assertTrue(Game.screen().contains("The palace is taken."));
      int x = Game.x(Game.player());
      Game.hold(Game.RIGHT, 6);
      assertEquals("play is frozen", x, Game.x(Game.player()));
      while (GameCanvas.textIndex >= 0) {
         Game.frames(10);
         Game.tap(Game.SELECT);
      }

      // The hint at 124 shows only with hintsOn set to 1. Stepping back to 100 first lets the
      // player enter it again.
      Game.place(124, FLOOR);
      assertEquals("hints are off", -1, GameCanvas.textIndex);
      GameCanvas.hintsOn = 1;
      Game.place(100, FLOOR);
      Game.place(124, FLOOR);
      assertEquals(2, GameCanvas.textIndex);
   }

   /** Runs right until x, jumping once on the way at jumpAt (0: no jump), then stands. */
   static void run(int x, int jumpAt) {
      // Fails after 200 frames short of x. A message met on the way is closed with RIGHT released.
      // The jump is taken only while walking (state 1), and only once, because jumpAt is then
      // cleared.
      Player2 p = Game.player();
      Game.press(Game.RIGHT);
      for (int i = 0; Game.x(p) < x; i++) {
         assertTrue("stuck at " + Game.x(p), i < 200);
         if (GameCanvas.textIndex >= 0) {
            Game.release(Game.RIGHT);
            closeMessage();
            Game.press(Game.RIGHT);
         }
         if (jumpAt > 0 && Game.x(p) >= jumpAt && p.state == 1) {
            Game.tap(Game.UP);
            jumpAt = 0;
         }
         Game.frames(1);
      }
      Game.release(Game.RIGHT);
      // Waits up to 40 frames for the player to stand, closing any message that shows up
      // meanwhile.
      for (int i = 0; p.state != 0; i++) {
         assertTrue("standing", i < 40);
         closeMessage();
         Game.frames(1);
      }
   }

   /**
    * Taps SELECT every 12 frames until textIndex falls below 0, which means no message is shown.
    */
   static void closeMessage() {
      while (GameCanvas.textIndex >= 0) {
         Game.frames(12);
         Game.tap(Game.SELECT);
      }
   }

   @Test
   public void levelOnePlayedWithTheKeysToTheExit() {
      GameCanvas.hintsOn = 1;
      Player2 p = Game.player();
      // Each run stops where the next move starts: the jump at 134 clears the step, then come the
      // low wall at 170 and the ledge climb at 216.
      run(136, 134);
      assertEquals("over the step", FLOOR, Game.y(p));
      run(170, 0);
      Game.tap(Game.UP);
      Game.until("on the low wall", () -> p.state == 0, 40);
      run(216, 0);
      Game.tap(Game.UP);
      Game.until("hanging", () -> p.state == 18, 40);
      Game.tap(Game.UP);
      Game.until("on the ledge", () -> p.state == 0, 40);
      // Single taps move the player along the ledge to x 252, near the far edge where DOWN hangs
      // as in climbUpAndDown.
      while (Game.x(p) < 252) {
         Game.tap(Game.RIGHT);
      }
      Game.tap(Game.DOWN);
      Game.until("hanging", () -> p.state == 18, 40);
      Game.tap(Game.DOWN);
      Game.until("down", () -> p.state == 0, 40);
      // The jump at 336 passes the attack pickup. The loop below then strikes whenever the guard
      // is 10 to 18 pixels ahead, until the guard is beaten (2).
      run(340, 336);
      assertEquals("the attack taken", 1, Player2.powerups[1]);
      run(366, 0);
      Actor guard = Game.actor(1);
      while (guard.state != 2) {
         Game.until("the guard in reach", () -> guard.state == 2 || p.state == 0
               && guard.posX - p.posX > 10 << 8 && guard.posX - p.posX < 18 << 8, 300);
         if (guard.state != 2) {
            Game.tap(Game.SELECT);
            Game.frames(6);
         }
      }
      run(440, 436);
      run(477, 473);
      // Holding RIGHT at the exit wins the level (state 5).
      Game.press(Game.RIGHT);
      Game.until("the level won", () -> GameCanvas.state == 5, 40);
      Game.release(Game.RIGHT);
      String screen = Game.screen();
      assertTrue(screen, screen.contains("TIME: " + GameCanvas.levelStart + "s"));
      assertTrue(screen.contains("HURT: " + GameCanvas.hurtCount));
      // The score is 500 minus the seconds taken, minus 30 per hurt, plus 50, and never below 0.
      // For example, 60 s and 1 hurt give 500 - 60 - 30 + 50 = 460.
      int score = Math.max(0, 500 - (int) GameCanvas.levelStart - 30 * GameCanvas.hurtCount + 50);
      assertEquals(score, GameCanvas.levelScores[0]);
      assertTrue(screen.contains("SCORE: " + score));
   }
}
