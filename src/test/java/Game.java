import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet once per test JVM in MicroEmulator's headless host, from the JAD that
 * the build wrote, and drives it with the handset's key codes.
 */
public class Game {
   static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
   static final int FIRE = 53;

   static synchronized void start(String jad) {
      if (Pop2MIDlet.canvas == null) {
         // Half the handset's frame time, to keep the tests short.
         GameCanvas.frameDelay = 35;
         Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad,
               "Pop2MIDlet"});
      }
      waitFor("the main menu", () -> GameCanvas.state == 2, 30000);
      // Keys stay locked for the update after the logos.
      frames(2);
   }

   static void start() {
      start(System.getProperty("midlet.jad"));
   }

   static void waitFor(String what, BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         sleep(5);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits for n game frames. */
   static void frames(int n) {
      for (int i = 0; i < n; i++) {
         long now = GameCanvas.now;
         waitFor("a frame", () -> GameCanvas.now != now, 5000);
      }
   }

   static void press(int code) {
      Pop2MIDlet.canvas.keyPressed(code);
      frames(1);
   }

   static void release(int code) {
      Pop2MIDlet.canvas.keyReleased(code);
      frames(1);
   }

   static void tap(int code) {
      press(code);
      release(code);
      frames(1);
   }

   /** From the main menu with no progress: New Game, every story page, then level 1 starts. */
   static void newGame() {
      GameCanvas.menuCursor = 0;
      tap(SOFT_RIGHT);
      waitFor("the story", () -> GameCanvas.state == 9, 5000);
      while (GameCanvas.state == 9) {
         tap(SELECT);
      }
      waitFor("level 1", () -> GameCanvas.state == 0, 10000);
   }

   static Player2 player() {
      return SceneCamera.player;
   }

   static void hold(int code, int n) {
      Pop2MIDlet.canvas.keyPressed(code);
      frames(n);
      release(code);
   }
}
