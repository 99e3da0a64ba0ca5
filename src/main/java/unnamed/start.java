/*
 * MIDlet wrapping one GameScreen. begin runs at construction, and again in startApp while the
 * screen isn't started, exiting if exit is then requested. Otherwise startApp shows the screen on
 * a new game thread, and destroyApp calls shutdown.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start
  extends MIDlet
{
  GameScreen game = new GameScreen();
  
  public start()
  {
    this.game.begin(this);
  }
  
  public void startApp()
  {
    if (!this.game.started)
    {
      this.game.begin(this);
      if (this.game.exitRequested)
      {
        notifyDestroyed();
        return;
      }
    }
    Display.getDisplay(this).setCurrent(this.game);
    this.game.gameThread = new Thread(this.game);
    this.game.gameThread.start();
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    this.game.shutdown();
  }
}
