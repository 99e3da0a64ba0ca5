package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * MicroEmulator's MIDP implementation in this process, on its default 176x220 device, with the
 * built jar's manifest as the MIDlet's properties. Each frame runs the game's update and paints
 * it into an off-screen image, as the game thread and the emulator's display would.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;

    final GameScreen game;
    final Image display;
    private final Graphics screen;

    static synchronized void boot() throws Exception
    {
        if (midlet != null)
            return;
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
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new start();
        MIDletBridge.setCurrentMIDlet(midlet);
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
        boot();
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
     * From the main menu: DOWN row times, then FIRE, through the short loading screen.
     */
    void openMainMenuEntry(int row)
    {
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
        frames(6);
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

    static boolean destroyed(MIDlet m) throws Exception
    {
        Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(m);
    }
}
