/*
 * Timer task that adds up wins[1] to wins[3] of the match and submits a percent, a point total and
 * a star count from wins[0] with the player's name, ignoring any exception.
 */
package unnamed;

import java.util.TimerTask;

import platform.AppState;

class SubmitMatchScoreTask
  extends TimerTask
{
  private final GameScreen gameScreen;
  
  SubmitMatchScoreTask(GameScreen screen)
  {
    this.gameScreen = screen;
  }
  
  public void run()
  {
    try
    {
      int i = 0;
      for (int j = 1; j < 4; j++) {
        i += this.gameScreen.match.wins[j];
      }
      // Integer arithmetic: counts {2,1,0,1} give percent 100*2/3 = 66, total 2000 - 100*2 = 1800,
      // and 2 as the star count.
      AppState.instance.submitScore(100 * this.gameScreen.match.wins[0] / 3, 1000 * this.gameScreen.match.wins[0] - 
        100 * i, this.gameScreen.match.wins[0], this.gameScreen.nameString);
    }
    catch (Exception e) {}
  }
}
