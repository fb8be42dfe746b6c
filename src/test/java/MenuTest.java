/*
 * Drives the game from its main menu with JUnit, starting it once for the class and, after each
 * test, clearing level progress, waiting for the menu (state 2) and putting the cursor back on the
 * first item. Tests tap keys through the Game helper and read GameCanvas statics and screen text.
 * They all share one running game, so each test must leave it able to get back to the menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens outside play, from the main menu, with no progress saved. */
public class MenuTest {
   @BeforeClass
   public static void start() {
      Game.start();
   }

   /**
    * Runs after every test, so each test starts as if nothing were finished. The wait fails the
    * test if the game does not reach the main menu within 5000.
    */
   @After
   public void backToMenu() {
      Arrays.fill(GameCanvas.levelDone, (byte) 0);
      Game.waitFor("the main menu", () -> GameCanvas.state == 2, 5000);
      GameCanvas.menuCursor = 0;
   }

   @Test
   public void logosLeadToTheMainMenu() {
      assertEquals(2, GameCanvas.state);
      assertTrue(Game.screen().contains("New Game"));
   }

   @Test
   public void cursorSkipsContinueAndLevelsAsProgressAllows() {
      // With nothing finished, DOWN from New Game (0) jumps straight to 3, skipping the hidden
      // items 1 and 2.
      Game.tap(Game.DOWN);
      assertEquals("nothing finished: Continue and Levels hidden", 3, GameCanvas.menuCursor);
      Game.tap(Game.UP);
      assertEquals(0, GameCanvas.menuCursor);

      // One finished level shows both items, so the cursor now steps 0, 1, 2.
      GameCanvas.levelDone[0] = 1;
      Game.tap(Game.DOWN);
      assertEquals(1, GameCanvas.menuCursor);
      Game.tap(Game.DOWN);
      assertEquals(2, GameCanvas.menuCursor);

      Arrays.fill(GameCanvas.levelDone, (byte) 1);
      Game.tap(Game.UP);
      assertEquals("all finished: Continue hidden", 0, GameCanvas.menuCursor);
      // RIGHT moves down like DOWN here; with item 1 hidden it goes from 0 straight to 2.
      Game.tap(Game.RIGHT);
      assertEquals(2, GameCanvas.menuCursor);
   }

   @Test
   public void hintsAndSoundToggleAndShowOnOff() {
      // The test expects both settings to be on when it starts, and the record test restores them
      // at its end. Choosing an item turns it off, and SOFT_RIGHT or SELECT on it turns it back
      // on.
      Game.choose(3);
      assertEquals(0, GameCanvas.hintsOn);
      assertTrue(Game.screen().contains("Hints: Off"));
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(1, GameCanvas.hintsOn);
      Game.choose(4);
      assertEquals(0, GameCanvas.soundOn);
      assertTrue(Game.screen().contains("Sound: Off"));
      Game.tap(Game.SELECT);
      assertEquals(1, GameCanvas.soundOn);
      assertTrue(Game.screen().contains("Sound: On"));
   }

   @Test
   public void controlsPageForwardAndBackThenLeave() {
      Game.choose(5);
      assertEquals(11, GameCanvas.state);
      assertTrue(Game.screen().contains("Controls"));
      // A page turn moves scrollOffset by 6: RIGHT turns forward and UP turns back.
      Game.tap(Game.RIGHT);
      assertEquals(6, GameCanvas.scrollOffset);
      Game.tap(Game.UP);
      assertEquals("back a page", 0, GameCanvas.scrollOffset);
      Game.tap(Game.SOFT_LEFT);
      assertEquals("no page above: back to the menu", 2, GameCanvas.state);

      Game.choose(5);
      // Counts SOFT_RIGHT taps until the screen closes; 2 means one page turn and then the exit to
      // the menu.
      int pages = 0;
      while (GameCanvas.state == 11) {
         Game.tap(Game.SOFT_RIGHT);
         pages++;
      }
      assertEquals(2, GameCanvas.state);
      assertEquals(2, pages);
   }

   @Test
   public void aboutEndsWithVersionAndCredits() {
      Game.choose(6);
      assertEquals(12, GameCanvas.state);
      StringBuilder seen = new StringBuilder();
      // Collects the text of every page so the order across pages can be checked.
      while (GameCanvas.state == 12) {
         seen.append(Game.screen());
         Game.tap(Game.DOWN);
      }
      // The version line must appear, and it must come before the credits.
      assertTrue(seen.toString().contains("Version 1.0.0"));
      assertTrue(seen.toString().indexOf("Version 1.0.0") < seen.toString().indexOf("Ann Hill"));
      assertEquals(2, GameCanvas.state);
   }

   @Test
   public void recordIsReadAndAnotherSizeResetsProgress() throws Exception {
      // A 50-byte record in which the low byte of a score comes first, so 0x41 and 0x01 read as
      // 0x41 + 0x01 * 256 = 321.
      byte[] saved = new byte[50];
      saved[1] = 1;
      saved[10] = 1;
      saved[11] = 1;
      saved[20] = 0;
      saved[21] = 0;
      saved[30] = 0x41;
      saved[31] = 0x01;
      Game.writeRecord(saved);
      GameCanvas.loadRecords();
      assertEquals(1, Player2.powerups[1]);
      assertEquals(1, GameCanvas.levelDone[1]);
      assertEquals(0, GameCanvas.soundOn);
      assertEquals(0, GameCanvas.hintsOn);
      assertEquals(321, GameCanvas.levelScores[0]);

      // A record one byte short counts as another size: progress and powerups reset, while scores
      // keep the value read before.
      Game.writeRecord(new byte[49]);
      GameCanvas.loadRecords();
      assertEquals("powerups reset", 0, Player2.powerups[1]);
      assertEquals("progress reset", 0, GameCanvas.levelDone[0]);
      assertEquals("scores kept", 321, GameCanvas.levelScores[0]);
      // Loading left sound and hints off, and the settings test expects both on.
      GameCanvas.soundOn = GameCanvas.hintsOn = 1;
   }

   @Test
   public void newGameWithProgressAsksFirst() {
      // With progress, New Game first asks whether to reset (state 7); SOFT_LEFT answers No.
      GameCanvas.levelDone[0] = 1;
      Game.choose(0);
      assertEquals(7, GameCanvas.state);
      assertTrue(Game.screen().contains("reset data?"));
      Game.tap(Game.SOFT_LEFT);
      assertEquals(2, GameCanvas.state);
      assertEquals("No keeps the progress", 1, GameCanvas.levelDone[0]);
   }

   @Test
   public void storyPagesTurnWithAnyKeyThenTheLevelLoads() {
      // backToMenu cleared all progress, so New Game goes straight to the story (state 9).
      Game.choose(0);
      assertEquals(9, GameCanvas.state);
      assertTrue(Game.screen().contains("Many moons ago, in"));
      // Any key turns a page: LEFT and UP each add 6.
      Game.tap(Game.LEFT);
      assertEquals(6, GameCanvas.scrollOffset);
      Game.tap(Game.UP);
      assertEquals(12, GameCanvas.scrollOffset);
      while (GameCanvas.state == 9) {
         Game.tap(Game.SOFT_LEFT);
      }
      Game.waitFor("level 1", () -> GameCanvas.state == 0, 10000);
      assertEquals(0, GameCanvas.currentLevel);
      // Pauses the game; the keys that follow must end at the main menu, because backToMenu waits
      // for it.
      Game.tap(Game.SOFT_LEFT);
      assertEquals("paused", 3, GameCanvas.state);
      Game.tap(Game.UP);
      Game.tap(Game.SOFT_RIGHT);
   }
}
