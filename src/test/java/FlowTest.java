/*
 * Drives the game from its menus through level loads, wins, pauses and the ending, and checks the
 * state fields, the screen text and the saved record after each step. One MIDlet serves every
 * test. Before each test the player is brought back to the main menu, and progress, powerups,
 * hints and the menu cursor are cleared, so no test depends on the one before it. win() is the
 * shared step that leads to the result screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The flow between the eight levels, and what it saves. */
public class FlowTest {
   @BeforeClass
   public static void start() {
      Game.start();
   }

   @Before
   public void noProgress() {
      Game.toMenu();
      Arrays.fill(GameCanvas.levelDone, (byte) 0);
      Arrays.fill(Player2.powerups, (byte) 0);
      GameCanvas.hintsOn = 0;
      GameCanvas.menuCursor = 0;
   }

   /** Walks into the exit of the level being played. */
   static void win() {
      // Holding RIGHT from this spot reaches the exit within 40 updates; the first level needs a
      // spot further right.
      Game.place(GameCanvas.currentLevel == 0 ? 536 : 408, 103);
      Game.press(Game.RIGHT);
      Game.until("the level won", () -> GameCanvas.state == 5, 40);
      Game.release(Game.RIGHT);
   }

   @Test
   public void newGameOverProgressWipesItButKeepsScoresAndSettings() {
      GameCanvas.levelDone[0] = GameCanvas.levelDone[1] = 1;
      Player2.powerups[1] = Player2.powerups[2] = 1;
      GameCanvas.levelScores[0] = 300;
      Game.choose(0);
      // With progress present, the right soft key confirms; then SELECT pages through state 9
      // until the level loads.
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(9, GameCanvas.state);
      while (GameCanvas.state == 9) {
         Game.tap(Game.SELECT);
      }
      Game.waitFor("level 1", () -> GameCanvas.state == 0, 10000);
      assertEquals(0, GameCanvas.currentLevel);
      // Progress and powerups are wiped, while the best score of level 1 survives.
      assertEquals(0, GameCanvas.levelDone[1]);
      assertEquals(0, Player2.powerups[2]);
      assertEquals(300, GameCanvas.levelScores[0]);
      assertEquals(0, GameCanvas.hintsOn);
   }

   @Test
   public void winShowsTheResultSavesItAndNextLoadsTheNextLevel() throws Exception {
      Game.load(0);
      GameCanvas.hurtCount = 2;
      win();
      String screen = Game.screen();
      assertTrue(screen.contains("TIME: " + GameCanvas.levelStart + "s"));
      assertTrue(screen.contains("HURT: 2"));
      // The expected score is 500 less the seconds shown, less 60, plus 50; for example, 20 s
      // gives 470, which is rank 4 and so shows Grandmaster.
      int score = 500 - (int) GameCanvas.levelStart - 60 + 50;
      assertTrue(screen.contains("SCORE: " + score));
      boolean rankShown = false;
      boolean rankHidden = false;
      // Forty captures catch the rank both drawn and not drawn.
      for (int i = 0; i < 40; i++) {
         boolean shown = Game.screen().contains(score / 100 == 4 ? "Grandmaster" : "Master");
         rankShown |= shown;
         rankHidden |= !shown;
      }
      assertTrue("the rank blinks", rankShown && rankHidden);
      byte[] saved = Game.record();
      assertEquals("level flag saved", 1, saved[10]);
      // The score is stored low byte first at bytes 30 and 31; the first level's done flag is at
      // byte 10.
      assertEquals("score saved", score, (saved[30] & 255) + (saved[31] << 8));

      Game.tap(Game.SOFT_RIGHT);
      Game.waitFor("the next level", () -> GameCanvas.state == 0, 10000);
      assertEquals(1, GameCanvas.currentLevel);
      // With 30 hurts the score is held at 0, and the lowest rank, Qualified, shows.
      GameCanvas.hurtCount = 30;
      win();
      assertEquals("never below 0", 0, GameCanvas.levelScores[1]);
      Game.until("the lowest rank", () -> Game.screen().contains("Qualified"), 40);
      Game.tap(Game.SOFT_LEFT);
      assertEquals("Menu", 2, GameCanvas.state);
   }

   @Test
   public void continueTakesTheFirstUnfinishedLevelAndLevelsOnlyFinishedOnes() {
      // Continue picks index 2, the first level not done, even though index 3 is done.
      GameCanvas.levelDone[0] = GameCanvas.levelDone[1] = GameCanvas.levelDone[3] = 1;
      Game.choose(1);
      Game.waitFor("level 3", () -> GameCanvas.state == 0, 10000);
      assertEquals(2, GameCanvas.currentLevel);

      Game.toMenu();
      GameCanvas.selectedLevel = 0;
      Game.choose(2);
      assertEquals(8, GameCanvas.state);
      // The Levels list steps only over the finished levels 0, 1 and 3, and wraps from the last to
      // the first.
      Game.tap(Game.DOWN);
      assertEquals(1, GameCanvas.selectedLevel);
      Game.tap(Game.DOWN);
      assertEquals("level 3 is skipped", 3, GameCanvas.selectedLevel);
      assertTrue(Game.screen().contains("Level 4"));
      Game.tap(Game.DOWN);
      assertEquals("cycles", 0, GameCanvas.selectedLevel);
      // UP wraps back to index 3, shown as Level 4, which SOFT_RIGHT loads.
      Game.tap(Game.UP);
      Game.tap(Game.SOFT_RIGHT);
      Game.waitFor("level 4", () -> GameCanvas.state == 0, 10000);
      assertEquals(3, GameCanvas.currentLevel);
   }

