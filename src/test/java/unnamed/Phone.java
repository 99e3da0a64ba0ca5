package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    static MIDlet midlet;

    final GameScreen game;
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
     * A GameScreen as a passed licence check leaves it: the MIDlet set and trialExpired true.
     */
    Phone() throws Exception
    {
        boot();
        game = new GameScreen();
        game.midlet = midlet;
        game.trialExpired = true;
        screen = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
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

    static boolean destroyed(MIDlet m) throws Exception
    {
        Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(m);
    }
}
