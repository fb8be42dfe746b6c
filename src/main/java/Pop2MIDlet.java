/*
 * Starts the game as a MIDlet: the first startApp creates a GameCanvas, shows it and runs it on
 * its own thread, and later calls do nothing; pause and destroy are forwarded to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet
			extends MIDlet
{
	static Display display = null;
	static GameCanvas canvas = null;
  public static long buildId = 23921717L;

  protected void startApp()
  {
    if (canvas == null)
    {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			(new Thread(canvas)).start();
    }
  }

  protected void pauseApp()
  {
    canvas.pause();
  }
	
  protected void destroyApp(boolean unconditional)
  {
    if (canvas != null) {
      canvas.shutdown();
    }
  }

 
}