   @Test
   public void replayExpiresTheLevelsPowerupsAndTheWinRestoresThem() {
      GameCanvas.levelDone[0] = GameCanvas.levelDone[1] = 1;
      Player2.powerups[1] = Player2.powerups[2] = 1;
      GameCanvas.selectedLevel = 1;
      Game.choose(2);
      Game.tap(Game.SOFT_RIGHT);
      Game.waitFor("level 2", () -> GameCanvas.state == 0, 10000);
      // Replaying level 2 takes away the powerup in slot 2 while slot 1 stays; the win gives it
      // back, and the next key returns to the Levels list with the next level selected.
      assertEquals("the dash is taken away", 0, Player2.powerups[2]);
      assertEquals(1, Player2.powerups[1]);
      win();
      assertEquals("and given back", 1, Player2.powerups[2]);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(8, GameCanvas.state);
      assertEquals(2, GameCanvas.selectedLevel);
   }

   @Test
   public void firstWinOfTheLastLevelShowsTheEnding() {
      // Levels 1 to 7 are done, so winning level 8 counts as the first win of the last level.
      Arrays.fill(GameCanvas.levelDone, 0, 7, (byte) 1);
      Game.load(7);
      win();
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(10, GameCanvas.state);
      assertTrue(Game.screen().contains("And so it was that"));
      // SELECT pages through the ending text until it closes onto the main menu.
      while (GameCanvas.state == 10) {
         Game.tap(Game.SELECT);
      }
      assertEquals(2, GameCanvas.state);
      assertEquals("the cursor on Levels", 2, GameCanvas.menuCursor);
   }

   @Test
   public void pauseStopsTheClockAndItsMenuWorks() {
      Game.load(0);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(3, GameCanvas.state);
      assertTrue(Game.screen().contains("PAUSE"));
      // While paused, levelStart holds the time already played, so after 20 paused frames the
      // resumed clock may run ahead of it only by a short margin.
      long paused = GameCanvas.levelStart;
      Game.frames(20);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals("Resume", 0, GameCanvas.state);
      long elapsed = GameCanvas.now - GameCanvas.levelStart;
      assertTrue("the pause is not counted", elapsed < paused + 300);

      Pop2MIDlet midlet = Pop2MIDlet.canvas.midlet;
      // The host's pause request opens the same pause menu.
      midlet.pauseApp();
      assertEquals("the host pauses it", 3, GameCanvas.state);
      // From the top item, DOWN reaches hints, then sound, then Exit; three UPs go back to the top
      // item, which resumes play.
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(1, GameCanvas.hintsOn);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(0, GameCanvas.soundOn);
      Game.tap(Game.SOFT_RIGHT);
      // soundOn is set back to 1 directly, whatever the second toggle left.
      GameCanvas.soundOn = 1;
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals("Exit asks", 1, GameCanvas.state);
      Game.tap(Game.SOFT_LEFT);
      assertEquals(3, GameCanvas.state);
      Game.tap(Game.UP);
      Game.tap(Game.UP);
      Game.tap(Game.UP);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals(0, GameCanvas.state);
      GameCanvas.hintsOn = 0;

      // A frame delay over a second makes the game pause itself; the delay then goes back to the
      // test value.
      GameCanvas.frameDelay = 1100;
      Game.waitFor("a slow frame to pause", () -> GameCanvas.state == 3, 5000);
      GameCanvas.frameDelay = 35;
      // A powerup gained during the level is dropped when the player leaves through Menu, which UP
      // reaches from the top item.
      Player2.powerups[3] = 1;
      Game.tap(Game.UP);
      Game.tap(Game.SOFT_RIGHT);
      assertEquals("Menu", 2, GameCanvas.state);
      assertEquals("what the level gave is taken back", 0, Player2.powerups[3]);
   }

   @Test
   public void eachEventPlaysItsSoundWhileSoundIsOn() {
      // Proxy Players log their index when started; int methods answer REALIZED, long methods 0
      // and the rest null.
      List<Integer> played = new ArrayList<>();
      Player[] players = new Player[16];
      for (int i = 0; i < 16; i++) {
         int index = i;
         players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
               (proxy, method, args) -> {
                  if (method.getName().equals("start")) {
                     played.add(index);
                  }
                  if (method.getReturnType() == int.class) {
                     return Player.REALIZED;
                  }
                  return method.getReturnType() == long.class ? (Object) 0L : null;
               });
      }
      // The game plays its sounds through these 16 players.
      GameCanvas.players = players;
      GameCanvas.soundCount = 16;
      Game.load(0);
      Game.place(292, 103);
      Game.until("the powerup pose to end", () -> Game.player().state == 0, 20);
      Game.tap(Game.SELECT);
      Player2 p = Game.player();
      p.lives = 2;
      Game.place(428, 103);
      Game.place(492, 103);
      Game.until("a hurt", () -> p.lives == 2, 20);
      Game.until("the end of the blinking", () -> p.hurtTimer == 0, 40);
      p.lives = 1;
      Game.until("the death", () -> p.state == 14, 20);
      // These are the sounds of the events above, in this order.
      assertEquals(Arrays.asList(7, 4, 10, 3, 6, 2), played);

      played.clear();
      // With sound off, the same load and SELECT start nothing; the fields are then put back for
      // the other tests.
      GameCanvas.soundOn = 0;
      Game.load(0);
      Game.tap(Game.SELECT);
      assertEquals(Arrays.asList(), played);
      GameCanvas.soundOn = 1;
      GameCanvas.soundCount = 0;
   }
}
