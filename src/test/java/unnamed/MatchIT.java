/*
 * Integration tests for the card match, run through Phone. Two play whole seeded matches with key
 * presses and check the submitted scores and stored settings; the rest deal a match, overwrite
 * hands and the pile with the helpers below, then call the match's methods or press keys. Fields
 * and methods are reached by name through Phone.get, set and call, so a renamed field in
 * SolitaireCanvas fails these tests only when they run. Match states met here: 11 play, 116 a
 * draw, 124 and 125 a seat moving, 110 a round result, 105 and 106 a match won by the player or
 * seat 2, 111 a challenge result.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import platform.AppState;

/**
 * The match: whole matches played with keys, then the rules it rests on, on tables laid out by
 * hand after a real deal.
 */
public class MatchIT
{
    @Test
    public void aWholeMatchWonByThePlayerIsScoredCountedAndSaved() throws Exception
    {
        Phone phone = new Phone();
        // Seed 1 fixes the shuffle so the player takes all three rounds; every number below rests
        // on that deal.
        phone.seed(1);
        phone.toMainMenu();
        phone.startNewGame();
        // The count is kept across tests, so only its growth is checked: three, one submission per
        // round.
        int submissions = AppState.submissionCount;
        phone.playUntil(110);
        SolitaireCanvas match = phone.game.match;
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, match.wins);
        phone.playUntil(105);
        assertEquals(3, match.wins[0]);
        phone.playUntil(-1);
        GameScreen game = phone.game;
        assertEquals(8, game.state);
        assertEquals(submissions + 3, AppState.submissionCount);
        // Wins {3, 0, 0, 0} give 100 * 3 / 3 = 100 percent and 1000 * 3 - 100 * 0 = 3000 points,
        // the arithmetic SubmitMatchScoreTask uses.
        assertEquals(100, AppState.submittedPercent);
        assertEquals(3000, AppState.submittedPoints);
        assertEquals(3, AppState.submittedWins);
        // Settings 60 to 62 are counters the statistics screen shows (see MenuIT); here three
        // rounds, three won, one match.
        assertEquals(Arrays.asList(new Integer[] { 3, 3, 1 }), Arrays.asList(new Integer[] { game.getSetting(60), game.getSetting(61), game.getSetting(62) }));
        // MenuIT stores setting 40 to unlock custom rules and card set 2, and 41 to show an
        // achievement; one won match sets both.
        assertEquals(1, game.getSetting(40));
        assertEquals(1, game.getSetting(41));
        // Setting 5 marks a stored match; a finished match leaves none, so the menu's second entry
        // is the challenges (string 30) and not continue (string 7).
        assertEquals(0, game.getSetting(5));
        assertEquals(game.getString(30), phone.menu()[1]);
    }

    @Test
    public void aMatchWonByTheComputerSubmitsTheScoreWithThePlayersName() throws Exception
    {
        Phone phone = new Phone();
        // Seed 17 lets seat 2 take three rounds to the player's one, ending the match in state
        // 106.
        phone.seed(17);
        phone.toMainMenu();
        phone.startNewGame();
        phone.playUntil(106);
        assertArrayEquals(new int[] { 1, 0, 3, 0 }, phone.game.match.wins);
        phone.playUntil(-1);
        assertEquals(8, phone.game.state);
        // The submission comes from a timer task, not from the frame, hence the wait for one under
        // PLAYER.
        Phone.awaitScoreFrom("PLAYER");
        // Wins {1, 0, 3, 0}: 100 * 1 / 3 = 33 percent, 1000 * 1 - 100 * (0 + 3 + 0) = 700 points,
        // and 1 as the star count.
        assertEquals(33, AppState.submittedPercent);
        assertEquals(700, AppState.submittedPoints);
        assertEquals(1, AppState.submittedWins);
        assertEquals("PLAYER", AppState.submittedName);
        // Setting 60 equals the four rounds played (1 + 3 in wins); setting 62, which reached 1
        // when the player took the match, stays 0.
        assertEquals(4, phone.game.getSetting(60));
        assertEquals(0, phone.game.getSetting(62));
    }

    @Test
    public void aCardGoesOnTheSameSuitOrRankAndEightsAndJokersBendThat() throws Exception
    {
        SolitaireCanvas match = dealt(3, 4, true, true, true, true, 0).game.match;
        top(match, 18);
        // accepts asks canPlaceCard about the pile's current top, here 18, without playing the
        // card.
        assertTrue(accepts(match, 22));
        assertTrue(accepts(match, 17));
        assertFalse(accepts(match, 33));
        assertTrue(accepts(match, 25));
        assertTrue(accepts(match, 53));
        // With allowFreeCard off, 25 is refused, so that rule alone let it through.
        Phone.set(match, "allowFreeCard", Boolean.FALSE);
        assertFalse(accepts(match, 25));
        // After an eight that named suit 3, only that suit or another eight.
        top(match, 26);
        Phone.set(match, "suitChoice", Integer.valueOf(3));
        assertTrue(accepts(match, 31));
        assertFalse(accepts(match, 30));
        // 28 passes though 30 does not, being another eight by the comment above.
        assertTrue(accepts(match, 28));
    }

    @Test
    public void upDrawsACardInsteadOfPlayingAndEndsThePlayersTurn() throws Exception
    {
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 20, 21 });
        top(match, 24);
        phone.frame();
        // Read before the press because the draw takes this first stock card.
        int next = ((int[]) Phone.get(match, "stock"))[0];
        phone.press(Phone.UP);
        assertEquals(116, Phone.state(match));
        // The draw runs over frames in state 116; the loop gives it up to 40 before the checks.
        for (int i = 0; i < 40 && Phone.state(match) == 116; i++)
            phone.frame();
        assertEquals(11, Phone.state(match));
        assertFalse(Phone.flag(match, "playerTurn"));
        // The hand went from 2 cards to 3, the pile kept 24 and the turn passed from the player.
        assertEquals(3, sizes(match)[0]);
        int[] hand = ((int[][]) Phone.get(match, "columns"))[0];
        assertTrue(hand[0] == next || hand[1] == next || hand[2] == next);
        assertEquals(24, waste(match)[0]);
    }

    @Test
    public void aDrawFromAStockWithNoCardToGiveAddsNoBlankCardToTheHand() throws Exception
    {
        // The stock has run out, and the pile's top card shares its suit with the empty slot.
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        // Unlike dealt(), this passes true as the fourth option, then repeats the frame and FIRE
        // that bring the player's turn.
        match.startGameWithOptions(3, 0, true, true, true, true, true, 0);
        phone.frame();
        phone.press(Phone.FIRE);
        hand(match, 0, new int[] { 21 });
        top(match, 16);
        // Zero marks an empty slot, as hand() and top() also show, so a zeroed stock has nothing
        // to give.
        Arrays.fill((int[]) Phone.get(match, "stock"), 0);
        phone.frame();
        // The frame must leave the hand at its single card, 21, with no 0 added.
        assertEquals(1, sizes(match)[0]);
        assertEquals(21, ((int[][]) Phone.get(match, "columns"))[0][0]);

        // Mode 27 hands the player no card above 40, nor a 7 or 8, while the stock holds another.
        phone = dealt(3, 0, true, true, true, true, 27);
        match = phone.game.match;
        hand(match, 0, new int[] { 21 });
        top(match, 16);
        int[] stock = (int[]) Phone.get(match, "stock");
        Arrays.fill(stock, 0);
        // With 41 and 42 the only cards left, 41 lands beside 21.
        stock[0] = 41;
        stock[1] = 42;
        phone.frame();
        assertEquals(2, sizes(match)[0]);
        int[] drawn = Arrays.copyOf(((int[][]) Phone.get(match, "columns"))[0], 2);
        Arrays.sort(drawn);
        assertArrayEquals(new int[] { 21, 41 }, drawn);
    }

    @Test
    public void twosStackUntilAPlayerCannotAnswerAndDrawsThemAll() throws Exception
    {
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 49, 20 });
        hand(match, 1, new int[] { 50, 30 });
        hand(match, 2, new int[] { 33, 34 });
        // The player holds 49, seat 1 answers with 50 and seat 2 holds neither; 45 is the top.
        top(match, 45);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(49, waste(match)[0]);
        // Each two played adds 2 to pendingCount: 2 after the player's, 4 after seat 1's.
        assertEquals(2, number(match, "pendingCount"));
        assertTrue(accepts(match, 50));
        assertFalse(accepts(match, 45));
        assertFalse(accepts(match, 25));
        // Turning allowColorMove off refuses 50, so the answer depends on that rule.
        Phone.set(match, "allowColorMove", Boolean.FALSE);
        assertFalse(accepts(match, 50));
        Phone.set(match, "allowColorMove", Boolean.TRUE);
        // autoMoveColumn(n) makes seat n take its turn at once, without frames.
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(1) });
        assertEquals(50, waste(match)[0]);
        assertEquals(4, number(match, "pendingCount"));
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(2) });
        // Seat 2 cannot answer and draws all four: its two cards become six and the count is
        // cleared.
        assertEquals(6, sizes(match)[2]);
        assertEquals(0, number(match, "pendingCount"));
    }

    @Test
    public void queensStackMissedTurnsForThePlayerWhoCannotAnswer() throws Exception
    {
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 9, 20 });
        hand(match, 1, new int[] { 10, 30 });
        hand(match, 2, new int[] { 33, 34 });
        top(match, 13);
        phone.frame();
        phone.press(Phone.FIRE);
        // Each queen adds 1 to pendingStack; seat 2, unable to answer, then misses two turns.
        assertEquals(1, number(match, "pendingStack"));
        assertTrue(accepts(match, 10));
        assertFalse(accepts(match, 21));
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(1) });
        assertEquals(2, number(match, "pendingStack"));
        for (int turn = 0; turn < 2; turn++)
        {
            Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(2) });
            assertEquals(2, sizes(match)[2]);
            assertEquals(10, waste(match)[0]);
        }
        // With columnTimers[2] back at 0 the missed turns are spent and the next call lets seat 2
        // play, leaving one card.
        assertEquals(0, ((int[]) Phone.get(match, "columnTimers"))[2]);
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(2) });
        assertEquals(1, sizes(match)[2]);
    }

    @Test
    public void theComputerSeatsFollowThePlayerInTurnAndAnAceReversesThem() throws Exception
    {
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 20, 21 });
        hand(match, 1, new int[] { 22, 23, 24 });
        hand(match, 2, new int[] { 17, 18, 19 });
        top(match, 24);
        phone.frame();
        phone.press(Phone.FIRE);
        // After the player's card, seats 1 then 2 move before the player's turn comes back.
        assertArrayEquals(new int[] { 1, 2 }, seatsUntilThePlayersTurn(phone));
        hand(match, 0, new int[] { 1, 2 });
        top(match, 5);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(1, waste(match)[0]);
        // Once card 1, the ace of the test name, is played on 5, the order runs 2 then 1.
        assertArrayEquals(new int[] { 2, 1 }, seatsUntilThePlayersTurn(phone));
    }

    @Test
    public void thePlayersEightNamesTheSuitAndAJokerPlaysAsTheChosenCard() throws Exception
    {
        Phone phone = dealt(3, 4, false, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 25, 30 });
        hand(match, 1, new int[] { 27, 20 });
        top(match, 29);
        phone.frame();
        phone.press(Phone.FIRE);
        assertTrue(Phone.flag(match, "selectingSuit"));
        // FIRE on the eight opened suit selection; two RIGHT presses move the choice and FIRE
        // confirms it, so 30 is accepted and 29 no longer.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertFalse(Phone.flag(match, "selectingSuit"));
        assertTrue(accepts(match, 30));
        assertFalse(accepts(match, 29));
        // A computer's eight names the suit of the first card it keeps.
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(1) });
        assertEquals(27, waste(match)[0]);
        assertEquals(0, number(match, "suitChoice"));

        // Restarted with the fourth option false: FIRE plays 53, FIRE picks a card and FIRE
        // confirms, leaving 52 on top above 53, one card in hand and pendingCount 2.
        match.startGameWithOptions(3, 4, false, false, true, true, true, 0);
        phone.frame();
        phone.press(Phone.FIRE);
        hand(match, 0, new int[] { 53, 20 });
        top(match, 48);
        phone.frame();
        phone.press(Phone.FIRE);
        assertTrue(Phone.flag(match, "selectingCard"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.flag(match, "selectingFinal"));
        phone.press(Phone.FIRE);
        assertEquals(52, waste(match)[0]);
        assertEquals(53, waste(match)[1]);
        assertEquals(1, sizes(match)[0]);
        assertEquals(2, number(match, "pendingCount"));
    }

    @Test
    public void anEmptyHandEndsTheRoundAndTheThirdWinTheMatch() throws Exception
    {
        Phone phone = dealt(3, 0, true, true, true, true, 0);
        SolitaireCanvas match = phone.game.match;
        // Seat 1's win counts against the round score: 100 * 1 / 3 = 33 percent, 1000 * 1 - 100 *
        // 1 = 900 points.
        match.wins[1] = 1;
        hand(match, 0, new int[] { 20 });
        top(match, 24);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(110, Phone.state(match));
        assertArrayEquals(new int[] { 1, 1, 0, 0 }, match.wins);
        assertEquals(33, AppState.submittedPercent);
        assertEquals(900, AppState.submittedPoints);

        // A round lost while behind is submitted as 0 points, not fewer.
        nextDeal(phone);
        // With wins[0] at 0 and seat 1 taking the round, 1000 * 0 - 100 * 2 = -200 is submitted as
        // 0.
        match.wins[0] = 0;
        hand(match, 1, new int[] { 24 });
        top(match, 20);
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(1) });
        // Moves made through autoMoveColumn skip the frame, so the empty hand is checked by this
        // call.
        Phone.call(match, "checkEmptyColumns", new Object[0]);
        assertEquals(110, Phone.state(match));
        assertEquals(0, AppState.submittedPoints);

        nextDeal(phone);
        // With two wins already, this round is the player's third: state 105.
        match.wins[0] = 2;
        hand(match, 0, new int[] { 20 });
        top(match, 24);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(105, Phone.state(match));

        match.startGameWithOptions(3, 0, true, false, true, true, true, 0);
        phone.frame();
        phone.press(Phone.FIRE);
        // Seat 2 at two wins taking a round gives state 106.
        match.wins[2] = 2;
        hand(match, 2, new int[] { 24 });
        top(match, 20);
        Phone.call(match, "autoMoveColumn", new Object[] { Integer.valueOf(2) });
        Phone.call(match, "checkEmptyColumns", new Object[0]);
        assertEquals(106, Phone.state(match));
    }

    @Test
    public void aChallengeEndsWithItsOwnResultAndStoresAWin() throws Exception
    {
        // Four players in mode 22, a challenge: emptying the hand gives state 111 and stores the
        // win as challengesWon[1] and setting 21, while MenuIT's mode 21 stores setting 20.
        Phone phone = dealt(4, 0, false, true, false, true, 22);
        SolitaireCanvas match = phone.game.match;
        hand(match, 0, new int[] { 20 });
        top(match, 24);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(111, Phone.state(match));
        assertEquals(1, phone.game.challengesWon[1]);
        assertEquals(1, phone.game.getSetting(21));
        phone.press(Phone.FIRE);
        // FIRE and six frames lead from the result back to the main menu, state 8.
        phone.frames(6);
        assertEquals(8, phone.game.state);
    }

    /**
     * A match in game mode mode past its deal, at the start of the player's turn, with these rules.
     */
    private static Phone dealt(int players, int extra, boolean freeCard, boolean swap, boolean rowMove, boolean colorMove, int mode)
        throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startNewGame();
        // The fourth option is always false here; a test that needs it true restarts the match
        // itself.
        phone.game.match.startGameWithOptions(players, extra, freeCard, false, swap, rowMove, colorMove, mode);
        phone.frame();
        phone.press(Phone.FIRE);
        return phone;
    }

    /**
     * From a round's result through FIRE to the next deal, past its animation.
     */
    private static void nextDeal(Phone phone) throws Exception
    {
        // Presses FIRE until the state reaches 109; a match that never reaches it keeps this loop
        // running.
        while (Phone.state(phone.game.match) != 109)
            phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
    }

    /**
     * The seats that move, in order, until the player's turn comes round again.
     */
    private static int[] seatsUntilThePlayersTurn(Phone phone) throws Exception
    {
        SolitaireCanvas match = phone.game.match;
        int[] seats = new int[0];
        int before = Phone.state(match);
        // Capped at 1000 frames; stops once it is the player's turn in state 11.
        for (int i = 0; i < 1000 && !(Phone.flag(match, "playerTurn") && Phone.state(match) == 11); i++)
        {
            phone.frame();
            int now = Phone.state(match);
            // A seat is recorded only on entering 124 or 125, so a move lasting several frames
            // counts once.
            if ((now == 124 || now == 125) && now != before)
            {
                seats = Arrays.copyOf(seats, seats.length + 1);
                seats[seats.length - 1] = number(match, "movingColumn");
            }
            before = now;
        }
        return seats;
    }

    private static void hand(SolitaireCanvas match, int player, int[] cards) throws Exception
    {
        int[] hand = ((int[][]) Phone.get(match, "columns"))[player];
        // Zero-filling clears cards beyond the new hand; the size is set too, so the match reads
        // exactly these cards.
        Arrays.fill(hand, 0);
        System.arraycopy(cards, 0, hand, 0, cards.length);
        sizes(match)[player] = cards.length;
    }

    private static void top(SolitaireCanvas match, int card) throws Exception
    {
        // Only slot 0 counts as the top card; the rest are cleared to 0.
        Arrays.fill(waste(match), 0);
        waste(match)[0] = card;
    }

    private static boolean accepts(SolitaireCanvas match, int card) throws Exception
    {
        return ((Boolean) Phone.call(match, "canPlaceCard", new Object[] { Integer.valueOf(card) })).booleanValue();
    }

    private static int[] waste(SolitaireCanvas match) throws Exception
    {
        return (int[]) Phone.get(match, "waste");
    }

    private static int[] sizes(SolitaireCanvas match) throws Exception
    {
        return (int[]) Phone.get(match, "columnSizes");
    }

    private static int number(SolitaireCanvas match, String name) throws Exception
    {
        return ((Integer) Phone.get(match, name)).intValue();
    }
}
