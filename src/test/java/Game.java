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
         sleep(2);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits for n game frames, then past the frame's update, so that a key is seen whole. */
   static void frames(int n) {
      for (int i = 0; i < n; i++) {
         long now = GameCanvas.now;
         waitFor("a frame", () -> GameCanvas.now != now, 5000);
      }
      sleep(8);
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

   static void hold(int code, int n) {
      Pop2MIDlet.canvas.keyPressed(code);
      frames(n);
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

   /** The strings the next paint draws, one a line, captured between two frames. */
   static String screen() {
      waitFor("no key pending", () -> GameCanvas.lastKey == -1, 5000);
      frames(1);
      waitFor("the paint", () -> Pop2MIDlet.canvas.repaintDone == 1, 5000);
      TextCapture g = new TextCapture();
      Pop2MIDlet.canvas.paint(g);
      return g.text.toString();
   }

   static class TextCapture extends Graphics {
      StringBuilder text = new StringBuilder();
      Graphics sink = Image.createImage(128, 116).getGraphics();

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
