package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The screens behind the main menu, driven with keys as a player would.
 */
public class MenuIT
{
    @Test
    public void startWalksFromTheLogoThroughLoadingToTheMainMenu() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        GameScreen game = phone.game;
        assertEquals(8, game.state);
        assertEquals(Arrays.asList(new String[] { game.getString(17), game.getString(33), game.getString(35), game.getString(48),
            game.getString(10), game.getString(15), game.getString(16), game.getString(4) }), Arrays.asList(phone.menu()));
    }

    @Test
    public void newGameAsksForTheNameThenTheGameSetup() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(0);
        assertEquals(122, phone.game.state);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(6);
        assertEquals(35, phone.game.state);
    }

    @Test
    public void tutorialStartsTheTutorialMatch() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(1);
        assertEquals(11, phone.game.state);
        assertEquals(11, phone.game.gameMenu.gameMode);
    }

    @Test
    public void achievementsListShowsTheFirstDescription() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(2);
        assertEquals(33, phone.game.state);
        assertEquals(phone.game.getString(89), phone.shownText());
    }

    @Test
    public void statisticsPageListsTheCounts() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(3);
        assertEquals(34, phone.game.state);
        assertTrue(phone.shownText().startsWith(phone.game.getString(144) + " 0"));
    }

    @Test
    public void optionsListSoundCardSetThemeAndReset() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(4);
        GameScreen game = phone.game;
        assertEquals(9, game.state);
        assertEquals(Arrays.asList(new String[] { game.getString(11) + " " + game.getString(36), game.getString(38) + " 1",
            game.getString(164) + " 1", game.getString(210) }), Arrays.asList(phone.menu()));
    }

    @Test
    public void helpOpensEachTopicPage() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(5);
        assertEquals(14, phone.game.state);
        phone.press(Phone.FIRE);
        phone.frames(6);
        assertEquals(36, phone.game.state);
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(6);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(6);
        assertEquals(37, phone.game.state);
    }

    @Test
    public void aboutShowsTheMidletNameAndVersion() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(6);
        assertEquals(13, phone.game.state);
        assertTrue(phone.shownText(), phone.shownText().startsWith("CARD GAME|" + phone.game.getString(218) + " 1.0.0|"));
    }

    @Test
    public void exitAsksForConfirmation() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.openMainMenuEntry(7);
        assertEquals(30, phone.game.state);
        assertEquals(phone.game.getString(204), phone.shownText());
    }
}
