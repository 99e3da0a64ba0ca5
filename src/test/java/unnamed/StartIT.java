/*
 * Three checks of how the MIDlet starts under MicroEmulator. Two run in this process through
 * Phone: one shows the stub licence check's refusal ending the MIDlet before the game thread
 * starts, the other skips the check by building GameScreen directly and steps one frame. The third
 * runs the built jar in a separate headless emulator and reads its log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartIT
{
    @Test
    public void refusedLicenceEndsTheMidletBeforeAnythingIsShown() throws Exception
    {
        start midlet = Phone.newMidlet();
        midlet.startApp();
        assertTrue(midlet.game.exitRequested);
        assertTrue(Phone.flag(midlet, "destroyed"));
        assertFalse(midlet.game.started);
        assertNull(midlet.game.gameThread);
    }

    @Test
    public void theBuiltJarRunsInMicroEmulatorAndEndsAtTheLicenceCheck() throws Exception
    {
        // Only the emulator's jars: the MIDlet comes from the built jar alone.
        String classPath = "";
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++)
            if (entries[i].indexOf("microemu") >= 0 || entries[i].indexOf("asm") >= 0)
                classPath += entries[i] + File.pathSeparator;
        // Output and errors go to one file, so each failing assertion below prints the whole run.
        File log = File.createTempFile("headless", ".log");
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", classPath,
            "org.microemu.app.Headless", "--quit", "target/cardgame.jar").redirectErrorStream(true).redirectOutput(log).start();
        // waitFor returns false after sixty seconds, failing the test instead of hanging on a
        // stuck emulator.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(log.toPath()));
        assertEquals(output, 0, run.exitValue());
        assertTrue(output, output.indexOf("Loading MIDlet class unnamed/start") >= 0);
        assertTrue(output, output.indexOf("notifyDestroyed") >= 0);
    }

    @Test
    public void behindTheLicenceTheGameLeavesTheWaitingStateForTheLogo() throws Exception
    {
        Phone phone = new Phone();
        // setupScreen in Phone's constructor leaves state 48, and a single updateFrame moves it to
        // 4.
        assertEquals(48, phone.game.state);
        phone.frame();
        assertEquals(4, phone.game.state);
    }
}
