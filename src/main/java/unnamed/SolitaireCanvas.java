/*
 * Runs a card game for two to four seats on the MIDP lcdui Graphics API: seat 0 is the human, the
 * other seats are computer players, and a round ends as soon as any hand is empty. updateFrame is
 * the per-frame state machine, keyed on the integer state that changeState sets (or that animation
 * code assigns directly), and render draws whatever that state shows from the same hands, stock
 * and pile arrays. A game starts with startGame or startGameWithOptions, which enter state 104 to
 * allocate and shuffle, then 109 for the dealing intro, then 11 for play. Hands, stock and pile
 * are int arrays of card numbers in which 0 marks an empty slot, and canPlaceCard plus
 * applyCardRules hold the rules for every play. The owning GameScreen supplies key flags, the
 * frame counter, text, images, random numbers and the persisted settings, statistics, achievements
 * and challenge flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import platform.AppState;

public class SolitaireCanvas {

    /**
     * Source of screen size, key flags, frame counter, text drawing, image loading and random
     * numbers, and holder of the settings, statistics, achievement and challenge arrays this class
     * reads and writes.
     */
    GameScreen owner;

    private boolean restartFlag;
    /**
     * Current screen: 104 allocates and shuffles, 109 runs the dealing intro, 11 is play, 115 and
     * 116 animate the human playing and drawing, 124 and 125 animate a computer playing and
     * drawing, 110 ends a round, 105 and 106 end a match, 111 ends a challenge mode.
     */
    private int state;
    private int screenWidth;
    private int screenHeight;
    /**
     * Cards beyond 52; the deck holds 1..52 + extraCards, and every hand and the stock are sized
     * to that count.
     */
    private int extraCards;
    /**
     * Number of seats; the layouts in changeState and render handle 2, 3 and 4. Seat 0 is the
     * human, seats 1 and up are played by autoMoveColumn.
     */
    public int playerCount;
    private int lastPlayer;
    /**
     * Index of the highlighted card in the human's hand; the up and down keys keep it in
     * 0..columnSizes[0] - 1, and plays pull it one place left so it stays on a card.
     */
    private int selectedIndex;
    private boolean handsDealt;
    /**
     * One hand per seat: cards from index 0 upward, then zeros. Removals shift the tail left, so
     * the hand stays contiguous and the first 0 always ends it.
     */
    private int[][] columns;
    /**
     * Card count of each hand, kept in step with the non-zero prefix of columns by every add and
     * remove.
     */
    private int[] columnSizes;
    /**
     * Shuffled card numbers 1..52 + extraCards; the deal reads hands from its front, then the
     * first pile card, and the rest become the stock.
     */
    private int[] deck;
    private int savedColumnSize;
    /**
     * The pile, top card at index 0. Every play shifts its ten entries down one place, and
     * compactWaste sends the deeper entries back to the stock.
     */
    private int[] waste;
    /**
     * Draw pile used as a queue: stock[0] is the next card, the others follow, and a 0 ends it. A
     * draw shifts every entry left one place.
     */
    private int[] stock;
    private int spareSlots;
    private int[] pair;
    /**
     * Value 0..3 used by hint text (string 186 plus this value) and the row dialog; normally (top
     * card - 1) & 3, replaced by the named suit after a card in 25..28.
     */
    private int suitIndex;
    /**
     * Sway of the backdrop halves while the intro counter is below 250; moves 2 px a frame between
     * a quarter and three sixteenths of the backdrop width.
     */
    private int swayX;
    private int spare;
    /**
     * Offset of the third card strip in the intro sway; shrinks 3 px a frame and is reset to a
     * quarter backdrop width at the lower sway bound.
     */
    private int swayWidth;
    private int swayDirection;
    /**
     * Cards dealt so far in the intro; dealtCards % playerCount picks the slot the flying card
     * heads for.
     */
    private int dealtCards;
    /**
     * Deal steps completed; the intro stops dealing once it reaches cards per seat times
     * playerCount minus one.
     */
    private int stepCount;
    /**
     * How many dealt cards the intro draws at the slots; raised to dealtCards + 1 late in each
     * step, once the flying card has arrived.
     */
    private int visibleCount;
    /**
     * Top-left corner of each seat's card strip in the intro. Entry p - 1 belongs to computer seat
     * p, and the last entry is the bottom edge where the human's hand lies; autoMoveColumn also
     * starts its card flights here.
     */
    private int[][] slotPositions;
    /**
     * Per-slot step from the deal origin, a quarter of the distance, so four frameCount steps
     * carry the flying card to its slot.
     */
    private int[] offsetsX;
    private int[] offsetsY;
    /**
     * Point where the dealing hand holds the deck in the intro; the flying card starts here.
     */
    private int originX;
    private int originY;
    /**
     * Sub-step of the card flying to a slot; it climbs on even counter values after 253 and is
     * reset once it has passed 4.
     */
    private int frameCount;
    private int chosenIndex;
    /**
     * Image that drawImageStrip reads as four equal rows; the stock uses row 2 and face-down hands
     * row 0. Its width and height also set most of the table layout.
     */
    private Image cardSheet;
    /**
     * Face image that drawCard paints every face-up card on; it also sizes the pile and the
     * dialogs. Loaded only in state 104 and kept through the per-state image resets.
     */
    private Image slotImage;
    private Image bottomImage;
    private Image backdropImage;
    /**
     * Strip of the dealing hand, five cells wide, of which the intro shows cells 1 to 4.
     */
    private Image dealHandImage;
    private Image gapImage;
    private Image frameImage;
    private Image pileImage;
    private Image frame1Image;
    private Image menuBarImage;
    private Image labelImage;
    private Image nrImage;
    private Image pcImage;
    private Image fgSprite;
    private Image extraImage;
    /**
     * Two-cell hand sprite and three-cell overlay drawn behind and over a card the human plays or
     * draws.
     */
    private Image phImage;
    private Image phtImage;
    private boolean spareFlag;
    private boolean auxFlag;
    /**
     * Frames a hint message has been shown; at 45 the hint is dismissed without a key press.
     */
    int idleTicks;
    private boolean extraFlag;
    private boolean reserveFlag;
    /**
     * Current position of the card flying in states 124 and 125; updateFrame steps it and render
     * draws at it.
     */
    private int targetX;
    private int targetY;
    /**
     * Card number drawn in flight in state 124.
     */
    private int movingCard;
    /**
     * Seat whose card is flying; picks the direction of each flight step.
     */
    private int movingColumn;
    /**
     * Top-left of the stock on the table; also where each state 125 draw trip starts.
     */
    private int dealX;
    private int dealY;
    /**
     * Top-left of the pile card on the table and the target of the human play animation.
     */
    private int pileX;
    private int pileY;
    /**
     * Card number drawn by the state 115 play animation; 53 stands for any card in 53..56.
     */
    private int dialogCode;
    /**
     * True while the round-end screen still shows the winner line; the first select clears it.
     */
    private boolean messageShown;
    /**
     * Rule switches from the start options: allowSwap lets cards 9..12 add skipped turns,
     * allowFreeCard lets 25..28 go on any top outside drop mode, allowMove lets playTurn draw a
     * single playable stock card, allowRowMove lets 1..4 flip the turn order, allowColorMove
     * allows a rank-group answer to 49..52.
     */
    private boolean allowSwap;
    private boolean allowFreeCard;
    private boolean allowMove;
    private boolean allowRowMove;
    private boolean allowColorMove;
    /**
     * Play mode: 0 keeps statistics, achievements and saved progress; 11 is a tutorial with
     * face-up opponents and a held turn clock; 20 and up end a round in state 111, and 21..27 each
     * prepare the deal differently.
     */
    public int gameMode;
    /**
     * Above 0 when the left key may still draw from the stock this turn.
     */
    private int canTakeMany;
    /**
     * First hand index drawn by drawColumnFan when the hand is wider than the screen; render
     * itself moves it one step per frame toward the selection.
     */
    private int scrollOffset;
    /**
     * Names of computer seats, labels[p - 1] for seat p, taken as three consecutive lines of
     * string 216.
     */
    private String[] labels;
    /**
     * Start line of those names within string 216; saved in setting 18.
     */
    public int labelSet;
    /**
     * Draw-flight trips finished in state 125, one per card drawn, up to hintCount.
     */
    private int movedCount;
    /**
     * Hand sizes saved just before a draw, so render keeps showing the old counts until the draw
     * animation ends.
     */
    private int[] savedSizes;
    /**
     * Set by render when the state 115 or 116 animation has finished; updateFrame then returns to
     * play.
     */
    private boolean animDone;
    private boolean paused;
    private ParticleSystem particles;
    private boolean particlesShown;
    public int playerStart;
    /**
     * True while seat 0 acts; while false, turnTimer drives the computer seats.
     */
    private boolean playerTurn;
    /**
     * Frame clock of the computer part of a turn cycle: seats act at 60, 120 and 180, and the
     * human's turn comes back at 90, 150 or 210 for 2, 3 or 4 seats.
     */
    private int turnTimer;
    /**
     * Seat whose empty hand ended the round; indexes wins and picks the winner text.
     */
    private int messageColumn;
    /**
     * Rounds won per seat, four entries whatever the seat count; three wins end the match in state
     * 110.
     */
    public int[] wins;
    /**
     * Cards the next seat that cannot answer must draw; each card in 49..52 adds 2, and any draw
     * resets it to 0.
     */
    private int pendingCount;
    /**
     * True while a 9..12 or 49..52 penalty is pending; canPlaceCard is stricter while it is set.
     */
    private boolean inDropMode;
    /**
     * Count shown in the hint; also how many cards a draw takes or how many turns a skip covers.
     */
    private int hintCount;
    /**
     * Name of the computer seat the current hint is about.
     */
    private String hintLabel;
    /**
     * Hint message on screen: 0 none, 1 set on a draw, 3 when a computer plays 25..28, 4 when
     * turns are skipped. While it is above 0 the computer turn clock stands still and select
     * dismisses it.
     */
    private int hintType;
    /**
     * Adds string 213 to the hint; set once pendingCount passes 3.
     */
    private boolean hintPlural;
    private boolean turnSkipped;
    /**
     * Suit dialog, opened when the human plays 25..28; suitChoice 0..3 is the value canPlaceCard
     * compares with card & 3.
     */
    private boolean selectingSuit;
    private int suitChoice;
    private boolean roundFlag;
    /**
     * Turn direction among the computer seats; a card in 1..4 toggles it when allowRowMove is on.
     */
    private boolean reversed;
    /**
     * Seats that get the turn marker and the raised label style this frame.
     */
    private boolean[] highlighted;
    /**
     * Turns each seat still has to skip; filled from pendingStack and counted down by one on each
     * of that seat's turns.
     */
    private int[] columnTimers;
    /**
     * Turns to skip piled up by cards in 9..12, handed whole to the first seat that cannot answer.
     */
    private int pendingStack;
    private boolean selectingRow;
    /**
     * When true, canPlaceCard accepts only the four cards in rowCards.
     */
    private boolean lockedToSuit;
    /**
     * Counts down on plays and draws; lockedToSuit is cleared once it has run out.
     */
    private int lockTimer;
    private int rowChoice;
    /**
     * Four consecutive card numbers of one rank group, written by the row dialog.
     */
    private int[] rowCards;
    /**
     * First step of the 53..56 value dialog: cardChoice picks the card & 3 of the value.
     */
    private boolean selectingCard;
    private int cardChoice;
    /**
     * Second step of the value dialog: dialogSlot 2..14 picks the rank group, from 49..52 at 2
     * down to 1..4 at 14.
     */
    private boolean selectingFinal;
    private int dialogSlot;
    /**
     * Hand index of the 53..56 card being played; moveCardToColumn reads it.
     */
    private int chosenColumn;
    /**
     * Makes playTurn run only once per human turn.
     */
    private boolean movedThisTurn;
    /**
     * While true, dismissing a hint leaves the human's turn open; cleared when the human plays or
     * passes.
     */
    private boolean canUndo;
    /**
     * Challenge result shown by the state 111 panel.
     */
    private boolean won;
    /**
     * Set by mode 27; changes which stock card seat 0 receives in collectCards and stops playTurn
     * from drawing automatically.
     */
    private boolean removeEnabled;
    /**
     * Mode 25: counts seat 0 plays of 7 or 8 onto a pile with 7 or 8 in one of the next two
     * places; 2 ends the challenge as won.
     */
    private int moveCounter;
    /**
     * Achievements earned this round that are still to be announced; indexes match
     * owner.achievementsEarned.
     */
    private boolean[] achievements;
    /**
     * True while an achievement popup is on screen; the round-end text waits for it.
     */
    private boolean showAchievement;
    /**
     * Cards in 25..28 the human played in mode 0; the fourth earns achievement 6.
     */
    private int fourCount;
    private int lastMove;
    private int lastScore;
    private int lastStep;
    private int turnCount;
    /**
     * Turn cycles completed this round; feeds the mode 0 round statistics.
     */
    private int roundCount;
    private int bonusCount;
    /**
     * Tutorial gate: 1 after actionKey lets the turn clock run, reset to 0 after each computer
     * move.
     */
    private int tutorialStep;

    /**
     * Sets rule, dialog and penalty defaults and copies the screen size; hands, stock and pile are
     * only created when a game starts.
     */
    public SolitaireCanvas(GameScreen gs) {
        spareSlots = 4;
        spareFlag = false;
        auxFlag = false;
        idleTicks = 0;
        extraFlag = false;
        reserveFlag = false;
        dialogCode = 10;
        messageShown = false;
        allowSwap = true;
        allowFreeCard = true;
        allowMove = true;
        allowRowMove = true;
        allowColorMove = true;
        // Three empty names until chooseLabels fills them in state 104.
        labels = (new String[] {
            "", "", ""
        });
        movedCount = 0;
        savedSizes = (new int[] {
            0, 0, 0, 0
        });
        paused = false;
        playerStart = 1;
        playerTurn = true;
        messageColumn = -1;
        pendingCount = 0;
        inDropMode = false;
        hintCount = 0;
        hintLabel = "";
        hintType = 0;
        hintPlural = false;
        turnSkipped = false;
        selectingSuit = false;
        suitChoice = -1;
        roundFlag = false;
        reversed = false;
        highlighted = (new boolean[] {
            false, false, false, false
        });
        columnTimers = (new int[] {
            0, 0, 0, 0
        });
        pendingStack = 0;
        selectingRow = false;
        lockedToSuit = false;
        lockTimer = 0;
        rowChoice = -1;
        rowCards = (new int[] {
            2, 2, 2, 2
        });
        selectingCard = false;
        cardChoice = -1;
        selectingFinal = false;
        dialogSlot = -1;
        chosenColumn = -1;
        movedThisTurn = false;
        canUndo = false;
        won = false;
        removeEnabled = false;
        moveCounter = 0;
        showAchievement = false;
        fourCount = 0;
        lastMove = 0;
        lastScore = 0;
        lastStep = 0;
        turnCount = 0;
        roundCount = 0;
        bonusCount = 0;
        tutorialStep = 0;
        owner = gs;
        screenWidth = gs.screenWidth;
        screenHeight = gs.screenHeight;
    }

    /**
     * Stores the start options, leaves allowRowMove and allowColorMove as they were, zeroes the
     * win counters and enters state 104; the next updateFrame moves on to the deal.
     */
    public void startGame(int players, int extra, boolean freeCard, boolean move, boolean swap, int mode) {
        playerCount = players;
        extraCards = extra;
        allowFreeCard = freeCard;
        allowMove = move;
        allowSwap = swap;
        gameMode = mode;
        // wins is created on the first game; both branches zero all four counters, so a new game
        // starts level.
        if (wins == null) {
            wins = new int[4];
            for (int i = 0; i < 4; i++) {
                wins[i] = 0;
            }

        } else {
            for (int i = 0; i < 4; i++) {
                wins[i] = 0;
            }

        }
        changeState(104);
    }

    /**
     * Same as startGame, but also sets the 1..4 turn-order rule and the rank-group answer to
     * 49..52.
     */
    public void startGameWithOptions(int players, int extra, boolean freeCard, boolean move, boolean swap,
            boolean rowMove, boolean colorMove, int mode) {
        playerCount = players;
        extraCards = extra;
        allowFreeCard = freeCard;
        allowMove = move;
        allowSwap = swap;
        allowRowMove = rowMove;
        allowColorMove = colorMove;
        gameMode = mode;
        if (wins == null) {
            wins = new int[4];
            for (int i = 0; i < 4; i++) {
                wins[i] = 0;
            }

        } else {
            for (int i = 0; i < 4; i++) {
                wins[i] = 0;
            }

        }
        changeState(104);
    }

    /**
     * Performs (52 + extraCards) << 2 random swaps in place; + binds tighter than <<, so 4 extra
     * cards give 56 << 2 = 224 swaps. Each index is an owner.randomInt value reduced modulo the
     * deck size, e.g. 130 % 56 = 18.
     */
    private void shuffle(int[] cards) {
        for (int i = 0; i < 52 + extraCards << 2; i++) {
            int first = owner.randomInt(1000);
            int second = owner.randomInt(2000);
            int tmp = cards[first % (52 + extraCards)];
            cards[first % (52 + extraCards)] = cards[second % (52 + extraCards)];
            cards[second % (52 + extraCards)] = tmp;
        }

    }

    // Sorts a hand by suit first, then by card value.
    private void sortColumn(int player) {
        // suit runs 0..3 over card & 3, so cards 4, 8, ... come first, then 1, 5, ..., and so on;
        // a hand of 6, 4, 9, 8 becomes 4, 8, 9, 6.
        int suit = 0;
        // 57 marks a used slot and means none found; the scheme needs every card number below 57,
        // which holds while extraCards is at most 4.
        int lowest = 57;
        int lowestIndex = -1;
        int filled = 0;
        int[] sorted = new int[columnSizes[player]];
        // Each pass takes the lowest remaining card of the current suit; a pass that finds none
        // moves on to the next suit. The loop ends when every card has been placed.
        for (; columnSizes[player] > filled; lowest = 57) {
            for (int i = 0; i < columnSizes[player]; i++) {
                if (suit == (columns[player][i] & 3) && lowest > columns[player][i]) {
                    lowest = columns[player][i];
                    lowestIndex = i;
                }
            }

            if (lowest != 57) {
                sorted[filled] = lowest;
                filled++;
                // Marking the slot takes the card out of later passes without shifting the array;
                // sorted is copied back at the end.
                columns[player][lowestIndex] = 57;
            } else {
                suit++;
            }
        }

        for (int i = 0; i < columnSizes[player]; i++) {
            columns[player][i] = sorted[i];
        }

    }

    /**
     * Splits s with owner.wrapLines into lines that fit width and draws each one centred on the
     * screen, one character cell lower per line, starting at y.
     */
    private void drawWrappedText(Graphics g, String s, int width, int y) {
        String[] lines = owner.wrapLines(s, width, 8, 0);
        int lineY = y;
        int widest = 0;
        int unusedCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (owner.measureText(lines[i], 0, false) > widest) {
                widest = owner.measureText(lines[i], 0, false);
            }
        }

        for (int i = 0; i < lines.length; i++) {
            // Centring is (screenWidth - line width) >> 1; a 100 px line on a 240 px screen starts
            // at x = 70.
            owner.drawText(g, lines[i], screenWidth - owner.measureText(lines[i], 0, false) >> 1, lineY, 0, 8, 1, 0);
            lineY += owner.charCellHeight;
        }

    }

    // Animates a played card travelling to the pile; returns true when finished.
    private boolean drawCardAnimation(Graphics g, int fromX, int toX, int fromY, int toY, int card, int tick,
            Image hand, Image handTop, Image face, Image suits, Image pictures, Image ranks) {
        // Two phases keyed on tick: up to 15 the hand and card glide from the start toward the
        // target, after that the hand sets the card down at the target over 12-tick bands.
        int y = toY;
        int x = toX;
        if (tick > 15) {
            // tick / 12 > 2 means tick 36 or more, which ends the animation. Ticks 16..23 give
            // frame 1 and 24..35 frame 2, which draws the card at x itself; render swaps the pile
            // to the new top at the same tick.
            if (tick / 12 > 2) {
                return true;
            }
            int frame = tick / 12 % 3;
            drawSpriteFrame(g, hand, x + (face.getWidth() >> 1), y + (face.getHeight() >> 2), 0, 2, 2,
                    frame > 0 ? frame - 1 : frame, false, false);
            drawCard(g, face, suits, pictures, ranks, frame > 1 ? x : x + (face.getWidth() >> 1), y, card);
            drawSpriteFrame(g, handTop, x + (face.getWidth() >> 1), y + (face.getHeight() >> 2), 0, 3, 3, frame, false,
                    false);
        } else {
            int startY = fromY;
            // Step per tick is (fromY - toY) / 15, truncated; 320 to 140 gives 12 px, so tick 5
            // draws 60 px above the start. Truncation can leave the glide a few pixels short of
            // the target.
            int stepY = tick * ((fromY - toY) / 15);
            int startX = fromX;
            int stepX = tick * ((fromX - toX) / 15);
            drawSpriteFrame(g, hand, startX + (face.getWidth() >> 1) - stepX, startY + (face.getHeight() >> 2) - stepY, 0,
                    2, 2, 0, false, false);
            drawCard(g, face, suits, pictures, ranks, startX + (face.getWidth() >> 1) - stepX, startY - stepY, card);
            drawSpriteFrame(g, handTop, startX + (face.getWidth() >> 1) - stepX, startY + (face.getHeight() >> 2) - stepY,
                    0, 3, 3, 0, false, false);
        }
        return false;
    }

    // Animates a card being drawn from the stock; returns true when finished.
    private boolean drawCardSpread(Graphics g, int fromX, int toX, int fromY, int toY, int card, int tick,
            Image hand, Image handTop, Image face, Image suits, Image ranks) {
        int y = toY;
        int x = toX;
        // After tick 15 the hand heads back carrying a card strip, at (from - to) / 31 per tick
        // instead of / 15, so by tick 30 it covers about half the way; 320 to 100 gives 7 px per
        // tick and 105 px at tick 30.
        if (tick > 15) {
            // Tick 31 ends the animation.
            if (tick >= 31) {
                return true;
            }
            int startY = toY;
            int stepY = (tick - 15) * ((fromY - toY) / 31);
            int startX = toX;
            int stepX = (tick - 15) * ((fromX - toX) / 31);
            drawSpriteFrame(g, hand, startX + (face.getWidth() >> 1) + stepX, startY + (face.getHeight() >> 2) + stepY, 0,
                    2, 2, 0, false, false);
            drawImageStrip(g, cardSheet, slotImage, startX + stepX + 5, startY + stepY, 0, 4, false);
            drawSpriteFrame(g, handTop, startX + (face.getWidth() >> 1) + stepX, startY + (face.getHeight() >> 2) + stepY,
                    0, 3, 3, 0, false, false);
        } else {
            // Outbound phase: only the hand moves, from the start toward the stock, using the same
            // step rule as drawCardAnimation.
            int startY = fromY;
            int stepY = tick * ((fromY - toY) / 15);
            int startX = fromX;
            int stepX = tick * ((fromX - toX) / 15);
            drawSpriteFrame(g, hand, startX + (face.getWidth() >> 1) - stepX, startY + (face.getHeight() >> 2) - stepY, 0,
                    2, 2, 0, false, false);
            drawSpriteFrame(g, handTop, startX + (face.getWidth() >> 1) - stepX, startY + (face.getHeight() >> 2) - stepY,
                    0, 3, 3, 0, false, false);
        }
        return false;
    }

    /**
     * Draws one cell of a sprite strip by clipping to a single cell and shifting the image so that
     * cell lands at (x, y); cells run left to right unless vertical. Without loop nothing is drawn
     * unless frame + first is below last; with loop, frame wraps modulo last - first before first
     * is added. Example: a 90 px, 3-cell strip has 30 px cells, and frame 2 draws the image at x -
     * 60. The clip is left set afterwards.
     */
    private void drawSpriteFrame(Graphics g, Image image, int x, int y, int first, int last, int frames, int frame,
            boolean loop, boolean vertical) {
        if (loop) {
            if (frame % (last - first) + first < last) {
                g.setClip(x, y, vertical ? image.getWidth() : image.getWidth() / frames,
                        vertical ? image.getHeight() / frames : image.getHeight());
                int drawX = vertical ? x : x - image.getWidth() / frames * (frame % (last - first) + first);
                int drawY = vertical ? y - image.getHeight() / frames * (frame % (last - first) + first) : y;
                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (frame + first < last) {
            g.setClip(x, y, vertical ? image.getWidth() : image.getWidth() / frames,
                    vertical ? image.getHeight() / frames : image.getHeight());
            int drawX = vertical ? x : x - image.getWidth() / frames * (frame + first);
            int drawY = vertical ? y - image.getHeight() / frames * (frame + first) : y;
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws row frame of an image split into frames equal rows by clipping to that row and
     * shifting the image up; a 200 px sheet with 4 rows shows row 2 by drawing at y - 100. With
     * useAlt the whole altImage is drawn instead, clipped to image's width and altImage's height.
     */
    private void drawImageStrip(Graphics g, Image image, Image altImage, int x, int y, int frame, int frames,
            boolean useAlt) {
        int width = image.getWidth();
        int height;
        int row;
        if (useAlt) {
            height = altImage.getHeight();
            row = 0;
        } else {
            height = image.getHeight() / frames;
            row = frame;
        }
        g.setClip(x, y, width, height);
        g.drawImage(useAlt ? altImage : image, x, y - height * row, Graphics.TOP | Graphics.LEFT);
    }

    // Draws an opponent's hand, face up or as card backs, horizontally or vertically.
    private void drawColumnCards(Graphics g, Image back, Image face, Image suits, Image pictures, Image ranks, int x,
            int y, int maxHeight, int maxWidth, int tick, boolean fit, int count, boolean faceUp, boolean horizontal,
            boolean reverse, int[] cards) {
        // shown is how many cards fit and offset is the index of the first one drawn; offset +
        // shown stays within count.
        int shown = count;
        int offset = 0;
        int unusedOffset = 0;
        if (fit) {
            if (horizontal) {
                if (faceUp) {
                    // Face up and horizontal, cards overlap by half a width. If the row is wider
                    // than maxWidth, shown is cut and the window sweeps back and forth one card
                    // every 32 ticks. Example: 40 px cards, maxWidth 216, 12 cards: 260 > 216,
                    // shown = 176 / 20 + 1 = 9, phase = (tick >> 5) % 8, offsets 0, 1, 2, 3, 3, 2,
                    // 1, 0.
                    if ((face.getWidth() >> 1) * shown + (face.getWidth() >> 1) > maxWidth) {
                        shown = (maxWidth - face.getWidth()) / (face.getWidth() >> 1) + 1;
                        int phase = (tick >> 5) % (count - shown + 1 << 1);
                        if (phase < count - shown + 1) {
                            offset = phase;
                        } else if (phase >= count - shown + 1) {
                            offset = (count - shown << 1) + 1 - phase;
                        }
                    }
                } else if ((back.getWidth() >> 2) * (shown + 2) > maxWidth) {
                    shown = (maxWidth - (back.getWidth() >> 1)) / (back.getWidth() >> 2);
                }
            } else if (faceUp) {
                // Vertical face up: step is 3/8 of the face height, and the window sweeps as in
                // the horizontal case with a period of (count - shown) * 2.
                if (((face.getHeight() >> 2) + (face.getHeight() >> 3)) * (shown + 1) >= maxHeight) {
                    shown = maxHeight / ((face.getHeight() >> 2) + (face.getHeight() >> 3)) - 2;
                    int phase = (tick >> 5) % (count - shown << 1);
                    if (phase < count - shown + 1) {
                        offset = phase;
                    } else if (phase >= count - shown) {
                        offset = (count - shown << 1) - phase;
                    }
                }
            } else if ((back.getHeight() >> 4) * (shown + 3) > maxHeight) {
                shown = maxHeight / (back.getHeight() >> 4) - 3;
            }
        }
        // Reverse order draws from the last shown card back to the first, so earlier cards land on
        // top where cards overlap.
        if (reverse) {
            for (int k = shown - 1 + offset; k > -1 + offset; k--) {
                if (faceUp) {
                    drawCard(g, face, suits, pictures, ranks,
                            horizontal
                            ? x - (shown * (face.getWidth() >> 1) >> 1) + (face.getWidth() >> 1) * (k - offset)
                            - (!faceUp ? (face.getWidth() >> 1) - (face.getWidth() >> 3) : face.getWidth() >> 2)
                            : x + (back.getWidth() - face.getWidth() >> 1),
                            horizontal ? y
                            : y - ((shown + 2) * ((face.getHeight() >> 2) + (face.getHeight() >> 3)) >> 1)
                            + ((face.getHeight() >> 2) + (face.getHeight() >> 3)) * (k - offset), cards[k]);
                } else {
                    drawImageStrip(g, back, face,
                            horizontal
                            ? x - (shown * (back.getWidth() >> 2) >> 1) + (back.getWidth() >> 2) * (k - offset)
                            - (!faceUp ? (back.getWidth() >> 1) - (back.getWidth() >> 3) : back.getWidth() >> 3) : x,
                            horizontal ? y
                            : y - ((shown + 2) * (back.getHeight() >> 4) >> 1) + (back.getHeight() >> 4) * (k - offset),
                            0, 4, faceUp);
                }
            }
        } else {
            // x and y are the centre of the row: each card sits at the centre minus half the row
            // length plus its step, and a vertical row also leaves room for two extra steps.
            for (int k = 0 + offset; k < shown + offset; k++) {
                if (faceUp) {
                    drawCard(g, face, suits, pictures, ranks,
                            horizontal
                            ? x - (shown * (face.getWidth() >> 1) >> 1) + (face.getWidth() >> 1) * (k - offset)
                            - (!faceUp ? (face.getWidth() >> 1) - (face.getWidth() >> 3) : face.getWidth() >> 2)
                            : x + (back.getWidth() - face.getWidth() >> 1),
                            horizontal ? y
                            : y - ((shown + 2) * ((face.getHeight() >> 2) + (face.getHeight() >> 3)) >> 1)
                            + ((face.getHeight() >> 2) + (face.getHeight() >> 3)) * (k - offset), cards[k]);
                } else {
                    drawImageStrip(g, back, face,
                            horizontal
                            ? x - (shown * (back.getWidth() >> 2) >> 1) + (back.getWidth() >> 2) * (k - offset)
                            - (!faceUp ? (back.getWidth() >> 1) - (back.getWidth() >> 3) : back.getWidth() >> 3) : x,
                            horizontal ? y
                            : y - ((shown + 2) * (back.getHeight() >> 4) >> 1) + (back.getHeight() >> 4) * (k - offset),
                            0, 4, faceUp);
                }
            }
        }
    }

    // Draws a single face-up card: frame, rank glyphs in two corners and suit glyphs in two corners.
    private void drawCard(Graphics g, Image face, Image suits, Image pictures, Image ranks, int x, int y, int card) {
        int width = face.getWidth();
        int height = face.getHeight();
        int padding = 0;
        g.setClip(x, y, width, height);
        g.drawImage(face, x, y, Graphics.TOP | Graphics.LEFT);
        int rankRow = 0;
        int rowOffset = 0;
        int colOffset = 0;
        int suitRow = 0;
        int rankShift = 0;
        // The chains below pick rankRow in the ranks sheet and suitRow in the suits sheet. For
        // cards 1..52, suitRow = (card - 1) & 3 and rankRow = 12 - (card - 1) / 4, plus 13 when
        // suitRow is 1 or 2; card 38 gives suitRow 1 and rankRow 12 - 9 + 13 = 16.
        if (card == 5) {
            rankRow = 11;
            int altRow = 2;
            int altCol = 2;
        } else if (card == 9) {
            rankRow = 10;
            int altRow = 3;
            int altCol = 0;
        } else if (card == 13) {
            rankRow = 9;
            int altRow = 4;
            int altCol = 1;
        }
        if (card == 8) {
            rankRow = 11;
            int altRow = 2;
            int altCol = 2;
            suitRow = 3;
        } else if (card == 12) {
            rankRow = 10;
            int altRow = 3;
            int altCol = 0;
            suitRow = 3;
        } else if (card == 16) {
            rankRow = 9;
            int altRow = 4;
            int altCol = 1;
            suitRow = 3;
        }
        if (card == 6) {
            rankRow = 24;
            int altRow = 17;
            int altCol = 2;
            suitRow = 1;
        } else if (card == 10) {
            rankRow = 23;
            int altRow = 18;
            int altCol = 0;
            suitRow = 1;
        } else if (card == 14) {
            rankRow = 22;
            int altRow = 19;
            int altCol = 1;
            suitRow = 1;
        } else if (card == 7) {
            rankRow = 24;
            int altRow = 17;
            int altCol = 2;
            suitRow = 2;
        } else if (card == 11) {
            rankRow = 23;
            int altRow = 18;
            int altCol = 0;
            suitRow = 2;
        } else if (card == 15) {
            rankRow = 22;
            int altRow = 19;
            int altCol = 1;
            suitRow = 2;
        } else if (card == 1) {
            rankRow = 12;
            int altRow = 1;
        } else if (card == 4) {
            rankRow = 12;
            int altRow = 1;
            suitRow = 3;
        } else if (card == 2) {
            rankRow = 25;
            int altRow = 16;
            suitRow = 1;
        } else if (card == 3) {
            rankRow = 25;
            int altRow = 16;
            suitRow = 2;
        } else if (card == 24) {
            rankRow = 7;
            int altRow = 6;
            suitRow = 3;
        } else if (card == 23) {
            rankRow = 20;
            int altRow = 21;
            suitRow = 2;
        } else if (card == 22) {
            rankRow = 20;
            int altRow = 21;
            suitRow = 1;
        } else if (card == 21) {
            rankRow = 7;
            int altRow = 6;
        } else if (card == 20) {
            rankRow = 8;
            int altRow = 5;
            suitRow = 3;
            // Cards 17..20 draw their top rank glyph one pixel further right through rankShift.
            rankShift = 1;
        } else if (card == 19) {
            rankRow = 21;
            int altRow = 20;
            suitRow = 2;
            rankShift = 1;
        } else if (card == 18) {
            rankRow = 21;
            int altRow = 20;
            suitRow = 1;
            rankShift = 1;
        } else if (card == 17) {
            rankRow = 8;
            int altRow = 5;
            rankShift = 1;
        } else if (card == 28) {
            rankRow = 6;
            suitRow = 3;
        } else if (card == 27) {
            rankRow = 19;
            suitRow = 2;
        } else if (card == 26) {
            rankRow = 19;
            suitRow = 1;
        } else if (card == 25) {
            rankRow = 6;
            int altRow = 7;
        } else if (card == 32) {
            rankRow = 5;
            suitRow = 3;
        } else if (card == 31) {
            rankRow = 18;
            suitRow = 2;
        } else if (card == 30) {
            rankRow = 18;
            suitRow = 1;
        } else if (card == 29) {
            rankRow = 5;
            int altRow = 8;
        } else if (card == 36) {
            rankRow = 4;
            suitRow = 3;
        } else if (card == 35) {
            rankRow = 17;
            suitRow = 2;
        } else if (card == 34) {
            rankRow = 17;
            suitRow = 1;
        } else if (card == 33) {
            rankRow = 4;
            int altRow = 9;
        } else if (card == 40) {
            rankRow = 3;
            suitRow = 3;
        } else if (card == 39) {
            rankRow = 16;
            suitRow = 2;
        } else if (card == 38) {
            rankRow = 16;
            suitRow = 1;
        } else if (card == 37) {
            rankRow = 3;
        } else if (card == 44) {
            rankRow = 2;
            suitRow = 3;
        } else if (card == 43) {
            rankRow = 15;
            suitRow = 2;
        } else if (card == 42) {
            rankRow = 15;
            suitRow = 1;
        } else if (card == 41) {
            rankRow = 2;
            int altRow = 11;
        } else if (card == 48) {
            rankRow = 1;
            suitRow = 3;
        } else if (card == 47) {
            rankRow = 14;
            suitRow = 2;
        } else if (card == 46) {
            rankRow = 14;
            suitRow = 1;
        } else if (card == 45) {
            rankRow = 1;
            int altRow = 12;
        } else if (card == 52) {
            rankRow = 0;
            suitRow = 3;
        } else if (card == 51) {
            rankRow = 13;
            suitRow = 2;
        } else if (card == 50) {
            rankRow = 13;
            suitRow = 1;
        } else if (card == 49) {
            rankRow = 0;
        } else if (card != 53 && card != 54 && card != 55 && card != 56 && card != 57) {
            if (card == 58) {
                suitRow = 1;
            } else if (card == 59) {
                suitRow = 2;
            } else if (card == 60) {
                suitRow = 3;
            } else if (card == 61) {
                rankRow = 16;
            } else if (card == 62) {
                rankRow = 17;
            } else if (card == 63) {
                rankRow = 18;
            } else if (card == 64) {
                rankRow = 19;
            } else if (card == 65) {
                rankRow = 20;
            } else if (card == 66) {
                rankRow = 21;
            }
        }
        // Rank rows are (ranks height / 2) / 13 tall, so the sheet holds 26 rows; suit rows are a
        // quarter of the suits sheet.
        if (card > 52) {
            if (card == 53 || card == 54 || card == 55 || card == 56) {
                g.setClip(x + (width - pictures.getWidth() >> 1), y + (height - pictures.getHeight() >> 1),
                        pictures.getWidth(), pictures.getHeight());
                int drawX = x + (width - pictures.getWidth() >> 1);
                int drawY = y + (height - pictures.getHeight() >> 1);
                g.drawImage(pictures, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            if (card >= 61) {
                // Top-left rank glyph: clip one row and shift the sheet up rankRow rows; a 260 px
                // sheet has 10 px rows, so row 16 is drawn at y + 2 - 160.
                g.setClip(x + 2 + rankShift, y + 2, ranks.getWidth(), (ranks.getHeight() >> 1) / 13);
                int topY = y + 2 - (ranks.getHeight() >> 1) / 13 * rankRow;
                g.drawImage(ranks, x + 2 + rankShift, topY, Graphics.TOP | Graphics.LEFT);
                // Row 21 uses a bottom-corner x four pixels left of the other preview rows.
                if (rankRow == 21) {
                    g.setClip(x - 1 + face.getWidth() - ranks.getWidth(),
                            y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                            (ranks.getHeight() >> 1) / 13);
                    int bottomX = x - 1 + face.getWidth() - ranks.getWidth();
                    int bottomY = y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13
                            - (ranks.getHeight() >> 1) / 13 * rankRow;
                    g.drawImage(ranks, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(x + 3 + face.getWidth() - ranks.getWidth(),
                            y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                            (ranks.getHeight() >> 1) / 13);
                    int bottomX = x + 3 + face.getWidth() - ranks.getWidth();
                    int bottomY = y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13
                            - (ranks.getHeight() >> 1) / 13 * rankRow;
                    g.drawImage(ranks, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (card == 57 || card == 58 || card == 59 || card == 60) {
                g.setClip(x - 2 + face.getWidth() - suits.getWidth(), y + 2, suits.getWidth(), suits.getHeight() >> 2);
                int topX = x - 2 + face.getWidth() - suits.getWidth();
                int topY = y + 2 - (suits.getHeight() >> 2) * suitRow;
                g.drawImage(suits, topX, topY, Graphics.TOP | Graphics.LEFT);
                g.setClip(x + 2, y - 3 + face.getHeight() - (suits.getHeight() >> 2), suits.getWidth(),
                        suits.getHeight() >> 2);
                int bottomY = y - 3 + face.getHeight() - (suits.getHeight() >> 2) - (suits.getHeight() >> 2) * suitRow;
                g.drawImage(suits, x + 2, bottomY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Per-row pixel tweaks for the top glyph: row 11 is clipped one pixel lower and
            // shorter, rows 21 and 8 start one pixel left, the rest use the common offsets.
            if (rankRow == 11) {
                g.setClip(x + 2 + rankShift, y + 3, ranks.getWidth(), (ranks.getHeight() >> 1) / 13 - 1);
                int topY = y + 2 - (ranks.getHeight() >> 1) / 13 * rankRow;
                g.drawImage(ranks, x + 2 + rankShift, topY, Graphics.TOP | Graphics.LEFT);
            } else if (rankRow != 21 && rankRow != 8) {
                g.setClip(x + 2 + rankShift, y + 2, ranks.getWidth(), (ranks.getHeight() >> 1) / 13);
                int topY = y + 2 - (ranks.getHeight() >> 1) / 13 * rankRow;
                g.drawImage(ranks, x + 2 + rankShift, topY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x + 1 + rankShift, y + 2, ranks.getWidth(), (ranks.getHeight() >> 1) / 13);
                int topY = y + 2 - (ranks.getHeight() >> 1) / 13 * rankRow;
                g.drawImage(ranks, x + 1 + rankShift, topY, Graphics.TOP | Graphics.LEFT);
            }
            // Bottom-right rank glyph with its own per-row offsets from the right edge: rows 21
            // and 8 at x - 1, rows 11 and 24 at x + 0, all others at x + 2.
            if (rankRow != 21 && rankRow != 8) {
                if (rankRow != 11 && rankRow != 24) {
                    g.setClip(x + 2 + face.getWidth() - ranks.getWidth(),
                            y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                            (ranks.getHeight() >> 1) / 13);
                    int bottomX = x + 2 + face.getWidth() - ranks.getWidth();
                    int bottomY = y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13
                            - (ranks.getHeight() >> 1) / 13 * rankRow;
                    g.drawImage(ranks, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (rankRow == 11) {
                        g.setClip(x + face.getWidth() - ranks.getWidth(),
                                y - 2 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                                (ranks.getHeight() >> 1) / 13 - 2);
                    } else {
                        g.setClip(x + face.getWidth() - ranks.getWidth(),
                                y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                                (ranks.getHeight() >> 1) / 13);
                    }
                    int bottomX = x + face.getWidth() - ranks.getWidth();
                    int bottomY = y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13
                            - (ranks.getHeight() >> 1) / 13 * rankRow;
                    g.drawImage(ranks, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setClip(x - 1 + face.getWidth() - ranks.getWidth(),
                        y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13, ranks.getWidth(),
                        (ranks.getHeight() >> 1) / 13);
                int bottomX = x - 1 + face.getWidth() - ranks.getWidth();
                int bottomY = y - 3 + face.getHeight() - (ranks.getHeight() >> 1) / 13
                        - (ranks.getHeight() >> 1) / 13 * rankRow;
                g.drawImage(ranks, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
            }
            // Suit glyphs go top right and bottom left, each clipped to one quarter of the suits
            // sheet and shifted up by suitRow quarters.
            g.setClip(x - 3 + face.getWidth() - suits.getWidth(), y + 2, suits.getWidth(), suits.getHeight() >> 2);
            int suitX = x - 3 + face.getWidth() - suits.getWidth();
            int suitY = y + 2 - (suits.getHeight() >> 2) * suitRow;
            g.drawImage(suits, suitX, suitY, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 2, y - 3 + face.getHeight() - (suits.getHeight() >> 2), suits.getWidth(),
                    suits.getHeight() >> 2);
            int bottomSuitY = y - 3 + face.getHeight() - (suits.getHeight() >> 2) - (suits.getHeight() >> 2) * suitRow;
            g.drawImage(suits, x + 2, bottomSuitY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the player's hand, scrolling it when it is wider than the screen.
    private void drawColumnFan(Graphics g, Image back, Image face, Image suits, Image pictures, Image ranks, int x,
            int y, int count, int selected, Image pointer, boolean raise, int[] cards, boolean showPointer) {
        int unusedWidth = 0;
        int visible;
        // Cards step half a width apart; if that row does not fit within one card width of margin
        // on each side, only visible cards are drawn. Example: 240 px screen, 40 px cards, 12
        // cards need 279 > 200, so visible = 1 + 160 / 20 = 9.
        if ((face.getWidth() >> 1) * count - 1 + face.getWidth() > screenWidth - face.getWidth()) {
            visible = 1 + (screenWidth - (face.getWidth() << 1)) / (face.getWidth() >> 1);
            // scrollOffset moves one place per frame: right when the selection lies past the
            // window, left when it sits on the first shown card. Selecting index 9 with offset 0
            // moves the window to 1..9.
            if (selected >= visible + scrollOffset && selected < count) {
                scrollOffset++;
            } else if (selected <= scrollOffset && selected > -1) {
                scrollOffset--;
            }
            // Clamps keep the window inside 0..count after the nudge.
            if (visible + scrollOffset > count) {
                scrollOffset--;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else {
            visible = count;
        }
        for (int k = scrollOffset; k < visible + scrollOffset; k++) {
            // The selected card is lifted half a card height when raise is set.
            drawCard(g, face, suits, pictures, ranks,
                    x - visible / 2 * (face.getWidth() >> 1) + (face.getWidth() >> 1) * (k - scrollOffset)
                    - (face.getWidth() >> 2), k == selected && raise ? y - (face.getHeight() >> 1) : y, cards[k]);
        }

        // The pointer sits below the selected card, or level with it when the card is raised.
        if (showPointer) {
            for (int k = scrollOffset; k < visible + scrollOffset; k++) {
                if (k == selected) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int pointerX = x - (visible >> 1) * (face.getWidth() >> 1) + (face.getWidth() >> 1) * (k - scrollOffset)
                            - (face.getWidth() >> 1);
                    int pointerY = raise ? y : y + (face.getHeight() >> 1);
                    g.drawImage(pointer, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
        // Arrows appear on the sides where cards lie outside the window.
        if (visible != count) {
            if (scrollOffset > 0) {
                owner.drawText(g, "<", (screenWidth >> 5) - (owner.measureText(">", 0, false) >> 1),
                        y + (face.getHeight() >> 1) - (owner.charCellHeight >> 1), 0, 8, 0, 0);
            }
            if (visible + scrollOffset != count) {
                owner.drawText(g, ">", screenWidth - (screenWidth >> 5) - (owner.measureText("<", 0, false) >> 1) - 1,
                        y + (face.getHeight() >> 1) - (owner.charCellHeight >> 1), 0, 8, 0, 0);
            }
        }
    }

    /**
     * Fills labels with three consecutive lines of string 216 wrapped at width 200. Setting 18
     * holds a saved start line; -1 picks one at random modulo names.length - 3, so 10 lines allow
     * starts 0..6 and the three lines exist for any non-negative random value.
     */
    private void chooseLabels() {
        String[] names = owner.wrapLines(owner.getString(216), 200, 8, 0);
        if (owner.getSetting(18) == -1) {
            labelSet = owner.randomInt(937) % (names.length - 3);
            for (int i = 0; i < 3; i++) {
                labels[i] = names[labelSet + i];
            }

        } else {
            labelSet = owner.getSetting(18);
            for (int i = 0; i < 3; i++) {
                labels[i] = names[labelSet + i];
            }

        }
    }

    private int findEmptySlot(int player) {
        for (int i = 0; i < 52 + extraCards; i++) {
            if (columns[player][i] == 0) {
                return i;
            }
        }

        return 0;
    }

    // Moves cards from the stock into a player's hand.
    private void collectCards(int player, int count) {
        // A positive lockTimer is counted down here; lockedToSuit is cleared only on a call that
        // finds the timer already at 0, one call after it ran out.
        if (lockTimer <= 0) {
            lockedToSuit = false;
        }
        if (lockTimer > 0) {
            lockTimer--;
        }
        inDropMode = false;
        // suitIndex follows the top card as (waste[0] - 1) & 3; a lock replaces it with the locked
        // rank group, and a top card in 1..4 with suitChoice - 1, where -1 wraps to 3.
        suitIndex = waste[0] - 1 & 3;
        if (lockedToSuit) {
            suitIndex = (rowCards[0] - 1) / 4;
        }
        if (1 <= waste[0] && 4 >= waste[0]) {
            suitIndex = suitChoice - 1;
            if (suitIndex < 0) {
                suitIndex = 3;
            }
        }
        for (int k = 0; k < count; k++) {
            // With removeEnabled, player 0 takes the first stock card at or below 40 that is not 7
            // or 8, or stock[0] when there is none. stock[0] is moved into that slot before the
            // shift, so no card is lost or doubled.
            if (removeEnabled && player == 0) {
                if (columnSizes[player] > 0 && stock[0] != 0) {
                    columnSizes[player]++;
                    int found;
                    for (found = 0; (stock[found] > 40 || stock[found] == 7 || stock[found] == 8) && stock[found] != 0; found++) {
                        ;
                    }
                    if (stock[found] == 0) {
                        found = 0;
                    }
                    columns[player][columnSizes[player] - 1] = stock[found];
                    stock[found] = stock[0];
                }
                for (int i = 0; stock[i] != 0; i++) {
                    stock[i] = stock[i + 1];
                }

            } else {
                // Appends stock[0] at the new last index of the hand, then shifts the stock left;
                // the shift stops at the first 0, which carries the terminator one place forward.
                if (columnSizes[player] > 0 && stock[0] != 0) {
                    columnSizes[player]++;
                    columns[player][columnSizes[player] - 1] = stock[0];
                }
                for (int i = 0; stock[i] != 0; i++) {
                    stock[i] = stock[i + 1];
                }

            }
        }

        // In state 116 the hand is left unsorted so its first savedSizes[0] entries still match
        // the old hand while render animates the draw; updateFrame sorts it once the animation
        // ends.
        if (state != 116) {
            sortColumn(player);
        }
    }

    /**
     * Plays card index of a seat's hand: the pile shifts down one, dropping its last entry, the
     * card becomes waste[0] and the hand closes the gap. compactWaste then trims the pile and
     * applyCardRules applies the card's effects, so callers check canPlaceCard first. Example:
     * hand 5, 9, 13 minus index 1 becomes 5, 13 followed by 0.
     */
    private void removeCard(int player, int index) {
        columnSizes[player]--;
        // Pulls the human's cursor left so it still points at a card after the hand shrinks.
        if (selectedIndex > 0 && player == 0) {
            selectedIndex--;
        }
        if (lockTimer <= 0) {
            lockedToSuit = false;
        }
        if (lockTimer > 0) {
            lockTimer--;
        }
        for (int k = waste.length - 2; k >= 0; k--) {
            waste[k + 1] = waste[k];
        }

        waste[0] = columns[player][index];
        // -1 flags the removed slot; from there each entry copies its right neighbour until the 0
        // terminator has been copied, so the hand needs a 0 after its last card.
        columns[player][index] = -1;
        int shifting = 0;
        for (int i = 0; columns[player][i] != 0; i++) {
            if (columns[player][i] == -1) {
                shifting = 1;
            }
            if (shifting != 0) {
                columns[player][i] = columns[player][i + 1];
            }
        }

        compactWaste();
        applyCardRules(player, waste[0]);
    }

    // Returns buried pile cards to the stock.
    private void compactWaste() {
        // jokerIndex ends as the deepest pile index holding a card in 53..56, or -1 when there is
        // none.
        int jokerIndex = -1;
        int free = 0;
        int unusedCount = 0;
        for (int i = 0; i < 10; i++) {
            if (53 <= waste[i] && 56 >= waste[i]) {
                jokerIndex = i;
            }
        }

        // Deeper than index 2: the entry just above it is cleared (after moveCardToColumn, that is
        // the value chosen for the 53..56 card), and the 53..56 card with everything below it, up
        // to the first 0, is appended to the stock.
        if (jokerIndex > 2) {
            for (; stock[free] != 0; free++) {
                ;
            }
            waste[jokerIndex - 1] = 0;
            for (int i = jokerIndex; i < 9 && waste[i] != 0; i++) {
                stock[free + i - jokerIndex] = waste[i];
                waste[i] = 0;
            }

        }
        // With no such card, or one in the top two places, entries from index 3 down go to the
        // stock and the pile keeps three cards; exactly index 2 leaves the pile as is. Example:
        // pile 30, 22, 18, 40 returns 40 to the stock.
        if (jokerIndex < 2) {
            for (; stock[free] != 0; free++) {
                ;
            }
            int i = 3;
            while (i < 9 && waste[i] != 0) {
                stock[free + i - 3] = waste[i];
                waste[i] = 0;
                i++;
                System.out.println((new StringBuffer()).append(" zrzucanie kart ").append(i).toString());
            }
        }
    }

    // Plays a joker; the human player chooses the card it stands for.
    private void selectColumn(int player, int index) {
        if (lockTimer == 0) {
            lockedToSuit = false;
        }
        if (lockTimer > 0) {
            lockTimer--;
        }
        // The human gets a two-step dialog, suit then rank group, run by updateFrame. A computer
        // plays the lowest number in 1..52 that canPlaceCard accepts; on a top card of 30 outside
        // drop mode that is 2, the first card with 2 & 3 == 30 & 3.
        if (player == 0) {
            chosenColumn = index;
            selectingCard = true;
            cardChoice = 0;
        } else {
            chosenColumn = index;
            // If no number fits, nothing is played and the 53..56 card stays in the hand.
            for (int card = 1; card < 53; card++) {
                if (canPlaceCard(card)) {
                    moveCardToColumn(player, card);
                    return;
                }
            }

        }
    }

    /**
     * Plays the 53..56 card at chosenColumn as card: the real card goes onto the pile first and
     * card is pushed on top of it, so waste[0] holds the chosen value and waste[1] the card it
     * came from. The pile is then trimmed and the chosen value's effects applied.
     */
    private void moveCardToColumn(int player, int card) {
        columnSizes[player]--;
        if (selectedIndex > 0 && player == 0) {
            selectedIndex--;
        }
        for (int k = waste.length - 2; k >= 0; k--) {
            waste[k + 1] = waste[k];
        }

        waste[0] = columns[player][chosenColumn];
        columns[player][chosenColumn] = -1;
        int shifting = 0;
        for (int i = 0; columns[player][i] != 0; i++) {
            if (columns[player][i] == -1) {
                shifting = 1;
            }
            if (shifting != 0) {
                columns[player][i] = columns[player][i + 1];
            }
        }

        for (int k = waste.length - 2; k >= 0; k--) {
            waste[k + 1] = waste[k];
        }

        waste[0] = card;
        // Achievement 5 in mode 0: seat 0's hand is empty and the value played is 8.
        if (gameMode == 0 && columnSizes[0] == 0 && owner.achievementsEarned[5] == 0 && waste[0] == 8) {
            owner.achievementsEarned[5] = 1;
            achievements[5] = true;
        }
        compactWaste();
        applyCardRules(player, waste[0]);
    }

    /**
     * Start of the human's turn, run once per turn through movedThisTurn. It counts off a skipped
     * turn, returns early if the hand has a playable card, makes the human take a pending skip
     * run, or else draws: one playable stock card when allowMove permits, otherwise the penalty
     * count or a single card.
     */
    private void playTurn() {
        if (!inDropMode) {
            hintPlural = false;
        }
        // A turn to skip: count it off and hand play to the computer seats with the clock at 0.
        if (columnTimers[0] > 0) {
            columnTimers[0]--;
            playerTurn = false;
            turnTimer = 0;
        } else {
            // A playable card leaves the choice to the player; canTakeMany keeps the left key able
            // to draw, and hintCount is the penalty that draw would take.
            for (int i = 0; columns[0][i] != 0; i++) {
                if (canPlaceCard(columns[0][i])) {
                    canTakeMany = 1;
                    hintCount = 1;
                    if (pendingCount > 1) {
                        hintCount = pendingCount;
                    }
                    return;
                }
            }

            // Seat 0 cannot answer a 9..12 run, so it takes all the pending skips, this turn
            // counting as the first; a pendingStack of 3 leaves columnTimers[0] at 2.
            if (pendingStack > 0) {
                hintType = 4;
                hintCount = pendingStack;
                idleTicks = 0;
                columnTimers[0] = pendingStack;
                pendingStack = 0;
                inDropMode = false;
                if (gameMode == 0 && columnTimers[0] > owner.statsArray[14]) {
                    owner.statsArray[14] = columnTimers[0];
                }
                columnTimers[0]--;
            } else {
                hintType = 1;
                idleTicks = 0;
                if (pendingCount == 0) {
                    hintCount = 1;
                } else {
                    hintCount = pendingCount;
                }
                canTakeMany = 1;
                // With allowMove, a playable top stock card is drawn alone and canUndo keeps the
                // turn with the player; no draw hint is shown, and canTakeMany becomes
                // pendingCount - 1.
                if (allowMove && stock[0] != 0 && canPlaceCard(stock[0]) && !removeEnabled) {
                    hintType = 0;
                    if (columnSizes[0] > 0) {
                        columnSizes[0]++;
                        columns[0][columnSizes[0] - 1] = stock[0];
                    }
                    for (int i = 0; stock[i] != 0; i++) {
                        stock[i] = stock[i + 1];
                    }
                    if (pendingCount > 0) {}
                    canTakeMany = pendingCount - 1;
                    sortColumn(0);
                    canUndo = true;
                    return;
                }
                // Otherwise the whole penalty, or one card, is drawn and both penalty markers are
                // cleared.
                if (pendingCount > 0) {
                    for (int i = 0; i < pendingCount; i++) {
                        collectCards(0, 1);
                    }
                    pendingCount = 0;
                    inDropMode = false;
                } else {
                    collectCards(0, 1);
                    pendingCount = 0;
                    inDropMode = false;
                }
            }
        }
    }

    // Computer player's move.
    private void autoMoveColumn(int player) {
        int index = 0;
        boolean searching = true;
        int jokerIndex = -1;
        if (!inDropMode) {
            hintPlural = false;
        }
        // A seat with turns to skip only counts one off; the lock timer ticks as well.
        if (columnTimers[player] > 0) {
            columnTimers[player]--;
            if (lockTimer > 0) {
                lockTimer--;
            }
        } else {
            // Mode 25 plays a fitting 7 or 8 before anything else.
            if (gameMode == 25) {
                for (int i = 0; i < columnSizes[player]; i++) {
                    if (!canPlaceCard(columns[player][i]) || columns[player][i] != 8 && columns[player][i] != 7) {
                        continue;
                    }
                    movingCard = columns[player][i];
                    removeCard(player, i);
                    owner.frameCounter = 0;
                    state = 124;
                    movingColumn = player;
                    targetX = slotPositions[player - 1][0];
                    targetY = slotPositions[player - 1][1];
                    return;
                }

            }
            // Scans the sorted hand from index 0 and plays the first card canPlaceCard accepts,
            // passing over cards in 53..56 but noting the last one seen. The state 124 flight
            // starts at the seat's intro slot, slotPositions[player - 1].
            while (searching && columns[player][index] != 0) {
                if (53 <= columns[player][index] && 56 >= columns[player][index]) {
                    jokerIndex = index;
                    index++;
                    continue;
                }
                if (canPlaceCard(columns[player][index])) {
                    movingCard = columns[player][index];
                    removeCard(player, index);
                    owner.frameCounter = 0;
                    state = 124;
                    movingColumn = player;
                    targetX = slotPositions[player - 1][0];
                    targetY = slotPositions[player - 1][1];
                    return;
                }
                index++;
            }

            // A 53..56 card is used only when nothing else fits; selectColumn picks its value. A
            // seat whose slot lies below the top third starts the flight two thirds of a card
            // lower.
            if (jokerIndex > -1) {
                movingCard = columns[player][jokerIndex];
                selectColumn(player, jokerIndex);
                owner.frameCounter = 0;
                state = 124;
                movingColumn = player;
                targetX = slotPositions[player - 1][0];
                targetY = slotPositions[player - 1][1];
                if (targetY > screenHeight / 3) {
                    targetY += (slotImage.getHeight() << 1) / 3;
                }
                return;
            }
            // The seat cannot answer a 9..12 run and takes all the pending skips, this turn
            // counting as the first; hintLabel names it in the message.
            if (pendingStack > 0) {
                hintType = 4;
                idleTicks = 0;
                hintCount = pendingStack;
                if (player >= 1 && player < 4) {
                    hintLabel = labels[-1 + player];
                }
                columnTimers[player] = pendingStack;
                pendingStack = 0;
                inDropMode = false;
                columnTimers[player]--;
            } else {
                // Otherwise it draws the penalty or one card. hintType 1 announces the draw, 0
                // when the stock is empty. Sizes are saved first so render keeps showing the old
                // hands during the state 125 flight.
                idleTicks = 0;
                if (stock[0] != 0) {
                    hintType = 1;
                } else {
                    hintType = 0;
                }
                if (pendingCount == 0) {
                    hintCount = 1;
                } else {
                    hintCount = pendingCount;
                }
                if (player >= 1 && player < 4) {
                    hintLabel = labels[-1 + player];
                }
                owner.frameCounter = 0;
                state = 125;
                for (int i = 0; i < playerCount; i++) {
                    savedSizes[i] = columnSizes[i];
                }

                movingColumn = player;
                targetX = dealX;
                targetY = dealY;
                if (pendingCount > 0) {
                    for (int i = 0; i < pendingCount; i++) {
                        collectCards(player, 1);
                    }

                    pendingCount = 0;
                    inDropMode = false;
                } else {
                    collectCards(player, 1);
                    pendingCount = 0;
                    inDropMode = false;
                }
            }
        }
    }

    // Applies the effects of a card that has just been played.
    private void applyCardRules(int player, int card) {
        // Runs after the card is already on the pile, so waste[0] equals card here.
        turnCount++;
        turnSkipped = false;
        hintPlural = false;
        // Mode 0 only, and only for seat 0: achievements 2 and 3 for a card in 45..52 played while
        // pendingCount is at least 4 or 8, and play counts per card range in owner.statsArray.
        if (gameMode == 0) {
            if (player == 0 && owner.achievementsEarned[3] == 0 && pendingCount >= 8 && (45 <= card && 48 >= card || 49 <= card && 52 >= card)) {
                achievements[3] = true;
                owner.achievementsEarned[3] = 1;
                owner.achievementsEarned[2] = 1;
            } else
            if (player == 0 && owner.achievementsEarned[2] == 0 && pendingCount >= 4 && (45 <= card && 48 >= card || 49 <= card && 52 >= card)) {
                achievements[2] = true;
                owner.achievementsEarned[2] = 1;
            }
            if (player == 0 && 49 <= card && 52 >= card) {
                owner.statsArray[7]++;
            }
            if (player == 0 && 45 <= card && 48 >= card) {
                owner.statsArray[8]++;
            }
            if (player == 0 && 1 <= card && 4 >= card) {
                owner.statsArray[9]++;
            }
            if (player == 0 && 7 == card) {
                owner.statsArray[10]++;
            }
            if (player == 0 && 8 == card) {
                owner.statsArray[11]++;
            }
            if (player == 0 && 53 <= card && 56 >= card) {
                owner.statsArray[13]++;
            }
        }
        if (53 <= card && 56 >= card && player == 0) {
            selectingCard = true;
            cardChoice = 0;
        }
        // Cards 25..28 name a suit: the human through the suit dialog, a computer by taking card &
        // 3 of the first card of its sorted hand, or of the played card if that slot is empty or
        // above 52. A first card of 9 sets suitChoice 1.
        if (25 <= card && 28 >= card) {
            if (player == 0) {
                if (gameMode == 0) {
                    fourCount++;
                    if (fourCount == 4 && owner.achievementsEarned[6] == 0) {
                        owner.achievementsEarned[6] = 1;
                        achievements[6] = true;
                    }
                }
                selectingSuit = true;
                suitChoice = 0;
            } else
            if (columns[player][0] != 0 && columns[player][0] < 53) {
                suitChoice = columns[player][0] & 3;
            } else {
                suitChoice = card & 3;
            }
        }
        // Cards 1..4 flip the turn order, and turnTimer is moved so the other updateFrame branch
        // picks up at the seat that now comes next. With 4 seats in normal order, seat 1 sets 210,
        // which the reversed branch treats as the human's turn. Seats without a case keep their
        // time, which already leads to the right seat.
        if (allowRowMove && 1 <= card && 4 >= card) {
            if (reversed) {
                if (playerCount == 4) {
                    if (player == 3) {
                        turnTimer = 210;
                    }
                    if (player == 1) {
                        turnTimer = 90;
                    }
                }
                if (playerCount == 3) {
                    if (player == 2) {
                        turnTimer = 150;
                    }
                    if (player == 1) {
                        turnTimer = 90;
                    }
                }
                reversed = false;
            } else {
                if (playerCount == 4) {
                    if (player == 1) {
                        turnTimer = 210;
                    }
                    if (player == 3) {
                        turnTimer = 90;
                    }
                }
                if (playerCount == 3) {
                    if (player == 1) {
                        turnTimer = 150;
                    }
                    if (player == 2) {
                        turnTimer = 90;
                    }
                }
                reversed = true;
            }
        }
        // Cards 9..12 with allowSwap add one turn to skip for whoever cannot answer and switch on
        // drop mode.
        if (allowSwap && 9 <= card && 12 >= card) {
            inDropMode = true;
            pendingStack++;
            System.out.println("Polozenie damy z dzilaniem ");
            if (gameMode == 0 && player == 0 && pendingStack == 4 && owner.achievementsEarned[8] == 0) {
                owner.achievementsEarned[8] = 1;
                achievements[8] = true;
            }
        }
        // Cards 49..52 add two cards to the draw penalty; two in a row make 4, which also turns on
        // hintPlural.
        if (49 <= card && 52 >= card) {
            inDropMode = true;
            pendingCount += 2;
            if (pendingCount > 3) {
                hintPlural = true;
            } else {
                hintPlural = false;
            }
        }
        // suitIndex follows the new top, then takes the named suit for 25..28; for the human
        // suitChoice is still 0 here, giving 3, until the dialog confirms a choice.
        suitIndex = waste[0] - 1 & 3;
        if (lockedToSuit) {
            suitIndex = (rowCards[0] - 1) / 4;
        }
        if (25 <= card && 28 >= card) {
            if (player > 0) {
                idleTicks = 0;
                hintType = 3;
                if (player >= 1 && player < 4) {
                    hintLabel = labels[-1 + player];
                }
            }
            suitIndex = suitChoice - 1;
            if (suitIndex < 0) {
                suitIndex = 3;
            }
        }
        // Mode 25: a second seat 0 play of 7 or 8 onto 7 or 8 in either of the two entries below
        // ends the challenge.
        if (gameMode == 25 && player == 0 && (waste[0] == 7 || waste[0] == 8) && (waste[1] == 7 || waste[1] == 8 || waste[2] == 7 || waste[2] == 8)) {
            moveCounter++;
            if (moveCounter == 2) {
                changeState(111);
            }
        }
        // Keeps the largest draw penalty seen in mode 0.
        if (gameMode == 0 && pendingCount > owner.statsArray[3]) {
            owner.statsArray[3] = pendingCount;
        }
    }

    /**
     * Decides whether card may go on waste[0]. Rules are tried in order and the first that applies
     * decides: 53..56 always; a row lock; a suit named by 25..28; a free 25..28 outside drop mode;
     * tops in 5..8 and 13..48 by suit or rank group; drop-mode limits; otherwise suit or rank
     * group. Suit is card & 3 and rank group (card - 1) / 4, so 29 and 30 share group 7.
     */
    private boolean canPlaceCard(int card) {
        int top = waste[0];
        if (53 <= card && 56 >= card) {
            return true;
        }
        if (lockedToSuit) {
            if (card == rowCards[0] || card == rowCards[1] || card == rowCards[2] || card == rowCards[3]) {
                return true;
            } else {
                return false;
            }
        }
        // On a top in 25..28 only the named suit in suitChoice, or another card in 25..28, may
        // follow.
        if (25 <= top && 28 >= top) {
            if (suitChoice == (card & 3)) {
                return true;
            }
            if (25 <= card && 28 >= card) {
                return true;
            } else {
                return false;
            }
        }
        // With allowFreeCard, a card in 25..28 may go on any top while no penalty is pending.
        if (allowFreeCard && !inDropMode && 25 <= card && 28 >= card) {
            return true;
        }
        // Example: top 30 accepts 34 (suit 2) and 29 (group 7), but not 33.
        if (13 <= top && 48 >= top || 5 <= top && 8 >= top) {
            if ((top & 3) == (card & 3)) {
                return true;
            }
            if ((top - 1) / 4 == (card - 1) / 4) {
                return true;
            } else {
                return false;
            }
        }
        // In drop mode the answer must match the penalty: on 9..12 only the same rank group, so 14
        // on 10 fails although the suits match; on 49..52 the same group, and only with
        // allowColorMove.
        if (inDropMode) {
            if (9 <= top && 12 >= top) {
                System.out.println("sprawdzenie dla 4");
                if ((top - 1) / 4 == (card - 1) / 4) {
                    return true;
                } else {
                    return false;
                }
            }
            if (49 <= top && 52 >= top) {
                if (allowColorMove && (top - 1) / 4 == (card - 1) / 4) {
                    return true;
                } else {
                    return false;
                }
            }
            if (5 <= top && 8 >= top) {
                if (top == 6 || top == 5) {
                    if ((top & 3) == (card & 3)) {
                        return true;
                    }
                    if ((top - 1) / 4 == (card - 1) / 4) {
                        return true;
                    } else {
                        return false;
                    }
                }
                if (top == 7 && (card == 8 || card == 7)) {
                    return true;
                }
                if (top == 8 && (card == 8 || card == 7)) {
                    return true;
                }
                if (top == 8 && card == 11 && allowSwap) {
                    return true;
                }
                if (top == 7 && card == 11 && allowSwap) {
                    return true;
                } else {
                    return false;
                }
            }
            if ((top & 3) == (card & 3)) {
                return true;
            }
            if ((top - 1) / 4 == (card - 1) / 4) {
                return true;
            } else {
                return false;
            }
        }
        if ((top & 3) == (card & 3)) {
            return true;
        }
        if ((top - 1) / 4 == (card - 1) / 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends the round once a seat's hand is empty: modes below 20 close any open dialog and go to
     * state 110, other modes go to state 111. messageColumn records the seat.
     */
    private void checkEmptyColumns() {
        for (int i = 0; i < playerCount; i++) {
            if (columns[i][0] != 0) {
                continue;
            }
            if (gameMode < 20) {
                selectingSuit = false;
                selectingRow = false;
                selectingCard = false;
                messageColumn = i;
                changeState(110);
            } else {
                messageColumn = i;
                changeState(111);
            }
        }

    }

    /**
     * Reloads the table images for the current theme and a card sheet chosen by screen height,
     * falling back to the indexed card set and then to C1 whenever a load gives null or throws. It
     * also puts the hand cursor back on the first card.
     */
    private void loadImages() {
        backdropImage = owner.loadImage("SH");
        dealHandImage = owner.loadImage("TH");
        gapImage = owner.loadImage("GH");
        pileImage = owner.loadImage("PPH");
        frameImage = owner.loadImage("FR");
        frame1Image = owner.loadImage("FR1");
        menuBarImage = owner.loadImage("MB");
        selectedIndex = 0;
        handsDealt = false;
        labelImage = owner.loadImage((new StringBuffer()).append("L").append(owner.themeIndex).toString());
        bottomImage = owner.loadImage((new StringBuffer()).append("B").append(owner.themeIndex).toString());
        if (bottomImage == null) {
            bottomImage = owner.loadImage("B1");
        }
        cardSheet = null;
        try {
            if (screenHeight > 240) {
                cardSheet = AppState.readImage("cards_1_qvga.png", 50000);
            } else if (screenHeight > 180) {
                cardSheet = AppState.readImage("cards_1_large.png", 50000);
            } else {
                cardSheet = AppState.readImage("cards_1_medium.png", 50000);
            }
        } catch (Exception exception) {}
        if (cardSheet == null) {
            cardSheet = owner.loadImage((new StringBuffer()).append("C").append(owner.cardSetIndex).toString());
        }
        if (cardSheet == null) {
            cardSheet = owner.loadImage("C1");
        }
    }

    /**
     * Drops every image reference, slotImage included, so state 104 has to run again before the
     * table can be drawn.
     */
    public void releaseImages() {
        cardSheet = null;
        slotImage = null;
        bottomImage = null;
        backdropImage = null;
        dealHandImage = null;
        gapImage = null;
        frameImage = null;
        pileImage = null;
        frame1Image = null;
        menuBarImage = null;
        labelImage = null;
        nrImage = null;
        pcImage = null;
        fgSprite = null;
        extraImage = null;
        phImage = null;
        phtImage = null;
    }

    /**
     * Enters newState: frees the five images that loadImages reloads, runs that state's setup,
     * then stores it. Animation code returns to state 11 by plain assignment, which keeps the
     * per-round reset of case 11 from running mid-round.
     */
    public void changeState(int newState) {
        backdropImage = null;
        dealHandImage = null;
        gapImage = null;
        frameImage = null;
        pileImage = null;
        switch (newState) {
            // New round of play: clears per-round flags, dialogs, penalties, skip counters and
            // announced achievements, reloads images and places the stock and pile around the
            // screen centre. slotImage comes from state 104 and is not loaded here.
            case 11:
                for (int i = 0; i < highlighted.length; i++) {
                    highlighted[i] = false;
                }

                roundFlag = false;
                reversed = false;
                paused = false;
                moveCounter = 0;
                scrollOffset = 0;
                owner.setNavigation(-1, 5, -1, false);
                loadImages();
                owner.playMusic(3);
                phImage = owner.loadImage("PH");
                phtImage = owner.loadImage("PHT");
                // A 240 px screen with a 40 px wide card sheet puts the stock at dealX = 120 - 20
                // = 100.
                dealX = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                dealY = (screenHeight >> 1) - 3 * (slotImage.getHeight() >> 1);
                pileX = (screenWidth >> 1) - (slotImage.getWidth() >> 1);
                pileY = (screenHeight >> 1) - slotImage.getHeight() / 3;
                // Short screens move the stock 8 px down.
                if (screenHeight < 170) {
                    dealY += 8;
                }
                playerTurn = true;
                messageColumn = -1;
                pendingCount = 0;
                inDropMode = false;
                turnSkipped = false;
                selectingSuit = false;
                suitChoice = -1;
                selectingRow = false;
                lockedToSuit = false;
                lockTimer = 0;
                rowChoice = -1;
                selectingCard = false;
                cardChoice = -1;
                selectingFinal = false;
                dialogSlot = -1;
                chosenColumn = -1;
                movedThisTurn = false;
                canUndo = false;
                for (int i = 0; i < 4; i++) {
                    columnTimers[i] = 0;
                }

                pendingStack = 0;
                fourCount = 0;
                lastMove = 0;
                lastScore = 0;
                lastStep = 0;
                turnCount = 0;
                hintType = 0;
                roundCount = 0;
                bonusCount = 0;
                achievements = new boolean[10];
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = false;
                }

                owner.setNavigation(-1, 19, -1, false);
                break;

            // New deal: allocates hands, stock and a ten-entry pile for playerCount seats and 52 +
            // extraCards cards, fills the deck with 1..52 + extraCards and shuffles it. Dealing
            // happens in state 109, which updateFrame enters on the next frame.
            case 104:
                owner.playMusic(3);
                lastPlayer = playerCount - 1;
                columns = new int[playerCount][52 + extraCards];
                columnSizes = new int[playerCount];
                pair = new int[2];
                stock = new int[52 + extraCards];
                waste = new int[10];
                for (int i = 0; i < playerCount; i++) {
                    for (int j = 0; j < 52 + extraCards; j++) {
                        columns[i][j] = 0;
                    }

                }

                for (int i = 0; i < 52 + extraCards; i++) {
                    stock[i] = 0;
                }

                for (int i = 0; i < waste.length; i++) {
                    waste[i] = 0;
                }

                deck = new int[52 + extraCards];
                for (int i = 0; i < 52 + extraCards; i++) {
                    deck[i] = i + 1;
                }

                shuffle(deck);
                for (int i = 0; i < playerCount; i++) {
                    columnSizes[i] = 0;
                }

                // slotImage is loaded only here, and the image resets at the top of changeState
                // leave it alone.
                slotPositions = new int[playerCount][2];
                cardSheet = owner.loadImage("C1");
                slotImage = owner.loadImage("CW");
                nrImage = owner.loadImage("NR");
                pcImage = owner.loadImage("PC");
                fgSprite = owner.loadImage("FGS");
                chooseLabels();
                owner.frameCounter = 0;
                break;

            // Match won by seat 0: celebration particles, plus achievement 1 the first time it is
            // earned.
            case 105:
                hintType = 0;
                loadImages();
                particles = new ParticleSystem(owner);
                particles.createParticles();
                particlesShown = true;
                if (owner.achievementsEarned[1] == 0) {
                    owner.achievementsEarned[1] = 1;
                    achievements[1] = true;
                }
                break;

            // Match won by another seat: table images only.
            case 106:
                hintType = 0;
                loadImages();
                break;

            // Resets the cursor and loads the PPH image as the backdrop.
            case 107:
                selectedIndex = 0;
                handsDealt = false;
                backdropImage = owner.loadImage("PPH");
                break;

            // Deal: seat slots and intro motion values first, then the hands, the first pile card
            // and the stock. Slots with 4 seats lie left, top, right and bottom; with 3 seats
            // left, right and bottom; with 2 seats top and bottom.
            case 109:
                loadImages();
                if (playerCount == 4) {
                    slotPositions[0][0] = 10;
                    slotPositions[0][1] = (screenHeight >> 1) - ((cardSheet.getHeight() >> 2) >> 1);
                    slotPositions[1][0] = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                    slotPositions[1][1] = 10;
                    slotPositions[2][0] = (screenWidth - cardSheet.getWidth()) - 10;
                    slotPositions[2][1] = (screenHeight >> 1) - ((cardSheet.getHeight() >> 2) >> 1);
                    slotPositions[3][0] = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                    slotPositions[3][1] = (screenHeight - 10) - cardSheet.getHeight() / 4;
                } else if (playerCount == 3) {
                    slotPositions[0][0] = 10;
                    slotPositions[0][1] = (screenHeight >> 1) - ((cardSheet.getHeight() >> 2) >> 1);
                    slotPositions[1][0] = (screenWidth - cardSheet.getWidth()) - 10;
                    slotPositions[1][1] = (screenHeight >> 1) - ((cardSheet.getHeight() >> 2) >> 1);
                    slotPositions[2][0] = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                    slotPositions[2][1] = (screenHeight - 10) - cardSheet.getHeight() / 4;
                } else if (playerCount == 2) {
                    slotPositions[0][0] = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                    slotPositions[0][1] = 10;
                    slotPositions[1][0] = (screenWidth >> 1) - (cardSheet.getWidth() >> 1);
                    slotPositions[1][1] = (screenHeight - 10) - cardSheet.getHeight() / 4;
                }
                swayX = backdropImage.getWidth() >> 2;
                swayWidth = backdropImage.getWidth() >> 2;
                originX = (((screenWidth >> 1) - cardSheet.getWidth()) + (cardSheet.getWidth() >> 2)) >> 1;
                originY = (((screenHeight + (screenHeight >> 1)) - (cardSheet.getHeight() >> 2)) - (cardSheet.getHeight() >> 2 >> 2)) - (cardSheet.getHeight() >> 2 >> 3) >> 1;
                swayDirection = -1;
                chosenIndex = 0;
                dealtCards = 0;
                stepCount = 0;
                visibleCount = 0;
                offsetsX = new int[playerCount];
                offsetsY = new int[playerCount];
                owner.frameCounter = 0;
                for (int i = 0; i < playerCount; i++) {
                    // A quarter of the distance with an arithmetic shift that rounds down: from
                    // origin 60 to slot 10, -50 >> 2 = -13, and four steps reach x = 8.
                    offsetsX[i] = (slotPositions[i][0] - originX) >> 2;
                    offsetsY[i] = (slotPositions[i][1] - originY) >> 2;
                }

                frameCount = 0;
                columnSizes[chosenIndex] = 3;
                int dealt = 0;
                // Each seat gets 5 cards, 7 with two seats, taken in consecutive blocks from the
                // shuffled deck.
                for (int p = 0; p < playerCount; p++) {
                    columnSizes[p] = 5;
                    if (playerCount == 2) {
                        columnSizes[p] = 7;
                    }
                    for (int k = 0; k < columnSizes[p]; k++) {
                        columns[p][k] = deck[dealt];
                        dealt++;
                    }

                }

                // Example for the loop below: if the next cards are 45 and 20, 45 is pushed down
                // to waste[1] and 20 becomes the top; an accepted top is always in 17..24 or
                // 33..40.
                waste[0] = deck[dealt];
                dealt++;
                // The starting card must not be an action card.
                while (waste[0] >= 41 || waste[0] > 24 && waste[0] < 33 || waste[0] <= 16) {
                    for (int i = waste.length - 1; i > 0; i--) {
                        waste[i] = waste[i - 1];
                    }
                    waste[0] = deck[dealt];
                    dealt++;
                }
                // Every card not dealt becomes the stock, in deck order.
                for (int i = dealt; i < deck.length; i++) {
                    stock[i - dealt] = deck[i];
                }

                turnCount = 0;
                // Challenge setups: modes 21..23 give seat 0 another 4, 8 or 12 cards; 24 gives it
                // 5 and cuts each computer hand to three cards, the other two going to the end of
                // the stock.
                if (gameMode == 21) {
                    collectCards(0, 4);
                } else if (gameMode == 22) {
                    collectCards(0, 8);
                } else if (gameMode == 23) {
                    collectCards(0, 12);
                } else if (gameMode == 24) {
                    collectCards(0, 5);
                    for (int p = 1; p < playerCount; p++) {
                        int free;
                        for (free = 0; stock[free] != 0; free++) {
                            ;
                        }
                        columnSizes[p] = 3;
                        stock[free] = columns[p][3];
                        stock[free + 1] = columns[p][4];
                        columns[p][3] = 0;
                        columns[p][4] = 0;
                    }

                } else if (gameMode == 25) {
                    // Mode 25 moves every 7 and 8 out of the first five cards of each hand through
                    // stock[10] and stock[11], then puts the 8 in slot 0 of seat 0 and the 7 in
                    // slot 0 of seat 1.
                    for (int p = 0; p < playerCount; p++) {
                        for (int k = 0; k < 5; k++) {
                            if (columns[p][k] == 7) {
                                columns[p][k] = stock[10];
                                stock[10] = 7;
                            }
                            if (columns[p][k] == 8) {
                                columns[p][k] = stock[11];
                                stock[11] = 8;
                            }
                        }

                    }

                    for (int i = 0; i < 52; i++) {
                        if (stock[i] == 8) {
                            stock[i] = columns[0][0];
                            columns[0][0] = 8;
                        }
                    }

                    for (int i = 0; i < 52; i++) {
                        if (stock[i] == 7) {
                            stock[i] = columns[1][0];
                            columns[1][0] = 7;
                        }
                    }

                }
                // Mode 26 picks a suit from seat 0's first card plus a random number, then swaps
                // each of seat 0's first five cards outside that suit, or above 52, for the first
                // stock card of that suit in 1..52.
                if (gameMode == 26) {
                    int suit = (columns[0][0] + owner.randomInt(997)) & 3;
                    for (int k = 0; k < 5; k++) {
                        if (suit == (columns[0][k] & 3) && columns[0][k] <= 52) {
                            continue;
                        }
                        int found = 0;
                        int unusedIndex = 0;
                        for (; stock[found] != 0 && ((stock[found] & 3) != suit || stock[found] > 52); found++) {
                            ;
                        }
                        int tmp = stock[found];
                        stock[found] = columns[0][k];
                        columns[0][k] = tmp;
                    }

                } else if (gameMode == 27) {
                    // Mode 27 turns on removeEnabled and swaps seat 0's first five cards that are
                    // above 40 or equal to 7 or 8 for cards found by the stock search below.
                    removeEnabled = true;
                    for (int k = 0; k < 5; k++) {
                        if (columns[0][k] <= 40 && columns[0][k] != 7 && columns[0][k] != 8) {
                            continue;
                        }
                        int found = 0;
                        for (; stock[found] > 40 || stock[found] == 7 || stock[found] == 8 && stock[found] != 0; found++) {
                            ;
                        }
                        int tmp = stock[found];
                        stock[found] = columns[0][k];
                        columns[0][k] = tmp;
                    }

                }
                // All hands are sorted once the challenge swaps are done.
                for (int p = 0; p < playerCount; p++) {
                    sortColumn(p);
                }

                suitIndex = waste[0] - 1 & 3;
                if (lockedToSuit) {
                    suitIndex = (rowCards[0] - 1) / 4;
                }
                break;

            // Round won by messageColumn: counts the win, reports the score, updates mode 0
            // statistics and saved progress, and moves to a match end at three wins.
            case 110:
                hintType = 0;
                wins[messageColumn]++;
                loadImages();
                if (messageColumn == 0) {
                    particles = new ParticleSystem(owner);
                    particles.createParticles();
                    particlesShown = true;
                }
                int others = 0;
                for (int i = 1; i < 4; i++) {
                    others += wins[i];
                }

                try {
                    // points = max(0, 1000 * wins[0] - 100 * other wins) and the percentage is 100
                    // * wins[0] / 3; 2 wins against 3 give 1700 points and 66. A failure to submit
                    // is ignored.
                    int points = (1000 * wins[0] - 100 * others > 0) ? (1000 * wins[0] - 100 * others) : 0;
                    AppState.submitScore(100 * wins[0] / 3, points, wins[0]);
                } catch (Throwable throwable) {}
                messageShown = true;
                if (gameMode == 0) {
                    if (messageColumn == 0 && owner.achievementsEarned[0] == 0) {
                        owner.achievementsEarned[0] = 1;
                        achievements[0] = true;
                    }
                    if (messageColumn == 0 && owner.achievementsEarned[5] == 0 && waste[0] == 8) {
                        owner.achievementsEarned[5] = 1;
                        achievements[5] = true;
                    }
                    owner.statsArray[0]++;
                    if (messageColumn == 0) {
                        owner.statsArray[5] += roundCount + 1;
                        owner.statsArray[6]++;
                        // statsArray[4] keeps the fewest turn cycles in any round seat 0 has won.
                        if (roundCount + 1 < owner.statsArray[4]) {
                            owner.statsArray[4] = roundCount + 1;
                        }
                        owner.statsArray[1]++;
                    }
                }
                if (messageColumn == 0) {
                    owner.playMusic(1);
                } else {
                    owner.playMusic(2);
                }
                if (gameMode == 0) {
                    // Settings 13..16 store the win counts, 17 the seat count and 18 the label
                    // set; saveStats clears them again.
                    owner.setSetting(5, 1);
                    owner.setSetting(13, wins[0]);
                    owner.setSetting(14, wins[1]);
                    owner.setSetting(15, wins[2]);
                    owner.setSetting(16, wins[3]);
                    owner.setSetting(17, playerCount);
                    owner.setSetting(18, labelSet);
                    owner.saveSettings();
                }
                // The nested changeState stores 105 or 106 itself; return skips the assignment
                // below, which would put 110 back.
                for (int i = 0; i < 4; i++) {
                    if (wins[i] >= 3 && i == 0) {
                        owner.statsArray[2]++;
                        changeState(105);
                        return;
                    }
                    if (wins[i] >= 3) {
                        changeState(106);
                        return;
                    }
                }

                break;

            // Challenge end: won is set when seat 0 emptied its hand in modes 21..24, 26 or 27, or
            // when mode 25 reached two plays; every challenge flag is then written to settings 20
            // and up.
            case 111:
                hintType = 0;
                loadImages();
                won = false;
                if (gameMode == 25 && moveCounter == 2) {
                    owner.challengesWon[4] = 1;
                    won = true;
                }
                if (messageColumn == 0) {
                    if (gameMode == 21) {
                        owner.challengesWon[0] = 1;
                        won = true;
                    }
                    if (gameMode == 22) {
                        owner.challengesWon[1] = 1;
                        won = true;
                    }
                    if (gameMode == 23) {
                        owner.challengesWon[2] = 1;
                        won = true;
                    }
                    if (gameMode == 24) {
                        owner.challengesWon[3] = 1;
                        won = true;
                    }
                    if (gameMode == 26) {
                        owner.challengesWon[5] = 1;
                        won = true;
                    }
                    if (gameMode == 27) {
                        owner.challengesWon[6] = 1;
                        won = true;
                    }
                }
                for (int i = 0; i < owner.challengesWon.length; i++) {
                    owner.setSetting(20 + i, owner.challengesWon[i]);
                }

                owner.saveSettings();
                break;

            default:
                break;
        }
        state = newState;
    }

    /**
     * Per-frame logic. The intro and the animation states run on thresholds of owner.frameCounter;
     * states 11 and 115 run dialogs, the human's input and the computer seats on turnTimer; result
     * states wait for select. Keys are consumed by clearing their owner flags.
     */
    public void updateFrame() {
        // State 104 has nothing to show and moves straight to the deal.
        if (state == 104) {
            changeState(109);
        } else if (state == 109) {
            // Select or action skips the rest of the intro.
            if (owner.actionKey || owner.selectKey || owner.selectKeyAlt) {
                owner.setNavigation(-1, -1, 8, false);
                owner.frameCounter = 0;
                owner.selectKeyAlt = false;
                owner.selectKey = false;
                owner.actionKey = false;
                changeState(11);
            }
            // Intro timeline by counter: below 250 the backdrop sways, 250..276 deals one card per
            // cycle, 277..339 slides the slots outward, and above 340 play starts.
            if (owner.frameCounter < 250) {
                if (swayX >= backdropImage.getWidth() >> 2) {
                    swayDirection = -1;
                } else if (swayX <= (backdropImage.getWidth() >> 3) + (backdropImage.getWidth() >> 4)) {
                    swayDirection = 1;
                    swayWidth = backdropImage.getWidth() >> 2;
                }
                swayWidth -= 3;
                swayX += 2 * swayDirection;
            } else if (277 > owner.frameCounter) {
                // Each deal cycle runs the counter from 250 to 272 and sets it back to 250:
                // frameCount climbs on even values after 253, the card counts as arrived after
                // 262, and the next one starts after 271. Dealing stops once stepCount reaches
                // cards per seat times playerCount minus one.
                if ((owner.frameCounter & 1) == 0 && 253 < owner.frameCounter) {
                    frameCount++;
                }
                int perPlayer = 5;
                if (playerCount == 2) {
                    perPlayer = 7;
                }
                if (stepCount < perPlayer * playerCount - 1) {
                    if (owner.frameCounter > 262) {
                        visibleCount = dealtCards + 1;
                    }
                    if (271 < owner.frameCounter) {
                        stepCount++;
                        dealtCards++;
                        owner.frameCounter = 250;
                        if (frameCount > 4) {
                            frameCount = 0;
                        }
                    }
                }
            } else if (340 > owner.frameCounter) {
                // Slides each slot 2 px a frame toward its screen edge.
                if (playerCount == 4) {
                    slotPositions[0][0] -= 2;
                    slotPositions[1][1] -= 2;
                    slotPositions[2][0] += 2;
                    slotPositions[3][1] += 2;
                } else if (playerCount == 3) {
                    slotPositions[0][0] -= 2;
                    slotPositions[1][0] += 2;
                    slotPositions[2][1] += 2;
                } else if (playerCount == 2) {
                    slotPositions[0][1] -= 2;
                    slotPositions[1][1] += 2;
                }
            } else if (340 < owner.frameCounter) {
                changeState(11);
            }
        } else if (state != 11 && state != 115) {
            if (state != 108) {
                // Computer card flight while the counter is below 10: steps of a thirtieth of the
                // width or a twenty-fifth of the height from the seat toward the table; a 240 px
                // width gives 8 px steps. Play then resumes directly in state 11.
                if (state == 124) {
                    int unusedStep = 0;
                    if (owner.frameCounter < 10) {
                        int stepX = 0;
                        int stepY = 0;
                        if (movingColumn == 1 && (playerCount == 3 || playerCount == 4)) {
                            stepX = screenWidth / 30;
                            stepY = 0;
                        }
                        if (movingColumn == 1 && playerCount == 2) {
                            stepX = 0;
                            stepY = screenHeight / 25;
                        }
                        if (movingColumn == 2 && playerCount == 3) {
                            stepX = -screenWidth / 30;
                            stepY = 0;
                        }
                        if (movingColumn == 2 && playerCount == 4) {
                            stepX = 0;
                            stepY = screenHeight / 25;
                        }
                        if (movingColumn == 3 && playerCount == 4) {
                            stepX = -screenWidth / 30;
                            stepY = 0;
                        }
                        targetX += stepX;
                        targetY += stepY;
                    } else {
                        owner.frameCounter = 0;
                        state = 11;
                    }
                } else if (state == 125) {
                    int unusedStep = 0;
                    // Computer draw flight: one trip per card drawn (hintCount), each stepping
                    // from the stock toward the seat while the counter is below 5, then restarting
                    // at the stock.
                    if (movedCount < hintCount) {
                        if (owner.frameCounter < 5) {
                            int stepX = 0;
                            int stepY = 0;
                            if (movingColumn == 1 && (playerCount == 3 || playerCount == 4)) {
                                stepX = -screenWidth / 15;
                                stepY = 0;
                            }
                            if (movingColumn == 1 && playerCount == 2) {
                                stepX = 0;
                                stepY = -screenHeight / 10;
                            }
                            if (movingColumn == 2 && playerCount == 3) {
                                stepX = screenWidth / 15;
                                stepY = 0;
                            }
                            if (movingColumn == 2 && playerCount == 4) {
                                stepX = 0;
                                stepY = -screenHeight / 10;
                            }
                            if (movingColumn == 3 && playerCount == 4) {
                                stepX = screenWidth / 15;
                                stepY = 0;
                            }
                            targetX += stepX;
                            targetY += stepY;
                        } else {
                            targetX = dealX;
                            targetY = dealY;
                            movedCount++;
                            owner.frameCounter = 0;
                        }
                    } else {
                        owner.frameCounter = 0;
                        movedCount = 0;
                        state = 11;
                    }
                } else if (state == 116) {
                    // The counter jumps to 11 so render's draw animation starts there; once render
                    // reports it finished, the hand is sorted, which collectCards held back.
                    if (owner.frameCounter < 10) {
                        animDone = false;
                        owner.frameCounter = 11;
                    }
                    if (animDone) {
                        owner.frameCounter = 0;
                        state = 11;
                        sortColumn(0);
                    }
                } else if (state == 110) {
                    // Round-end screens, each closed by select: the winner line, then any
                    // achievement 0 or 5 announcement, then the score table, after which a new
                    // deal starts. The tutorial leaves after the first screen.
                    if (messageShown) {
                        if (owner.selectKey || owner.selectKeyAlt) {
                            owner.selectKeyAlt = false;
                            owner.selectKey = false;
                            messageShown = false;
                            if (gameMode == 11) {
                                particlesShown = false;
                                particles = null;
                                releaseImages();
                                owner.setState(8);
                            }
                        }
                    } else if (!achievements[5] && !achievements[0]) {
                        if (owner.selectKey || owner.selectKeyAlt) {
                            owner.selectKeyAlt = false;
                            owner.selectKey = false;
                            particlesShown = false;
                            particles = null;
                            changeState(104);
                        }
                    } else if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        achievements[0] = false;
                        achievements[5] = false;
                    }
                } else if (state == 111) {
                    // Select leaves the challenge result.
                    if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        releaseImages();
                        owner.setState(8);
                    }
                } else if (state == 106 && (owner.selectKey || owner.selectKeyAlt)) {
                    // Match lost: hands the score values to the owner for submission, waits 510
                    // ms, clears saved progress in mode 0 and leaves.
                    owner.selectKeyAlt = false;
                    owner.selectKey = false;
                    int others = 0;
                    for (int i = 1; i < 4; i++) {
                        others += wins[i];
                    }

                    owner.percentScore = 100 * wins[0] / 3;
                    owner.totalScore = 1000 * wins[0] - 100 * others;
                    owner.starCount = wins[0];
                    owner.scheduleScoreSubmit();
                    try {
                        Thread.sleep(510L);
                    } catch (Exception exception) {}
                    if (gameMode == 0) {
                        saveStats();
                    }
                    releaseImages();
                    owner.setState(8);
                }
            }
        } else {
            // Human play animation: same start as state 116; when it ends the turn passes to the
            // computer seats with the clock at 0.
            if (state == 115) {
                if (owner.frameCounter < 10) {
                    animDone = false;
                    owner.frameCounter = 11;
                }
                if (animDone && owner.frameCounter > 10) {
                    owner.frameCounter = 0;
                    playerTurn = false;
                    turnTimer = 0;
                    state = 11;
                    return;
                }
            }
            // Achievements 2, 3, 4, 6, 7, 8 and 9 show as a popup during play; while one is up,
            // select only clears them all.
            if (!achievements[2] && !achievements[3] && !achievements[4] && !achievements[6] && !achievements[7] && !achievements[8] && !achievements[9]) {
                if (selectingSuit) {
                    if (owner.upKey || owner.upKeyAlt) {
                        owner.upKeyAlt = false;
                        owner.upKey = false;
                        if (suitChoice > 0) {
                            suitChoice--;
                        }
                    }
                    if (owner.downKey || owner.downKeyAlt) {
                        owner.downKeyAlt = false;
                        owner.downKey = false;
                        if (suitChoice < 3) {
                            suitChoice++;
                        }
                    }
                    if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        selectingSuit = false;
                        // suitIndex becomes suitChoice - 1 with -1 wrapped to 3, the suit row
                        // drawCard shows for that choice.
                        suitIndex = suitChoice - 1;
                        if (suitIndex < 0) {
                            suitIndex = 3;
                        }
                    }
                } else if (selectingRow) {
                    if (owner.upKey || owner.upKeyAlt) {
                        owner.upKeyAlt = false;
                        owner.upKey = false;
                        if (rowChoice > 0) {
                            rowChoice--;
                        }
                    }
                    if (owner.downKey || owner.downKeyAlt) {
                        owner.downKeyAlt = false;
                        owner.downKey = false;
                        if (rowChoice < 5) {
                            rowChoice++;
                        }
                    }
                    if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        selectingRow = false;
                        // rowChoice 0..5 locks the answer to the four cards from 37 - 4 *
                        // rowChoice upward; choice 2 gives 29..32, and suitIndex becomes that rank
                        // group, 7.
                        if (rowChoice == 0) {
                            rowCards[0] = 37;
                            rowCards[1] = 38;
                            rowCards[2] = 39;
                            rowCards[3] = 40;
                        }
                        if (rowChoice == 1) {
                            rowCards[0] = 33;
                            rowCards[1] = 34;
                            rowCards[2] = 35;
                            rowCards[3] = 36;
                        }
                        if (rowChoice == 2) {
                            rowCards[0] = 29;
                            rowCards[1] = 30;
                            rowCards[2] = 31;
                            rowCards[3] = 32;
                        }
                        if (rowChoice == 3) {
                            rowCards[0] = 25;
                            rowCards[1] = 26;
                            rowCards[2] = 27;
                            rowCards[3] = 28;
                        }
                        if (rowChoice == 4) {
                            rowCards[0] = 21;
                            rowCards[1] = 22;
                            rowCards[2] = 23;
                            rowCards[3] = 24;
                        }
                        if (rowChoice == 5) {
                            rowCards[0] = 17;
                            rowCards[1] = 18;
                            rowCards[2] = 19;
                            rowCards[3] = 20;
                        }
                        suitIndex = (rowCards[0] - 1) / 4;
                    }
                } else if (selectingCard) {
                    if (owner.upKey || owner.upKeyAlt) {
                        owner.upKeyAlt = false;
                        owner.upKey = false;
                        if (cardChoice > 0) {
                            cardChoice--;
                        }
                    }
                    if (owner.downKey || owner.downKeyAlt) {
                        owner.downKeyAlt = false;
                        owner.downKey = false;
                        if (cardChoice < 3) {
                            cardChoice++;
                        }
                    }
                    // Confirming the suit moves on to the rank step, starting at the 49..52 group.
                    if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        selectingCard = false;
                        selectingFinal = true;
                        dialogSlot = 2;
                        owner.setNavigation(-1, 5, -1, false);
                    }
                } else if (selectingFinal) {
                    if (owner.upKey || owner.upKeyAlt) {
                        owner.upKeyAlt = false;
                        owner.upKey = false;
                        if (dialogSlot > 2) {
                            dialogSlot--;
                        }
                    }
                    if (owner.downKey || owner.downKeyAlt) {
                        owner.downKeyAlt = false;
                        owner.downKey = false;
                        if (dialogSlot < 14) {
                            dialogSlot++;
                        }
                    }
                    if (owner.selectKey || owner.selectKeyAlt) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        // The value is the card of rank group 14 - dialogSlot whose card & 3
                        // equals cardChoice: choice 0 takes the group's top card, others its first
                        // card plus cardChoice - 1. Slot 5 with choice 2 gives 38. The dialog
                        // stays open until canPlaceCard accepts the value; cancel returns to the
                        // suit step.
                        int card = 30;
                        if (dialogSlot == 2) {
                            card = cardChoice == 0 ? 52 : 48 + cardChoice;
                        }
                        if (dialogSlot == 3) {
                            card = cardChoice == 0 ? 48 : 44 + cardChoice;
                        }
                        if (dialogSlot == 4) {
                            card = cardChoice == 0 ? 44 : 40 + cardChoice;
                        }
                        if (dialogSlot == 5) {
                            card = cardChoice == 0 ? 40 : 36 + cardChoice;
                        }
                        if (dialogSlot == 6) {
                            card = cardChoice == 0 ? 36 : 32 + cardChoice;
                        }
                        if (dialogSlot == 7) {
                            card = cardChoice == 0 ? 32 : 28 + cardChoice;
                        }
                        if (dialogSlot == 8) {
                            card = cardChoice == 0 ? 28 : 24 + cardChoice;
                        }
                        if (dialogSlot == 9) {
                            card = cardChoice == 0 ? 24 : 20 + cardChoice;
                        }
                        if (dialogSlot == 10) {
                            card = cardChoice == 0 ? 20 : 16 + cardChoice;
                        }
                        if (dialogSlot == 11) {
                            card = cardChoice == 0 ? 16 : 12 + cardChoice;
                        }
                        if (dialogSlot == 12) {
                            card = cardChoice == 0 ? 12 : 8 + cardChoice;
                        }
                        if (dialogSlot == 13) {
                            card = cardChoice == 0 ? 8 : 4 + cardChoice;
                        }
                        if (dialogSlot == 14) {
                            card = cardChoice == 0 ? 4 : 0 + cardChoice;
                        }
                        if (canPlaceCard(card)) {
                            moveCardToColumn(0, card);
                            if (card == 8 && columnSizes[0] == 0 && owner.achievementsEarned[5] == 0) {
                                owner.achievementsEarned[5] = 1;
                                achievements[5] = true;
                            }
                            selectingFinal = false;
                            playerTurn = false;
                            owner.setNavigation(-1, 19, -1, false);
                        }
                    }
                    if (owner.cancelKey) {
                        owner.cancelKey = false;
                        owner.setNavigation(-1, 19, -1, false);
                        selectingFinal = false;
                        selectingCard = true;
                    }
                } else if (playerTurn) {
                    // Human's turn: marks seat 0, runs playTurn once, and while a hint is up waits
                    // for select or 45 frames, which end the turn unless canUndo keeps it open.
                    for (int i = 0; i < highlighted.length; i++) {
                        highlighted[i] = false;
                    }

                    highlighted[0] = true;
                    handsDealt = true;
                    turnTimer = 0;
                    if (gameMode == 11) {
                        tutorialStep = 0;
                    }
                    if (!movedThisTurn) {
                        playTurn();
                        movedThisTurn = true;
                    }
                    if (hintType > 0 && !paused) {
                        idleTicks++;
                        if (owner.selectKey || owner.selectKeyAlt || idleTicks >= 45) {
                            owner.selectKeyAlt = false;
                            owner.selectKey = false;
                            hintType = 0;
                            idleTicks = 0;
                            playerTurn = false;
                            turnTimer = 0;
                            if (canUndo) {
                                playerTurn = true;
                            }
                        }
                    } else {
                        // Up and down move the cursor through the hand, clamped to
                        // 0..columnSizes[0] - 1.
                        if (owner.upKey || owner.upKeyAlt) {
                            owner.upKeyAlt = false;
                            owner.upKey = false;
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 0;
                            }
                        }
                        if (owner.downKey || owner.downKeyAlt) {
                            owner.downKeyAlt = false;
                            owner.downKey = false;
                            selectedIndex++;
                            if (selectedIndex > columnSizes[0] - 1) {
                                selectedIndex = columnSizes[0] - 1;
                            }
                        }
                        if (hintType > 0 && (owner.selectKey || owner.selectKeyAlt)) {
                            owner.selectKeyAlt = false;
                            owner.selectKey = false;
                            hintType = 0;
                            playerTurn = false;
                            turnTimer = 0;
                            if (canUndo) {
                                playerTurn = true;
                            }
                        }
                        // Select plays the card under the cursor: 53..56 opens the value dialog
                        // through selectColumn, a card canPlaceCard accepts goes to the pile. Both
                        // start the state 115 animation with dialogCode as its card, and
                        // checkEmptyColumns may end the round at once. An unplayable card is
                        // ignored.
                        if ((owner.selectKey || owner.selectKeyAlt) && state != 115) {
                            owner.selectKeyAlt = false;
                            owner.selectKey = false;
                            if (canUndo) {
                                canUndo = false;
                            }
                            if (columns[0][selectedIndex] >= 53 && columns[0][selectedIndex] <= 56) {
                                owner.frameCounter = 0;
                                dialogCode = 53;
                                if (gameMode == 0) {
                                    owner.statsArray[13]++;
                                }
                                state = 115;
                                if (waste[0] > 41 && inDropMode && gameMode == 0) {
                                    bonusCount++;
                                    owner.statsArray[12]++;
                                }
                                selectColumn(0, selectedIndex);
                                checkEmptyColumns();
                            } else if (canPlaceCard(columns[0][selectedIndex])) {
                                owner.frameCounter = 0;
                                dialogCode = columns[0][selectedIndex];
                                state = 115;
                                if (waste[0] > 41 && inDropMode && gameMode == 0) {
                                    bonusCount++;
                                    owner.statsArray[12]++;
                                }
                                removeCard(0, selectedIndex);
                                checkEmptyColumns();
                            }
                        }
                        // Left passes: seat 0 takes any pending skips, or, while canTakeMany
                        // allows and the stock is not empty, draws hintCount cards (at least one)
                        // with the state 116 animation. Either way the penalties are cleared and
                        // the turn ends.
                        if (owner.leftKey || owner.leftKeyAlt) {
                            owner.leftKeyAlt = false;
                            owner.leftKey = false;
                            savedSizes[0] = columnSizes[0];
                            savedColumnSize = columnSizes[0];
                            if (canUndo) {
                                canUndo = false;
                            }
                            if (pendingStack > 0) {
                                hintType = 4;
                                hintCount = pendingStack;
                                idleTicks = 0;
                                columnTimers[0] = pendingStack;
                                pendingStack = 0;
                                inDropMode = false;
                                if (gameMode == 0 && columnTimers[0] > owner.statsArray[14]) {
                                    owner.statsArray[14] = columnTimers[0];
                                }
                                columnTimers[0]--;
                            } else if (canTakeMany > 0 && stock[0] != 0) {
                                owner.frameCounter = 0;
                                animDone = false;
                                state = 116;
                                if (hintCount > 0) {
                                    for (int i = 0; i < hintCount; i++) {
                                        collectCards(0, 1);
                                    }
                                } else {
                                    collectCards(0, 1);
                                }
                            }
                            pendingCount = 0;
                            inDropMode = false;
                            playerTurn = false;
                            turnTimer = 0;
                        }
                        if (owner.rightKey || owner.rightKeyAlt) {
                            owner.rightKeyAlt = false;
                            owner.rightKey = false;
                        }
                    }
                } else if (reversed) {
                    // Computer seats in reversed order on turnTimer, which only advances while no
                    // hint is up; with 4 seats, seat 3 acts at 60, seat 2 at 120, seat 1 at 180,
                    // and the human's turn returns at 210.
                    for (int i = 0; i < highlighted.length; i++) {
                        highlighted[i] = false;
                    }

                    if (hintType == 0) {
                        turnTimer++;
                    } else if (!paused) {
                        idleTicks++;
                    }
                    if (idleTicks >= 45) {
                        hintType = 0;
                        idleTicks = 0;
                    }
                    if ((owner.selectKey || owner.selectKeyAlt) && hintType > 0) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        hintType = 0;
                        idleTicks = 0;
                    }
                    // Tutorial mode 11. The decrement cancels this frame's tick, so the clock
                    // stands still until actionKey is seen. Each computer move resets
                    // tutorialStep, so the tutorial stops again before the next move.
                    if (gameMode == 11 && hintType == 0) {
                        if (tutorialStep != 1) {
                            turnTimer--;
                            owner.setNavigation(217, 19, -1, false);
                        }
                        if (owner.actionKey) {
                            owner.actionKey = false;
                            tutorialStep = 1;
                            owner.setNavigation(-1, 19, -1, false);
                        }
                    }
                    if (playerCount == 2) {
                        if (turnSkipped && turnTimer < 60) {
                            turnSkipped = false;
                        }
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[1] = true;
                        }
                        // The seat moves, an empty hand may end the round, and turnTimer is pushed
                        // two past the trigger so the move is not repeated; a played card's flight
                        // runs in state 124 or 125 before this branch runs again.
                        if (turnTimer == 60) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    if (playerCount == 3) {
                        if (turnSkipped) {
                            if (turnTimer < 60) {
                                turnTimer = 90;
                                turnSkipped = false;
                                if (columnTimers[2] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 60 && turnTimer < 120) {
                                turnSkipped = false;
                                playerTurn = true;
                                movedThisTurn = false;
                                if (columnTimers[0] > 0) {
                                    turnSkipped = true;
                                    playerTurn = false;
                                    movedThisTurn = true;
                                }
                            } else if (turnTimer > 120 && turnTimer < 180) {
                                turnTimer = 30;
                                turnSkipped = false;
                                if (columnTimers[1] > 0) {
                                    turnSkipped = true;
                                }
                            }
                        }
                        // Each seat is highlighted from a little before its move time until a
                        // little after it.
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[2] = true;
                        }
                        if (turnTimer == 60) {
                            autoMoveColumn(2);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 75 && turnTimer < 127) {
                            highlighted[1] = true;
                        }
                        if (turnTimer == 120) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    if (playerCount == 4) {
                        if (turnSkipped) {
                            if (turnTimer < 60) {
                                turnTimer = 150;
                                turnSkipped = false;
                                if (columnTimers[3] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 60 && turnTimer < 120) {
                                turnSkipped = false;
                                playerTurn = true;
                                movedThisTurn = false;
                                if (columnTimers[0] > 0) {
                                    turnSkipped = true;
                                    playerTurn = false;
                                    movedThisTurn = true;
                                }
                            } else if (turnTimer > 120 && turnTimer < 180) {
                                turnTimer = 30;
                                turnSkipped = false;
                                if (columnTimers[1] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 180 && turnTimer < 240) {
                                turnTimer = 90;
                                turnSkipped = false;
                                if (columnTimers[2] > 0) {
                                    turnSkipped = true;
                                }
                            }
                        }
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[3] = true;
                        }
                        if (turnTimer == 60) {
                            autoMoveColumn(3);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 75 && turnTimer < 127) {
                            highlighted[2] = true;
                        }
                        if (turnTimer == 120) {
                            autoMoveColumn(2);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 135 && turnTimer < 187) {
                            highlighted[1] = true;
                        }
                        if (turnTimer == 180) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    // Past the last seat's time the turn returns to seat 0, and one more full
                    // cycle is counted in roundCount.
                    if (playerCount == 4 && turnTimer >= 210 || playerCount == 3 && turnTimer >= 150 || playerCount == 2 && turnTimer >= 90) {
                        playerTurn = true;
                        movedThisTurn = false;
                        highlighted[0] = true;
                        highlighted[1] = false;
                        highlighted[2] = false;
                        highlighted[3] = false;
                        roundCount++;
                    }
                } else {
                    // Normal order: seat 1 at 60, seat 2 at 120, seat 3 at 180, and the human's
                    // turn comes back at 90, 150 or 210 for 2, 3 or 4 seats.
                    for (int i = 0; i < highlighted.length; i++) {
                        highlighted[i] = false;
                    }

                    if (hintType == 0) {
                        turnTimer++;
                    } else if (!paused) {
                        idleTicks++;
                    }
                    if (idleTicks >= 45) {
                        hintType = 0;
                        idleTicks = 0;
                    }
                    if ((owner.selectKey || owner.selectKeyAlt) && hintType > 0) {
                        owner.selectKeyAlt = false;
                        owner.selectKey = false;
                        hintType = 0;
                        idleTicks = 0;
                    }
                    // Same tutorial hold as in the reversed branch.
                    if (gameMode == 11 && hintType == 0) {
                        if (tutorialStep != 1) {
                            turnTimer--;
                            owner.setNavigation(217, 19, -1, false);
                        }
                        if (owner.actionKey) {
                            owner.actionKey = false;
                            tutorialStep = 1;
                            owner.setNavigation(-1, 19, -1, false);
                        }
                    }
                    if (playerCount == 2) {
                        if (turnSkipped && turnTimer < 60) {
                            turnSkipped = false;
                        }
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[1] = true;
                        }
                        if (turnTimer == 60) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    if (playerCount == 3) {
                        if (turnSkipped) {
                            if (turnTimer < 60) {
                                turnTimer = 90;
                                turnSkipped = false;
                                if (columnTimers[2] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 60 && turnTimer < 120) {
                                turnSkipped = false;
                                playerTurn = true;
                                movedThisTurn = false;
                                if (columnTimers[0] > 0) {
                                    turnSkipped = true;
                                    playerTurn = false;
                                    movedThisTurn = true;
                                }
                            } else if (turnTimer > 120 && turnTimer < 180) {
                                turnTimer = 30;
                                turnSkipped = false;
                                if (columnTimers[1] > 0) {
                                    turnSkipped = true;
                                }
                            }
                        }
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[1] = true;
                        }
                        if (turnTimer == 60) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 75 && turnTimer < 127) {
                            highlighted[2] = true;
                        }
                        if (turnTimer == 120) {
                            autoMoveColumn(2);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    if (playerCount == 4) {
                        if (turnSkipped) {
                            if (turnTimer < 60) {
                                turnTimer = 150;
                                turnSkipped = false;
                                if (columnTimers[3] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 60 && turnTimer < 120) {
                                turnSkipped = false;
                                playerTurn = true;
                                movedThisTurn = false;
                                if (columnTimers[0] > 0) {
                                    turnSkipped = true;
                                    playerTurn = false;
                                    movedThisTurn = true;
                                }
                            } else if (turnTimer > 120 && turnTimer < 180) {
                                turnTimer = 30;
                                turnSkipped = false;
                                if (columnTimers[1] > 0) {
                                    turnSkipped = true;
                                }
                            } else if (turnTimer > 180 && turnTimer < 240) {
                                turnTimer = 90;
                                turnSkipped = false;
                                if (columnTimers[2] > 0) {
                                    turnSkipped = true;
                                }
                            }
                        }
                        if (turnTimer > 15 && turnTimer < 67) {
                            highlighted[1] = true;
                        }
                        if (turnTimer == 60) {
                            autoMoveColumn(1);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 75 && turnTimer < 127) {
                            highlighted[2] = true;
                        }
                        if (turnTimer == 120) {
                            autoMoveColumn(2);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                        if (turnTimer > 135 && turnTimer < 187) {
                            highlighted[3] = true;
                        }
                        if (turnTimer == 180) {
                            autoMoveColumn(3);
                            checkEmptyColumns();
                            turnTimer++;
                            tutorialStep = 0;
                            turnTimer++;
                        }
                    }
                    if (playerCount == 4 && turnTimer >= 210 || playerCount == 3 && turnTimer >= 150 || playerCount == 2 && turnTimer >= 90) {
                        playerTurn = true;
                        movedThisTurn = false;
                        highlighted[0] = true;
                        highlighted[1] = false;
                        highlighted[2] = false;
                        highlighted[3] = false;
                        roundCount++;
                    }
                }
            } else if (owner.selectKey || owner.selectKeyAlt) {
                owner.selectKeyAlt = false;
                owner.selectKey = false;
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = false;
                }
            }
            // Cancel resets the owner's navigation bar.
            if (owner.cancelKey) {
                owner.setNavigation(-1, -1, -1, false);
            }
        }
        // Match won: the first select clears the achievement 1 announcement if there is one, the
        // next saves mode 0 statistics and leaves.
        if (state == 105) {
            if (achievements[1]) {
                if (owner.selectKey || owner.selectKeyAlt) {
                    owner.selectKeyAlt = false;
                    owner.selectKey = false;
                    achievements[1] = false;
                }
            } else if (owner.selectKey || owner.selectKeyAlt) {
                owner.selectKeyAlt = false;
                owner.selectKey = false;
                particlesShown = false;
                particles = null;
                if (gameMode == 0) {
                    saveStats();
                }
                releaseImages();
                owner.setState(8);
            }
        }
    }

    /**
     * Clears saved match progress (wins, seat count, label set back to -1 for a random pick) and
     * writes challenge flags, achievements and statistics to settings 20, 40 and 60 onward, then
     * saves.
     */
    private void saveStats()
    {
        for(int i = 0; i < 4; i++)
            wins[i] = 0;

        owner.setSetting(5, 0);
        owner.setSetting(12, 0);
        owner.setSetting(13, 0);
        owner.setSetting(14, 0);
        owner.setSetting(15, 0);
        owner.setSetting(16, 0);
        owner.setSetting(17, 0);
        owner.setSetting(18, -1);
        for(int j = 0; j < owner.challengesWon.length; j++)
            owner.setSetting(20 + j, owner.challengesWon[j]);

        for(int k = 0; k < owner.achievementsEarned.length; k++)
            owner.setSetting(40 + k, owner.achievementsEarned[k]);

        for(int l = 0; l < owner.statsArray.length; l++)
            owner.setSetting(60 + l, owner.statsArray[l]);

        owner.saveSettings();
    }

    /**
     * Draws the current state: 109 the intro, 11, 105, 106, 110, 115, 116, 124 and 125 the table
     * with overlays, 111 a text panel.
     */
    public void render(Graphics g) {
        if (state == 109) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            owner.drawBackground(g, "");
            owner.drawFrame(g, frame1Image, screenWidth, screenHeight);
            owner.setNavigation(172, -1, -1, false);
            if (340 > owner.frameCounter) {
                // Dealt cards cycle through the slots, each showing a strip row derived from its
                // index.
                for (int i = 0; i < visibleCount; i++) {
                    drawImageStrip(g, cardSheet, slotImage, slotPositions[i % playerCount][0], slotPositions[i % playerCount][1], ((playerCount & 1) == 0 ? i % 3 : i & 3) & 3, 4, false);
                }

                // Sway phase: three card strips and the backdrop split into two halves, clipped
                // apart by swayX.
                if (owner.frameCounter < 250) {
                    drawImageStrip(g, cardSheet, slotImage, (screenWidth - (backdropImage.getWidth() >> 1) >> 1) - (backdropImage.getWidth() >> 2) + (backdropImage.getWidth() >> 4)
                            + 1 + swayX, (screenHeight - backdropImage.getHeight() >> 1) + 1, 0, 4, false);
                    drawImageStrip(g, cardSheet, slotImage, (screenWidth - (backdropImage.getWidth() >> 1) >> 1) - swayX, (screenHeight - backdropImage.getHeight() >> 1) + 1, 0,
                            4, false);
                    drawImageStrip(g, cardSheet, slotImage, (screenWidth - (backdropImage.getWidth() >> 1) >> 1) - swayWidth, (screenHeight - backdropImage.getHeight() >> 1) + 1, 0,
                            4, false);
                    g.setClip((screenWidth - (backdropImage.getWidth() >> 1) >> 1) - swayX, 0, backdropImage.getWidth() >> 1, screenHeight);
                    int leftX = (screenWidth - (backdropImage.getWidth() >> 1) >> 1) - swayX;
                    int leftY = screenHeight - backdropImage.getHeight() >> 1;
                    g.drawImage(backdropImage, leftX, leftY, Graphics.TOP | Graphics.LEFT);
                    g.setClip((screenWidth - (backdropImage.getWidth() >> 1) >> 1) + swayX, 0, backdropImage.getWidth() >> 1, screenHeight);
                    int rightX = (screenWidth - (backdropImage.getWidth() >> 1) >> 1) - (backdropImage.getWidth() >> 1) + swayX;
                    int rightY = screenHeight - backdropImage.getHeight() >> 1;
                    g.drawImage(backdropImage, rightX, rightY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Deal phase: the deck at the origin, the flying card and the dealing hand.
                    if (owner.frameCounter < 272) {
                        drawImageStrip(g, cardSheet, slotImage, (screenWidth >> 1) - cardSheet.getWidth() + (cardSheet.getWidth() >> 2) >> 1,
                                screenHeight + (screenHeight >> 1) - (cardSheet.getHeight() >> 2) - (cardSheet.getHeight() >> 2 >> 2)
                                - (cardSheet.getHeight() >> 2 >> 3) >> 1, 0, 4, false);
                    }
                    // Between counter 254 and 261 the flying card moves frameCount steps from the
                    // origin toward the slot of card dealtCards.
                    if (owner.frameCounter > 253 && owner.frameCounter < 262) {
                        drawImageStrip(g, cardSheet, slotImage, ((screenWidth >> 1) - cardSheet.getWidth() + (cardSheet.getWidth() >> 2) >> 1) + offsetsX[dealtCards % playerCount] * frameCount,
                                (screenHeight + (screenHeight >> 1) - (cardSheet.getHeight() >> 2) - (cardSheet.getHeight() >> 2 >> 2)
                                - (cardSheet.getHeight() >> 2 >> 3) >> 1) + offsetsY[dealtCards % playerCount] * frameCount, (owner.frameCounter >> 1) % 4, 4,
                                false);
                    }
                    if (owner.frameCounter < 272) {
                        g.setClip((screenWidth >> 1) - dealHandImage.getWidth() / 5 >> 1,
                                screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1, dealHandImage.getWidth() / 5, dealHandImage.getHeight());
                        int handX = (screenWidth >> 1) - dealHandImage.getWidth() / 5 >> 1;
                        int handY = screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1;
                        g.drawImage(dealHandImage, handX, handY, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(screenWidth - dealHandImage.getWidth() / 5 >> 1, screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1,
                            dealHandImage.getWidth() / 5, dealHandImage.getHeight());
                    // The dealing hand shows cells 1, 2, 3 and 4 of its strip while the counter is
                    // below 253, 256, 259 and 271.
                    if (owner.frameCounter < 253) {
                        int handX = (screenWidth - dealHandImage.getWidth() / 5 >> 1) - dealHandImage.getWidth() / 5;
                        int handY = screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1;
                        g.drawImage(dealHandImage, handX, handY, Graphics.TOP | Graphics.LEFT);
                    } else if (owner.frameCounter < 256) {
                        int handX = (screenWidth - dealHandImage.getWidth() / 5 >> 1) - 2 * (dealHandImage.getWidth() / 5) + 1;
                        int handY = (screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1) + (cardSheet.getHeight() >> 2 >> 4)
                                + (cardSheet.getHeight() >> 2 >> 5);
                        g.drawImage(dealHandImage, handX, handY, Graphics.TOP | Graphics.LEFT);
                    } else if (owner.frameCounter < 259) {
                        int handX = (screenWidth - dealHandImage.getWidth() / 5 >> 1) - 3 * (dealHandImage.getWidth() / 5) + 1;
                        int handY = (screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1) + (cardSheet.getHeight() >> 2 >> 4)
                                + (cardSheet.getHeight() >> 2 >> 5);
                        g.drawImage(dealHandImage, handX, handY, Graphics.TOP | Graphics.LEFT);
                    } else if (owner.frameCounter < 271) {
                        int handX = (screenWidth - dealHandImage.getWidth() / 5 >> 1) - 4 * (dealHandImage.getWidth() / 5) + 1;
                        int handY = (screenHeight + (screenHeight >> 1) - dealHandImage.getHeight() >> 1) + (cardSheet.getHeight() >> 2 >> 4)
                                + (cardSheet.getHeight() >> 2 >> 5);
                        g.drawImage(dealHandImage, handX, handY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (state == 11 || state == 115 || state == 116 || state == 110 || state == 105 || state == 106 || state == 124 || state == 125) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            owner.drawBackground(g, "");
            int labelColor = 16;
            owner.drawFrame(g, frame1Image, screenWidth, screenHeight);
            // Opponents: with 2 seats, seat 1 across the top; with 3, seat 1 left and seat 2
            // right; with 4, seat 1 left, 2 top, 3 right. The tutorial shows them face up, and in
            // state 125 saved sizes hide cards still in flight.
            if (playerCount == 2) {
                if (gameMode == 11) {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, 10, 0, screenWidth - screenWidth / 10, owner.frameCounter, true,
                            state == 125 ? savedSizes[1] : columnSizes[1], true, true, false, columns[1]);
                } else {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, 5, 0, screenWidth - screenWidth / 10, owner.frameCounter, true,
                            state == 125 ? savedSizes[1] : columnSizes[1], false, true, false, columns[1]);
                }
                // A marker glyph and style index 20 instead of 16 show the seat whose move is
                // near.
                if (highlighted[1]) {
                    labelColor += 4;
                    owner.drawText(g, "}", screenWidth - owner.measureText("}", 0, false) >> 1,
                            10 + slotImage.getHeight() - (owner.charCellHeight >> 2), 1, labelColor, 0, 0);
                }
                owner.drawText(g, labels[0], screenWidth - owner.measureText(labels[0], 0, false) >> 1, 10 + slotImage.getHeight() + owner.charCellHeight,
                        0, labelColor, 0, 0);
            } else if (playerCount == 3) {
                if (gameMode == 11) {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, 0, screenHeight >> 1, screenHeight >> 1, screenWidth >> 1, owner.frameCounter, true,
                            state == 125 ? savedSizes[1] : columnSizes[1], true, false, false, columns[1]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth - cardSheet.getWidth(), screenHeight >> 1, screenHeight >> 1, screenWidth >> 1, owner.frameCounter, true,
                            state == 125 ? savedSizes[2] : columnSizes[2], true, false, false, columns[2]);
                } else {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, 0, screenHeight >> 1, screenHeight >> 1, 0, owner.frameCounter, true, state == 125 ? savedSizes[1] : columnSizes[1],
                            false, false, false, columns[1]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth - cardSheet.getWidth(), screenHeight >> 1, screenHeight >> 1, 0, owner.frameCounter, true,
                            state == 125 ? savedSizes[2] : columnSizes[2], false, false, false, columns[2]);
                }
                if (highlighted[1]) {
                    labelColor += 4;
                    owner.drawText(g, "}",
                            cardSheet.getWidth() - cardSheet.getWidth() / 5 + (owner.measureText(labels[0], 0, false) >> 1)
                            - (owner.measureText("}", 0, false) >> 1), (screenHeight >> 1) - owner.charCellHeight - (owner.charCellHeight >> 2), 0,
                            labelColor, 0, 0);
                }
                owner.drawText(g, labels[0], cardSheet.getWidth() - cardSheet.getWidth() / 5, screenHeight >> 1, 0, labelColor, 0, 0);
                int secondColor = 16;
                if (highlighted[2]) {
                    secondColor += 4;
                    owner.drawText(g, "}",
                            screenWidth - cardSheet.getWidth() + cardSheet.getWidth() / 5 - (owner.measureText(labels[1], 0, false) >> 1)
                            - (owner.measureText("}", 0, false) >> 1), (screenHeight >> 1) - owner.charCellHeight - (owner.charCellHeight >> 2), 0,
                            secondColor, 0, 0);
                }
                owner.drawText(g, labels[1], screenWidth - cardSheet.getWidth() + cardSheet.getWidth() / 5 - owner.measureText(labels[1], 0, false),
                        screenHeight >> 1, 0, secondColor, 0, 0);
            } else if (playerCount == 4) {
                if (gameMode == 11) {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, 10, 0, screenWidth - screenWidth / 10, owner.frameCounter, true,
                            state == 125 ? savedSizes[2] : columnSizes[2], true, true, false, columns[2]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, 0, screenHeight >> 1, screenHeight >> 1, screenWidth >> 1, owner.frameCounter, true,
                            state == 125 ? savedSizes[1] : columnSizes[1], true, false, false, columns[1]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth - cardSheet.getWidth(), screenHeight >> 1, screenHeight >> 1, screenWidth >> 1, owner.frameCounter, true,
                            state == 125 ? savedSizes[3] : columnSizes[3], true, false, false, columns[3]);
                } else {
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, 5, 0, screenWidth - screenWidth / 10, owner.frameCounter, true,
                            state == 125 ? savedSizes[2] : columnSizes[2], false, true, false, columns[2]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, 0, screenHeight >> 1, screenHeight >> 1, 0, owner.frameCounter, true, state == 125 ? savedSizes[1] : columnSizes[1],
                            false, false, false, columns[1]);
                    drawColumnCards(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth - cardSheet.getWidth(), screenHeight >> 1, screenHeight >> 1, 0, owner.frameCounter, true,
                            state == 125 ? savedSizes[3] : columnSizes[3], false, false, false, columns[3]);
                }
                if (highlighted[1]) {
                    labelColor += 4;
                    owner.drawText(g, "}",
                            cardSheet.getWidth() - cardSheet.getWidth() / 5 + (owner.measureText(labels[0], 0, false) >> 1)
                            - (owner.measureText("}", 0, false) >> 1), (screenHeight >> 1) - owner.charCellHeight - (owner.charCellHeight >> 2), 1,
                            labelColor, 0, 0);
                }
                owner.drawText(g, labels[0], cardSheet.getWidth() - cardSheet.getWidth() / 5, screenHeight >> 1, 0, labelColor, 0, 0);
                int secondColor = 16;
                if (highlighted[2]) {
                    secondColor += 4;
                    owner.drawText(g, "}", screenWidth - owner.measureText("}", 1, false) >> 1,
                            10 + slotImage.getHeight() - (owner.charCellHeight >> 2), 1, secondColor, 0, 0);
                }
                owner.drawText(g, labels[1], screenWidth - owner.measureText(labels[1], 0, false) >> 1, 10 + slotImage.getHeight() + owner.charCellHeight,
                        0, secondColor, 0, 0);
                int thirdColor = 16;
                if (highlighted[3]) {
                    thirdColor += 4;
                    owner.drawText(g, "}",
                            screenWidth - cardSheet.getWidth() + cardSheet.getWidth() / 5 - (owner.measureText(labels[2], 0, false) >> 1)
                            - (owner.measureText("}", 0, false) >> 1), (screenHeight >> 1) - owner.charCellHeight - (owner.charCellHeight >> 2), 1,
                            thirdColor, 0, 0);
                }
                owner.drawText(g, labels[2], screenWidth - cardSheet.getWidth() + cardSheet.getWidth() / 5 - owner.measureText(labels[2], 0, false),
                        screenHeight >> 1, 0, thirdColor, 0, 0);
            }
            // The stock is drawn only while it holds a card.
            if (stock[0] != 0) {
                drawImageStrip(g, cardSheet, slotImage, dealX, dealY, 2, 4, false);
            }
            // While the played card is still flying (state 124, or state 115 before tick 24) the
            // pile shows the entry under it, waste[1].
            if (state == 115 && owner.frameCounter / 12 < 2 || state == 124) {
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, pileX, pileY, waste[1]);
            } else {
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, pileX, pileY, waste[0]);
            }
            if (state == 124) {
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, targetX, targetY, movingCard);
            }
            if (state == 125) {
                drawImageStrip(g, cardSheet, slotImage, targetX, targetY, 2, 4, false);
            }
            int nameColor = 16;
            // The human's name gets the marker and raised style during their turn.
            if (playerTurn) {
                nameColor += 4;
                owner.drawText(g, "}", screenWidth - owner.measureText("}", 0, false) >> 1,
                        screenHeight - 10 - (slotImage.getHeight() << 1) - owner.charCellHeight - 2, 1, nameColor, 0, 0);
            }
            owner.drawText(g, owner.nameString, screenWidth - owner.measureText(owner.nameString, 0, false) >> 1,
                    screenHeight - 10 - (slotImage.getHeight() << 1), 0, nameColor, 0, 0);
            // Margin below the human's hand, smaller on short screens.
            int bottomMargin = 13;
            if (screenHeight < 150) {
                bottomMargin = 8;
            }
            // During the play and draw animations the hand is drawn without lift or pointer, and
            // the animation's return value sets animDone for updateFrame; the draw uses
            // savedSizes[0], so new cards appear only when it ends.
            if (state == 115 && !animDone) {
                int unusedSpacing = 10;
                int unusedShift = -16;
                drawColumnFan(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, screenHeight - bottomMargin - (cardSheet.getHeight() >> 2), columnSizes[0], selectedIndex, pileImage, false, columns[0], false);
                animDone = drawCardAnimation(g, screenWidth >> 1, pileX, screenHeight, pileY, dialogCode, owner.frameCounter, phImage, phtImage, slotImage, fgSprite, pcImage, nrImage);
            } else if (state == 116 && !animDone) {
                drawColumnFan(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, screenHeight - bottomMargin - (cardSheet.getHeight() >> 2), savedSizes[0], selectedIndex, pileImage, false, columns[0], false);
                animDone = drawCardSpread(g, screenWidth >> 1, dealX, screenHeight, dealY, dialogCode, owner.frameCounter, phImage, phtImage, slotImage, fgSprite, nrImage);
            } else {
                drawColumnFan(g, cardSheet, slotImage, fgSprite, pcImage, nrImage, screenWidth >> 1, screenHeight - bottomMargin - (cardSheet.getHeight() >> 2), columnSizes[0], selectedIndex, pileImage, playerTurn, columns[0], playerTurn);
            }
            if (particlesShown && particles != null) {
                particles.renderAndStep(g, true);
            }
            // After a computer move the hint reads seat name, string 179 + hintType and, for draws
            // and skips, the count; on the human's turn it uses string 184 or 185 and the count.
            if (hintType > 0 && !paused) {
                String s = "";
                String s1;
                if (!playerTurn && turnTimer >= 60) {
                    s1 = (new StringBuffer()).append("").append(hintLabel).append(" ").append(owner.getString(179 + hintType))
                            .append(" ").toString();
                    if (hintPlural) {
                        s1 = (new StringBuffer()).append(s1).append("").append(owner.getString(213)).toString();
                    }
                    if (hintType == 1 || hintType == 4) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(hintCount).toString();
                    }
                } else {
                    if (hintType == 1) {
                        s = (new StringBuffer()).append(s).append(owner.getString(184)).append(" ").toString();
                    } else if (hintType == 4) {
                        s = (new StringBuffer()).append(s).append(owner.getString(185)).append(" ").toString();
                    }
                    if (hintPlural) {
                        s = (new StringBuffer()).append(s).append("").append(owner.getString(213)).toString();
                    }
                    s1 = (new StringBuffer()).append(s).append(" ").append(hintCount).toString();
                }
                // A word chosen by count follows: one form for 1, one for 2..4, one for 5 and up,
                // with separate strings for draws and skips.
                if (hintType == 1) {
                    if (hintCount == 1) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(199)).toString();
                    } else if (hintCount >= 2 && hintCount <= 4) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(205)).toString();
                    } else if (hintCount >= 5) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(206)).toString();
                    }
                }
                if (hintType == 4) {
                    if (hintCount == 1) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(207)).toString();
                    } else if (hintCount >= 2 && hintCount <= 4) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(208)).toString();
                    } else if (hintCount >= 5) {
                        s1 = (new StringBuffer()).append(s1).append(" ").append(owner.getString(209)).toString();
                    }
                }
                if (hintType == 2) {
                    s1 = (new StringBuffer()).append(s1).append(14 - suitIndex).append(".").toString();
                }
                if (hintType == 3) {
                    s1 = (new StringBuffer()).append(s1).append(owner.getString(186 + suitIndex)).append(".").toString();
                }
                owner.drawWrappedText(g, frameImage, s1, screenWidth - screenWidth / 10);
            }
            // Each pending achievement i adds string 88 + 2i, moved on by 9 once past 99; i = 6
            // gives 100 + 9 = 109.
            if (!paused && (achievements[2] || achievements[3] || achievements[4] || achievements[6] || achievements[7] || achievements[8] || achievements[9])) {
                showAchievement = true;
                String s = (new StringBuffer()).append("").append("").append(owner.getString(173)).append(" ").toString();
                for (int i = 0; i < achievements.length; i++) {
                    if (achievements[i]) {
                        int textId = 88 + 2 * i;
                        if (textId > 99) {
                            textId += 9;
                        }
                        s = (new StringBuffer()).append(s).append(owner.getString(textId)).append("").toString();
                    }
                }

                owner.drawWrappedText(g, frameImage, s, screenWidth - screenWidth / 10);
            } else {
                showAchievement = false;
            }
            // Suit dialog: choice 0 previews value 60 and choices 1..3 values 57..59, which
            // drawCard shows as suit rows 3, 0, 1 and 2, the rows that cards with card & 3 equal
            // to the choice carry.
            if (selectingSuit) {
                owner.tileImageColumn(g, frameImage, screenWidth - screenWidth / 10 + 4, slotImage.getWidth() * 3);
                drawWrappedText(g, owner.getString(175), screenWidth - screenWidth / 9, (screenHeight - slotImage.getHeight() >> 1) - (slotImage.getHeight() >> 1));
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, screenWidth - slotImage.getWidth() >> 1, screenHeight - slotImage.getHeight() >> 1, suitChoice == 0 ? 60 : 56 + suitChoice);
                if (suitChoice > 0) {
                    owner.drawText(g, "<", (screenWidth >> 1) - slotImage.getWidth() - owner.measureText("<", 1, true), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
                if (suitChoice < 3) {
                    owner.drawText(g, ">", (screenWidth >> 1) + slotImage.getWidth(), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
            }
            // Row dialog previews 61 + rowChoice, the rank row of the group the choice locks to.
            if (selectingRow) {
                owner.tileImageColumn(g, frameImage, screenWidth - screenWidth / 10, slotImage.getWidth() * 3);
                drawWrappedText(g, owner.getString(176), screenWidth - screenWidth / 9, (screenHeight - slotImage.getHeight() >> 1) - (slotImage.getHeight() >> 1));
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, screenWidth - slotImage.getWidth() >> 1, screenHeight - slotImage.getHeight() >> 1, 61 + rowChoice);
                if (rowChoice > 0) {
                    owner.drawText(g, "<", (screenWidth >> 1) - slotImage.getWidth() - owner.measureText("<", 1, true), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
                if (rowChoice < 5) {
                    owner.drawText(g, ">", (screenWidth >> 1) + slotImage.getWidth(), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
            }
            if (selectingCard) {
                owner.tileImageColumn(g, frameImage, screenWidth - screenWidth / 10, slotImage.getWidth() * 3);
                drawWrappedText(g, owner.getString(175), screenWidth - screenWidth / 9, (screenHeight - slotImage.getHeight() >> 1) - (slotImage.getHeight() >> 1));
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, screenWidth - slotImage.getWidth() >> 1, screenHeight - slotImage.getHeight() >> 1, cardChoice == 0 ? 60 : 56 + cardChoice);
                if (cardChoice > 0) {
                    owner.drawText(g, "<", (screenWidth >> 1) - slotImage.getWidth() - owner.measureText("<", 1, true), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
                if (cardChoice < 3) {
                    owner.drawText(g, ">", (screenWidth >> 1) + slotImage.getWidth(), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
            }
            // The preview uses the same formula as the selection in updateFrame, so it shows the
            // value that would be played.
            if (selectingFinal) {
                owner.tileImageColumn(g, frameImage, screenWidth - screenWidth / 10, slotImage.getWidth() * 3);
                drawWrappedText(g, owner.getString(176), screenWidth - screenWidth / 9, (screenHeight - slotImage.getHeight() >> 1) - (slotImage.getHeight() >> 1));
                drawCard(g, slotImage, fgSprite, pcImage, nrImage, screenWidth - slotImage.getWidth() >> 1, screenHeight - slotImage.getHeight() >> 1,
                        cardChoice == 0 ? 52 - (dialogSlot - 2) * 4 : 48 + cardChoice - (dialogSlot - 2) * 4);
                if (dialogSlot > 2) {
                    owner.drawText(g, "<", (screenWidth >> 1) - slotImage.getWidth() - owner.measureText("<", 1, true), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
                if (dialogSlot < 14) {
                    owner.drawText(g, ">", (screenWidth >> 1) + slotImage.getWidth(), (screenHeight >> 1) - slotImage.getHeight() / 6, 1, 0, 0, 0);
                }
            }
            // Round-end text appears only when no hint, popup or dialog is up: the winner line,
            // achievements 0 and 5, or wins per seat; each panel ends with string 197.
            if (state == 110 && hintType == 0 && !showAchievement && !selectingFinal && !selectingCard && !selectingRow && !selectingSuit && !paused) {
                String s1;
                if (messageShown) {
                    if (messageColumn == 0) {
                        s1 = (new StringBuffer()).append(owner.getString(190)).append(" \\N ").toString();
                    } else {
                        s1 = (new StringBuffer()).append(owner.getString(191)).append(" ")
                                .append(labels[messageColumn - 1]).append(". \\N ").toString();
                    }
                } else if (!achievements[5] && !achievements[0]) {
                    s1 = (new StringBuffer()).append(owner.getString(165)).append("\\N \\N ")
                            .append(owner.nameString).append(" : ").append(wins[0]).append("\\N").append(labels[0]).append(" : ")
                            .append(wins[1]).append("\\N ").toString();
                    if (playerCount == 3) {
                        s1 = (new StringBuffer()).append(s1).append(labels[1]).append(" : ").append(wins[2]).append("\\N ").toString();
                    }
                    if (playerCount == 4) {
                        s1 = (new StringBuffer()).append(s1).append(labels[1]).append(" : ").append(wins[2]).append("\\N")
                                .append(labels[2]).append(" : ").append(wins[3]).append("\\N ").toString();
                    }
                } else {
                    s1 = (new StringBuffer()).append(owner.getString(173)).append(" \\N ").toString();
                    if (achievements[0]) {
                        s1 = (new StringBuffer()).append(s1).append(owner.getString(88)).append("\\N ").toString();
                    }
                    if (achievements[5]) {
                        s1 = (new StringBuffer()).append(s1).append(owner.getString(98)).append(" \\N ").toString();
                    }
                    owner.drawWrappedText(g, frameImage, s1, screenWidth - screenWidth / 10);
                }
                String s2 = (new StringBuffer()).append(s1).append(" \\N ").append(owner.getString(197)).append("").toString();
                owner.drawWrappedText(g, frameImage, s2, screenWidth - screenWidth / 10);
            }
            // Match won panel: achievement 1 announcement or the win text, then string 197.
            if (state == 105 && hintType == 0 && !showAchievement && !selectingFinal && !selectingCard && !selectingRow && !selectingSuit) {
                String s1;
                if (achievements[1]) {
                    String header = (new StringBuffer()).append(owner.getString(173)).append("\\N").toString();
                    s1 = (new StringBuffer()).append(header).append(owner.getString(90)).append("\\N").toString();
                } else {
                    s1 = (new StringBuffer()).append(owner.getString(168)).append("\\N").toString();
                }
                String s2 = (new StringBuffer()).append(s1).append(" \\N ").append(owner.getString(197)).append(" \\N ").toString();
                owner.drawWrappedText(g, frameImage, s2, screenWidth - screenWidth / 10);
            }
            if (state == 106 && !selectingFinal && !selectingCard && !selectingRow && !selectingSuit) {
                String s = (new StringBuffer()).append("").append(owner.getString(169)).append("\\N ").toString();
                String s1 = (new StringBuffer()).append(s).append(" \\N ").append(owner.getString(197)).append("").toString();
                owner.drawWrappedText(g, frameImage, s1, screenWidth - screenWidth / 10);
            }
        } else if (state == 111) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            owner.drawBackground(g, "");
            owner.drawFrame(g, frame1Image, screenWidth, screenHeight);
            String s1;
            if (won) {
                s1 = (new StringBuffer()).append("").append(owner.getString(170)).append("\\N").toString();
            } else {
                s1 = (new StringBuffer()).append("").append(owner.getString(171)).append("\\N").toString();
            }
            // The challenge's own text is string 58 + 2 * (gameMode - 21); mode 24 uses 64.
            String s2 = (new StringBuffer()).append(s1).append(owner.getString(58 + 2 * (gameMode - 21))).append("\\N").toString();
            String s3 = (new StringBuffer()).append(s2).append(" \\N ").append(owner.getString(197)).append("").toString();
            owner.drawWrappedText(g, frameImage, s3, screenWidth - screenWidth / 10);
        }
    }
}
