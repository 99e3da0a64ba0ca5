/*
 * Timer callback: if the game screen isn't initialized yet, it initializes the shared app state,
 * marks the screen initialized, then calls exitApp; any error is ignored.
 */
package unnamed;

import java.util.TimerTask;

import platform.AppState;

class ExitTask
  extends TimerTask
{
  private final GameScreen gameScreen;
  
  ExitTask(GameScreen screen)
  {
    this.gameScreen = screen;
  }
  
  public void run()
  {
    if (!this.gameScreen.initialized) {
      try
      {
        AppState.instance.initialize();
        this.gameScreen.initialized = true;
        this.gameScreen.exitApp();
      }
      catch (Throwable e) {}
    }
  }
}
