/*
 * Timer callback that submits the game screen's percent, total, star count and name through
 * AppState. Only a zero result shows the next screen and turns full-screen mode on; any exception
 * is swallowed and the display is left unchanged.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import platform.AppState;

class SubmitScoreTask
  extends TimerTask
{
  private final GameScreen nextDisplay;
  private final GameScreen gameScreen;
  
  SubmitScoreTask(GameScreen screen, GameScreen nextDisplay)
  {
    this.gameScreen = screen;this.nextDisplay = nextDisplay;
  }
  
  public void run()
  {
    try
    {
      int i = AppState.instance.submitScore(this.gameScreen.percentScore, this.gameScreen.totalScore, this.gameScreen.starCount, this.gameScreen.nameString);
      if (i == 0)
      {
        Display.getDisplay(this.gameScreen.midlet).setCurrent(this.nextDisplay);
        this.gameScreen.setFullScreenMode(true);
      }
    }
    catch (Exception e) {}
  }
}
