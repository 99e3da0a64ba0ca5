package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

import platform.AppState;

/**
 * MicroEmulator's MIDP implementation in this process, on its default 176x220 device, with the
 * built jar's manifest as the MIDlet's properties. Each frame runs the game's update and paints
 * it into an off-screen image, as the game thread and the emulator's display would.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;

    final MIDlet midlet;
    final GameScreen game;
    final Image display;
    private final Graphics screen;

    /**
     * A MIDlet of its own, in a context of its own, as the current MIDlet.
     */
    static start newMidlet() throws Exception
    {
        if (!booted)
            boot();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        start midlet = new start();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    private static void boot() throws Exception
    {
        booted = true;
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        JadProperties jad = new JadProperties();
        JarFile jar = new JarFile("target/cardgame.jar");
        jad.getMainAttributes().putAll(jar.getManifest().getMainAttributes());
        jar.close();
        Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        jadField.set(common, jad);
    }

    /**
     * A first run on a phone with nothing stored.
     */
    Phone() throws Exception
    {
        this(true);
    }

    /**
     * A GameScreen as a passed licence check leaves it: the MIDlet set and trialExpired true.
     * Without fresh, it reads what an earlier run stored.
     */
    Phone(boolean fresh) throws Exception
    {
        midlet = newMidlet();
        try
        {
            if (fresh)
                RecordStore.deleteRecordStore("settings");
        }
        catch (RecordStoreNotFoundException e) { }
        game = new GameScreen();
        game.midlet = midlet;
        game.trialExpired = true;
        display = Image.createImage(game.getWidth(), game.getHeight());
        screen = display.getGraphics();
        game.setupScreen();
    }

    void frame()
    {
        game.updateFrame();
        if (game.transitionDone)
            game.paintScreen(screen);
    }

    void frames(int count)
    {
        for (int i = 0; i < count; i++)
            frame();
    }

    void press(int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frame();
    }

    void hold(int keyCode, int count)
    {
        game.keyPressed(keyCode);
        frames(count);
        game.keyReleased(keyCode);
    }

    /**
     * Makes the game's shuffles and choices repeatable.
     */
    void seed(long seed) throws Exception
    {
        set(game, "random", new Random(seed));
    }

    /**
     * A later run on a phone where an earlier run stored these setting, value pairs.
     */
    static Phone afterRunThatStored(int[] settings) throws Exception
    {
        Phone earlier = new Phone();
        earlier.toMainMenu();
        for (int i = 0; i < settings.length; i += 2)
            earlier.game.setSetting(settings[i], settings[i + 1]);
        earlier.game.saveSettings();
        return new Phone(false);
    }

    /**
     * Runs frames until the game is in state, failing after limit frames.
     */
    void frameUntil(int wanted, int limit)
    {
        for (int i = 0; i < limit && game.state != wanted; i++)
            frame();
        if (game.state != wanted)
            throw new AssertionError("state " + game.state + " after " + limit + " frames, not " + wanted);
    }

    /**
     * Logo, loading, the sound question answered with FIRE on the first entry, title, main menu.
     */
    void toMainMenu()
    {
        frame();
        frameUntil(1, 100);
        frameUntil(6, 200);
        press(FIRE);
        frameUntil(5, 10);
        press(FIRE);
        frameUntil(8, 10);
    }

    /**
     * Moves to the menu entry with UP or DOWN and takes it with FIRE, through the short loading
     * screen.
     */
    void choose(String entry) throws Exception
    {
        moveTo(entry);
        press(FIRE);
        frames(6);
    }

    void moveTo(String entry) throws Exception
    {
        int row = Arrays.asList(menu()).indexOf(entry);
        if (row < 0)
            throw new AssertionError(entry + " is not in " + Arrays.asList(menu()));
        while (((Integer) get(game, "selectedRow")).intValue() > row)
            press(UP);
        while (((Integer) get(game, "selectedRow")).intValue() < row)
            press(DOWN);
    }

    /**
     * From the main menu: NEW GAME, the name as it stands, the setup as it stands, into the deal.
     */
    void startNewGame() throws Exception
    {
        choose(game.getString(17));
        press(LEFT_SOFT);
        frames(6);
        press(LEFT_SOFT);
        frameUntil(11, 10);
    }

    interface Until
    {
        boolean reached(SolitaireCanvas match) throws Exception;
    }

    /**
     * Plays on until the match reaches state, or leaves the match for state -1.
     */
    void playUntil(final int state) throws Exception
    {
        play(new Until()
        {
            public boolean reached(SolitaireCanvas match) throws Exception
            {
                return state(match) == state;
            }
        });
    }

    /**
     * Plays the human's side of the match as a player would: on its turn it tries the cards from
     * the left, LEFT and RIGHT to choose and FIRE to play, and draws with UP when the pile takes
     * none; FIRE answers every dialog and message, and the left soft key answers the tutorial's
     * NEXT. Returns when until is reached or the game leaves the match (its state is no longer
     * 11); fails after 200000 frames.
     */
    void play(Until until) throws Exception
    {
        SolitaireCanvas match = game.match;
        for (int frame = 0; game.state == 11 && !until.reached(match); frame++)
        {
            if (frame == 200000)
                throw new AssertionError("the match did not get there");
            int state = state(match);
            if (state == 11 && flag(match, "playerTurn") && flag(match, "movedThisTurn") && !flag(match, "selectingCard")
                && !flag(match, "selectingFinal") && !flag(match, "selectingSuit") && ((Integer) get(match, "hintType")).intValue() == 0)
                playOrDraw(match);
            else if (state == 109 || state == 110 || state == 105 || state == 106 || state == 111 || flag(match, "selectingSuit")
                || flag(match, "selectingCard") || flag(match, "showAchievement"))
                press(FIRE);
            else if (flag(match, "selectingFinal"))
            {
                press(DOWN);
                press(FIRE);
            }
            else if (game.getString(217).equals(get(game, "leftLabel")))
                press(LEFT_SOFT);
            else
                frame();
        }
    }

    static int state(SolitaireCanvas match) throws Exception
    {
        return ((Integer) get(match, "state")).intValue();
    }

    private void playOrDraw(SolitaireCanvas match) throws Exception
    {
        int size = ((int[]) get(match, "columnSizes"))[0];
        for (int card = 0; card < size; card++)
        {
            while (((Integer) get(match, "selectedIndex")).intValue() > 0)
                press(LEFT);
            for (int i = 0; i < card; i++)
                press(RIGHT);
            press(FIRE);
            if (state(match) != 11 || !flag(match, "playerTurn") || flag(match, "selectingSuit")
                || flag(match, "selectingCard"))
                return;
        }
        press(UP);
    }

    static boolean flag(Object target, String name) throws Exception
    {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static Object call(Object target, String name, Object[] args) throws Exception
    {
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
            {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception
    {
        for (Class type = target.getClass(); ; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }

    /**
     * The lines the screen's scrolling text holds.
     */
    String shownText() throws Exception
    {
        String[] lines = (String[]) get(get(game, "textPainter"), "lines");
        return String.join("|", lines);
    }

    /**
     * The entries of the menu on screen.
     */
    String[] menu() throws Exception
    {
        return (String[]) get(game, "listItems");
    }

    int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        display.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Waits up to five seconds for the score service's stand-in to receive a score under name.
     */
    static void awaitScoreFrom(String name) throws Exception
    {
        for (int i = 0; i < 100 && !name.equals(AppState.submittedName); i++)
            Thread.sleep(50);
    }

    /**
     * Waits up to five seconds for the named flag to become true, for work on other threads.
     */
    static void await(Object target, String name) throws Exception
    {
        for (int i = 0; i < 100 && !flag(target, name); i++)
            Thread.sleep(50);
    }
}
