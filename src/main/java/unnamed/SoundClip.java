/*
 * Wraps a MIDP Player built from WAV bytes, either loaded through the canvas or passed in, and
 * tracks the clip playing through game.currentSound. Players are realized and prefetched at
 * construction. Exceptions are swallowed, so player stays null if the resource is missing or
 * createPlayer throws.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundClip
{

    protected Player player;
    private BaseCanvas game;

    /**
     * A missing resource leaves player null, which isMissing reports. The stream covers only the
     * first getLength() bytes of resource.data.
     */
    protected SoundClip(BaseCanvas baseCanvas, String s, int i)
    {
        game = baseCanvas;
        System.out.println("before file load");
        ResourceReader resource = game.openResource(s);
        System.out.println("after file load");
        if(resource == null)
            return;
        System.out.println("after file null check");
        try
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(resource.data, 0, resource.getLength());
            System.out.println("after create stream");
            player = Manager.createPlayer(stream, "audio/x-wav");
            System.out.println("after create player");
            player.realize();
            System.out.println("after realize");
            player.prefetch();
            System.out.println("after prefetch");
        }
        catch(Exception exception) { }
    }

    public SoundClip(BaseCanvas baseCanvas, byte data[])
    {
        game = baseCanvas;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length), "audio/x-wav");
            player.realize();
            player.prefetch();
        }
        catch(Exception exception) { }
    }

    public boolean isMissing()
    {
        return player == null;
    }

    public final void play()
    {
        playLoops(1);
    }

    /**
     * Stops the canvas's current clip before starting this one. On a missing clip the previous
     * sound is still stopped, then the null player throws and the exception is swallowed, so
     * nothing plays.
     */
    public void playLoops(int loopCount)
    {
        try
        {
            if(game.currentSound != null)
                game.currentSound.stop();
            player.setLoopCount(loopCount);
            player.start();
            game.currentSound = this;
        }
        catch(Exception exception) { }
    }

    /**
     * Sets game.currentSound to null once the player stops; if player is null, the exception is
     * swallowed and the field is left unchanged.
     */
    public void stop()
    {
        try
        {
            player.stop();
            game.currentSound = null;
        }
        catch(Exception exception) { }
    }
}
