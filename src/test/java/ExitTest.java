/*
 * Starts the game from a copy of the JAD whose MIDlet-Jar-URL carries the _GE_ tag, checks that
 * the menus come in German, then quits through the confirm screen and reads the saved record. The
 * tests run in name order, so the menu check runs before the quit ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A German start (the _GE_ tag in MIDlet-Jar-URL), then Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
   @BeforeClass
   public static void start() throws Exception {
      Path jad = Paths.get(System.getProperty("midlet.jad"));
      // The copy sits next to the build's JAD and differs only in the MIDlet-Jar-URL line;
      // Game.start hands it to the headless host.
      Path german = jad.resolveSibling("Pop2_GE_.jad");
      Files.write(german, new String(Files.readAllBytes(jad), "UTF-8")
            .replaceAll("MIDlet-Jar-URL: .*", "MIDlet-Jar-URL: Pop2_GE_.jar").getBytes("UTF-8"));
      Game.start(german.toString());
   }

   @Test
   public void menusInGerman() {
      assertEquals(1, GameCanvas.language);
      assertTrue(Game.screen().contains("Neues Spiel"));
   }

   @Test
   public void quitAsksThenSavesKeepingPowerups() throws Exception {
      Player2.powerups[1] = 1;
      Game.choose(4);
      assertEquals(0, GameCanvas.soundOn);
      Game.choose(7);
      assertEquals(1, GameCanvas.state);
      assertTrue(Game.screen().contains("Spiel verlassen?"));
      Game.tap(Game.SOFT_LEFT);
      assertEquals("No", 2, GameCanvas.state);

      Game.choose(7);
      // This uses keyPressed alone, because tap and press wait for frames, and frames stop coming
      // once the MIDlet ends.
      Pop2MIDlet.canvas.keyPressed(Game.SOFT_RIGHT);
      Game.waitFor("the MIDlet to end", () -> GameCanvas.running == 0 && GameCanvas.game == null, 5000);
      byte[] saved = Game.record();
      assertEquals(50, saved.length);
      assertEquals("sound setting saved", 0, saved[20]);
      assertEquals("a quit from the menu keeps the powerups", 1, saved[1]);
   }
}
