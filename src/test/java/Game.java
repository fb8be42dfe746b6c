import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet once per test JVM in MicroEmulator's headless host, from the JAD that
 * the build wrote, and drives it with the handset's key codes.
 */
public class Game {
   static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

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
         sleep(1);
      }
   }

   /** Checks after each game update, for at most n updates. */
   static void until(String what, BooleanSupplier condition, int n) {
      for (int i = 0; !condition.getAsBoolean(); i++) {
         Assert.assertTrue("no " + what + " within " + n + " updates", i < n);
         frames(1);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits for n game frames, each until its update and paint are done. */
   static void frames(int n) {
      for (int i = 0; i < n; i++) {
         long now = GameCanvas.now;
         waitFor("a frame", () -> GameCanvas.now != now, 5000);
         // frameTime holds the previous start time until the frame's paint is done, then the
         // frame's duration.
         waitFor("the frame's paint", () -> GameCanvas.frameTime < 1000000L, 5000);
      }
   }

   /** Presses between two frames, so that no update in progress clears the key. */
   static void press(int code) {
      frames(1);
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

   static void hold(int code, int n) {
      press(code);
      frames(n - 1);
      release(code);
   }

   /** Moves the main menu cursor to item with the arrow keys, then selects it. */
   static void choose(int item) {
      for (int i = 0; i < 8 && GameCanvas.menuCursor != item; i++) {
         tap(DOWN);
      }
      Assert.assertEquals(item, GameCanvas.menuCursor);
      tap(SOFT_RIGHT);
   }

   static Player2 player() {
      return SceneCamera.player;
   }

   /** Back to the main menu the way a player gets there: pause menu, or the left soft key. */
   static void toMenu() {
      GameCanvas.textIndex = -1;
      if (GameCanvas.state == 0) {
         tap(SOFT_LEFT);
      }
      if (GameCanvas.state == 3) {
         tap(UP);
         tap(SOFT_RIGHT);
      }
      if (GameCanvas.state == 5 || GameCanvas.state == 8 || GameCanvas.state == 13) {
         tap(SOFT_LEFT);
      }
      waitFor("the main menu from state " + GameCanvas.state, () -> GameCanvas.state == 2, 5000);
   }

   /** Loads a level from the main menu, as Continue does with the level it picked. */
   static void load(int level) {
      toMenu();
      GameCanvas.selectedLevel = level;
      GameCanvas.state = 4;
      waitFor("the level", () -> GameCanvas.state == 0, 10000);
      frames(2);
   }

   /** The first loaded actor of a type. */
   static Actor actor(int type) {
      for (Actor a : SceneCamera.sprites) {
         if (a != null && a.type == type) {
            return a;
         }
      }
      return null;
   }

   /** Puts the player's feet at (x, y) in pixels between two updates, and the camera on him. */
   static void place(int x, int y) {
      frames(1);
      Player2 p = player();
      p.posX = x << 8;
      p.posY = y << 8;
      p.velX = p.velY = 0;
      SceneCamera.moveCamera(true);
      frames(2);
   }

   static int x(Actor a) {
      return a.posX >> 8;
   }

   static int y(Actor a) {
      return a.posY >> 8;
   }

   /** The strings that a paint draws, one a line, captured between two frames. */
   static String screen() {
      // Text boxes and messages turn a page when paint finds a key pending.
      waitFor("no key pending", () -> GameCanvas.lastKey == -1 || GameCanvas.state != 0
            && GameCanvas.state < 9 || GameCanvas.state == 13 || GameCanvas.state == 0 && GameCanvas.textIndex < 0, 5000);
      frames(1);
      TextCapture g = new TextCapture();
      Pop2MIDlet.canvas.paint(g);
      return g.text.toString();
   }

   static class TextCapture extends Graphics {
      StringBuilder text = new StringBuilder();

      public void drawString(String s, int x, int y, int anchor) {
         text.append(s).append('\n');
      }

      public void setClip(int x, int y, int w, int h) {
      }

      public void setColor(int rgb) {
      }

      public void fillRect(int x, int y, int w, int h) {
      }

      public void drawRect(int x, int y, int w, int h) {
      }

      public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
      }

      public void drawImage(Image image, int x, int y, int anchor) {
      }

      public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
      }

      public void setFont(javax.microedition.lcdui.Font font) {
      }
   }

   static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
      try {
         return store.getNumRecords() > 0 ? store.getRecord(1) : null;
      } finally {
         store.closeRecordStore();
      }
   }

   static void writeRecord(byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
      if (store.getNumRecords() > 0) {
         store.setRecord(1, data, 0, data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
   }
}
