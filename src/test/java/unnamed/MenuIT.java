/*
 * Integration tests for the menus around the match, run through Phone with key presses. Each
 * starts a fresh Phone, or one from afterRunThatStored with setting index and value pairs already
 * in the store, walks to a screen and checks the GameScreen state, the menu or shown text, stored
 * settings or a pixel colour. Phone(false) stands for the next run, which finds what the previous
 * one stored. Screen states met here: 8 main menu, 30 a yes or no question, 122 name entry, 19
 * pause, 11 play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import platform.AppState;
import platform.CampaignClient;

/**
 * The jobs around the match, behind the licence check, driven with keys as a player would.
 */
public class MenuIT
{
    /**
     * Colour at 88, 110 where a won item's icon is drawn; compared with phone.pixel.
     */
    private static final int ICON_COLOUR = 0xFAD228;

    @Test
    public void startWalksFromTheLogoThroughLoadingToTheMainMenu() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        GameScreen game = phone.game;
        assertEquals(8, game.state);
        // A fresh run lists eight entries; string 30, the challenges, and string 7, continue, are
        // added once a round is won or a match stored.
        assertEquals(Arrays.asList(new String[] { game.getString(17), game.getString(33), game.getString(35), game.getString(48),
            game.getString(10), game.getString(15), game.getString(16), game.getString(4) }), Arrays.asList(phone.menu()));
        int[][] scores = (int[][]) Phone.get(game, "highScores");
        // The empty store starts with default tables: 10000 heads table 0 and 3000 ends table 1.
        assertEquals(10000, scores[0][0]);
        assertEquals(3000, scores[1][7]);
    }

    @Test
    public void aLaterRunReadsBackWhatTheFirstRunSeeded() throws Exception
    {
        // Pairs of index and value: setting 90 comes back as cardSetIndex, 91 as themeIndex.
        Phone later = Phone.afterRunThatStored(new int[] { 90, 2, 91, 3 });
        later.toMainMenu();
        assertEquals(2, later.game.cardSetIndex);
        assertEquals(3, later.game.themeIndex);
        int[][] scores = (int[][]) Phone.get(later.game, "highScores");
        assertEquals(10000, scores[0][0]);
        assertEquals(9000, scores[0][1]);
    }

    @Test
    public void nameEntryMovesWithLeftAndRightAndChangesLettersWithUpAndDown() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(phone.game.getString(17));
        assertEquals(122, phone.game.state);
        // DOWN turns the first letter P into Q, RIGHT moves on and UP turns L into K, giving
        // QKAYER; the left soft key confirms.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(6);
        assertEquals(35, phone.game.state);
        assertEquals("QKAYER", phone.game.nameString);
        // Setting 81 holds the second letter as its char code.
        assertEquals('K', phone.game.getSetting(81));
    }

    @Test
    public void aNameLeftBlankBecomesTheDefaultName() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(phone.game.getString(17));
        char[] name = (char[]) Phone.get(phone.game, "nameChars");
        // Each of the seven slots is turned with DOWN until it shows a space, then RIGHT moves on;
        // this loops for good if a slot never reaches a space.
        for (int i = 0; i < 7; i++)
        {
            while (name[i] != ' ')
                phone.press(Phone.DOWN);
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.frames(6);
        assertEquals(35, phone.game.state);
        // An all-blank name is replaced by string 212.
        assertEquals(phone.game.getString(212), phone.game.nameString);
    }

    @Test
    public void setupChoosesPlayersPresetAndCustomRulesAndTheLeftSoftKeyStartsTheMatch() throws Exception
    {
        // Custom rules are offered once the first round has been won.
        Phone phone = Phone.afterRunThatStored(new int[] { 40, 1 });
        phone.toMainMenu();
        phone.choose(phone.game.getString(17));
        // The left soft key accepts the name; six frames let the next screen appear.
        phone.press(Phone.LEFT_SOFT);
        phone.frames(6);
        phone.press(Phone.FIRE);
        // FIRE on the player count steps it to 4, shown at menu()[1].
        assertEquals("4", phone.menu()[1]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Each FIRE on the preset row moves to the next preset: string 26, then string 29.
        assertEquals(phone.game.getString(26), phone.menu()[3]);
        phone.press(Phone.FIRE);
        assertEquals(phone.game.getString(29), phone.menu()[3]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Rule values sit at the odd rows 5 to 11; string 2 on the second matches allowRowMove
        // false below.
        assertEquals(Arrays.asList(new String[] { phone.game.getString(1), phone.game.getString(2), phone.game.getString(1),
            phone.game.getString(1) }), Arrays.asList(new String[] { phone.menu()[5], phone.menu()[7], phone.menu()[9], phone.menu()[11] }));
        phone.press(Phone.LEFT_SOFT);
        // frameUntil gives the match up to 10 frames to reach play, state 11.
        phone.frameUntil(11, 10);
        SolitaireCanvas match = phone.game.match;
        assertEquals(4, match.playerCount);
        assertEquals(0, match.gameMode);
        assertTrue(Phone.flag(match, "allowFreeCard"));
        assertFalse(Phone.flag(match, "allowRowMove"));
        assertTrue(Phone.flag(match, "allowColorMove"));
        assertTrue(Phone.flag(match, "allowSwap"));
    }

    @Test
    public void newGameAsksBeforeDroppingTheStoredMatch() throws Exception
    {
        // Settings 5, 13 and 17 are the ones the save-and-leave test finds after storing a match.
        Phone phone = Phone.afterRunThatStored(new int[] { 5, 1, 13, 1, 17, 3 });
        phone.toMainMenu();
        phone.choose(phone.game.getString(17));
        assertEquals(30, phone.game.state);
        assertEquals(phone.game.getString(202), phone.shownText().replace('|', ' '));
        // The right soft key answers no: back to the menu with the match kept.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.game.state);
        assertEquals(1, phone.game.getSetting(5));
        phone.choose(phone.game.getString(17));
        // The left soft key answers yes: setting 5 drops to 0 and name entry opens.
        phone.press(Phone.LEFT_SOFT);
        phone.frames(6);
        assertEquals(122, phone.game.state);
        assertEquals(0, phone.game.getSetting(5));
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndAsksBeforeQuitting() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startNewGame();
        GameScreen game = phone.game;
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(19, game.state);
        // String 161 resumes the match from pause.
        phone.choose(game.getString(161));
        assertEquals(11, game.state);
        phone.press(Phone.RIGHT_SOFT);
        // The sound entry is string 11 plus its state, 36 before and 14 after; the toggle stores 2
        // in setting 3.
        phone.choose(game.getString(11) + " " + game.getString(36));
        assertEquals(game.getString(11) + " " + game.getString(14), phone.menu()[1]);
        assertEquals(2, game.getSetting(3));
        phone.choose(game.getString(4));
        assertEquals(30, game.state);
        // Quitting asks with string 204; no returns to pause and a second right soft key resumes
        // play.
        assertEquals(game.getString(204), phone.shownText());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(19, game.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.state);
    }

    @Test
    public void saveAndLeaveStoresTheMatchAndContinueResumesItOnTheNextRun() throws Exception
    {
        Phone phone = new Phone();
        phone.seed(1);
        phone.toMainMenu();
        phone.startNewGame();
        phone.playUntil(110);
        SolitaireCanvas match = phone.game.match;
        assertEquals(1, match.wins[0]);
        // Copied so the labels can be compared after the resumed match has replaced this one.
        String[] names = (String[]) ((String[]) Phone.get(match, "labels")).clone();
        phone.press(Phone.RIGHT_SOFT);
        // String 162 saves and leaves; the wait is for the main menu.
        phone.choose(phone.game.getString(162));
        phone.frameUntil(8, 10);
        assertEquals(1, phone.game.getSetting(5));
        assertEquals(1, phone.game.getSetting(13));
        assertEquals(3, phone.game.getSetting(17));
        assertEquals(phone.game.getString(7), phone.menu()[1]);
        // Leaving mid-match still submits: wins {1, 0, 0, 0} give 33 percent and 1000 points.
        Phone.awaitScoreFrom("PLAYER");
        assertEquals(1, AppState.submittedWins);
        assertEquals(1000, AppState.submittedPoints);
        assertEquals(33, AppState.submittedPercent);
        assertEquals("PLAYER", AppState.submittedName);
        assertSame(phone.game, Display.getDisplay(phone.midlet).getCurrent());

        // A new run over the same store: continue restores the player count, wins and labels.
        Phone next = new Phone(false);
        next.toMainMenu();
        next.choose(next.game.getString(7));
        assertEquals(11, next.game.state);
        match = next.game.match;
        assertEquals(3, match.playerCount);
        assertEquals(1, match.wins[0]);
        assertEquals(Arrays.asList(names), Arrays.asList((String[]) Phone.get(match, "labels")));
    }

    @Test
    public void tutorialWaitsForTheLeftSoftKeyBeforeEachComputerMove() throws Exception
    {
        Phone phone = new Phone();
        phone.seed(1);
        phone.toMainMenu();
        phone.choose(phone.game.getString(33));
        SolitaireCanvas match = phone.game.match;
        assertEquals(11, match.gameMode);
        // Plays until a computer seat's turn in state 11, then runs 300 frames to show the seat
        // does not move by itself.
        phone.play(new Phone.Until()
        {
            public boolean reached(SolitaireCanvas match) throws Exception
            {
                return Phone.state(match) == 11 && !Phone.flag(match, "playerTurn");
            }
        });
        phone.frames(300);
        assertEquals(11, ((Integer) Phone.get(match, "state")).intValue());
        // The left label prompts with string 217, and turnTimer stays under 60 while the seat
        // waits.
        assertEquals(phone.game.getString(217), Phone.get(phone.game, "leftLabel"));
        assertTrue(((Integer) Phone.get(match, "turnTimer")).intValue() < 60);
        phone.press(Phone.LEFT_SOFT);
        // After the left soft key the seat moves within 60 frames; movingColumn 1 is the first
        // computer seat.
        for (int i = 0; i < 60 && ((Integer) Phone.get(match, "state")).intValue() == 11; i++)
            phone.frame();
        assertEquals(1, ((Integer) Phone.get(match, "movingColumn")).intValue());
        phone.playUntil(-1);
        assertEquals(8, phone.game.state);
    }

    @Test
    public void aWonChallengeIsStoredAndItsIconShown() throws Exception
    {
        // Setting 40 makes the challenges entry, string 30, appear.
        Phone phone = Phone.afterRunThatStored(new int[] { 40, 1 });
        phone.seed(2);
        phone.toMainMenu();
        phone.choose(phone.game.getString(30));
        assertEquals(31, phone.game.state);
        // State 31 shows one challenge at a time: RIGHT shows string 61, LEFT goes back to string
        // 59.
        assertEquals(phone.game.getString(59), phone.shownText().replace('|', ' '));
        phone.press(Phone.RIGHT);
        assertEquals(phone.game.getString(61), phone.shownText().replace('|', ' '));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT_SOFT);
        phone.frameUntil(11, 10);
        // The first challenge runs as game mode 21; winning it stores setting 20.
        assertEquals(21, phone.game.match.gameMode);
        phone.playUntil(-1);
        assertEquals(8, phone.game.state);
        assertEquals(1, phone.game.getSetting(20));
        phone.choose(phone.game.getString(30));
        phone.frame();
        // The icon is drawn for the won first challenge and not after RIGHT moves to the next.
        assertEquals(ICON_COLOUR, phone.pixel(88, 110));
        phone.press(Phone.RIGHT);
        assertNotEquals(ICON_COLOUR, phone.pixel(88, 110));
    }

    @Test
    public void achievementsShowWhatWasWonWithItsIcon() throws Exception
    {
        // Setting 41 shows its icon on the page reached with one RIGHT, string 91; the first page
        // has none.
        Phone phone = Phone.afterRunThatStored(new int[] { 41, 1 });
        phone.toMainMenu();
        phone.choose(phone.game.getString(35));
        assertEquals(33, phone.game.state);
        assertEquals(7, phone.menu().length);
        assertNotEquals(ICON_COLOUR, phone.pixel(88, 110));
        phone.press(Phone.RIGHT);
        assertEquals(phone.game.getString(91), phone.shownText());
        assertEquals(ICON_COLOUR, phone.pixel(88, 110));
    }

    @Test
    public void statisticsShowWhatMatchesStored() throws Exception
    {
        // Settings 60, 61 and 64 are shown as stored; 65 is divided by 66 for string 149: 30 / 2 =
        // 15.
        Phone phone = Phone.afterRunThatStored(new int[] { 60, 5, 61, 2, 64, 7, 65, 30, 66, 2 });
        phone.toMainMenu();
        phone.choose(phone.game.getString(48));
        String text = phone.shownText();
        // Lines of the shown text are separated by '|'.
        assertTrue(text, text.startsWith(phone.game.getString(144) + " 5 |" + phone.game.getString(145) + " 2 |"));
        assertTrue(text, text.indexOf(phone.game.getString(148) + " 7 |" + phone.game.getString(149) + " 15 |") > 0);
    }

    @Test
    public void optionsSwitchSoundCardSetThemeAndResetStatistics() throws Exception
    {
        // The first won round unlocks card set 2; challenge 3 unlocks theme 2.
        Phone phone = Phone.afterRunThatStored(new int[] { 40, 1, 22, 1, 60, 4 });
        phone.toMainMenu();
        GameScreen game = phone.game;
        phone.choose(game.getString(10));
        phone.choose(game.getString(11) + " " + game.getString(36));
        assertEquals(2, game.getSetting(3));
        // Each left soft key steps to the next available card set: 2, back to 1, then 2 again.
        phone.moveTo(game.getString(38) + " 1");
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.getSetting(90));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(game.getString(38) + " 1", phone.menu()[1]);
        phone.press(Phone.LEFT_SOFT);
        // The theme row cycles the same way, leaving setting 91 at 2.
        phone.moveTo(game.getString(164) + " 1");
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(game.getString(164) + " 1", phone.menu()[2]);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.getSetting(91));
        // String 210 asks with string 211; yes clears statsArray and setting 60, reached at state
        // 9, and the right soft key returns to the menu.
        phone.choose(game.getString(210));
        assertEquals(game.getString(211), phone.shownText());
        phone.press(Phone.LEFT_SOFT);
        phone.frameUntil(9, 20);
        assertEquals(0, game.statsArray[0]);
        assertEquals(0, game.getSetting(60));

        phone.press(Phone.RIGHT_SOFT);
        phone.frameUntil(8, 20);
        phone.startNewGame();
        phone.frame();
        SolitaireCanvas match = game.match;
        // The chosen card set and theme show in the top-left pixel of the match's images.
        assertEquals(0xA02828, colour((Image) Phone.get(match, "cardSheet")));
        assertEquals(0x143C6E, colour((Image) Phone.get(match, "bottomImage")));
    }

    private static int colour(Image image)
    {
        // Reads the top-left pixel and drops its alpha byte.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void helpPagesScrollWithUpAndDown() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(phone.game.getString(15));
        phone.choose(phone.game.getString(40));
        assertEquals(36, phone.game.state);
        Object page = Phone.get(phone.game, "textPainter");
        phone.hold(Phone.DOWN, 40);
        assertTrue(((Integer) Phone.get(page, "firstLine")).intValue() > 0);
        phone.hold(Phone.UP, 80);
        assertEquals(0, ((Integer) Phone.get(page, "firstLine")).intValue());
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(6);
        // String 42 opens the second page, state 37, whose text starts with string 43.
        phone.choose(phone.game.getString(42));
        assertEquals(37, phone.game.state);
        assertTrue(phone.shownText().startsWith(phone.game.getString(43).substring(0, 4)));
    }

    @Test
    public void aboutShowsTheMidletNameAndVersion() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(phone.game.getString(16));
        assertEquals(13, phone.game.state);
        // The text starts with the MIDlet name, then string 218 and the version.
        assertTrue(phone.shownText(), phone.shownText().startsWith("CARD GAME|" + phone.game.getString(218) + " 1.0.0|"));
    }

    @Test
    public void exitAsksThenRunsTheExitHookAndEndsTheMidlet() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(phone.game.getString(4));
        assertEquals(30, phone.game.state);
        assertEquals(phone.game.getString(204), phone.shownText());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.game.state);
        // Reset so the await below sees the exit hook's own run.
        AppState.instance.loadFinished = false;
        phone.choose(phone.game.getString(4));
        phone.press(Phone.LEFT_SOFT);
        // State 22 is the exit screen; the MIDlet is then destroyed and the hook ends with status
        // 1 without starting the campaign worker.
        phone.frameUntil(22, 10);
        Phone.await(phone.midlet, "destroyed");
        assertTrue(Phone.flag(phone.midlet, "destroyed"));
        Phone.await(AppState.instance, "loadFinished");
        assertTrue(AppState.instance.loadFinished);
        assertFalse(CampaignClient.workerStarted);
        assertEquals(1, AppState.instance.status);
    }

    @Test
    public void hidingTheMatchStopsItsMusicAndShowingItAgainOpensThePauseMenu() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startNewGame();
        phone.frame();
        phone.press(Phone.FIRE);
        // Music 3 plays in the match; hideNotify, through onPause, stops it (-1) and showNotify,
        // through handleBack, opens pause.
        assertEquals(3, phone.game.musicIndex);
        phone.game.hideNotify();
        assertEquals(-1, phone.game.musicIndex);
        phone.game.showNotify();
        assertEquals(19, phone.game.state);
    }

    @Test
    public void whatARunStoresIsThereOnTheNextRun() throws Exception
    {
        Phone phone = new Phone();
        phone.seed(1);
        phone.toMainMenu();
        phone.choose(phone.game.getString(17));
        // One DOWN makes the name QLAYER; seed 1 wins a round, then sound is turned off and the
        // game quit from pause.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        phone.frames(6);
        phone.press(Phone.LEFT_SOFT);
        phone.frameUntil(11, 10);
        phone.playUntil(110);
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(phone.game.getString(11) + " " + phone.game.getString(36));
        phone.choose(phone.game.getString(4));
        phone.press(Phone.LEFT_SOFT);
        Phone.await(phone.midlet, "destroyed");

        // The next run reads sound off back; answering sound on at the start turns the music on.
        Phone next = new Phone(false);
        GameScreen game = next.game;
        next.frame();
        next.frameUntil(6, 300);
        assertEquals(2, game.soundMode);
        // FIRE answers sound on, starting music 0 in state 5; a second FIRE reaches the menu.
        next.press(Phone.FIRE);
        next.frameUntil(5, 10);
        assertEquals(0, game.musicIndex);
        next.press(Phone.FIRE);
        next.frameUntil(8, 10);
        assertEquals("QLAYER", game.nameString.trim());
        assertEquals(1, game.statsArray[1]);
        assertEquals(1, game.achievementsEarned[0]);
        // Quitting from pause also stored the match, so continue follows new game, and the won
        // round brought the challenges entry.
        assertEquals(Arrays.asList(new String[] { game.getString(17), game.getString(7), game.getString(30) }),
            Arrays.asList(next.menu()).subList(0, 3));
    }
}
