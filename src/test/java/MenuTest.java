import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
   @BeforeClass
   public static void start() {
      Game.start();
   }

   @Test
   public void startsAtMainMenu() {
      assertEquals(2, GameCanvas.state);
      System.out.println("cursor " + GameCanvas.menuCursor + " strings " + GameCanvas.strings);
   }
}
