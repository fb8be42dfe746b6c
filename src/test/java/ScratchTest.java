import org.junit.Test;

public class ScratchTest {
   static void show(String what) {
      Player2 p = Game.player();
      System.out.println(what + ": x=" + (p.posX >> 8) + " y=" + (p.posY >> 8) + " st=" + p.state + " gc=" + p.groundContact
            + " lb=" + p.leftBlock + " rb=" + p.rightBlock + " vx=" + p.velX + " vy=" + p.velY + " lives=" + p.lives + " gs=" + GameCanvas.state + " text=" + GameCanvas.textIndex + " cam=" + SceneCamera.cameraX + " plat=" + p.platform);
   }
   static void closeMessage() {
      while (GameCanvas.textIndex >= 0) { Game.frames(5); Game.tap(Game.SELECT); }
   }
   static void walkTo(int x) {
      int key = (Game.player().posX >> 8) < x ? Game.RIGHT : Game.LEFT;
      Pop2MIDlet.canvas.keyPressed(key);
      long end = System.currentTimeMillis() + 8000;
      while (key == Game.RIGHT ? (Game.player().posX >> 8) < x : (Game.player().posX >> 8) > x) {
         if (GameCanvas.textIndex >= 0) { Pop2MIDlet.canvas.keyReleased(key); show("msg"); closeMessage(); Pop2MIDlet.canvas.keyPressed(key); }
         if (System.currentTimeMillis() > end) { show("stuck"); break; }
         Game.frames(1);
      }
      Game.release(key);
      Game.frames(3);
      show("at " + x);
   }

   @Test
   public void play() {
      Game.start();
      Game.newGame();
      show("start");
      walkTo(50);
      for (int i = 0; i < 8; i++) { Game.frames(2); show("f"); }
      Game.hold(Game.LEFT, 20); show("push");
      Game.frames(2); show("-");
      Game.hold(Game.RIGHT, 10); show("pull");
      Game.tap(Game.DOWN); show("let go");
      walkTo(130);
      Game.press(Game.RIGHT); Game.frames(3); Game.tap(Game.UP); Game.frames(3); show("jumping"); Game.frames(10); Game.release(Game.RIGHT); show("after jump");
      walkTo(170);
      walkTo(174);
      Game.tap(Game.UP); show("up"); for (int i = 0; i < 6; i++) { Game.frames(1); show("f"); }
      walkTo(200);
      for (int i = 0; i < 6; i++) { Game.frames(2); show("f"); }
      walkTo(218);
      Game.tap(Game.UP); for (int i = 0; i < 6; i++) { Game.frames(1); show("reach"); }
      Game.tap(Game.UP); for (int i = 0; i < 6; i++) { Game.frames(1); show("climb"); }
      walkTo(248);
      while ((Game.player().posX >> 8) < 252) { Game.tap(Game.RIGHT); show("step"); }
      Game.tap(Game.DOWN); for (int i = 0; i < 6; i++) { Game.frames(1); show("down"); }
      Pop2MIDlet.canvas.keyPressed(Game.DOWN); System.out.println("ks " + GameCanvas.keyState[1] + " pend " + GameCanvas.pendingKey[1]); for (int i = 0; i < 4; i++) { Game.frames(1); System.out.println("ks " + GameCanvas.keyState[1]); show("drop"); }
      Game.release(Game.DOWN); for (int i = 0; i < 12; i++) { Game.frames(1); show("drop"); }
      walkTo(290); walkTo(310);
      show("powerup " + Player2.powerups[1]);
      walkTo(340);
      Game.press(Game.RIGHT); Game.frames(2); Game.tap(Game.UP); Game.frames(14); Game.release(Game.RIGHT); show("over step");
      Actor e = null; for (Actor a : SceneCamera.sprites) if (a != null && a.type == 1) e = a;
      System.out.println("enemy x=" + (e.posX>>8) + " st=" + e.state + " hp=" + e.timers[0] + " vx=" + e.velX);
      while (e.timers[0] > 0) {
         int d = (e.posX - Game.player().posX) >> 8;
         if (d > 10 && d < 18) Game.tap(Game.SELECT); else Game.frames(1);
      }
      show("beaten");
      walkTo(440);
      show("life? ");
      Game.press(Game.RIGHT); Game.frames(2); Game.tap(Game.UP); Game.frames(14); Game.release(Game.RIGHT); show("over step 2");
      walkTo(465);
      for (int i = 0; i < 16; i++) { Game.frames(1); show("pit"); }
      walkTo(470);
      for (int i = 0; i < 16; i++) { Game.frames(1); show("pit"); }
      Game.tap(Game.UP);  for (int i = 0; i < 6; i++) { Game.frames(1); show("climb out"); }
      walkTo(540);
      for (int i = 0; i < 6; i++) { Game.frames(1); show("exit"); }
   }
}
