package unnamed;

import java.util.TimerTask;

import platform.AppState;

class GameScreen$2
  extends TimerTask
{
  private final GameScreen gameScreen;
  
  GameScreen$2(GameScreen screen)
  {
    this.gameScreen = screen;
  }
  
  public void run()
  {
    if (!this.gameScreen.initialized) {
      try
      {
        AppState.instance.initialize();
        // Set only after initialize returns, so a throw leaves the flag false and a later run
        // retries.
        this.gameScreen.initialized = true;
        this.gameScreen.finishLoading();
      }
      catch (Throwable e) {}
    }
  }
}
