/*
 * Runs the game loop and keeps the input flags, the settings and the score tables for the screen
 * that extends it. run() calls setupScreen once, then each pass calls updateFrame, repaints, waits
 * for painting and sleeps out the rest of a 50 ms frame, until shutdown clears gameThread. Key
 * events fill held and one-shot flags that updateFrame reads and clears. The 100 settings and the
 * two score tables are written together as one record by saveSettings and read back by the
 * constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine: a full-screen canvas whose thread runs one frame about every 50 ms, turns
 * key presses into the one-shot flags the screens read and clear, keeps the settings and the two
 * high-score tables in a record store, and loads images, data files and music.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * The store holds a single record, id 1, laid out as saveSettings writes it.
     */
    private static final String STORE_NAME = "settings";
    private static final int SETTING_COUNT = 100;
    private static final int TABLE_SIZE = 8;
    /**
     * Target length of one frame; run sleeps only the part the frame has not used.
     */
    private static final long FRAME_MILLIS = 50L;

    public int screenWidth;
    public int screenHeight;
    public int state;
    /**
     * paint draws nothing until this is set, so the screen stays blank before then.
     */
    public boolean transitionDone;
    /**
     * Guards setupScreen so that a later run of run() skips it.
     */
    public boolean started;
    public boolean exitRequested;
    /**
     * The loop in run continues only while this holds the running thread, so setting null or
     * another thread ends it after the current frame.
     */
    public Thread gameThread;

    // One-shot flags: set by a key press, cleared by the screen that acts on it.
    public boolean upKey, upKeyAlt, downKey, downKeyAlt, leftKey, leftKeyAlt, rightKey, rightKeyAlt;
    public boolean selectKey, selectKeyAlt, actionKey, cancelKey;
    // Held flags: true while the key stays down.
    public boolean upHeld, downHeld, leftHeld, rightHeld;

    public MidiPlayer currentMusic;
    public SoundClip currentSound;

    // Sprite name table for AnimatedSprite; this game loads no sprites.
    public int animationCount = 0;
    public String[] animationNames = new String[0];
    public int[] animationOffsets = new int[0];

    public String appVersion = "";
    // Score server settings for HttpFetcher; no score server is configured.
    public String buildName = "";
    public String buildKey = "";
    public String gameKey = "";

    /**
     * Indexes 0 to 99; any other index throws ArrayIndexOutOfBoundsException in getSetting and
     * setSetting.
     */
    private int[] settings = new int[SETTING_COUNT];
    /**
     * Two tables of eight scores each, best first, with the names beside them in highScoreNames.
     */
    private int[][] highScores = new int[2][TABLE_SIZE];
    private String[][] highScoreNames = new String[2][TABLE_SIZE];
    private Random random = new Random();

    protected BaseCanvas()
    {
        setFullScreenMode(true);
        // writeUTF cannot write null, so empty names let saveSettings write the tables before any
        // score has been added.
        for (int t = 0; t < 2; t++)
            for (int i = 0; i < TABLE_SIZE; i++)
                highScoreNames[t][i] = "";
        // Runs after the names are set, so stored names replace the empty ones; with no record the
        // zero scores and empty names stay.
        loadSettings();
    }

    public abstract void setupScreen();

    public abstract void updateFrame();

    public abstract void paintScreen(Graphics g);

    public abstract void handleBack();

    public abstract void onPause();

    public void run()
    {
        // Only the first start calls setupScreen; a new thread after shutdown resumes without it.
        if (!started)
        {
            started = true;
            setupScreen();
        }
        Thread me = Thread.currentThread();
        while (gameThread == me)
        {
            long frameStart = System.currentTimeMillis();
            updateFrame();
            repaint();
            // Blocks until the pending paint has run, so updateFrame never changes state while the
            // screen is being drawn.
            serviceRepaints();
            // Example: a frame that took 30 ms sleeps 20 ms; one that took 70 ms gives -20, and
            // the sleep of 1 ms still lets other threads run.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        if (transitionDone)
            paintScreen(g);
    }

    /**
     * The licence was refused: the MIDlet is asked to end before anything is shown.
     */
    public void launch()
    {
        exitRequested = true;
    }

    public void shutdown()
    {
        // The loop sees the change at its next check and stops; music is stopped here because
        // nothing else ends it.
        gameThread = null;
        if (currentMusic != null)
            currentMusic.stop();
    }

    protected void hideNotify()
    {
        onPause();
    }

    protected void showNotify()
    {
        handleBack();
    }

    protected void keyPressed(int keyCode)
    {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down)
    {
        // Number keys are matched by key code: some devices give them no game action.
        int action = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action then stays 0 and only the key-code tests below can match.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) { }
        // Held flags follow both press and release: the up key sets upHeld and downHeld together,
        // the down key leftHeld and rightHeld; left, right and FIRE change no held flag.
        if (keyCode == KEY_NUM2 || action == UP)
        {
            upHeld = down;
            downHeld = down;
        }
        else if (keyCode == KEY_NUM8 || action == DOWN)
        {
            leftHeld = down;
            rightHeld = down;
        }
        // A release stops here, so it never clears a one-shot flag; only the screen or resetInput
        // does.
        if (!down)
            return;
        // Key codes are tested before game actions, so a number key that also has an action sets
        // only its Alt flag: KEY_NUM5 read as FIRE sets selectKeyAlt, not selectKey. Both sets map
        // the same way: 4 and LEFT set the up flags, 6 and RIGHT the down flags, 2 and UP the left
        // flags, 8 and DOWN the right flags.
        if (keyCode == -6)
            actionKey = true;
        else if (keyCode == -7)
            cancelKey = true;
        else if (keyCode == KEY_NUM4)
            upKeyAlt = true;
        else if (keyCode == KEY_NUM6)
            downKeyAlt = true;
        else if (keyCode == KEY_NUM2)
            leftKeyAlt = true;
        else if (keyCode == KEY_NUM8)
            rightKeyAlt = true;
        else if (keyCode == KEY_NUM5)
            selectKeyAlt = true;
        else if (action == LEFT)
            upKey = true;
        else if (action == RIGHT)
            downKey = true;
        else if (action == UP)
            leftKey = true;
        else if (action == DOWN)
            rightKey = true;
        else if (action == FIRE)
            selectKey = true;
    }

    /**
     * Clears every flag, one-shot and held, so no earlier press carries over into what comes next.
     */
    public void resetInput()
    {
        upKey = upKeyAlt = downKey = downKeyAlt = false;
        leftKey = leftKeyAlt = rightKey = rightKeyAlt = false;
        selectKey = selectKeyAlt = actionKey = cancelKey = false;
        upHeld = downHeld = leftHeld = rightHeld = false;
    }

    public int getSetting(int index)
    {
        return settings[index];
    }

    public void setSetting(int index, int value)
    {
        settings[index] = value;
    }

    /**
     * Inserts score into table 0 or 1, kept best first; the lowest entry drops out.
     */
    public void addHighScore(int score, String name, int table)
    {
        // table must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        int[] scores = highScores[table];
        String[] names = highScoreNames[table];
        int at = 0;
        // Skips every entry at least as high, so an equal score goes below the ones already there:
        // {100, 80, 80, 50, …} with 80 gives at = 3.
        while (at < TABLE_SIZE && scores[at] >= score)
            at++;
        // A score not above the lowest entry of the table leaves it unchanged.
        if (at == TABLE_SIZE)
            return;
        // Shifts from the bottom up so each entry is copied before it is overwritten; the last one
        // falls off.
        for (int i = TABLE_SIZE - 1; i > at; i--)
        {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[at] = score;
        names[at] = name;
    }

    public void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < SETTING_COUNT; i++)
                out.writeInt(settings[i]);
            for (int t = 0; t < 2; t++)
                for (int i = 0; i < TABLE_SIZE; i++)
                {
                    out.writeInt(highScores[t][i]);
                    out.writeUTF(highScoreNames[t][i]);
                }
            // The bytes are built before the store opens, so a failure while writing them leaves
            // the stored record untouched.
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // In a new store the first added record gets id 1, the id every later save overwrites
            // and loadSettings reads.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    private void loadSettings()
    {
        try
        {
            // true creates the store on the first run; it is then empty and the defaults stay.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Reads in the order and counts saveSettings writes; a shorter record throws
                // partway, leaving the fields already read loaded and the rest as they were.
                for (int i = 0; i < SETTING_COUNT; i++)
                    settings[i] = in.readInt();
                for (int t = 0; t < 2; t++)
                    for (int i = 0; i < TABLE_SIZE; i++)
                    {
                        highScores[t][i] = in.readInt();
                        highScoreNames[t][i] = in.readUTF();
                    }
            }
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Reads /NAME.vth; null when the file is missing.
     */
    public ResourceReader openResource(String name)
    {
        ResourceReader reader = new ResourceReader(name, 0, 0);
        // A reader whose data is null is turned into null, so callers test only for null.
        return reader.data == null ? null : reader;
    }

    /**
     * Loads /NAME.png; null when the image is missing.
     */
    public Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Image loadAltImage(String name, String alt)
    {
        // alt is tried first and name is the fallback; when neither loads the result is null.
        Image image = loadImage(alt);
        return image != null ? image : loadImage(name);
    }

    public MidiPlayer loadMusic(String name)
    {
        // A new player on each call; the caller keeps it, in currentMusic if shutdown is to stop
        // it.
        return new MidiPlayer(this, name);
    }

    public int randomInt(int bound)
    {
        // bound must be positive, or Random throws IllegalArgumentException; the result runs from
        // 0 to bound - 1.
        return random.nextInt(bound);
    }

    // There is no camera: world positions are screen positions.
    public int toScreenX(int x, int width, int layer)
    {
        return x;
    }

    public int toScreenY(int y, int height, int layer)
    {
        return y;
    }
}
