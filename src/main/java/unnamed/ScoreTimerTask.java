/*
 * Timer task that submits a score of 1000 per wins[0] minus 100 per wins[1..3] (wins 3, 1, 0, 2
 * give 2700), with wins[0] and the owner's name; exceptions are ignored.
 */
package unnamed;

import java.util.TimerTask;

import platform.AppState;

class ScoreTimerTask extends TimerTask
{
    private final SolitaireCanvas solitaire;

    ScoreTimerTask(SolitaireCanvas canvas)
    {
        solitaire = canvas;
    }

    public void run()
    {
        try
        {
            int i = 0;
            for(int j = 1; j < 4; j++)
                i += solitaire.wins[j];

            AppState.submitScore(100, 1000 * solitaire.wins[0] - 100 * i, solitaire.wins[0], solitaire.owner.nameString);
        }
        catch(Exception exception) { }
    }
}
