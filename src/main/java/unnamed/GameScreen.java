/*
 * Runs the menu side of a game on a Java ME screen as a state machine. The integer state picks
 * what updateFrame handles each frame and what paintScreen draws, and setState does each state's
 * loading and menu building on entry, optionally through a short transition state. Text comes from
 * two bitmap fonts, whose glyph positions and widths loadFonts derives from table resources, and
 * from a numbered string table with packed styles; drawing, measuring, wrapping and clipping all
 * read the same width tables, so layout matches what is drawn. Menus share one list state that
 * setMenuItems builds, moveSelection moves from the inherited key flags and drawMenu paints, with
 * menuActions mapping rows to actions that are mostly state numbers. Progress, options and the
 * player name are copied between fields and numbered setting slots, and a SolitaireCanvas takes
 * over updating and drawing in state 11.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import platform.AppState;

/**
 * The key flags (upKey, selectKey, cancelKey, actionKey and their Alt forms), the screen size,
 * state and transitionDone are inherited fields that this class reads and writes. Each handler
 * clears the flags it consumes, so one press acts once.
 */
public class GameScreen extends BaseCanvas
{
    public boolean initialized = false;

    /**
     * Set by begin when the license check returns 0. While it is true, the waiting state 48 moves
     * on to the image screen, state 4, on the next frame.
     */
    public boolean trialExpired = false;

    /**
     * Filled when the player quits a match from the pause menu (action 44), just before the score
     * task is scheduled. percentScore is 100*wins[0]/3, totalScore is 1000*wins[0] minus 100 times
     * the other three players' wins, and starCount is wins[0]. With wins {2,1,0,1} that gives 66,
     * 1800 and 2.
     */
    public int percentScore;
    public int totalScore;
    public int starCount;

    /**
     * Loaded only on entering state 5, with load errors ignored, so it may stay null.
     * drawBackground draws it near the top only in states 11 and 19.
     */
    private Image splashImage;

    /**
     * Music plays only while soundOn is true and soundMode is 1. soundMode is stored in setting 3,
     * which the sound prompt state 6 reads back, writing 1 when the stored value is 0.
     */
    public boolean soundOn;
    public int soundMode;
    /**
     * Index into clips of the clip now playing, or -1 when none. playMusic and stopMusic keep it
     * in step, so playMusic skips a restart when asked for the clip already playing.
     */
    public int musicIndex;
    /**
     * Four players filled in loading step 5. playMusic loops indexes 0 and 3 and plays the others
     * once.
     */
    private MidiPlayer clips[];
    private SoundClip sound;
    /**
     * State to enter after the short transition state 7. setState stores it when pendingTransition
     * diverts a call, and updateFrame passes it back to setState once frameCounter exceeds 4.
     */
    private int returnState;
    /**
     * One-shot flag: the next setState call consumes it, shows state 7 instead of the requested
     * state and keeps the request in returnState.
     */
    private boolean pendingTransition;
    private Image fontImage;
    private Image fontImageBold;
    /**
     * Advance width in pixels of each character code (code & 255) in the main font. Codes not
     * listed in the font resource stay 0, and the space gets fontSpacing.
     */
    private byte charWidths[];
    /**
     * Left edge of each glyph's cell inside the main font image; drawText shifts the whole image
     * left by this amount so the glyph lands at the pen.
     */
    private short charOffsetX[];
    /**
     * Width of one glyph column in the font image, and the clip width for each drawn glyph.
     */
    private byte charCellWidth;
    private short charOffsetXAlt[];
    private byte charCellWidthAlt;
    /**
     * Advance used for the space character in the main font; it is the first byte of the font
     * resource.
     */
    private byte fontSpacing;
    /**
     * Height of a main-font glyph cell. It is also the unit for most vertical layout on the menu
     * screens.
     */
    public byte charCellHeight;
    /**
     * Top of each glyph's cell in the font image. The space gets 8000, which places the image far
     * above the clip for any font image shorter than that, so no pixels show.
     */
    private short charOffsetY[];
    /**
     * Second font, used whenever a font mode of 4 or less is passed to drawText. Its tables below
     * mirror the main font's.
     */
    private Image fontImageAlt;
    private Image fontImageAltBold;
    private byte charWidthsAlt[];
    private short charOffsetYAlt[];
    private byte fontSpacingAlt;
    public byte charCellHeightAlt;
    /**
     * Text table indexed by string id, filled by loadStrings from the T_EN resource. Ids the
     * resource never lists stay null.
     */
    private String strings[];
    /**
     * Packed style per string id: bits 0-1 hold the alignment, bits 2-7 the font mode and bits 8
     * and up the letter spacing. For example, 0x209 decodes to alignment 1 (centered), font mode 8
     * and spacing 2.
     */
    private int stringStyles[];
    /**
     * Reader for the string resource, kept in the field after loadStrings. A false setupArrays
     * argument drops the old reference before reopening.
     */
    private ResourceReader stringsReader;
    private Image titleImage;
    private Image backgroundTile;
    private Image panelImage;
    private Image logoImage;
    private Image menuImageTop;
    private Image menuImageBottom;
    private Image frameImage;
    /**
     * Read as ints from the C resource in loading step 3. drawBackground passes backColor to
     * setColor, and the label bar paints with accentColor.
     */
    public int backColor;
    private int secondaryColor;
    private int accentColor;
    private int lineCount;
    /**
     * Counts updateFrame calls; it does not advance in state 19. setState resets it except on
     * entering states 11 and 19, so the game and the pause menu keep one running count. Blinking
     * tests (frameCounter & 7) > 3, which is true on frames 4-7 of every 8; timeouts compare it
     * with fixed counts.
     */
    public int frameCounter;
    /**
     * Stage of the state 1 loader, 0 to 12. setState resets it to 0, and paintScreen derives the
     * progress bar from it.
     */
    private int loadStep;
    /**
     * Height of the bottom label bar and a general margin. Loading step 3 fixes it at 22 and
     * marginX at 16; state 6 recomputes marginX from the row frame image.
     */
    private int marginSmall;
    private int marginX;
    /**
     * Soft key texts drawn along the bottom bar by paintScreen when hasLabels is true.
     * setNavigation and showFrame fill them.
     */
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean hasLabels;
    private int pendingSelection;
    private boolean unusedFlag;
    private String[] menuItems;
    /**
     * Action number per menu row, parallel to the list items. updateFrame switches on
     * menuActions[selectedRow], and most actions are also state numbers passed to setState.
     * Loading step 3 allocates 16 slots, and each setState rewrites only the slots the new menu
     * uses.
     */
    private int[] menuActions;
    /**
     * Row to select when a list is built. Before a menu is built it may hold a state number
     * instead, which selectAction turns into the row whose action matches, e.g. 13 after leaving
     * the help screen.
     */
    private int selectedIndex;

    private boolean menuRefresh;

    /**
     * Scrolling text helper. It is first created on entering state 6 and then reused by every text
     * screen and by showFrame.
     */
    private ScrollingText textPainter;

    /**
     * String ids from the last setNavigation call, -1 for none. The confirmation state 30 replays
     * them when it returns to the screen below without rebuilding it.
     */
    private int leftTarget;
    private int rightTarget;
    private int centerTarget;
    private boolean keepMenu;
    /**
     * Set by showFrame for the confirmation state 30. backAction is the state entered on the
     * action key, backState the one returned to on cancel (-1 disables cancel), and exitOnBack
     * chooses a full setState over a direct return.
     */
    private int backAction;
    private int backState;
    private boolean exitOnBack;
    private boolean flagC3;
    /**
     * When true, paintScreen paints the filled bar, the panel image and the frame border behind
     * the labels. setNavigation copies its keepMenu argument here.
     */
    private boolean bottomBarFlag;
    /**
     * Game canvas created on the first entry to state 11 and reused for later games. It updates
     * and paints in state 11, and paints under the pause menu in state 19.
     */
    SolitaireCanvas match;
    /**
     * Set by setNextState to 6000 plus randomInt(1000).
     */
    private int bonusCounter;
    private String pendingName;

    private AnimatedSprite sprite;

    /**
     * Top of the content area below the title bands. Entering state 1 computes it from the two
     * band images, or sets 40 when either is missing; menus and text boxes are laid out from it.
     */
    private int contentTop;

    MIDlet midlet;

    /**
     * Player count choices. The count passed to the game is playerCountIndex + 2, so the default
     * index 1 means 3 players.
     */
    private String[] playerCountLabels = {
        "2", "3", "4"
    };
    private int playerCountIndex = 1;
    /**
     * Rule presets, filled from strings on entering state 35. Index 3 lists the individual
     * options, and it can be chosen only when achievementsEarned[0] is 1.
     */
    private String[] ruleSetLabels = {
        "", "", "", ""
    };
    private int ruleSetIndex = 0;
    private String[] labelsB = {
        "", ""
    };
    private int indexB = 0;
    /**
     * Each pair below is a label array for an option and the index of its current choice. State 35
     * fills the labels and cycles the indexes, and state 11 passes the indexes to the game.
     */
    private String[] freeCardLabels = {
        "", ""
    };
    private int freeCardIndex = 1;

    private String[] labelsD = {
        "", ""
    };
    private int indexD = 1;
    private String[] rowMoveLabels = {
        "", ""
    };
    private int rowMoveIndex = 1;
    /**
     * Starts with four labels, but state 35 replaces it with a two-entry array before showing it.
     */
    private String[] colorMoveLabels = {
        "0", "1", "2", "3"
    };
    private int colorMoveIndex = 2;
    private String[] swapLabels = {
        "", ""
    };
    private int swapIndex = 1;

    /**
     * Game mode passed to the match. It is 0 for the custom setup, 11 or 10 from the mode choices,
     * and 21 or more from the challenge list. State 11 forces 3 players for 11 and 4 players for
     * 21 and up.
     */
    private int pendingGameMode;

    /**
     * Whether the option under the selection can step back or forward; state 35 recomputes both
     * every frame.
     */
    private boolean canPrev = true;
    private boolean canNext = true;

    public boolean hasCardSetItem = true;
    /**
     * Card set shown in the options menu, 1 to 4, stored in setting 90. Sets 2 to 4 are skipped
     * while their achievements are missing.
     */
    public int cardSetIndex = 1;
    /**
     * Flipped by menu action 42 and shown as on or off text in its row.
     */
    private boolean toggleState = false;

    public boolean hasThemeItem = true;

    /**
     * Theme number 1 to 3, stored in setting 91. It picks the B and L image names, e.g. B2 and L2
     * for theme 2.
     */
    public int themeIndex = 1;

    /**
     * Each of these three 15-entry arrays is persisted one value per setting: challengesWon at
     * 20+i, achievementsEarned at 40+i and statsArray at 60+i. statsArray[4] starts at
     * Integer.MAX_VALUE; the statistics screen shows that as 0, and the reset restores it.
     */
    public int[] challengesWon = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int[] achievementsEarned = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int[] statsArray = { 0, 0, 0, 0, Integer.MAX_VALUE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private Image statIcon;
    private Image frameBorderImage;
    private Image hintImage;
    private Image imageSlot;
    /**
     * Paired-row layout used by the setup menu. Odd rows up to maxRowIndex get the row image, and
     * non-selected even rows up to it are drawn 10 px lower.
     */
    private boolean gridMode;
    /**
     * Last row index that uses the paired layout: 30 when every option is listed, 3 in the compact
     * list.
     */
    private int maxRowIndex;
    private boolean showHint;
    /**
     * Seven name characters, with a space for a blank slot. nameCursor is the slot being edited (0
     * to 6), and currentChar is its code: 64 means blank and 65 to 90 are letters.
     */
    private char nameChars[];
    public String nameString;
    private int nameCursor;
    private int currentChar;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Number of rows that fit in the list area. drawMenu draws rows firstVisibleRow through
     * firstVisibleRow + visibleRowCount - 1.
     */
    private int visibleRowCount;
    private int selectedRow;
    private int firstVisibleRow;
    /**
     * Y of the first visible row, chosen so the visible rows are centered in the list area.
     */
    private int listTopY;
    private int rowHeight;
    private int listSpacing;
    private int listSelectedFontMode;
    private int listFontMode;
    private int rowGap;
    private int listAlign;
    /**
     * Text height of the list font, taken from the fontMode given to setMenuItems.
     */
    private int rowTextOffset;
    /**
     * Full unclipped width of each item, used to decide on scrolling and ellipsis. rowTextX holds
     * each item's precomputed left x for the list alignment.
     */
    private int rowTextWidths[];
    private int rowTextX[];
    private String[] listItems;
    /**
     * Image drawn behind rows. With iconTile, drawIcon spreads it across the list by repeating a
     * slice iconStride wide.
     */
    private Image selectionIcon;
    private int iconX;
    private int iconY;
    private int iconStride;
    private boolean iconTile;
    /**
     * Marquee state for the selected item when it is wider than the list. scrollDelay counts
     * frames before moving, scrollOffset is the non-positive pixel shift, scrollSpeed flips sign
     * at each end, and scrollStart trims the visible width.
     */
    private int scrollDelay;
    private int scrollStart;
    private int scrollSpeed;
    private int scrollOffset;
    private int defaultScrollSpeed = 2;
    private int scrollDelayThreshold = 50;
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    /**
     * Mode 0 shows only the selected item with blinking arrows and moves with up and down. Any
     * other value shows a scrolling list moved with left and right.
     */
    private int listMode;

    /**
     * Number of characters drawTextClipped has revealed so far. It grows by the step argument on
     * each call and returns to 0 after the whole text is shown.
     */
    public int typedLength;
    /**
     * Marker characters in template lines: d for a digit slot, c for a letter slot and l for a
     * slot that takes either.
     */
    private String separators = "dcl";
    /**
     * Line editor pairs built by initLines. Entry 2n holds the editable values of line n and entry
     * 2n+1 its template, whose separator characters mark editable slots; lineCursor[n] is the slot
     * being edited.
     */
    private StringBuffer lineBuffers[];
    /**
     * Letter spacing for the line editor. drawLine passes it to measureText and drawText.
     */
    private int pageSize;
    private int boldLevel;
    private boolean smallFont;
    private int lineCursor[];
    /**
     * Completion rule for checkLineChar: -1 needs every slot filled, -2 at least one, 0 none, and
     * a positive n needs the first n slots filled.
     */
    private int maxChars;
    private boolean highlightFlag;
    /**
     * When true, checkLineChar keeps filled slots contiguous. A slot may be emptied only if the
     * next one is empty, and the cursor moves forward only from a filled slot.
     */
    private boolean wrapFlag;


    /**
     * Records the canvas size and the MIDlet-Version property, marks no music as playing and
     * enters state 48, where updateFrame waits until trialExpired is set.
     */
    public void setupScreen() {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.appVersion = this.midlet.getAppProperty("MIDlet-Version");
        this.musicIndex = -1;
        this.setState(48);
        this.initialized = false;
    }

    /**
     * Keeps the MIDlet and asks AppState.checkLicense about it. A nonzero answer, or any Throwable
     * from the check, calls launch; a 0 answer sets trialExpired, so the waiting state moves on to
     * the image screen.
     */
    public void begin(MIDlet midlet) {
        this.midlet = midlet;
        this.trialExpired = false;
        try {
            if (0 != AppState.checkLicense(this.midlet)) {
                this.launch();
            } else {
                this.trialExpired = true;
            }
        } catch (Throwable e) {
            this.launch();
        }
    }

    // Called after the SDK's exit hook when the player quits: the MIDlet ends.
    public void exitApp() {
        this.shutdown();
        this.midlet.notifyDestroyed();
    }

    /**
     * Stores the three soft key string ids and resolves them to label texts, with -1 meaning no
     * label on that side; keepMenu sets both bottomBarFlag and keepMenu. Example: setNavigation(3,
     * 5, -1, false) shows strings 3 and 5 on the left and right with no center text.
     */
    public void setNavigation(int leftTarget, int rightTarget, int centerTarget, boolean keepMenu) {
        this.bottomBarFlag = keepMenu;
        this.hasLabels = false;
        this.leftTarget = leftTarget;
        this.rightTarget = rightTarget;
        this.centerTarget = centerTarget;
        this.keepMenu = this.bottomBarFlag;
        // A center target shows all three labels, and a side set to -1 gets empty text.
        if (centerTarget != -1) {
            this.centerLabel = this.getString(centerTarget);
            if (leftTarget == -1) {
                this.leftLabel = "";
            } else {
                this.leftLabel = this.getString(leftTarget);
            }
            if (rightTarget == -1) {
                this.rightLabel = "";
            } else {
                this.rightLabel = this.getString(rightTarget);
            }
            this.hasLabels = true;
        } else if ((leftTarget != -1) || (rightTarget != -1)) {
            this.centerLabel = "";
            this.hasLabels = true;
            if (leftTarget == -1) {
                this.leftLabel = "";
            } else {
                this.leftLabel = this.getString(leftTarget);
            }
            if (rightTarget == -1) {
                this.rightLabel = "";
            } else {
                this.rightLabel = this.getString(rightTarget);
            }
        }
    }

    /**
     * Shows a confirmation text in state 30. It loads the themed background, panel, band and
     * border images, points textPainter at the text inside the screen less 10% margins, and stores
     * where the action and cancel keys lead. The label texts change only if either given label is
     * non-empty.
     */
    private void showFrame(String text, String leftLabel, String rightLabel, int backAction, int backState, boolean exitOnBack) {
        if ((leftLabel != "") || (rightLabel != "")) {
            this.leftLabel = leftLabel;
            this.rightLabel = rightLabel;
            this.hasLabels = true;
        }
        this.backgroundTile = this.loadImage(new StringBuffer().append("B").append(this.themeIndex).toString());
        this.panelImage = this.loadImage("P");
        this.menuImageTop = this.loadImage("M1");
        this.menuImageBottom = this.loadImage("M2");
        this.frameBorderImage = this.loadImage("FR1");
        this.textPainter.setupScrolling(text, this.screenWidth / 10, this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - (this.marginSmall << 1), 16, 0, 1, 0);
        this.frameCounter = 0;
        this.exitOnBack = exitOnBack;
        this.backAction = backAction;
        this.backState = backState;
        // The state is set directly rather than through setState, so the current menu list, key
        // flags and pendingTransition survive, and cancel can return to the screen below as it
        // was.
        this.state = 30;
    }

    /**
     * Reads both bitmap fonts. Each has a glyph image, a bold variant and a table resource giving
     * the letter spacing, cell height, cell width and the width of every listed character. Glyph
     * positions are not stored in the resource but derived from list order, so each image must
     * hold its glyphs in that order.
     */
    private void loadFonts() {
        int code;
        int y;
        int x;

        // The bold image comes from loadAltImage with FS1 and FS2, and the glyph layout read below
        // applies to both images.
        this.fontImage = this.loadImage("FS1");
        this.fontImageBold = this.loadAltImage("FS1", "FS2");
        ResourceReader reader = this.openResource("FS");
        this.fontSpacing = reader.readByte();
        this.charCellHeight = reader.readByte();
        this.charWidths = new byte[256];
        int index = 0;
        this.charCellWidth = reader.readByte();
        this.charOffsetX = new short[256];
        this.charOffsetY = new short[256];
        for (int k = 0; k < 256; k++) {
            this.charWidths[k] = 0;
        }
        code = 0;
        x = 0;
        y = 0;
        // glyphs are laid out in columns: walk down, then move to the next column
        do {
            // Entries are a code byte followed by a width byte. A code byte of 0xFF (-1 as a Java
            // byte) ends the list, so code 255 cannot be defined; the while condition never ends
            // the loop, because code is masked to 0..255.
            byte temp = reader.readByte();
            if (temp == -1) {
                break;
            }
            code = temp & 255;
            this.charWidths[code] = reader.readByte();
            this.charOffsetY[code] = (short) y;
            // Glyphs fill a column from top to bottom before moving right. With cell height 10 and
            // image height 30, the fourth listed glyph lands at x = charCellWidth, y = 0.
            y += this.charCellHeight;
            this.charOffsetX[code] = (short) x;
            if (y >= fontImage.getHeight()) {
                y = 0;
                x += this.charCellWidth;
            }
        } while (code != -1);
        int spaceCode = 32;
        // After the loop the space gets the spacing width and an offset of 8000, overriding any
        // space entry in the resource.
        this.charWidths[spaceCode] = this.fontSpacing;
        this.charOffsetY[spaceCode] = 8000;

        // The second font repeats the same format from the FB resources into the Alt tables.
        this.fontImageAlt = this.loadImage("FB1");
        this.fontImageAltBold = this.loadAltImage("FB1", "FB2");
        reader = this.openResource("FB");
        this.fontSpacingAlt = reader.readByte();
        this.charCellHeightAlt = reader.readByte();
        this.charWidthsAlt = new byte[256];
        this.charOffsetYAlt = new short[256];
        this.charCellWidthAlt = reader.readByte();
        this.charOffsetXAlt = new short[256];
        int x2 = 0;
        for (int k = 0; k < 256; k++) {
            this.charWidthsAlt[k] = 0;
        }
        code = 0;
        y = 0;
        do {
            byte temp = reader.readByte();
            if (temp == -1) {
                break;
            }
            code = temp & 255;
            this.charWidthsAlt[code] = reader.readByte();
            this.charOffsetYAlt[code] = (short) y;
            y += this.charCellHeightAlt;
            this.charOffsetXAlt[code] = (short) x2;
            if (y >= this.fontImageAlt.getHeight()) {
                y = 0;
                x2 += this.charCellWidthAlt;
            }
        } while (code != -1);
        int spaceCode2 = 32;
        this.charWidthsAlt[spaceCode2] = this.fontSpacingAlt;
        this.charOffsetYAlt[spaceCode2] = 8000;
    }

    /**
     * Loads the string table and the styles, expanding the version tag in string 203. Passing
     * false reuses the arrays from an earlier call instead of allocating new ones.
     */
    private void loadStrings(boolean setupArrays) {
        int count;

        if (setupArrays) {
            this.strings = new String[256];
            this.stringStyles = new int[256];
        } else {
            this.stringsReader = null;
        }

        this.stringsReader = this.openResource("T_EN");

        // Format: one count byte, then per entry a style low byte, the id, a style high byte and
        // the string. Ids range from 0 to 255, and a repeated id overwrites the earlier entry.
        count = this.stringsReader.readByte() & 255;
        for (int i = 0; i < count; ++i) {
            int style = this.stringsReader.readByte() & 255;
            int id = this.stringsReader.readByte() & 255;
            int hi = this.stringsReader.readByte() & 255;
            this.stringStyles[id] = style | (hi << 8);
            this.strings[id] = this.stringsReader.readString();
            // Only string 203 gets the tag expanded at load; wrapText expands it for any string it
            // wraps.
            if (id == 203) {
                // replace the <VER> tag with the application version
                String raw = this.strings[id];
                String result = "";
                for (int c = 0; c < raw.length(); c++) {
                    char ch = raw.charAt(c);
                    if (ch == '<' && raw.charAt(c + 1) == 'V' && raw.charAt(c + 2) == 'E' && raw.charAt(c + 3) == 'R'
                            && raw.charAt(c + 4) == '>') {
                        result = new StringBuffer().append(result).append(appVersion).toString();
                        // Adding 4 here and 1 in the loop skips the five tag characters. For
                        // example, V<VER>! with version 1.2 becomes V1.2!.
                        c += 4;
                    } else {
                        result = new StringBuffer().append(result).append(ch).toString();
                    }
                }
                this.strings[id] = result;
            }
        }
    }

    /**
     * Returns the text for an id, or null for ids the resource did not list. It works only after
     * loading step 2 has allocated the table.
     */
    public String getString(int id) {
        return strings[id];
    }

    /**
     * Draws text from a bitmap font one glyph at a time. The font mode chooses the font image and
     * tables, and the alignment chooses the starting x; characters are looked up by their low 8
     * bits. Empty text draws nothing.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int spacing, int fontDraw, int alignment, int width) {
        int pen;
        int count;

        Image font = this.fontImage;
        int fontHeight = this.charCellHeight;
        byte widthTable[] = this.charWidths;
        short offsetYTable[] = this.charOffsetY;
        int drawY = y;
        count = text.length();
        if (count <= 0) {
            return;
        }
        int cellWidth = this.charCellWidth;
        short offsetXTable[] = this.charOffsetX;
        // Font modes 0 to 4 use the second font: 0 its plain image, 1 to 4 its bold image. Higher
        // modes use the main font, with the bold image only for 12 and 20.
        if (fontDraw <= 4) {
            fontHeight = this.charCellHeightAlt;
            widthTable = this.charWidthsAlt;
            offsetYTable = this.charOffsetYAlt;
            if (fontDraw == 0) {
                font = this.fontImageAlt;
            } else {
                font = this.fontImageAltBold;
            }
            cellWidth = this.charCellWidthAlt;
            offsetXTable = this.charOffsetXAlt;
        } else {
            if ((fontDraw == 12) || (fontDraw == 20)) {
                font = this.fontImageBold;
            }
        }
        // pen position and spacing are kept in 20.12 fixed point
        int spacingCarrier = spacing << 12;
        // Callers pass width as spare room, so alignment 1 adds half of it and alignment 2 all of
        // it. Alignment 3 instead spreads it across the gaps: width 30 over 4 characters adds 10
        // px per gap. Any other value is left aligned.
        if (alignment == ALIGN_CENTER) {
            x += width >> 1;
        } else if (alignment == 2) {
            x += width;
        } else if ((alignment == 3) && (count > 1)) {
            spacingCarrier += (width << 12) / (count - 1);
            if (spacingCarrier < 0) {
                spacingCarrier = 0;
            }
        }
        pen = x << 12;
        for (int index = 0; index < count; index++) {
            int code = text.charAt(index) & 255;
            int drawX = pen >> 12;
            // Each glyph is drawn by clipping to its cell at the pen and drawing the whole font
            // image offset so that cell falls there. The clip is left set to the last glyph, so
            // callers reset it before other drawing.
            graphics.setClip(drawX, y, cellWidth, fontHeight);
            graphics.drawImage(font, drawX - offsetXTable[code], drawY - offsetYTable[code], Graphics.TOP | Graphics.LEFT);
            pen += (widthTable[code] << 12) + spacingCarrier;
        }
    }

    /**
     * Draws a table string using the alignment and letter spacing packed in its style, and its
     * packed font mode unless a mode is given.
     */
    public void drawStringById(Graphics graphics, int id, int x, int y, int fontMode) {
        int style = this.stringStyles[id];
        int align = style & 3;
        if (fontMode == -1) {
            // A fontMode of -1 takes the font mode packed in the string's style.
            fontMode = style & 252;
        }
        int spacing = style >> 8;
        byte widthTable[] = this.charWidths;
        String text = this.strings[id];
        if (fontMode < 8) {
            widthTable = this.charWidthsAlt;
        }
        // Left alignment skips measuring. Otherwise the width is measured with the second font's
        // widths for modes under 8, and the room left on the screen is passed as the width, so
        // alignment 1 centers across the screen when x is 0.
        if (align == ALIGN_LEFT) {
            this.drawText(graphics, text, x, y, spacing, fontMode, 0, 0);
            return;
        }
        int length = text.length();
        int totalWidth = spacing * (length - 1);
        for (int index = 0; index < length; index++) {
            totalWidth += widthTable[text.charAt(index) & 255];
        }
        this.drawText(graphics, text, x, y, spacing, fontMode, align, this.screenWidth - totalWidth);
    }

    /**
     * Word-wraps a table string to maxWidth and returns its lines, using the spacing and font from
     * the string's style. The first pass counts lines to size the array, and the second fills it
     * using the same breaks.
     */
    public String[] wrapText(int id, int maxWidth, int fontMode) {
        int style = this.stringStyles[id];
        if (fontMode == -1) {
            fontMode = style & 252;
        }
        int spacing = style >> 8;
        byte widthTable[] = this.charWidths;
        String raw = this.strings[id];
        if (fontMode < 8) {
            widthTable = this.charWidthsAlt;
        }
        // The version tag is expanded first, so wrapping measures the final text.
        String text = "";
        for (int idx = 0; idx < raw.length(); idx++) {
            char ch = raw.charAt(idx);
            if (ch == '<' && raw.charAt(idx + 1) == 'V' && raw.charAt(idx + 2) == 'E' && raw.charAt(idx + 3) == 'R'
                    && raw.charAt(idx + 4) == '>') {
                text = new StringBuffer().append(text).append(appVersion).toString();
                idx += 4;
            } else {
                text = new StringBuffer().append(text).append(ch).toString();
            }
        }
        int length = text.length();

        // first pass counts the lines
        boolean done = false;
        int lineWidth = 0;
        int breakPos = -1;
        int breakWidth = 0;
        int lines = 0;
        // Breaks greedily at spaces. Each space becomes the candidate break unless the line is
        // already wider than maxWidth; in that case idx rewinds to the previous candidate and the
        // line ends there. Width is checked only at spaces, at the last character and at a \N
        // pair, so one word can overrun before the break is taken, and a line with no space is
        // never split.
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            int charWidth = widthTable[ch & 255];
            if (ch == ' ') {
                if (breakPos != -1) {
                    // Example with 5 px glyphs and spaces, spacing 0, maxWidth 20, on AAA BBB CCC:
                    // the first space records break 3 at width 15. At the second space the width
                    // is 35, so idx returns to 3, the line AAA is counted, and counting resumes at
                    // the first B.
                    if (lineWidth > maxWidth) {
                        done = true;
                        idx = breakPos;
                        lineWidth = breakWidth;
                        breakPos = -1;
                    } else {
                        breakPos = idx;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakPos = idx;
                    breakWidth = lineWidth;
                }
            } else if (idx == length - 1) {
                if (breakPos != -1 && lineWidth + charWidth > maxWidth) {
                    done = true;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                }
            } else if ((ch == '\\') && (idx < length - 1) && (text.charAt(idx + 1) == 'N')) {
                if (lineWidth > maxWidth && breakPos != -1) {
                    done = true;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                } else {
                    done = true;
                    idx++;
                    breakPos = -1;
                }
            }
            int nextWidth;
            // A finished line resets the width. Every character, including the first of a new
            // line, adds the letter spacing.
            if (!done && idx != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                lines++;
                nextWidth = 0;
                done = false;
            }
            lineWidth = nextWidth + spacing;
        }

        // second pass fills the lines
        String[] lines2 = new String[lines];
        // The second pass repeats the first pass's branching exactly, so it produces the counted
        // number of lines. Any change to one loop must be made to the other.
        done = false;
        lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        breakPos = -1;
        breakWidth = 0;
        int lineIndex = 0;
        String line = "";
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            int charWidth = widthTable[ch & 255];
            if (ch == ' ') {
                if (breakPos != -1) {
                    if (lineWidth > maxWidth) {
                        done = true;
                        int lineEnd = breakPos - 1;
                        nextStart = breakPos + 1;
                        idx = breakPos;
                        lineWidth = breakWidth;
                        breakPos = -1;
                        // The line built so far includes characters past the break. It is cut to
                        // breakPos - lineStart characters, and the next line starts after the
                        // space; in the example, AAA BBB is cut back to AAA.
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        breakPos = idx;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakPos = idx;
                    breakWidth = lineWidth;
                }
            } else if (idx == length - 1) {
                if (breakPos != -1 && lineWidth + charWidth > maxWidth) {
                    done = true;
                    int lineEnd = breakPos - 1;
                    nextStart = breakPos + 1;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if ((ch == '\\') && (idx < length - 1) && (text.charAt(idx + 1) == 'N')) {
                if (lineWidth > maxWidth && breakPos != -1) {
                    done = true;
                    int lineEnd = breakPos - 1;
                    nextStart = breakPos + 1;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    done = true;
                    // A \N line keeps what was appended so far, which excludes the backslash, and
                    // the next line starts after the N.
                    nextStart = idx + 2;
                    idx++;
                    breakPos = -1;
                }
            }
            int nextWidth;
            if (!done && idx != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                nextWidth = lineWidth + charWidth;
            } else {
                // At the last character, that character is still appended unless a break was just
                // taken.
                if (!done) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                lines2[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                done = false;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }
        return lines2;
    }

    /**
     * Same two-pass word wrap as wrapText, for arbitrary text with explicit spacing and without
     * expanding the version tag. drawWrappedText uses it for the hint boxes.
     */
    public String[] wrapLines(String text, int maxWidth, int fontMode, int spacing) {
        this.lineCount = 0;
        byte widthTable[] = this.charWidths;
        if (fontMode < 8) {
            widthTable = this.charWidthsAlt;
        }
        int length = text.length();

        // first pass counts the lines
        boolean done = false;
        int lineWidth = 0;
        int breakPos = -1;
        int breakWidth = 0;
        int lines = 0;
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            int charWidth = widthTable[ch & 255];
            if (ch == ' ') {
                if (breakPos != -1) {
                    if (lineWidth > maxWidth) {
                        done = true;
                        idx = breakPos;
                        lineWidth = breakWidth;
                        breakPos = -1;
                    } else {
                        breakPos = idx;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakPos = idx;
                    breakWidth = lineWidth;
                }
            } else if (idx == length - 1) {
                if (breakPos != -1 && lineWidth + charWidth > maxWidth) {
                    done = true;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                }
            } else if ((ch == '\\') && (idx < length - 1) && (text.charAt(idx + 1) == 'N')) {
                if (lineWidth > maxWidth && breakPos != -1) {
                    done = true;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                } else {
                    done = true;
                    idx++;
                    breakPos = -1;
                }
            }
            int nextWidth;
            if (!done && idx != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                lines++;
                nextWidth = 0;
                done = false;
            }
            lineWidth = nextWidth + spacing;
        }

        // second pass fills the lines
        String[] lines2 = new String[lines];
        // The second pass mirrors the first branch for branch, as in wrapText.
        done = false;
        lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        breakPos = -1;
        breakWidth = 0;
        int lineIndex = 0;
        String line = "";
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            int charWidth = widthTable[ch & 255];
            if (ch == ' ') {
                if (breakPos != -1) {
                    if (lineWidth > maxWidth) {
                        done = true;
                        int lineEnd = breakPos - 1;
                        nextStart = breakPos + 1;
                        idx = breakPos;
                        lineWidth = breakWidth;
                        breakPos = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        breakPos = idx;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakPos = idx;
                    breakWidth = lineWidth;
                }
            } else if (idx == length - 1) {
                if (breakPos != -1 && lineWidth + charWidth > maxWidth) {
                    done = true;
                    int lineEnd = breakPos - 1;
                    nextStart = breakPos + 1;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if ((ch == '\\') && (idx < length - 1) && (text.charAt(idx + 1) == 'N')) {
                if (lineWidth > maxWidth && breakPos != -1) {
                    done = true;
                    int lineEnd = breakPos - 1;
                    nextStart = breakPos + 1;
                    idx = breakPos;
                    lineWidth = breakWidth;
                    breakPos = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    done = true;
                    nextStart = idx + 2;
                    idx++;
                    breakPos = -1;
                }
            }
            int nextWidth;
            if (!done && idx != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                nextWidth = lineWidth + charWidth;
            } else {
                if (!done) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                lines2[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                done = false;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }
        return lines2;
    }

    /**
     * Width of a table string in pixels: the sum of its glyph widths plus the spacing between
     * characters, using the font and spacing packed in its style. For AB with widths 6 and 7 and
     * spacing 1 that is 14; an empty string gives -spacing.
     */
    public int getStringWidth(int id) {
        int index;

        int style = this.stringStyles[id];
        int fontMode = style & 252;
        int spacing = style >> 8;
        String raw = this.strings[id];
        int length = raw.length();
        byte widthTable[] = this.charWidths;
        if (fontMode < 8) {
            widthTable = this.charWidthsAlt;
        }
        int totalWidth = spacing * (length - 1);
        for (index = 0; index < length; index++) {
            totalWidth += widthTable[raw.charAt(index) & 255];
        }
        return totalWidth;
    }

    /**
     * Same sum for arbitrary text; altFont picks the second font's widths, and callers pass
     * fontMode <= 4 or fontMode < 8 to choose. A W of width 10 with spacing 0 measures 10, which
     * the name editor uses as its slot width.
     */
    public int measureText(String text, int spacing, boolean altFont) {
        int length = text.length();
        int totalWidth = spacing * (length - 1);
        if (altFont) {
            for (int index = 0; index < length; index++) {
                totalWidth += this.charWidthsAlt[text.charAt(index) & 255];
            }
        } else {
            for (int index = 0; index < length; index++) {
                totalWidth += this.charWidths[text.charAt(index) & 255];
            }
        }
        return totalWidth;
    }

    /**
     * Returns the part of text that fits a window when the text is shifted left by -offset.
     * Characters starting left of 0 are dropped, then characters are kept while their advances fit
     * maxWidth. Example with 6 px advances, offset -12 and maxWidth 14: characters 0 and 1 are
     * dropped, 2 and 3 fit (leaving 8 and then 2 px), and 4 ends it. Empty text gives an empty
     * string.
     */
    public String clipText(String text, int offset, int spacing, int fontMode, int maxWidth) {
        byte widthTable[] = this.charWidths;
        int length = text.length();
        if (length <= 0) {
            return "";
        }
        String draw = "";
        if (fontMode <= 4) {
            widthTable = this.charWidthsAlt;
        }
        for (int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            int charWidth = widthTable[ch & 255];
            int adv = charWidth + spacing;
            if (offset >= 0) {
                maxWidth -= adv;
                if (maxWidth < 0) {
                    return draw;
                }
                draw = new StringBuffer().append(draw).append(ch).toString();
            }
            offset += adv;
        }
        return draw;
    }

    /**
     * Returns the x of the first character that starts at or after 0 when the text is shifted by
     * offset; drawMenu adds it to the row x so the clipped text stays in place while scrolling.
     * With 6 px advances and offset -10 the starts are -10, -4 and 2, so it returns 2. It returns
     * 0 when no character qualifies.
     */
    public int getClipOffset(String text, int offset, int spacing, int fontMode, int maxWidth) {
        byte widthTable[] = this.charWidths;
        int length = text.length();
        if (length <= 0) {
            return 0;
        }
        if (fontMode <= 4) {
            widthTable = this.charWidthsAlt;
        }
        for (int index = 0; index < length; index++) {
            int charWidth = widthTable[text.charAt(index) & 255];
            charWidth += spacing;
            if (offset >= 0) {
                return offset;
            }
            offset += charWidth;
        }
        return 0;
    }

    /**
     * Draws a border around the area from (0,0) to (x,y) from a frame image cut into thirds.
     * Corners are squares a third of the image width, and edge pieces repeat along the sides every
     * third. The image is shifted 2 px outward on each side, and a null image draws nothing.
     */
    public void drawFrame(Graphics graphics, Image frameImage, int x, int y) {
        if (frameImage == null) {
            return;
        }
        int frameStep = frameImage.getWidth() / 3;
        graphics.setClip(0, 0, frameStep, frameStep);
        graphics.drawImage(frameImage, -2, -2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x - frameStep, 0, frameStep, frameStep);
        graphics.drawImage(frameImage, x - frameImage.getWidth() + 2, -2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, y - frameStep, frameStep, frameStep);
        graphics.drawImage(frameImage, -2, y - frameImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x - frameStep, y - frameStep, frameStep, frameStep);
        graphics.drawImage(frameImage, x - frameImage.getWidth() + 2, y - frameImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        for (int idx = frameStep; idx < x - frameStep; idx += frameStep) {
            graphics.setClip(idx, 0, frameStep, frameStep);
            graphics.drawImage(frameImage, idx - frameStep, -2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(idx, y - frameStep, frameStep, frameStep);
            graphics.drawImage(frameImage, idx - frameStep, y - frameImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }
        for (int idx = frameStep; idx < y - frameStep; idx += frameStep) {
            graphics.setClip(0, idx, frameStep, frameStep);
            graphics.drawImage(frameImage, -2, idx - frameStep, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x - frameStep, idx, frameStep, frameStep);
            graphics.drawImage(frameImage, x - frameImage.getWidth() + 2, idx - frameStep, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Switches to a state and builds everything it needs: it drops the previous screen's images
     * and menu, resets input, then loads images, builds menus and sets navigation for the new
     * state. When pendingTransition is set it enters the short state 7 instead and defers the
     * request. transitionDone is false while this runs and true when it returns.
     */
    public void setState(int state) {
        this.transitionDone = false;
        this.state = state;

        // Image and menu references are dropped before loading so the collector can free them. The
        // two gc calls around a 100 ms sleep give it time before the new state loads its own
        // images.
        this.titleImage = null;
        this.menuItems = null;
        this.frameBorderImage = null;
        this.hintImage = null;
        this.imageSlot = null;
        this.statIcon = null;
        this.backgroundTile = null;
        this.panelImage = null;
        this.menuImageTop = null;
        this.menuImageBottom = null;
        this.frameImage = null;
        this.logoImage = null;

        this.resetInput();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch(Exception e) {}
        System.gc();

        // The game and the pause menu share frameCounter, so switching between them keeps its
        // count.
        if ((this.state != 19) && (this.state != 11)) {
            this.frameCounter = 0;
        }

        this.loadStep = 0;
        this.lineCount = 0;
        this.menuRefresh = false;
        // Every state starts with no labels; the branches below set their own.
        this.setNavigation(-1, -1, -1, false);

        // a pending transition first shows the short loading state, then returns here
        if (this.pendingTransition) {
            // The requested state waits in returnState. State 7 runs until frameCounter passes 4
            // and then calls setState(returnState), which loads normally because the flag is
            // already cleared here.
            this.frameBorderImage = this.loadImage("FR1");
            this.pendingTransition = false;
            this.returnState = state;
            this.state = 7;
            this.setNavigation(-1, -1, 8, true);
            this.transitionDone = true;
            return;
        }

        // Themed screens load the background tile for the current theme (B plus themeIndex, e.g.
        // B1), the panel and the frame border. All of them except the pause menu also load the two
        // title band images.
        if ((this.state == 2) || (this.state == 122) || (this.state == 8) || (this.state == 9) || (this.state == 123) || (this.state == 13) ||
                (this.state == 14) || ((this.state >= 36) && (this.state <= 39)) || (this.state == 19) || (this.state == 40) || (this.state == 34) || (this.state == 35) || (this.state == 32) || (this.state == 33) || (this.state == 31)) {
            this.backgroundTile = this.loadImage(new StringBuffer().append("B").append(this.themeIndex).toString());
            this.panelImage = this.loadImage("P");
            this.frameBorderImage = this.loadImage("FR1");
            if (this.state != 19) {
                this.menuImageTop = this.loadImage("M1");
                this.menuImageBottom = this.loadImage("M2");
            }
        }
        // These states draw list rows on the BT image, which setMenuItems takes as the row frame.
        if ((this.state == 2) || (this.state == 6) || (this.state == 8) || (this.state == 9) || (this.state == 123) || (this.state == 14) || (this.state == 35) || (this.state == 32) || (this.state == 19)) {
            this.frameImage = this.loadImage("BT");
        }

        // Entering the game stops the music, loads the themed logo and background, and starts the
        // match with the chosen options.
        if (this.state == 11) {
            stopMusic();

            this.logoImage = this.loadImage(new StringBuffer().append("L").append(this.themeIndex).toString());
            this.backgroundTile = this.loadImage(new StringBuffer().append("B").append(this.themeIndex).toString());
            this.panelImage = this.loadImage("P");

            // Setting 17 holds a saved player count, so subtracting 2 gives the index. Game mode
            // 11 then forces index 1 (3 players), and modes 21 and up force index 2 (4 players).
            if (this.getSetting(17) > 0) {
                this.playerCountIndex = this.getSetting(17) - 2;
            }
            if (this.pendingGameMode == 11) {
                this.playerCountIndex = 1;
            }
            if (this.pendingGameMode >= 21) {
                this.playerCountIndex = 2;
            }

            // The row and colour choices are captured as booleans and their indexes zeroed before
            // the call. The second argument is therefore 0 and the fourth false, while the
            // captured values go in as the sixth and seventh arguments.
            boolean rowMove = this.rowMoveIndex != 0;
            this.rowMoveIndex = 0;
            boolean colorMove = this.colorMoveIndex != 0;
            this.colorMoveIndex = 0;

            // The match object is created once and reused; startGameWithOptions runs on every
            // entry.
            if (this.match == null) {
                this.match = new SolitaireCanvas(this);
            }

            this.match.startGameWithOptions(this.playerCountIndex + 2, colorMoveIndex, this.freeCardIndex != 0, this.rowMoveIndex != 0, this.swapIndex != 0, rowMove, colorMove, this.pendingGameMode);

            // A saved custom game (mode 0 with setting 17 set) restores the starting player, the
            // four win counts and the player count from settings 12 to 17 after the new game is
            // set up.
            if ((this.getSetting(17) > 0) && (this.pendingGameMode == 0)) {
                this.match.playerStart = this.getSetting(12);
                this.match.wins[0] = this.getSetting(13);
                this.match.wins[1] = this.getSetting(14);
                this.match.wins[2] = this.getSetting(15);
                this.match.wins[3] = this.getSetting(16);

                this.match.playerCount = this.getSetting(17);
            }

            this.textPainter.setupScrolling(this.getString(203), this.marginX, this.marginSmall, this.screenWidth - (this.marginX << 1), this.screenHeight - (this.marginSmall << 1), 16, 0, 1, 0);
        } else if (this.state == 12) {
            // State 12 is the main menu's continue entry. That menu sets pendingGameMode to 0, so
            // entering state 11 here restores the saved values above.
            this.setState(11);
        } else if (this.state == 1) {
            // The name buffer is allocated here, before loading step 4 fills it from settings or
            // the default name.
            this.nameChars = new char[7];
            this.nameString = "";
            this.nameCursor = 0;
            this.currentChar = 0;
            this.titleImage = this.loadImage("T2");
            this.menuImageTop = this.loadImage("M1");
            this.menuImageBottom = this.loadImage("M2");
            if ((this.menuImageTop != null) && (this.menuImageBottom != null)) {
                // contentTop sits below both bands, plus twice two thirds of the top band and 4
                // px. With a 30 px top band and a 20 px bottom band that is 30 + 20 + 40 + 4 = 94.
                int bandTrim = this.menuImageTop.getHeight() * 2 / 3;
                this.contentTop = this.menuImageTop.getHeight() + this.menuImageBottom.getHeight() + (bandTrim << 1) + 4;
            } else {
                this.contentTop = 40;
            }
        } else if (this.state == 4) {
            this.hasLabels = false;
            // This state shows one centered image and no labels.
            this.titleImage = this.loadImage("VLOGO");
        } else if (this.state == 122) {
            // Starting a new named game clears the saved-match flag and values (settings 5 and 12
            // to 17), sets 18 to -1 and saves at once. The previous saved match is gone even if
            // the player then cancels.
            this.setSetting(5, 0);
            this.setSetting(12, 0);
            this.setSetting(13, 0);
            this.setSetting(14, 0);
            this.setSetting(15, 0);
            this.setSetting(16, 0);
            this.setSetting(17, 0);
            this.setSetting(18, -1);
            this.saveSettings();
            // currentChar follows the slot under the cursor, so the editor starts from that slot's
            // letter.
            this.currentChar = this.nameChars[this.nameCursor];
            this.setNavigation(3, 5, -1, false);
        } else if (this.state == 6) {
            // A stored sound mode of 0 means none was chosen yet, so mode 1 is written.
            if (this.getSetting(3) == 0) {
                this.soundMode = 1;
                this.setSetting(3, this.soundMode);
            } else {
                this.soundMode = this.getSetting(3);
            }
            this.menuImageTop = this.loadImage("M1");
            this.menuImageBottom = this.loadImage("M2");
            // textPainter is created here, the first state that needs it, and it serves every
            // later text screen.
            this.textPainter = new ScrollingText(this);
            if (this.frameImage != null) {
                // marginX centers the row frame image and adds 5 px. With a 240 px screen and a
                // 200 px image it is 25.
                this.marginX = ((this.screenWidth - this.frameImage.getWidth()) >> 1) + 5;
            }
            String[] items = new String[2];
            items[0] = this.getString(1);
            this.menuActions[0] = 1;
            items[1] = this.getString(2);
            this.menuActions[1] = 2;
            this.gridMode = false;
            int rowY = 20;
            // The prompt list starts below both title bands, 40 px of margin and three text rows.
            // Its height is four row-frame heights, or twice marginSmall without the frame.
            this.setMenuItems(this.marginX, (rowY << 1) + this.menuImageTop.getHeight() + this.menuImageBottom.getHeight() + this.charCellHeight * 3, (this.screenWidth - (this.marginX << 1)), (this.frameImage != null) ? (this.frameImage.getHeight() * 4) : this.marginSmall << 1, items, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
            this.textPainter.setupScrolling(this.getString(0), 0, (rowY << 1) + this.menuImageTop.getHeight() + this.menuImageBottom.getHeight(), this.screenWidth, this.charCellHeight * 4, 16, 0, 1, 0);
            this.setNavigation(3, -1, -1, false);
        } else if (this.state == 5) {
            try {
                // A load failure is ignored, and splashImage then keeps its old value.
                this.splashImage = AppState.loadPicture("pp.png", 10000);
            } catch(Exception e) {}
            this.titleImage = this.loadImage("T2");
            this.menuImageTop = this.loadImage("M1");
            this.menuImageBottom = this.loadImage("M2");
            this.frameBorderImage = this.loadImage("T1");
            // Without the title image the splash is skipped and the main menu is entered at once.
            if (this.titleImage == null) {
                this.setState(8);
            }
            this.playMusic(0);
        } else if (this.state == 8) {
            this.playMusic(0);

            // The main menu has 8 fixed rows, plus a continue row when setting 5 marks a saved
            // match and a challenge row when achievementsEarned[0] is 1. Each row's action goes
            // into the same slot of menuActions.
            int size = 8;
            if (this.getSetting(5) > 0) {
                size++;
            }
            if (this.achievementsEarned[0] == 1) {
                size++;
            }

            String[] mainItems = new String[size];
            int mainIndex = 0;
            mainItems[mainIndex] = this.getString(17);
            this.menuActions[mainIndex++] = 35;
            if (this.getSetting(5) > 0) {
                mainItems[mainIndex] = this.getString(7);
                this.menuActions[mainIndex++] = 12;
            }
            if (this.achievementsEarned[0] == 1) {
                mainItems[mainIndex] = this.getString(30);
                this.menuActions[mainIndex++] = 31;
            }

            mainItems[mainIndex] = this.getString(33);
            this.menuActions[mainIndex++] = 47;
            mainItems[mainIndex] = this.getString(35);
            this.menuActions[mainIndex++] = 33;
            mainItems[mainIndex] = this.getString(48);
            this.menuActions[mainIndex++] = 34;

            mainItems[mainIndex] = this.getString(10);
            this.menuActions[mainIndex++] = 9;

            mainItems[mainIndex] = this.getString(15);
            this.menuActions[mainIndex++] = 14;

            mainItems[mainIndex] = this.getString(16);
            this.menuActions[mainIndex++] = 13;

            mainItems[mainIndex] = this.getString(4);
            this.menuActions[mainIndex++] = 22;

            this.textPainter.setupScrolling(this.getString(204), 0, 0, this.screenWidth, this.screenHeight, 16, 0, 1, 0);
            // selectAction turns the remembered state number into this menu's row before it is
            // passed as the initial selection.
            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            this.setMenuItems(this.marginX, this.contentTop + (this.charCellHeight >> 1), (this.screenWidth - (this.marginX << 1)), this.screenHeight - this.contentTop - this.marginSmall - (this.marginSmall >> 2), mainItems, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
            this.setNavigation(3, -1, -1, false);
        } else if ((this.state == 9) || (this.state == 123)) {
            this.hintImage = this.loadImage("FR");
            // The options menu has a sound row, card set and theme rows when enabled, and the
            // statistics reset row. Entering 123 builds the same menu, and updateFrame then
            // performs the reset.
            int size = 1;
            if (this.hasCardSetItem) {
                size++;
            }
            if (this.hasThemeItem) {
                size++;
            }
            size++;

            String[] optionItems = new String[size];
            int optIndex = 0;
            if (!this.soundOn) {
                optionItems[optIndex] = new StringBuffer().append(this.getString(11)).append(" ")
                        .append(this.getString(14)).toString();
            } else {
                optionItems[optIndex] = new StringBuffer().append(this.getString(11)).append(" ")
                        .append(this.getString(36)).toString();
            }
            this.menuActions[optIndex++] = 6;

            if (this.hasCardSetItem) {
                optionItems[optIndex] = new StringBuffer().append(this.getString(38)).append(" ")
                        .append(this.cardSetIndex).toString();
                this.menuActions[optIndex++] = 41;
            }

            if (this.hasThemeItem) {
                optionItems[optIndex] = new StringBuffer().append(this.getString(164)).append(" ")
                        .append(this.themeIndex).toString();
                this.menuActions[optIndex++] = 46;
            }

            optionItems[optIndex] = this.getString(210);
            this.menuActions[optIndex++] = 123;

            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            this.setMenuItems(marginX, contentTop + marginSmall, this.screenWidth - (marginX << 1), this.screenHeight - contentTop - (marginSmall << 1), optionItems, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
            this.setNavigation(214, 5, -1, false);

            this.showHint = false;
        } else if (this.state == 13) {
            // Help text: the MIDlet name and version from the application descriptor, joined with
            // \N markers that the wrap code turns into line breaks.
            String help = new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N").append(this.getString(218)).append(" ").append(this.midlet.getAppProperty("MIDlet-Version").toUpperCase()).append("\\N\\N").toString();
            help = new StringBuffer().append(help).append(this.getString(200)).toString();
            this.setNavigation(-1, 5, -1, false);
            this.textPainter.setupScrolling(help, this.screenWidth / 10, this.contentTop + this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - this.contentTop - (this.marginSmall << 1), 16, 0, 1, 0);
        } else if (this.state == 14) {
            // Submenu with two rows that lead to the text pages 36 and 37.
            String[] statsItems = new String[2];
            int statsIndex = 0;
            statsItems[statsIndex] = this.getString(40);
            this.menuActions[statsIndex++] = 36;
            statsItems[statsIndex] = this.getString(42);
            this.menuActions[statsIndex++] = 37;
            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            this.setMenuItems(marginX, contentTop + charCellHeight, this.screenWidth - (marginX << 1), this.screenHeight - contentTop - (marginSmall << 1), statsItems, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
            this.setNavigation(3, 5, -1, false);
        } else if ((this.state >= 36) && (this.state <= 39)) {
            this.setNavigation(-1, 5, -1, false);
            // Pages 36 to 39 share one layout and differ only in the text id: 41, 43, 45 or 47.
            String instructions = this.getString(41);
            if (this.state == 37) {
                instructions = this.getString(43);
            }
            if (this.state == 38) {
                instructions = this.getString(45);
            }
            if (this.state == 39) {
                instructions = this.getString(47);
            }
            this.textPainter.setupScrolling(instructions, this.screenWidth / 10, this.contentTop + this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - this.contentTop - (this.marginSmall << 1), 16, 0, 1, 0);
        } else if (this.state == 15) {
            this.setNavigation(-1, 5, -1, false);
            this.textPainter.setupScrolling(this.getString(201), this.screenWidth / 10, this.contentTop + this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - this.contentTop - (this.marginSmall << 1), 16, 0, 1, 0);
        } else if (this.state == 40) {
            this.setNavigation(-1, 5, -1, false);
            this.textPainter.setupScrolling(this.getString(163), this.screenWidth / 10, this.contentTop + this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - this.contentTop - (this.marginSmall << 1), 16, 0, 1, 0);
        } else if (this.state == 34) {
            this.setNavigation(-1, 5, -1, false);
            // The statistics text is built line by line from statsArray, with \N breaks.
            String ms = new StringBuffer().append("").append(this.getString(144)).append(" ").append(this.statsArray[0]).append(" \\N").toString();
            ms = new StringBuffer().append(ms).append(this.getString(145)).append(" ").append(this.statsArray[1]).append(" \\N").toString();
            ms = new StringBuffer().append(ms).append(this.getString(146)).append(" ").append(this.statsArray[2]).append(" \\N").toString();
            ms = new StringBuffer().append(ms).append(this.getString(147)).append(" ").append(this.statsArray[3]).append(" \\N").toString();
            String bestRun;
            // Entry 4 starts at Integer.MAX_VALUE until a real value is stored, so any value from
            // 1073741823 up is shown as 0.
            if (this.statsArray[4] < 1073741823) {
                bestRun = new StringBuffer().append(this.statsArray[4]).append(" \\N").toString();
            } else {
                bestRun = "0 \\N";
            }
            ms = new StringBuffer().append(ms).append(this.getString(148)).append(" ").append(bestRun).toString();
            String avgScore;
            // The average divides entry 5 by entry 6: 900 and 4 give 225. It shows 0 when entry 6
            // is 0.
            if (this.statsArray[6] > 0) {
                avgScore = new StringBuffer().append(this.statsArray[5] / this.statsArray[6]).append(" \\N").toString();
            } else {
                avgScore = "0 \\N";
            }
            ms = new StringBuffer().append(ms).append(this.getString(149)).append(" ").append(avgScore).toString();
            ms = new StringBuffer().append(ms).append(this.getString(156)).append(" ").append(this.statsArray[12]).append("\\N").toString();
            ms = new StringBuffer().append(ms).append(this.getString(158)).append(" ").append(this.statsArray[14]).append(" \\N").toString();
            this.textPainter.setupScrolling(ms, this.screenWidth / 10, this.contentTop + this.marginSmall, this.screenWidth - this.screenWidth / 5, this.screenHeight - this.contentTop - (this.marginSmall << 1), 16, 0, 0, 0);
        } else if (this.state == 35) {
            this.hintImage = this.loadImage("FR");
            // The setup screen clears the saved-match settings, setting 12 (the starting player)
            // to 1. It then fills every option label and sets the defaults of rule preset 0 before
            // building the compact menu.
            this.setSetting(5, 0);
            this.setSetting(12, 1);
            this.setSetting(13, 0);
            this.setSetting(14, 0);
            this.setSetting(15, 0);
            this.setSetting(16, 0);
            this.setSetting(17, 0);
            this.ruleSetLabels[0] = this.getString(24);
            this.ruleSetLabels[1] = this.getString(25);
            this.ruleSetLabels[2] = this.getString(26);

            this.ruleSetLabels[3] = this.getString(29);

            this.labelsB[0] = this.getString(2);
            this.labelsB[1] = this.getString(1);

            this.freeCardLabels[0] = this.getString(2);
            this.freeCardLabels[1] = this.getString(1);

            this.labelsD[0] = this.getString(2);
            this.labelsD[1] = this.getString(1);
            this.rowMoveLabels[0] = this.getString(2);
            this.rowMoveLabels[1] = this.getString(1);

            this.swapLabels[0] = this.getString(2);
            this.swapLabels[1] = this.getString(1);

            this.ruleSetIndex = 0;
            this.freeCardIndex = 1;
            this.rowMoveIndex = 0;
            this.colorMoveIndex = 0;
            this.swapIndex = 0;
            // colorMoveLabels is replaced with a two-entry array here, so its index stays 0 or 1
            // from then on.
            this.colorMoveLabels = new String[2];
            this.colorMoveLabels[0] = this.getString(2);
            this.colorMoveLabels[1] = this.getString(1);
            this.buildSettingsMenu(false);
            this.setNavigation(3, 5, -1, false);
            this.showHint = false;
            // The selection starts on row 1, the player count value.
            this.selectedRow = 1;
        } else if (this.state == 32) {
            this.playMusic(0);
            // Mode menu with two rows, actions 47 and 40.
            String[] modeItems = new String[2];
            int modeIndex = 0;
            modeItems[modeIndex] = this.getString(33);
            this.menuActions[modeIndex++] = 47;
            modeItems[modeIndex] = this.getString(34);
            this.menuActions[modeIndex++] = 40;
            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            this.setMenuItems(marginX, marginSmall, this.screenWidth - (marginX << 1), this.screenHeight - (marginSmall << 1), modeItems, 2, 1, 0, 4, 1, this.selectedIndex, 1, this.frameImage, this.frameImage, false, 1);
            this.setNavigation(3, 5, -1, false);
        } else if (this.state == 31) {
            // Challenge list shown one item at a time (list mode 0) with a description box below
            // it. The layout depends on whether the SI image loaded.
            this.statIcon = this.loadImage("SI");
            String[] levelItems = new String[5];
            int levelIndex = 0;
            levelItems[levelIndex++] = this.getString(58);
            levelItems[levelIndex++] = this.getString(60);
            levelItems[levelIndex++] = this.getString(62);
            levelItems[levelIndex++] = this.getString(64);
            levelItems[levelIndex++] = this.getString(68);

            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            if (this.statIcon != null) {
                this.setMenuItems(this.marginX, this.contentTop, (this.screenWidth - (this.marginX << 1)), this.marginSmall, levelItems, 2, 1, 0, 0, 1, this.selectedIndex, 0, null, null, true, 0);
                this.textPainter.setupScrolling(this.getString(59), this.screenWidth / 12, this.contentTop + this.statIcon.getHeight() + this.marginSmall + this.charCellHeight, this.screenWidth - this.screenWidth / 6, this.screenHeight - this.contentTop - this.statIcon.getHeight() - (this.marginSmall << 1) - this.charCellHeight, 16, 0, 3, 0);
            } else {
                this.setMenuItems(this.marginX, this.contentTop, (this.screenWidth - (this.marginX << 1)), this.marginSmall, levelItems, 2, 1, 0, 0, 1, this.selectedIndex, 0, null, null, true, 0);
                this.textPainter.setupScrolling(this.getString(59), this.screenWidth / 12, this.contentTop + (this.marginSmall << 1), this.screenWidth - this.screenWidth / 6, this.screenHeight - this.contentTop - (this.marginSmall * 3), 16, 0, 3, 0);
            }
            // selectedRow is reset after setMenuItems, so the list always opens on its first item.
            this.selectedRow = 0;
            this.setNavigation(3, 5, -1, false);
        } else if (this.state == 33) {
            this.statIcon = this.loadImage("SI");
            // Stage list: seven entries from string ids 88 to 113, shown one at a time, with the
            // description for row 0 (string 89) below.
            String[] stageItems = new String[7];
            int stageIndex = 0;
            stageItems[stageIndex++] = this.getString(88);
            stageItems[stageIndex++] = this.getString(90);
            stageItems[stageIndex++] = this.getString(92);
            stageItems[stageIndex++] = this.getString(94);
            stageItems[stageIndex++] = this.getString(98);
            stageItems[stageIndex++] = this.getString(109);
            stageItems[stageIndex++] = this.getString(113);
            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            if (this.statIcon != null) {
                this.setMenuItems(this.marginX, this.contentTop, (this.screenWidth - (this.marginX << 1)), this.marginSmall, stageItems, 2, 1, 0, 0, 1, this.selectedIndex, 0, null, null, true, 0);
                this.textPainter.setupScrolling(this.getString(89), this.screenWidth / 12, this.contentTop + this.statIcon.getHeight() + this.marginSmall + this.charCellHeight, this.screenWidth - this.screenWidth / 6, this.screenHeight - this.contentTop - this.statIcon.getHeight() - (this.marginSmall << 1) - this.charCellHeight, 16, 0, 3, 0);
            } else {
                this.setMenuItems(this.marginX, this.contentTop, (this.screenWidth - (this.marginX << 1)), this.marginSmall, stageItems, 2, 1, 0, 0, 1, this.selectedIndex, 0, null, null, true, 0);
                this.textPainter.setupScrolling(this.getString(89), this.screenWidth / 12, this.contentTop + (this.marginSmall << 1), this.screenWidth - this.screenWidth / 6, this.screenHeight - this.contentTop - (this.marginSmall * 3), 16, 0, 3, 0);
            }
            this.selectedRow = 0;
            this.setNavigation(-1, 5, -1, false);
        } else if (this.state == 19) {
            // Pause menu over the game, with actions 43, 6, 44 and 45.
            this.logoImage = this.loadImage(new StringBuffer().append("L").append(this.themeIndex).toString());
            this.hintImage = this.loadImage("FR");
            String[] statusItems = new String[4];
            int statusIndex = 0;

            statusItems[statusIndex] = this.getString(161);
            this.menuActions[statusIndex++] = 43;
            if (!this.soundOn) {
                statusItems[statusIndex] = new StringBuffer().append(this.getString(11)).append(" ")
                        .append(this.getString(14)).toString();
            } else {
                statusItems[statusIndex] = new StringBuffer().append(this.getString(11)).append(" ")
                        .append(this.getString(36)).toString();
            }
            this.menuActions[statusIndex++] = 6;
            statusItems[statusIndex] = this.getString(162);
            this.menuActions[statusIndex++] = 44;
            statusItems[statusIndex] = this.getString(4);
            this.menuActions[statusIndex++] = 45;

            this.selectAction(this.selectedIndex);
            this.gridMode = false;
            // Rows fill the whole screen height less half the bottom margin, and no labels are
            // shown.
            this.setMenuItems(marginX, 0, this.screenWidth - (marginX << 1), this.screenHeight - (marginSmall >> 1), statusItems, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
            this.setNavigation(-1, -1, -1, false);
        } else if (this.state == 22) {
            // The exit runs from a timer 500 ms later.
            this.scheduleExit();
        }

        this.transitionDone = true;
    }

    /**
     * Stops the clip in musicIndex, if any, and marks none as playing.
     */
    public void stopMusic() {
        if (this.musicIndex != -1) {
            this.clips[this.musicIndex].stop();
            this.musicIndex = -1;
        }
    }

    /**
     * Starts a music clip unless it is already playing; asking for -1 just stops the music. The
     * new clip starts only while soundMode is 1 and soundOn is true, so with sound off the old
     * clip is stopped and nothing replaces it.
     */
    public void playMusic(int clipIndex) {
        if ((clipIndex != this.musicIndex) || (clipIndex == -1)) {
            this.stopMusic();
            if ((this.musicIndex == -1) && (this.soundMode == 1)) {
                if ((clipIndex != -1) && this.soundOn) {
                    // the menu and in-game clips loop, the others play once
                    this.clips[clipIndex].play((clipIndex == 0) || (clipIndex == 3) ? -1 : 1);
                    this.musicIndex = clipIndex;
                }
            }
        }
    }

    /**
     * Sets bonusCounter to 6000 plus randomInt(1000) and switches directly, without setState, to
     * state 16 for true or state 17 for false.
     */
    private void setNextState(boolean flag) {
        this.bonusCounter = 6000 + this.randomInt(1000);
        if (flag) {
            this.state = 16;
        } else {
            this.state = 17;
        }
    }

    /**
     * In the game, back stops the music, clears soundOn and opens the pause menu. On other screens
     * except the pause menu it asks for the menu clip, which playMusic ignores when that clip is
     * already playing.
     */
    public void handleBack() {
        this.resetInput();
        if (this.state == 11) {
            this.stopMusic();
            this.menuRefresh = true;
            this.soundOn = false;
            this.setState(19);
        } else if (this.state != 19) {
            this.playMusic(0);
        }
    }

    /**
     * Stops the music when the screen pauses during a game.
     */
    public void onPause() {
        if (this.state == 11) {
            this.stopMusic();
        }
    }

    public void onNotify(String note) {
    }

    public void onHide() {
    }

    /**
     * Per-frame logic. It advances frameCounter and runs the handler of the current state, which
     * reads and clears key flags, changes settings and calls setState to move on. Handlers that
     * switch state without setState keep the screen that is already built.
     */
    public void updateFrame() {
        if (this.state != 19) {
            this.frameCounter++;
        }
        if (this.state == 48) {
            if (this.trialExpired) {
                this.setState(4);
            }
        } else if (this.state == 11) {
            if (this.match != null) {
                this.match.updateFrame();
            }
            if (this.cancelKey) {
                this.cancelKey = false;
                this.setState(19);
                return;
            }
        } else if (this.state == 19) {
            this.moveSelection();
            this.setNavigation(-1, -1, -1, false);
            // The three select flags are cleared together, so one press acts once.
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;
                switch (this.menuActions[this.selectedRow]) {
                    case 6:
                        {
                            // The sound row has three cases. Off turns sound on with mode 1 and
                            // starts the in-game clip; on with mode 1 stops the music, clears
                            // soundOn and sets mode 2; on with another mode clears soundOn and
                            // sets mode 1 before the playMusic call. The new mode is saved and the
                            // row text rebuilt.
                            if (!this.soundOn) {
                                this.soundOn = true;
                                this.soundMode = 1;
                                this.playMusic(3);
                            } else if (this.soundMode == 1) {
                                this.stopMusic();
                                this.soundOn = false;
                                this.soundMode = 2;
                            } else {
                                this.soundOn = false;
                                this.soundMode = 1;
                                this.playMusic(3);
                            }
                            this.setSetting(3, this.soundMode);
                            this.saveSettings();
                            String afterText;
                            if (!this.soundOn) {
                                afterText = new StringBuffer().append(this.getString(11)).append(" ")
                                        .append(this.getString(14)).toString();
                            } else {
                                afterText = new StringBuffer().append(this.getString(11)).append(" ")
                                        .append(this.getString(36)).toString();
                            }
                            this.setMenuItem(this.selectedRow, afterText);
                            break;
                        }
                    case 42:
                        {
                            if (this.toggleState) {
                                this.toggleState = false;
                            } else {
                                this.toggleState = true;
                            }
                            String afterText = new StringBuffer().append(this.getString(39)).append(" : ")
                                    .append(this.toggleState ? this.getString(36) : this.getString(14)).toString();
                            this.setMenuItem(this.selectedRow, afterText);
                            break;
                        }
                    case 43:
                        this.cancelKey = false;
                        this.menuRefresh = false;
                        // Resume sets the state directly, not through setState, so the game's
                        // images and the frame count are kept.
                        this.state = 11;
                        this.playMusic(3);
                        this.setNavigation(-1, 19, -1, false);
                        break;
                    case 44:
                        {
                            // pendingTransition makes the setState(8) below go through the short
                            // transition state.
                            this.pendingTransition = true;

                            // Progress is saved only for a custom game (mode 0) that has passed
                            // the first player start or has any win. The values go to the settings
                            // slots that state 11 and the main menu read back.
                            if ((this.match.gameMode == 0) && ((this.match.playerStart > 1) || (this.match.wins[0] != 0) || (this.match.wins[1] != 0) || (this.match.wins[2] != 0) || (this.match.wins[3] != 0))) {
                                this.setSetting(5, 1);
                                this.setSetting(12, this.match.playerStart);
                                this.setSetting(13, this.match.wins[0]);
                                this.setSetting(14, this.match.wins[1]);
                                this.setSetting(15, this.match.wins[2]);
                                this.setSetting(16, this.match.wins[3]);

                                this.setSetting(17, this.match.playerCount);

                                this.setSetting(18, this.match.labelSet);

                                for (int c1 = 0; c1 < this.challengesWon.length; c1++) {
                                    this.setSetting(20 + c1, this.challengesWon[c1]);
                                }

                                for (int c2 = 0; c2 < this.achievementsEarned.length; c2++) {
                                    this.setSetting(40 + c2, this.achievementsEarned[c2]);
                                }

                                for (int c3 = 0; c3 < this.statsArray.length; c3++) {
                                    this.setSetting(60 + c3, this.statsArray[c3]);
                                }

                                this.saveSettings();
                            }
                            this.match.releaseImages();

                            int total = 0;

                            for (int i = 1; i < 4; i++) {
                                total += this.match.wins[i];
                            }

                            // Example: wins {3,2,1,0} give percentScore 100, totalScore 3000 - 300
                            // = 2700 and starCount 3.
                            this.percentScore = ((100 * this.match.wins[0]) / 3);
                            this.totalScore = (1000 * this.match.wins[0]) - (100 * total);

                            this.starCount = this.match.wins[0];

                            // Score submission runs from a timer 500 ms later, after these fields
                            // are set.
                            this.scheduleScoreSubmit();

                            this.setState(8);
                            break;
                        }
                    case 45:
                        if ((this.match.gameMode == 0) && ((this.match.playerStart > 1) || (this.match.wins[0] != 0) || (this.match.wins[1] != 0) || (this.match.wins[2] != 0) || (this.match.wins[3] != 0))) {
                            this.setSetting(5, 1);
                            this.setSetting(12, this.match.playerStart);
                            this.setSetting(13, this.match.wins[0]);
                            this.setSetting(14, this.match.wins[1]);
                            this.setSetting(15, this.match.wins[2]);
                            this.setSetting(16, this.match.wins[3]);

                            this.setSetting(17, this.match.playerCount);

                            this.setSetting(18, this.match.labelSet);

                            for (int c1 = 0; c1 < this.challengesWon.length; c1++) {
                                this.setSetting(20 + c1, this.challengesWon[c1]);
                            }

                            for (int c2 = 0; c2 < this.achievementsEarned.length; c2++) {
                                this.setSetting(40 + c2, this.achievementsEarned[c2]);
                            }

                            for (int c3 = 0; c3 < this.statsArray.length; c3++) {
                                this.setSetting(60 + c3, this.statsArray[c3]);
                            }
                            this.saveSettings();
                        }
                        // Exit confirmation: the action key leads to state 22, and cancel returns
                        // to the pause menu without rebuilding it.
                        this.showFrame(this.getString(204), this.getString(1), this.getString(2), 22, 19, false);
                        break;
                    default:
                        break;
                }
            } else if (this.cancelKey) {
                // Cancel resumes the game the same way as action 43.
                this.cancelKey = false;
                this.menuRefresh = false;
                this.state = 11;
                this.playMusic(3);
                this.setNavigation(-1, 19, -1, false);
            }
        } else if (this.state == 1) {
            // Each loader step waits until frameCounter passes 2, so steps run every third frame.
            // Before step 11 the wait is 60, which holds the screen for 61 frames.
            int delay = 2;
            if (this.loadStep == 11) {
                delay = 60;
            }
            // loading is spread over several frames, one step each
            if (this.frameCounter > delay) {
                this.frameCounter = 0;
                if (this.loadStep == 0) {
                    this.pendingSelection = -1;
                    this.selectedIndex = 0;

                    this.pendingName = "A";
                    for (int i = 1; i < 5; i++) {
                        this.pendingName = new StringBuffer().append(this.pendingName).append("_").toString();
                    }

                    // Setting 0 marks the first run, which seeds two high score tables with eight
                    // entries each, sets defaults and saves every persisted array. Later runs
                    // instead restore the achievement and challenge arrays and the theme and card
                    // set.
                    if (this.getSetting(0) == 0) {
                        this.setSetting(0, 1);

                        for (int k = 0; k < 2; k++) {
                            this.addHighScore(10000, "ZORB ", k);
                            this.addHighScore(9000, "QUILA", k);
                            this.addHighScore(8000, "VAN  ", k);
                            this.addHighScore(7000, "MERIX", k);
                            this.addHighScore(6000, "TOLB ", k);
                            this.addHighScore(5000, "KESRA", k);
                            this.addHighScore(4000, "FINDO", k);
                            this.addHighScore(3000, "BRAX ", k);
                        }

                        this.setSetting(4, 1);

                        this.setSetting(5, 0);

                        this.setSetting(11, 0);

                        this.setSetting(17, 0);
                        this.setSetting(18, -1);

                        this.setSetting(91, 1);
                        this.setSetting(90, 1);

                        for (int c1 = 0; c1 < this.challengesWon.length; c1++) {
                            this.setSetting(20 + c1, this.challengesWon[c1]);
                        }

                        for (int c2 = 0; c2 < this.achievementsEarned.length; c2++) {
                            this.setSetting(40 + c2, this.achievementsEarned[c2]);
                        }

                        for (int c3 = 0; c3 < this.statsArray.length; c3++) {
                            this.setSetting(60 + c3, this.statsArray[c3]);
                        }

                        this.saveSettings();
                    } else {
                        for (int c = 0; c < this.achievementsEarned.length; c++) {
                            this.achievementsEarned[c] = this.getSetting(40 + c);
                        }

                        for (int c = 0; c < this.challengesWon.length; c++) {
                            this.challengesWon[c] = this.getSetting(20 + c);
                        }

                        this.themeIndex = this.getSetting(91);
                        this.cardSetIndex = this.getSetting(90);
                    }
                }

                if (this.loadStep == 1) {
                    // Step 1 reads both fonts, step 2 the string table, and step 3 the colours,
                    // the menu action array and the fixed margins.
                    this.loadFonts();
                }
                if (this.loadStep == 2) {
                    this.loadStrings(true);
                }
                if (this.loadStep == 3) {
                    // menuActions is allocated here, so no menu can be built before step 3.
                    this.menuActions = new int[16];

                    ResourceReader reader;

                    reader = this.openResource("C");

                    this.backColor = reader.readInt();
                    this.secondaryColor = reader.readInt();
                    this.accentColor = reader.readInt();
                    this.setNavigation(-1, -1, -1, true);
                    this.marginSmall = 22;
                    this.marginX = 16;
                }

                if (this.loadStep == 4) {
                    // Setting 87 records whether a name was ever saved. Without one, the default
                    // name (string 212) is copied into the seven slots, cut at 7 characters and
                    // padded with spaces. Otherwise slots 80 to 86 are read back as characters and
                    // appended to the empty nameString set on entering state 1.
                    if (this.getSetting(87) == 0) {
                        this.nameString = this.getString(212);
                        int q = 0;
                        for (q = 0; q < this.nameString.length(); q++) {
                            if ((q >= 0) && (q < 7)) {
                                this.nameChars[q] = this.nameString.charAt(q);
                            }
                        }
                        for (; q < 7; q++) {
                            if ((q >= 0) && (q < 7)) {
                                this.nameChars[q] = ' ';
                            }
                        }
                    } else {
                        for (int q = 0; q < 7; q++) {
                            if ((q >= 0) && (q < 7)) {
                                this.nameChars[q] = (char)this.getSetting(80 + q);
                                this.nameString = new StringBuffer().append(this.nameString).append("")
                                        .append(this.nameChars[q]).toString();
                            }
                        }
                    }
                    // The persisted arrays are read from their settings slots 20+i, 40+i and 60+i.
                    for (int c1 = 0; c1 < this.challengesWon.length; c1++) {
                        this.challengesWon[c1] = this.getSetting(20 + c1);
                    }

                    for (int c2 = 0; c2 < this.achievementsEarned.length; c2++) {
                        this.achievementsEarned[c2] = this.getSetting(40 + c2);
                    }

                    for (int c3 = 0; c3 < this.statsArray.length; c3++) {
                        this.statsArray[c3] = this.getSetting(60 + c3);
                    }
                }

                if (this.loadStep == 5) {
                    // Four music clips, which playMusic indexes.
                    this.clips = new MidiPlayer[4];

                    this.clips[0] = this.loadMusic("MMENU");
                    this.clips[1] = this.loadMusic("MWIN");
                    this.clips[2] = this.loadMusic("MLOSE");
                    this.clips[3] = this.loadMusic("MINGAME");
                }
                if (this.loadStep == 6) {

                }
                if (this.loadStep == 7) {

                }
                if (this.loadStep == 8) {

                }
                if (this.loadStep == 9) {

                }
                if (this.loadStep == 12) {
                    // After the last step, the sound prompt (state 6) is entered.
                    this.setState(6);
                }
                this.loadStep++;
            }
        } else if (this.state == 4) {
            // The image stays for 70 frames or until the alternate select key is pressed.
            if ((this.frameCounter > 70) || this.selectKeyAlt) {
                this.setState(1);
            }
        } else if (this.state == 122) {
            // Up moves the cursor left and down moves it right, clamped to slots 0 to 6.
            if (this.upKey || this.upKeyAlt) {
                this.upKeyAlt = false;
                this.upKey = false;
                this.nameCursor--;
            }
            if (this.downKey || this.downKeyAlt) {
                this.downKeyAlt = false;
                this.downKey = false;
                this.nameCursor++;
            }
            if (this.nameCursor > 6) {
                this.nameCursor = 6;
            } else if (this.nameCursor < 0) {
                this.nameCursor = 0;
            }
            // 64 ('@') stands for a blank position, 65..90 are 'A'..'Z'
            this.currentChar = this.nameChars[this.nameCursor];
            if (32 == this.currentChar) {
                this.currentChar = 64;
            }
            // Left and right cycle the slot through blank and A to Z. Stepping right from Z gives
            // 91, which wraps to 64, the blank.
            if (this.leftKey || this.leftKeyAlt) {
                this.leftKeyAlt = false;
                this.leftKey = false;
                this.currentChar--;
            } else if (this.rightKey || this.rightKeyAlt) {
                this.rightKeyAlt = false;
                this.rightKey = false;
                this.currentChar++;
            }
            if (this.currentChar > 90) {
                this.currentChar = 64;
            } else if (this.currentChar < 64) {
                this.currentChar = 90;
            }

            if (this.currentChar != 64) {
                this.nameChars[this.nameCursor] = (char)this.currentChar;
            } else {
                this.nameChars[this.nameCursor] = ' ';
            }
            // Confirming stores setting 87. If any slot is filled, the seven slots go to settings
            // 80 to 86 and nameString is built from the non-blank slots, so interior blanks are
            // dropped. If all are blank, the default name padded with spaces is saved instead. The
            // setup screen follows.
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.setSetting(87, 1);
                this.nameString = "";
                int checkEmpty = 0;

                for (checkEmpty = 0; checkEmpty < 7 && 32 == this.nameChars[checkEmpty]; checkEmpty++) {
                }
                if (checkEmpty != 7) {
                    for (int p = 0; p < 7; p++) {
                        this.setSetting(80 + p, this.nameChars[p]);

                        if (32 != this.nameChars[p]) {
                            this.nameString = new StringBuffer().append(this.nameString).append("")
                                    .append(this.nameChars[p]).toString();
                        }
                    }
                } else {
                    this.nameString = this.getString(212);

                    int p = 0;
                    for (p = 0; p < this.nameString.length(); p++) {
                        this.setSetting(80 + p, this.nameString.charAt(p));
                    }
                    for (; p < 7; p++) {
                        this.setSetting(80 + p, 32);
                    }
                }
                this.saveSettings();
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;

                this.setState(35);
            }
            // Cancel goes back to the main menu; selectedRow is reset after setState has built
            // that menu.
            if (this.cancelKey) {
                this.setState(8);
                this.selectedRow = 0;
            }
        } else if (this.state == 6) {
            this.moveSelection();
            this.textPainter.update();
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;
                // Row action 1 turns sound on with mode 1 and action 2 turns it off; both go to
                // the splash.
                switch (this.menuActions[this.selectedRow]) {
                    case 1:
                        this.soundOn = true;
                        this.soundMode = 1;
                        this.setState(5);
                        break;
                    case 2:
                        this.soundOn = false;
                        this.setState(5);
                        break;
                    default:
                        break;
                }
            }
        } else if (this.state == 5) {
            // The splash lasts 110 frames unless a select key ends it.
            if (this.selectKey || this.selectKeyAlt || (this.frameCounter) > 110) {
                this.setState(8);
            }
        } else if (this.state == 7) {
            // After 5 frames the deferred state is entered.
            if ((this.frameCounter) > 4) {
                this.setState(this.returnState);
            }
        } else if (this.state == 8) {
            this.moveSelection();

            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;

                // Most main menu actions are state numbers, entered through the short transition.
                switch (this.menuActions[this.selectedRow]) {
                    case 9:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 11:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 12:
                        this.pendingGameMode = 0;

                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 13:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 14:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 22:
                        // Exit asks for confirmation: the action key leads to state 22, and cancel
                        // returns to this menu as it was.
                        this.showFrame(this.getString(204), this.getString(1), this.getString(2), 22, this.state, false);
                        break;
                    case 31:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 32:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 33:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 34:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 35:
                        // With a saved match, a new game asks first, because state 122 clears the
                        // save. Otherwise the name editor opens at once, and pendingTransition,
                        // set after the call, applies to the next state change.
                        if (this.getSetting(5) != 0) {
                            this.showFrame(this.getString(202), this.getString(1), this.getString(2), 122, this.state, false);
                            return;
                        }
                        this.setState(122);
                        this.pendingTransition = true;
                        break;
                    // Quick game in mode 11, using the default name when none is set.
                    case 47:
                        this.pendingTransition = true;
                        this.pendingGameMode = 11;
                        if (this.nameString == "") {
                            this.nameString = this.getString(212);
                        }
                        this.setState(11);
                        break;
                    default:
                        break;
                }
            }
        } else if (this.state == 123) {
            // Reached after the reset is confirmed. Every stat goes to 0 except entry 4, which
            // goes back to Integer.MAX_VALUE, and switching to 9 directly keeps the options menu
            // built on entering 123.
            this.selectKey = false;
            this.selectKeyAlt = false;
            this.upKey = false;
            for (int x = 0; x < this.statsArray.length; x++) {
                if (x == 4) {
                    this.statsArray[x] = Integer.MAX_VALUE;
                } else {
                    this.statsArray[x] = 0;
                }
                this.setSetting(60 + x, this.statsArray[x]);
            }
            this.saveSettings();
            this.state = 9;
        } else if (this.state == 9) {
            int previousRow = this.selectedRow;
            this.moveSelection();
            if (this.cancelKey) {
                this.pendingTransition = true;
                // selectedIndex 9 lets the main menu reselect the row whose action is 9.
                this.selectedIndex = 9;
                this.setState(8);
            }
            // The card set and theme rows show an extra center label (string 15), and select
            // toggles their hint.
            if (previousRow != this.selectedRow) {
                if ((this.menuActions[this.selectedRow] != 41) && (this.menuActions[this.selectedRow] != 46)) {
                    this.setNavigation(3, 5, -1, false);
                } else {
                    this.setNavigation(3, 5, 15, false);
                }
            }
            if ((this.menuActions[this.selectedRow] == 41) || (this.menuActions[this.selectedRow] == 46)) {
                // On those rows select only toggles the hint and is then cleared, so changing the
                // value below needs the action key.
                if (this.selectKeyAlt || this.selectKey) {
                    this.selectKey = false;
                    this.selectKeyAlt = false;
                    this.showHint = !this.showHint;
                }
            } else {
                this.showHint = false;
            }
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;
                String afterText;
                this.showHint = false;
                switch (this.menuActions[this.selectedRow]) {
                    case 6:
                        if (!this.soundOn) {
                            this.soundOn = true;
                            this.soundMode = 1;
                            this.playMusic(0);
                        } else if (this.soundMode == 1) {
                            this.stopMusic();
                            this.soundOn = false;
                            this.soundMode = 2;
                        } else {
                            this.soundOn = false;
                            this.soundMode = 1;
                            this.playMusic(0);
                        }
                        this.setSetting(3, this.soundMode);
                        this.saveSettings();
                        if (!this.soundOn) {
                            afterText = new StringBuffer().append(this.getString(11)).append(" ")
                                    .append(this.getString(14)).toString();
                        } else {
                            afterText = new StringBuffer().append(this.getString(11)).append(" ")
                                    .append(this.getString(36)).toString();
                        }
                        this.setMenuItem(this.selectedRow, afterText);
                        break;
                    case 41:
                        // skip levels that are not unlocked yet
                        this.cardSetIndex++;
                        // Card set 2 needs achievementsEarned[0], set 3 needs [2] and set 4 needs
                        // [4]. The checks run in order, so one press can skip several: with only
                        // [2] earned, 1 goes to 3, and 3 goes back to 1.
                        if ((this.cardSetIndex == 2) && (this.achievementsEarned[0] == 0)) {
                            this.cardSetIndex++;
                        }
                        if ((this.cardSetIndex == 3) && (this.achievementsEarned[2] == 0)) {
                            this.cardSetIndex++;
                        }
                        if ((this.cardSetIndex == 4) && (this.achievementsEarned[4] == 0)) {
                            this.cardSetIndex++;
                        }
                        if (this.cardSetIndex > 4) {
                            this.cardSetIndex = 1;
                        }
                        this.setSetting(90, this.cardSetIndex);
                        this.saveSettings();
                        afterText = new StringBuffer().append(this.getString(38)).append(" ")
                                .append(this.cardSetIndex).toString();
                        this.setMenuItem(this.selectedRow, afterText);
                        break;
                    case 42:
                        if (this.toggleState) {
                            this.toggleState = false;
                        } else {
                            this.toggleState = true;
                        }
                        afterText = new StringBuffer().append(this.getString(39)).append(" : ")
                                .append(this.toggleState ? this.getString(36) : this.getString(14)).toString();
                        this.setMenuItem(this.selectedRow, afterText);
                        break;
                    case 46:
                        this.themeIndex++;
                        // Theme 2 needs challengesWon[2] and theme 3 needs challengesWon[6]; past
                        // 3 it wraps to 1.
                        if ((this.themeIndex == 2) && (this.challengesWon[2] == 0)) {
                            this.themeIndex++;
                        }
                        if ((this.themeIndex == 3) && (this.challengesWon[6] == 0)) {
                            this.themeIndex++;
                        }
                        if (this.themeIndex > 3) {
                            this.themeIndex = 1;
                        }
                        this.setSetting(91, this.themeIndex);
                        this.saveSettings();
                        afterText = new StringBuffer().append(this.getString(164)).append(" ")
                                .append(this.themeIndex).toString();
                        this.setMenuItem(this.selectedRow, afterText);
                        break;
                    case 123:
                        // The reset asks first; confirming enters state 123, which performs it.
                        this.showFrame(this.getString(211), this.getString(1), this.getString(2), 123, this.state, false);
                        break;
                    default:
                        break;
                }
            }
        } else if (this.state == 13) {
            // Text pages scroll their text every frame. On cancel they return to the main menu and
            // pass their own state, so that menu reselects the row that opened them.
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 14) {
            // The action key enters the selected page before moveSelection runs, so a move and a
            // select in the same frame act on the old row.
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;
                this.pendingTransition = true;
                this.setState(this.menuActions[this.selectedRow]);
            }
            this.moveSelection();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if ((this.state >= 36) && (this.state <= 39)) {
            // These pages return to submenu 14 instead of the main menu.
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(14);
            }
        } else if (this.state == 34) {
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 15) {
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 40) {
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(32);
            }
        } else if (this.state == 35) {
            // On the setup screen, rows come in label/value pairs with the values on odd rows.
            // Left and right jump two rows inside the paired part and one row past it. With the
            // compact list (maxRowIndex 3), right goes 1, 3, 5, 6, 7 and left from 5 goes back to
            // 3; the full list always steps 1, 3, 5, 7, 9, 11. Row 1 is the lowest reachable row.
            int previousRow = this.selectedRow;
            if (this.leftKey || this.leftKeyAlt) {
                this.scrollDelay = 0;
                this.scrollOffset = 0;
                this.scrollSpeed = this.defaultScrollSpeed;
                if (this.selectedRow > this.maxRowIndex + 2) {
                    this.selectedRow -= 1;
                } else {
                    this.selectedRow -= 2;
                }
                if (this.selectedRow < 1) {
                    this.selectedRow = 1;
                }
                // The window scrolls so the label row above the selected value stays visible.
                if (this.selectedRow - this.firstVisibleRow <= 0) {
                    this.firstVisibleRow = this.selectedRow - 1;
                    if (this.firstVisibleRow < 0) {
                        this.firstVisibleRow = 0;
                    }
                }
                this.leftKeyAlt = false;
                this.leftKey = false;
                if (this.selectedRow < 5) {
                    this.showHint = false;
                }
            }
            if (this.rightKey || this.rightKeyAlt) {
                this.scrollDelay = 0;
                this.scrollOffset = 0;
                this.scrollSpeed = this.defaultScrollSpeed;
                if (this.selectedRow > this.maxRowIndex + 1) {
                    this.selectedRow += 1;
                } else {
                    this.selectedRow += 2;
                }
                if (this.selectedRow >= this.listItems.length) {
                    this.selectedRow = this.listItems.length - 1;
                }
                // Moving down scrolls the window just far enough to keep the new row on screen.
                if (this.selectedRow - this.firstVisibleRow >= this.visibleRowCount) {
                    this.firstVisibleRow = this.selectedRow - this.visibleRowCount + 1;
                }
                this.rightKeyAlt = false;
                this.rightKey = false;
                if (this.selectedRow < 5) {
                    this.showHint = false;
                }
            }
            if (this.selectKey || this.selectKeyAlt) {
                this.selectKeyAlt = false;
                this.selectKey = false;
                // Select on a value row cycles its choice and rewrites the row text.
                if (this.selectedRow == 1) {
                    if (this.playerCountIndex < this.playerCountLabels.length - 1) {
                        this.playerCountIndex++;
                    } else if (this.playerCountIndex == this.playerCountLabels.length - 1) {
                        this.playerCountIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.playerCountLabels[this.playerCountIndex]);
                } else if (this.selectedRow == 3) {
                    // The rule preset cycles through 0 to 2, or through 0 to 3 once
                    // achievementsEarned[0] is 1.
                    if (this.ruleSetIndex < this.ruleSetLabels.length - (this.achievementsEarned[0] == 1 ? 1 : 2)) {
                        this.ruleSetIndex++;
                    } else if (this.ruleSetIndex == this.ruleSetLabels.length - (this.achievementsEarned[0] == 1 ? 1 : 2)) {
                        this.ruleSetIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.ruleSetLabels[this.ruleSetIndex]);
                    // Presets 0 to 2 set the four option indexes and rebuild the compact list;
                    // preset 3 rebuilds the full list so each option can be changed. The rebuild
                    // resets the selection, so it is put back on row 3.
                    if (this.ruleSetIndex == 0) {
                        this.freeCardIndex = 1;
                        this.rowMoveIndex = 0;
                        this.colorMoveIndex = 0;
                        this.swapIndex = 0;
                        this.buildSettingsMenu(false);
                        this.selectedRow = 3;
                    } else if (this.ruleSetIndex == 1) {
                        this.freeCardIndex = 0;
                        this.rowMoveIndex = 0;
                        this.colorMoveIndex = 1;
                        this.swapIndex = 1;
                        this.buildSettingsMenu(false);
                        this.selectedRow = 3;
                    } else if (this.ruleSetIndex == 2) {
                        this.freeCardIndex = 0;
                        this.rowMoveIndex = 1;
                        this.colorMoveIndex = 1;
                        this.swapIndex = 1;
                        this.buildSettingsMenu(false);
                        this.selectedRow = 3;
                    } else if (this.ruleSetIndex == 3) {
                        this.buildSettingsMenu(true);
                        this.selectedRow = 3;
                    }
                } else if ((this.selectedRow >= 5) && (this.ruleSetIndex < 3)) {
                    this.showHint = !this.showHint;
                } else if ((this.selectedRow == 5) && (this.ruleSetIndex == 3)) {
                    if (this.freeCardIndex < this.freeCardLabels.length - 1) {
                        this.freeCardIndex++;
                    } else if (this.freeCardIndex == this.freeCardLabels.length - 1) {
                        this.freeCardIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.freeCardLabels[this.freeCardIndex]);
                } else if ((this.selectedRow == 7) && (this.ruleSetIndex == 3)) {
                    if (this.rowMoveIndex < this.rowMoveLabels.length - 1) {
                        this.rowMoveIndex++;
                    } else if (this.rowMoveIndex == this.rowMoveLabels.length - 1) {
                        this.rowMoveIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.rowMoveLabels[this.rowMoveIndex]);
                } else if ((this.selectedRow == 9) && (this.ruleSetIndex == 3)) {
                    if (this.colorMoveIndex < this.colorMoveLabels.length - 1) {
                        this.colorMoveIndex++;
                    } else if (this.colorMoveIndex == this.colorMoveLabels.length - 1) {
                        this.colorMoveIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.colorMoveLabels[this.colorMoveIndex]);
                } else if ((this.selectedRow == 11) && (this.ruleSetIndex == 3)) {
                    if (this.swapIndex < this.swapLabels.length - 1) {
                        this.swapIndex++;
                    } else if (this.swapIndex == this.swapLabels.length - 1) {
                        this.swapIndex = 0;
                    }
                    this.setMenuItem(this.selectedRow, this.swapLabels[this.swapIndex]);
                }
            }
            if (previousRow != this.selectedRow) {
                // The summary rows of the compact list show the extra center label.
                if ((this.selectedRow >= 5) && (this.ruleSetIndex < 3)) {
                    this.setNavigation(3, 5, 15, false);
                } else {
                    this.setNavigation(3, 5, -1, false);
                }
            }
            // canPrev and canNext record whether the current choice is at its first or last label.
            if (this.selectedRow == 1) {
                if (this.playerCountIndex != 0) {
                    this.canPrev = true;
                } else {
                    this.canPrev = false;
                }
                if (this.playerCountIndex != this.playerCountLabels.length - 1) {
                    this.canNext = true;
                } else {
                    this.canNext = false;
                }
            } else if (this.selectedRow == 3) {
                if (this.ruleSetIndex != 0) {
                    this.canPrev = true;
                } else {
                    this.canPrev = false;
                }
                if (this.ruleSetIndex != this.ruleSetLabels.length - 1) {
                    this.canNext = true;
                } else {
                    this.canNext = false;
                }
            } else if ((this.selectedRow > 4) && (this.ruleSetIndex == 3)) {
                if (this.selectedRow == 5) {
                    if (this.freeCardIndex != 0) {
                        this.canPrev = true;
                    } else {
                        this.canPrev = false;
                    }
                    if (this.freeCardIndex != this.freeCardLabels.length - 1) {
                        this.canNext = true;
                    } else {
                        this.canNext = false;
                    }
                } else if (this.selectedRow == 7) {
                    if (this.rowMoveIndex != 0) {
                        this.canPrev = true;
                    } else {
                        this.canPrev = false;
                    }
                    if (this.rowMoveIndex != this.rowMoveLabels.length - 1) {
                        this.canNext = true;
                    } else {
                        this.canNext = false;
                    }
                } else if (this.selectedRow == 9) {
                    if (this.colorMoveIndex != 0) {
                        this.canPrev = true;
                    } else {
                        this.canPrev = false;
                    }
                    if (this.colorMoveIndex != this.colorMoveLabels.length - 1) {
                        this.canNext = true;
                    } else {
                        this.canNext = false;
                    }
                } else if (this.selectedRow == 11) {
                    if (this.swapIndex != 0) {
                        this.canPrev = true;
                    } else {
                        this.canPrev = false;
                    }
                    if (this.swapIndex != this.swapLabels.length - 1) {
                        this.canNext = true;
                    } else {
                        this.canNext = false;
                    }
                }
            } else if ((this.selectedRow > 4) && (this.ruleSetIndex != 3)) {
                this.canPrev = false;
                this.canNext = false;
            }


            // Left and right were already consumed above, so this call mostly advances the marquee
            // of a long selected row.
            this.moveSelection();

            // The action key starts a custom game (mode 0) through the transition.
            if (this.actionKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;

                this.pendingGameMode = 0;

                this.setState(11);
            }
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 32) {
            if (this.actionKey || this.selectKeyAlt || this.selectKey) {
                this.selectKey = false;
                this.selectKeyAlt = false;
                this.actionKey = false;
                // Action 47 starts the quick game and 40 opens a text page; case 11 sets mode 10.
                switch (this.menuActions[this.selectedRow]) {
                    case 11:
                        this.pendingTransition = true;
                        this.pendingGameMode = 10;

                        if (this.nameString == "") {
                            this.nameString = this.getString(212);
                        }

                        this.setState(11);
                        break;
                    case 40:
                        this.pendingTransition = true;
                        this.setState(this.menuActions[this.selectedRow]);
                        break;
                    case 47:
                        this.pendingTransition = true;
                        this.pendingGameMode = 11;
                        if (this.nameString == "") {
                            this.nameString = this.getString(212);
                        }
                        this.setState(11);
                        break;
                    default:
                        break;
                }
            }
            this.moveSelection();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 31) {
            int previousRow = this.selectedRow;
            this.moveSelection();
            if (this.selectedRow != previousRow) {
                // Each challenge row's description is string 59 + 2*row, plus 2 past row 3; row 4
                // gives 69.
                this.textPainter.setText(this.getString(59 + (this.selectedRow << 1) + ((this.selectedRow > 3) ? 2 : 0)));
            }
            this.textPainter.update();
            if (this.actionKey || this.selectKeyAlt) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                // Starting a challenge sets game mode 21 + row, plus 1 past row 3 (row 4 gives
                // 26). It also fixes playerCountIndex 2, freeCardIndex 0, rowMoveIndex 0,
                // colorMoveIndex 1 and swapIndex 1.
                this.pendingGameMode = 21 + this.selectedRow + (this.selectedRow > 3 ? 1 : 0);

                this.playerCountIndex = 2;
                this.freeCardIndex = 0;
                this.rowMoveIndex = 0;
                this.colorMoveIndex = 1;
                this.swapIndex = 1;
                if (this.nameString == "") {
                    this.nameString = this.getString(212);
                }
                this.setState(11);
            }
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 33) {
            int previousRow = this.selectedRow;
            this.moveSelection();
            if (this.selectedRow != previousRow) {
                // Stage descriptions use 89 + 2*row, plus 2 past row 3 and 2 more past row 5, then
                // 9 more above 99. Row 4 gives 99, row 5 gives 101 + 9 = 110, and row 6 gives 105
                // + 9 = 114.
                int index = 89 + (this.selectedRow << 1) + ((this.selectedRow > 3) ? 2 : 0) + ((this.selectedRow > 5) ? 2 : 0);
                if (index > 99) {
                    index += 9;
                }
                this.textPainter.setText(this.getString(index));
            }
            this.textPainter.update();
            if (this.cancelKey) {
                this.pendingTransition = true;
                this.selectedIndex = this.state;
                this.setState(8);
            }
        } else if (this.state == 30) {
            // Cancel is ignored when backState is -1. With exitOnBack the back state is fully
            // rebuilt; otherwise the saved navigation labels come back and the state switches
            // directly to the screen still set up underneath. The action key enters backAction
            // through the transition.
            if (this.cancelKey && this.backState != -1) {
                if (this.exitOnBack) {
                    this.pendingTransition = true;
                    this.setState(this.backState);
                    return;
                }
                this.cancelKey = false;
                this.setNavigation(this.leftTarget, this.rightTarget, this.centerTarget, this.keepMenu);
                this.state = this.backState;
            } else if (this.actionKey && this.backAction != -1) {
                this.pendingTransition = true;
                this.setState(this.backAction);
            }
        }

    }

    /**
     * Runs a SubmitScoreTask built with this screen on a new Timer 500 ms later, outside the frame
     * loop. Each call creates its own Timer.
     */
    public void scheduleScoreSubmit() {
        Timer timer = new Timer();

        timer.schedule(new SubmitScoreTask(this, this), 500L);
    }

    /**
     * Runs an ExitTask on a new Timer 500 ms later.
     */
    public void scheduleExit() {
        Timer timer = new Timer();

        timer.schedule(new ExitTask(this), 500L);
    }

    /**
     * Paints the shared backdrop: a colour fill, the tiled themed background, then the title bands
     * or the logo depending on the state, the bottom panel, and an optional centered title.
     */
    public void drawBackground(Graphics graphics, String title) {
        int titleY = this.contentTop;

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The fill uses the constant colour set last.
        graphics.setColor(this.backColor);
        graphics.setColor(1405198);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int tileW;
        int tileH;
        // The tile image is a 3 by 3 grid of cells. Cells at x or y of 0 take the image's first
        // cell, and later cells shift the image back one cell so its middle cell shows. With a 48
        // px image (16 px cells), x = 32 draws the image at 16, showing pixels 16 to 31.
        if (this.backgroundTile != null) {
            tileW = this.backgroundTile.getWidth() / 3;
            tileH = this.backgroundTile.getHeight() / 3;
            for (int x = 0; x < this.screenWidth; x += tileW) {
                for (int y = 0; y < this.screenHeight; y += tileH) {
                    graphics.setClip(x, y, tileW, tileH);
                    graphics.drawImage(this.backgroundTile, x - ((x >= tileW) ? tileW : 0), y - ((y >= tileH) ? tileH : 0), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The right column and the row just above the bottom bar are redrawn from the image's
            // right and bottom cells, and the corner cell comes last, closing the border.
            for (int y = 0; y < this.screenHeight; y += tileH) {
                graphics.setClip(this.screenWidth - tileW, y, tileW, tileH);
                graphics.drawImage(this.backgroundTile, this.screenWidth - this.backgroundTile.getWidth(), y - ((y >= tileH) ? tileH : 0), Graphics.TOP | Graphics.LEFT);
            }
            for (int x = 0; x < this.screenWidth; x += tileW) {
                graphics.setClip(x, this.screenHeight - this.marginSmall - tileH, tileW, tileH);
                graphics.drawImage(this.backgroundTile, x - ((x >= tileW) ? tileW : 0), this.screenHeight - this.marginSmall - this.backgroundTile.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(this.screenWidth - (this.backgroundTile.getWidth() / 3), this.screenHeight - this.marginSmall - tileH, tileW, tileH);
            graphics.drawImage(this.backgroundTile, this.screenWidth - this.backgroundTile.getWidth(), this.screenHeight - this.marginSmall - this.backgroundTile.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Menu states draw the two title bands centered. Subtraction binds tighter than the shift,
        // so screenWidth - width >> 1 centers. The bands are skipped on screens 170 px tall or
        // less.
        if ((this.state != 11) && (this.state != 19)) {
            int y = 20;
            if ((this.menuImageTop != null) && (this.menuImageBottom != null) && (this.screenHeight > 170)) {
                y = this.menuImageTop.getHeight() * 2 / 3;
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.menuImageTop, this.screenWidth - this.menuImageTop.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.menuImageBottom, this.screenWidth - this.menuImageBottom.getWidth() >> 1, this.menuImageTop.getHeight() + y + (y >> 1), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The game and pause states show the themed logo instead, half a tile height from the
            // top.
            if ((this.logoImage != null) && (this.backgroundTile != null)) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.backgroundTile.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.screenWidth - this.splashImage.getWidth() >> 1, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.panelImage != null) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.panelImage, 0, this.screenHeight - this.marginSmall, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(6235400);
            graphics.fillRect(0, this.screenHeight - this.marginSmall, this.screenWidth, this.marginSmall);
        }
        // An empty title draws nothing more. Otherwise the title is centered at contentTop in the
        // second font with spacing 1.
        if (title == "") {
            return;
        }
        this.drawText(graphics, title, this.screenWidth - this.measureText(title, 1, true) >> 1, titleY, 1, 0, 0, 0);
    }

    /**
     * Fills the screen with 2 px bands that blend from colorStart to colorEnd over width pixels
     * starting at x, which is used as a y position when horizontal is true. Width must be at least
     * 2, since the step divides by width / 2. Example: width 100 from red 0 to 255 adds 0xff00 /
     * 50 = 1305, about 5.1 levels, per band. An even width gets one extra 1 px line at the end.
     */
    public void drawGradient(Graphics gfx, int x, int width, int colorStart, int colorEnd, boolean horizontal) {
        // channels are kept with 8 extra fraction bits
        int startR = (colorStart & 0xff0000) >> 8;
        int startG = colorStart & 0xff00;
        int startB = (colorStart & 0xff) << 8;
        int endR = (colorEnd & 0xff0000) >> 8;
        int endG = colorEnd & 0xff00;
        int endB = (colorEnd & 0xff) << 8;

        int stepR = endR - startR;
        int stepG = endG - startG;
        int stepB = endB - startB;
        int steps = width;
        int drawW = 2;
        int stepSize = steps >> 1;
        stepR /= stepSize;
        stepG /= stepSize;
        stepB /= stepSize;

        int curX = x;
        int endX = width + x;

        if (horizontal) {
            while (curX < endX) {
                gfx.setColor(startR >> 8, startG >> 8, startB >> 8);
                gfx.fillRect(0, curX, this.screenWidth, drawW);
                curX += drawW;
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            if (curX == endX) {
                gfx.setColor(startR >> 8, startG >> 8, startB >> 8);
                gfx.fillRect(0, curX, this.screenWidth, 1);
            }
        } else {
            while (curX < endX) {
                gfx.setColor(startR >> 8, startG >> 8, startB >> 8);
                gfx.fillRect(curX, 0, drawW, this.screenHeight);
                curX += drawW;
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            if (curX == endX) {
                gfx.setColor(startR >> 8, startG >> 8, startB >> 8);
                gfx.fillRect(curX, 0, 1, this.screenHeight);
            }
        }
    }

    /**
     * Draws the current state (the game, a menu, a text page or a splash screen) over its own
     * background, then the soft key labels when hasLabels is set.
     */
    public void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        if (this.state == 11) {
            this.match.render(graphics);
        } else if (this.state == 19) {
            this.match.render(graphics);
            if (this.frameImage != null) {
                // The pause menu draws a box from hintImage behind the list, sized from the row
                // frame or, without it, from the screen.
                tileImageColumn(graphics, this.hintImage, this.frameImage.getWidth() + (this.frameImage.getWidth() / 10), this.frameImage.getHeight() * 6);
            } else {
                tileImageColumn(graphics, this.hintImage, this.screenWidth - (this.screenWidth / 10), this.marginSmall << 3);
            }
            this.drawMenu(graphics);
        } else if (this.state == 1) {
            int topMargin = 20;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

            graphics.setColor(0xff00);
            int progress = this.loadStep + 1;
            if (progress > 12) {
                progress = 12;
            }
            // the lower half of the title image doubles as the progress bar
            int barHeight = (this.menuImageTop.getHeight() >> 1) + 2;
            graphics.setClip(0, topMargin, this.screenWidth, barHeight);
            graphics.drawImage(this.menuImageTop, this.screenWidth - this.menuImageTop.getWidth() >> 1, topMargin, Graphics.TOP | Graphics.LEFT);
            // The lower half of the image is revealed up to a tenth of the screen width plus
            // progress/12 of the remaining four fifths. A 240 px screen at progress 6 shows 24 +
            // 96 = 120 px.
            graphics.setClip(0, topMargin + barHeight, this.screenWidth / 10 + (((this.screenWidth - (this.screenWidth / 5)) * progress) / 12), barHeight);
            graphics.drawImage(this.menuImageTop, this.screenWidth - this.menuImageTop.getWidth() >> 1, topMargin, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.menuImageBottom, this.screenWidth - this.menuImageBottom.getWidth() >> 1, this.menuImageTop.getHeight() + topMargin + (topMargin >> 1), Graphics.TOP | Graphics.LEFT);

            // The loading text appears only once loadStep passes 2, after the fonts (step 1) and
            // strings (step 2) exist.
            if (this.loadStep > 2) {
                this.drawText(graphics, this.getString(174), this.screenWidth - this.measureText(this.getString(174), 0, false) >> 1, this.screenHeight - (this.charCellHeight + 2), 0, 20, 0, 0);
            }
        } else if (this.state == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.titleImage != null) {
                graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, this.screenHeight - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.state == 122) {
            graphics.setColor(0);
            int s = this.screenHeight >> 1;

            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawBackground(graphics, "");
            drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawText(graphics, getString(192), this.screenWidth - this.measureText(getString(192), 0, false) >> 1, s, 0, 8, 0, 0);

            String key = "";
            int k = s + (this.charCellHeight << 1);
            for (int c = 0; c < 7; c++) {
                key = "";
                if (' ' == this.nameChars[c]) {
                    key = new StringBuffer().append(key).append("-").toString();
                } else {
                    key = new StringBuffer().append(key).append(this.nameChars[c]).toString();
                }
                // Each character sits centered in one of seven slots as wide as a W. With a 10 px
                // W on a 240 px screen, slot c is centered at 85 + 5 + 10c. Blank slots show as a
                // dash.
                this.drawText(graphics, key, (this.screenWidth - (7 * this.measureText("W", 0, false))) / 2 + (this.measureText("W", 0, false) >> 1) - (this.measureText(key, 0, false) >> 1) + (c * this.measureText("W", 0, false)), k, 0, 8, 0, 0);
            }

            key = "{";
            // A { glyph under the cursor slot, one text row plus 2 px below the letters, marks it.
            this.drawText(graphics, key, (this.screenWidth - (7 * this.measureText("W", 0, false))) / 2 + (this.measureText("W", 0, false) >> 1) - (this.measureText("}", 0, false) >> 1) + (this.nameCursor * this.measureText("W", 0, false)), k + this.charCellHeight + 2, 0, 8, 0, 0);
        } else if (this.state == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int titleW = 20;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.menuImageTop, this.screenWidth - this.menuImageTop.getWidth() >> 1, titleW, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.menuImageBottom, this.screenWidth - this.menuImageBottom.getWidth() >> 1, this.menuImageTop.getHeight() + titleW + (titleW >> 1), Graphics.TOP | Graphics.LEFT);
            this.drawMenu(graphics);
            this.textPainter.paint(graphics);
        } else if (this.state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.titleImage != null) {
                graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, this.screenHeight - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            int sizeX = 3;
            int sizeY = 4;
            if (this.frameBorderImage != null) {
                // The splash border is drawn from the frame border image in 4 px strips taken from
                // its middle band, inset 3 px, followed by the four corner cells.
                for (int x = this.frameBorderImage.getWidth() / 3; x < this.screenWidth - (this.frameBorderImage.getWidth() / 3); x += sizeY) {
                    graphics.setClip(x, sizeX, sizeY, this.frameBorderImage.getHeight() / 3);
                    graphics.drawImage(this.frameBorderImage, x - (this.frameBorderImage.getWidth() / 3), sizeX, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(x, this.screenHeight - (this.frameBorderImage.getHeight() / 3) - sizeX, sizeY, this.frameBorderImage.getHeight() / 3);
                    graphics.drawImage(this.frameBorderImage, x - (this.frameBorderImage.getWidth() / 3), this.screenHeight - sizeX - this.frameBorderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                for (int y = this.frameBorderImage.getHeight() / 3; y < this.screenHeight - (this.frameBorderImage.getHeight() / 3); y += sizeY) {
                    graphics.setClip(sizeX, y, this.frameBorderImage.getWidth() / 3, sizeY);
                    graphics.drawImage(this.frameBorderImage, sizeX, y - (this.frameBorderImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(this.screenWidth - (this.frameBorderImage.getWidth() / 3) - sizeX, y, this.frameBorderImage.getWidth() / 3, sizeY);
                    graphics.drawImage(this.frameBorderImage, this.screenWidth - (this.frameBorderImage.getWidth()) - sizeX, y - (this.frameBorderImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(sizeX, sizeX, this.frameBorderImage.getWidth() / 3, this.frameBorderImage.getHeight() / 3);
                graphics.drawImage(this.frameBorderImage, sizeX, sizeX, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(sizeX, this.screenHeight - sizeX - (this.frameBorderImage.getHeight() / 3), this.frameBorderImage.getWidth() / 3, this.frameBorderImage.getHeight() / 3);
                graphics.drawImage(this.frameBorderImage, sizeX, this.screenHeight - sizeX - (this.frameBorderImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(this.screenWidth - sizeX - (this.frameBorderImage.getWidth() / 3), sizeX, this.frameBorderImage.getWidth() / 3, this.frameBorderImage.getHeight() / 3);
                graphics.drawImage(this.frameBorderImage, this.screenWidth - sizeX - (this.frameBorderImage.getWidth()), sizeX, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(this.screenWidth - sizeX - (this.frameBorderImage.getWidth() / 3), this.screenHeight - sizeX - (this.frameBorderImage.getHeight() / 3), this.frameBorderImage.getWidth() / 3, this.frameBorderImage.getHeight() / 3);
                graphics.drawImage(this.frameBorderImage, this.screenWidth - sizeX - (this.frameBorderImage.getWidth()), this.screenHeight - sizeX - (this.frameBorderImage.getHeight()), Graphics.TOP | Graphics.LEFT);
            }
            int topMargin = 20;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.menuImageTop != null) {
                graphics.drawImage(this.menuImageTop, this.screenWidth - this.menuImageTop.getWidth() >> 1, topMargin, Graphics.TOP | Graphics.LEFT);
            }
            if (this.menuImageBottom != null) {
                graphics.drawImage(this.menuImageBottom, this.screenWidth - this.menuImageBottom.getWidth() >> 1, this.menuImageTop.getHeight() + topMargin + (topMargin >> 1), Graphics.TOP | Graphics.LEFT);
            }

            // The prompt blinks in 15-frame halves and shows while frameCounter / 15 is even.
            if (((this.frameCounter / 15) & 1) == 0) {
                this.drawText(graphics, this.getString(197), this.screenWidth - this.measureText(this.getString(197), 0, false) >> 1, this.screenHeight - 16, 0, 20, 0, 0);
            }
        } else if (this.state == 8) {
            this.drawBackground(graphics, "");
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawMenu(graphics);
        } else if ((this.state == 13) || (this.state == 34) || (this.state == 15) || (this.state == 40)) {
            // Text pages share one layout; only the title string differs (16, 48, 20 or 34).
            int titleText = 16;
            if (this.state == 34) {
                titleText = 48;
            }
            if (this.state == 15) {
                titleText = 20;
            }
            if (this.state == 40) {
                titleText = 34;
            }
            this.drawBackground(graphics, getString(titleText));
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.textPainter.paint(graphics);
        } else if (this.state == 14) {
            this.drawBackground(graphics, getString(15));
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawMenu(graphics);
        } else if ((this.state >= 36) && (this.state <= 39)) {
            this.drawBackground(graphics, getString(15));
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.textPainter.paint(graphics);
        } else if (this.state == 33) {
            this.drawBackground(graphics, "");
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            // The icon shows when the row's achievement is earned. Rows map to entry row, row + 1
            // past 3 and row + 2 past 5, so row 6 reads entry 8.
            if ((this.statIcon != null) && (this.achievementsEarned[this.selectedRow + (this.selectedRow > 3 ? 1 : 0) + (this.selectedRow > 5 ? 1 : 0)] == 1)) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.statIcon, this.screenWidth - this.statIcon.getWidth() >> 1, this.contentTop + this.marginSmall + 3, Graphics.TOP | Graphics.LEFT);
            }
            this.textPainter.paint(graphics);
            this.drawMenu(graphics);
        } else if (this.state == 35) {
            this.drawBackground(graphics, "");
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawMenu(graphics);
            if (this.showHint) {
                // The hint for setup rows 5 and up is string 193 + row - 5.
                String text = new StringBuffer().append("").append(this.getString(193 + this.selectedRow - 5)).toString();
                if (this.hintImage != null) {
                    this.drawWrappedText(graphics, this.hintImage, text, this.screenWidth - this.screenWidth / 10);
                }
            }
        } else if (this.state == 32) {
            this.drawBackground(graphics, getString(31));
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawMenu(graphics);
        } else if (this.state == 31) {
            this.drawBackground(graphics, "");
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            // Challenge rows map to challengesWon[row], shifted by one past row 3.
            if ((this.statIcon != null) && (this.challengesWon[this.selectedRow + (this.selectedRow > 3 ? 1 : 0)] == 1)) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.statIcon, this.screenWidth - this.statIcon.getWidth() >> 1, this.contentTop + this.marginSmall, Graphics.TOP | Graphics.LEFT);
            }
            this.textPainter.paint(graphics);
            this.drawMenu(graphics);
        } else if (this.state == 30) {
            this.drawBackground(graphics, "");
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.textPainter.paint(graphics);
        } else if ((this.state == 9) || (this.state == 123)) {
            this.drawBackground(graphics, getString(10));
            this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            this.drawMenu(graphics);
            if (this.showHint) {
                String text = new StringBuffer().append(" ").append(this.getString(215)).toString();
                if (this.hintImage != null) {
                    this.drawWrappedText(graphics, this.hintImage, text, this.screenWidth - this.screenWidth / 10);
                }
            }
        } else if (this.state == 7) {
            // The transition state draws nothing but the labels.
            graphics.setClip(0, this.screenHeight - this.marginSmall, this.screenWidth, this.marginSmall);
        }

        // Labels are drawn last, over every state.
        if (this.hasLabels) {
            if (this.bottomBarFlag) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(6235400);
                graphics.fillRect(0, this.screenHeight - this.marginSmall, this.screenWidth, this.marginSmall);
                graphics.setColor(this.accentColor);
                graphics.setClip(0, this.screenHeight - this.marginSmall, this.screenWidth, this.marginSmall);
                if (this.panelImage != null) {
                    graphics.drawImage(this.panelImage, 0, this.screenHeight - this.marginSmall, Graphics.TOP | Graphics.LEFT);
                }
                this.drawFrame(graphics, this.frameBorderImage, this.screenWidth, this.screenHeight);
            }
            int topMargin = 20;
            int marginH = 4;
            // Labels are centered vertically in the bottom bar: with a 22 px bar and 10 px text
            // they sit 16 px above the bottom.
            int offsetT = this.screenHeight - this.marginSmall + (this.marginSmall - this.charCellHeight >> 1);
            if (this.leftLabel != "") {
                this.drawText(graphics, this.leftLabel, marginH, offsetT, 0, topMargin, 0, 0);
            }
            if (this.rightLabel != "") {
                // The right label uses alignment 2 with the spare width and starts at -4, so its
                // right edge sits 4 px from the screen edge.
                this.drawText(graphics, this.rightLabel, -marginH, offsetT, 0, topMargin, 2, this.screenWidth - this.measureText(this.rightLabel, 0, false));
            }
            if (this.centerLabel != "") {
                this.drawText(graphics, this.centerLabel, this.screenWidth - this.measureText(this.centerLabel, 0, false) >> 1, offsetT, 0, topMargin, 0, 0);
            }
        }
    }


    /**
     * Builds the setup list from label and value rows. The full list (show true) has the player
     * count, the rule preset and four option pairs, with maxRowIndex 30. The compact list has the
     * first two pairs, a divider and one summary line per option, with maxRowIndex 3. It uses the
     * paired layout and leaves the selection on row 1.
     */
    private void buildSettingsMenu(boolean show) {
        int size;
        if (show) {
            size = 4 + 8;
        } else {
            size = 4 + 5;
        }
        String[] menuItems = new String[size];
        int menuIndex = 0;
        menuItems[menuIndex++] = this.getString(57);
        menuItems[menuIndex++] = this.playerCountLabels[this.playerCountIndex];
        menuItems[menuIndex++] = this.getString(23);
        menuItems[menuIndex++] = this.ruleSetLabels[this.ruleSetIndex];
        if (show) {
            this.maxRowIndex = 30;
            menuItems[menuIndex++] = this.getString(50);
            menuItems[menuIndex++] = this.freeCardLabels[this.freeCardIndex];
            menuItems[menuIndex++] = this.getString(52);
            menuItems[menuIndex++] = this.rowMoveLabels[this.rowMoveIndex];
            menuItems[menuIndex++] = this.getString(53);
            menuItems[menuIndex++] = this.colorMoveLabels[this.colorMoveIndex];
            menuItems[menuIndex++] = this.getString(54);
            menuItems[menuIndex++] = this.swapLabels[this.swapIndex];
        } else {
            this.maxRowIndex = 3;
            menuItems[menuIndex++] = " ----------- ";
            menuItems[menuIndex++] = new StringBuffer().append(this.getString(50)).append(" - ").append(this.freeCardLabels[this.freeCardIndex]).toString();
            menuItems[menuIndex++] = new StringBuffer().append(this.getString(52)).append(" - ").append(this.rowMoveLabels[this.rowMoveIndex]).toString();
            menuItems[menuIndex++] = new StringBuffer().append(this.getString(53)).append(" - ").append(this.colorMoveLabels[this.colorMoveIndex]).toString();
            menuItems[menuIndex++] = new StringBuffer().append(this.getString(54)).append(" - ").append(this.swapLabels[this.swapIndex]).toString();
        }
        this.selectAction(this.selectedIndex);
        this.gridMode = true;
        this.setMenuItems(this.screenWidth / 14, contentTop, this.screenWidth - (this.screenWidth / 7), this.screenHeight - contentTop - this.marginSmall, menuItems, 2, 1, 0, 4, 1, this.selectedIndex, 0, this.frameImage, this.frameImage, false, 1);
        this.firstVisibleRow = 0;
        this.selectedRow = 3;

        this.selectedRow = 1;
    }

    /**
     * Draws a text box centered on screen. It wraps text to width less half the frame width, sizes
     * a box from frame to the widest line plus half the frame width and to 4 rows more than the
     * line count, then draws each line centered, with 1/8 of a row between lines.
     */
    public void drawWrappedText(Graphics graphics, Image frame, String text, int width) {
        int rightMargin = frame.getWidth() >> 1;
        String wrapped[] = wrapLines(text, width - rightMargin, 8, 0);
        int titleY = ((this.screenHeight - this.charCellHeight * wrapped.length) >> 1);
        titleY -= this.charCellHeight >> 2;
        titleY -= frame.getHeight() >> 2;

        int maxW = 0;
        for (int l = 0; l < wrapped.length; l++) {
            if (measureText(wrapped[l], 0, false) > maxW) {
                maxW = measureText(wrapped[l], 0, false);
            }
        }
        tileImageColumn(graphics, frame, maxW + (frame.getWidth() >> 1), (this.charCellHeight << 2) + (this.charCellHeight * wrapped.length));

        for (int l = 0; l < wrapped.length; l++) {
            this.drawText(graphics, wrapped[l], this.screenWidth - this.measureText(wrapped[l], 0, false) >> 1, titleY, 0, 8, 1, 0);
            titleY += this.charCellHeight + (this.charCellHeight >> 3);
        }
    }

    /**
     * Draws a box of width by height centered on screen from frame, cut into quarter cells. Each
     * strip a quarter of the image tall uses the top quarter first, the bottom quarter last and
     * the second quarter in between, with left, repeated middle and right pieces. With a 64 px
     * frame, strips and middle pieces are 16 px.
     */
    public void tileImageColumn(Graphics gfx, Image frame, int width, int height) {
        int baseX = ((this.screenWidth) - width - (frame.getWidth() >> 3)) >> 1;
        int baseY = ((this.screenHeight - height) >> 1) - ( frame.getHeight() >> 2);
        int h = height - ( frame.getHeight() >> 2);

        for (int fy = baseY; fy < h + baseY; fy += frame.getHeight() >> 2) {
            gfx.setClip(baseX, fy, (frame.getWidth() >> 2) + 1, (frame.getHeight() >> 2) + 1);
            gfx.drawImage(frame, baseX, (fy + ( frame.getHeight() >> 2)) >= (h + baseY) ? ((fy - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2))) : ((fy == baseY) ? fy : (fy - ( frame.getHeight() >> 2))), Graphics.TOP | Graphics.LEFT);

            for (int fx = 0; fx < width - ( frame.getWidth() >> 1); fx += frame.getWidth() >> 2) {
                gfx.setClip(baseX + ( frame.getWidth() >> 2) + fx, fy, (frame.getWidth() >> 2) + 2, (frame.getHeight() >> 2) + 2);
                gfx.drawImage(frame, baseX + fx, (fy + ( frame.getHeight() >> 2)) >= (h + baseY) ? ((fy - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2))) : ((fy == baseY) ? fy : (fy - ( frame.getHeight() >> 2))), Graphics.TOP | Graphics.LEFT);
            }
            gfx.setClip(baseX + width - (frame.getWidth() >> 2), fy, (frame.getWidth() >> 1) + 2, (frame.getHeight() >> 2) + 2);
            gfx.drawImage(frame, baseX + width - frame.getWidth() + (frame.getWidth() >> 3), (fy + ( frame.getHeight() >> 2)) >= (h + baseY) ? ((fy - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2) - ( frame.getHeight() >> 2))) : ((fy == baseY) ? fy : (fy - ( frame.getHeight() >> 2))), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets up the shared list: area, items, fonts, alignment, row image and list mode. It derives
     * the row height, how many rows fit, where the first row sits and each item's x; it cuts items
     * wider than the area to an ellipsis and brings the selection and window into range. Every
     * menu state calls it after filling menuActions.
     */
    public void setMenuItems(int x, int y, int width, int height, String items[], int rowGap, int spacing, int fontMode, int selectedFontMode, int align, int selected, int unused, Image frame, Image selection, boolean icon, int mode) {
        this.listX = x;
        this.listY = y;
        this.listWidth = width;
        this.listHeight = height;
        this.listSpacing = spacing;
        this.listFontMode = fontMode;
        this.listSelectedFontMode = selectedFontMode;
        this.rowGap = rowGap;
        this.listItems = items;
        this.listAlign = align;
        this.rowTextX = null;
        this.rowTextWidths = null;
        this.listMode = mode;

        // mode 0 shows a single item with arrows on both sides
        if (this.listMode == 0) {
            // Mode 0 narrows the area by the width of the arrow strings, so the < and > drawn
            // beside the item fit.
            this.listX += measureText("< ", this.listSpacing, this.listFontMode <= 4);
            this.listWidth = this.listWidth - measureText("< ", this.listSpacing, this.listFontMode <= 4) - measureText(" >", this.listSpacing, this.listFontMode <= 4);
        }

        this.frameImage = frame;
        this.selectionIcon = selection;
        this.iconTile = icon;

        // Row height is the text height plus the gap or, with a row image, the image height plus
        // the gap. iconY then centers the text vertically on the image.
        this.rowTextOffset = (fontMode < 8) ? this.charCellHeightAlt : this.charCellHeight;
        this.rowHeight = this.rowTextOffset + this.rowGap;

        if (this.frameImage != null) {
            this.iconX = this.listX + ((this.listWidth - this.frameImage.getWidth()) >> 1);
            this.iconY = (this.frameImage.getHeight() - ((this.listFontMode > 4) ? this.charCellHeight : this.charCellHeightAlt)) >> 1;
            this.rowHeight = this.frameImage.getHeight() + this.rowGap;
            if (this.iconTile) {
                this.iconStride = this.listWidth / 3;
                this.iconX = this.listX;
            }
        } else if (this.selectionIcon != null) {
            this.iconX = this.listX + ((this.listWidth - this.selectionIcon.getWidth()) >> 1);
            this.iconY = (this.selectionIcon.getHeight() - ((this.listFontMode > 4) ? this.charCellHeight : this.charCellHeightAlt)) >> 1;
            this.rowHeight = this.selectionIcon.getHeight() + this.rowGap;
            if (this.iconTile) {
                this.iconStride = this.listWidth / 3;
                this.iconX = this.listX;
            }
        }

        this.scrollStart = 0;
        this.scrollSpeed = this.defaultScrollSpeed;
        this.scrollOffset = 0;
        this.scrollDelay = 0;
        this.selectedRow = selected;
        this.visibleRowCount = 0;
        this.firstVisibleRow = 0;
        this.rowTextX = new int[this.listItems.length];
        this.rowTextWidths = new int[this.listItems.length];

        // Rows that fit are the height less two text rows, divided by the row height and capped at
        // the item count; a list one row short of fitting shows all its rows. Height 200, text 10
        // and rows of 32 give 180 / 32 = 5 rows, and with 6 items all 6 show.
        this.visibleRowCount = this.listHeight - (this.rowTextOffset << 1);
        this.visibleRowCount /= this.rowHeight;
        this.visibleRowCount = (this.visibleRowCount >= this.listItems.length) ? this.listItems.length : this.visibleRowCount;

        if (this.visibleRowCount + 1 == this.listItems.length) {
            this.visibleRowCount = this.listItems.length;
        }

        // Visible rows are centered vertically; list mode 0 centers its single row.
        this.listTopY = this.listY + ((this.listHeight - this.visibleRowCount * this.rowHeight + this.rowGap) >> 1);
        if (this.listMode == 0) {
            this.listTopY = this.listY + ((this.listHeight - this.rowHeight) >> 1);
        }

        for (int i = 0; i < this.listItems.length; i++) {
            String text = this.listItems[i];
            int ellipsesWidth = measureText("...", this.listSpacing, this.listFontMode <= 4);
            this.rowTextWidths[i] = measureText(text, this.listSpacing, fontMode < 8);
            // Items that are too wide get the characters that fit before an ellipsis.
            // rowTextWidths keeps the full width, so the selected row can scroll.
            if (this.rowTextWidths[i] >= this.listWidth) {
                text = new StringBuffer().append(clipText(text, 0, this.listSpacing, this.listFontMode, this.listWidth - ellipsesWidth)).append("...").toString();
            }
            if(this.listAlign == ALIGN_CENTER) {
                this.rowTextX[i] = this.listX + ((this.listWidth - measureText(text, this.listSpacing, fontMode < 8)) >> 1);
            } else if (this.listAlign == 2) {
                this.rowTextX[i] = this.listX + this.listWidth - measureText(text, this.listSpacing, fontMode < 8);
            } else {
                this.rowTextX[i] = this.listX;
            }
        }

        // A selection past the end falls back to row 0. A selection beyond the first page becomes
        // the top row, limited so the window does not pass the last item.
        if (this.selectedRow >= this.listItems.length) {
            this.selectedRow = 0;
        }
        if (this.selectedRow >= this.visibleRowCount) {
            this.firstVisibleRow = this.selectedRow;
            if (this.firstVisibleRow + this.visibleRowCount >= this.listItems.length) {
                this.firstVisibleRow = this.listItems.length - this.visibleRowCount;
            }
        }
    }


    /**
     * Replaces one item's text and recomputes its stored width and x the way setMenuItems does,
     * leaving the rest of the list as it is.
     */
    public void setMenuItem(int index, String item) {
        if (index > this.listItems.length) {
            return;
        }
        this.listItems[index] = item;
        int ellipsesWidth = measureText("...", this.listSpacing, this.listFontMode <= 4);
        this.rowTextWidths[index] = measureText(item, this.listSpacing, this.listFontMode < 8);
        if (this.rowTextWidths[index] >= this.listWidth) {
            item = new StringBuffer().append(clipText(item, 0, this.listSpacing, this.listFontMode, this.listWidth - ellipsesWidth)).append("...").toString();
        }
        if(this.listAlign  == ALIGN_CENTER) {
            this.rowTextX[index] = this.listX + ((this.listWidth - measureText(item, this.listSpacing, this.listFontMode < 8)) >> 1);
        } else if (this.listAlign == 2) {
            this.rowTextX[index] = this.listX + this.listWidth - measureText(item, this.listSpacing, this.listFontMode < 8);
        } else {
            this.rowTextX[index] = this.listX;
        }
    }

    /**
     * Moves the selection from key flags and scrolls the window. List mode 0 uses up and down
     * without a window; other modes use left and right and keep the selection between
     * firstVisibleRow and firstVisibleRow + visibleRowCount - 1. Any move restarts the marquee.
     */
    public void moveSelection() {
        if (this.listMode == 0) {
            if (!this.upKey && !this.upKeyAlt) {
                if (this.downKey || this.downKeyAlt) {
                    this.downKey = false;
                    this.downKeyAlt = false;
                    this.selectedRow++;
                    this.scrollDelay = 0;
                    this.scrollOffset = 0;
                    this.scrollSpeed = this.defaultScrollSpeed;
                    if (this.selectedRow >= this.listItems.length) {
                        this.selectedRow = this.listItems.length - 1;
                    }
                }
            } else {
                this.upKey = false;
                this.upKeyAlt = false;
                this.selectedRow--;
                this.scrollDelay = 0;
                this.scrollOffset = 0;
                this.scrollSpeed = this.defaultScrollSpeed;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                }
            }
        } else if ((this.leftKey || this.leftKeyAlt)) {
            this.leftKey = false;
            this.leftKeyAlt = false;
            this.selectedRow--;
            this.scrollDelay = 0;
            this.scrollOffset = 0;
            this.scrollSpeed = this.defaultScrollSpeed;
            if (this.selectedRow < this.firstVisibleRow) {
                this.firstVisibleRow--;
            }
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
                this.firstVisibleRow = 0;
            }
            if (this.selectedRow < this.firstVisibleRow) {
                this.selectedRow = this.firstVisibleRow;
            }
        } else if ((this.rightKey || this.rightKeyAlt)) {
            this.rightKey = false;
            this.rightKeyAlt = false;
            this.selectedRow++;
            this.scrollDelay = 0;
            this.scrollOffset = 0;
            this.scrollSpeed = this.defaultScrollSpeed;
            // Example: 4 visible rows with row 0 on top and row 3 selected. Right selects row 4,
            // which is 4 rows below the top, so the window moves down by one.
            if (this.selectedRow - this.firstVisibleRow >= this.visibleRowCount) {
                this.firstVisibleRow++;
            }
            if (this.selectedRow >= this.listItems.length) {
                this.selectedRow = this.listItems.length - 1;
                this.firstVisibleRow = this.listItems.length - this.visibleRowCount;
            }
            if (this.selectedRow >= this.firstVisibleRow + this.visibleRowCount) {
                this.selectedRow = this.firstVisibleRow + this.visibleRowCount - 1;
            }
        }
        // long items scroll back and forth after a short delay
        if (this.rowTextWidths[this.selectedRow] <= this.listWidth) {
            return;
        }
        // The marquee waits more than scrollDelayThreshold frames, then moves scrollSpeed px per
        // frame until the text's right end reaches the list edge or its left end returns to 0, and
        // reverses after a new wait. A 150 px item in a 120 px list turns once the offset passes
        // -30.
        if (this.scrollDelay++ > this.scrollDelayThreshold) {
            this.scrollOffset -= this.scrollSpeed;
            if ((this.scrollSpeed > 0 && this.scrollOffset < -(this.rowTextWidths[this.selectedRow] - this.listWidth)) || (this.scrollSpeed < 0 && this.scrollOffset > 0)) {
                this.scrollSpeed = -this.scrollSpeed;
                this.scrollDelay = 0;
            }
        }
    }

    /**
     * Draws the list from the state that setMenuItems and moveSelection keep. List mode 0 draws
     * only the selected item, with blinking < and > where more items lie. Other modes draw the
     * visible rows, the selected one in the selected font; long rows are ellipsized or, when
     * selected, scrolled, and blinking { and } mark hidden rows above or below.
     */
    public void drawMenu(Graphics graphics) {
        String text = "";
        if (this.listMode == 0) {
            text = this.listItems[this.selectedRow];
            int clipXOffset = 0;
            int clipY = this.listTopY;
            if (this.rowTextWidths[this.selectedRow] > this.listWidth) {
                clipXOffset = this.getClipOffset(text, this.scrollOffset, this.listSpacing, this.listFontMode, this.listWidth - this.scrollStart);
                text = this.clipText(this.listItems[this.selectedRow], this.scrollOffset, this.listSpacing, this.listFontMode, this.listWidth - this.scrollStart);
            }
            // In the paired layout only odd rows get the row image.
            if (gridMode) {
                if ((this.selectedRow & 1) == 1) {
                    this.drawIcon(graphics, this.iconX, clipY, this.selectionIcon);
                    clipY += this.iconY;
                }
            } else {
                this.drawIcon(graphics, this.iconX, clipY, this.selectionIcon);
                clipY += this.iconY;
            }
            this.drawText(graphics, text, this.rowTextX[this.selectedRow] + clipXOffset, clipY, this.listSpacing, this.listSelectedFontMode, 0, 0);
            if ((this.frameCounter & 0x7) > 0x3 && (this.selectedRow != 0)) {
                this.drawText(graphics, "<", this.listX - this.measureText("< ", this.listSpacing, this.listFontMode <= 4), this.listTopY + 4, 0, this.listFontMode, 0, 0);
            }
            if ((this.frameCounter & 0x7) > 0x3 && ((this.listItems.length - 1) > this.selectedRow)) {
                this.drawText(graphics, ">", this.listX + this.listWidth + this.measureText(" ", this.listSpacing, this.listFontMode <= 4), this.listTopY + 4, 0, this.listFontMode, 0, 0);
            }
        } else {
            int offsetRect = 0;
            for (int d = 0; d < this.visibleRowCount; d++) {
                int index = this.firstVisibleRow + d;
                // offsetX holds the row's y here.
                int offsetX = this.listTopY + d * this.rowHeight;
                text = this.listItems[index];
                offsetRect = 0;
                if (this.rowTextWidths[index] > this.listWidth) {
                    if (index == this.selectedRow) {
                        offsetRect = this.getClipOffset(text, this.scrollOffset, this.listSpacing, this.listFontMode, this.listWidth - this.scrollStart);
                        text = this.clipText(this.listItems[index], this.scrollOffset, this.listSpacing, this.listFontMode, this.listWidth - this.scrollStart);
                    } else {
                        text = new StringBuffer().append(this.clipText(text, 0, this.listSpacing, this.listFontMode, this.listWidth - this.measureText("...", this.listSpacing, this.listFontMode <= 4))).append("...").toString();
                    }
                }
                if (index == this.selectedRow) {
                    int mb = 0;
                    if (gridMode) {
                        // In the paired layout, odd rows up to maxRowIndex get the row image; rows
                        // past maxRowIndex get none.
                        if ((index & 1) == 1 && index <= this.maxRowIndex) {
                            this.drawIcon(graphics, this.iconX, offsetX, this.selectionIcon);
                            offsetX += this.iconY;
                        }
                    } else {
                        this.drawIcon(graphics, this.iconX, offsetX, this.selectionIcon);
                        offsetX += this.iconY;
                    }
                    this.drawText(graphics, text, this.rowTextX[index] + offsetRect, offsetX + mb, this.listSpacing, this.listSelectedFontMode, 0, 0);
                } else {
                    if (gridMode) {
                        if ((index & 1) == 1 && index <= this.maxRowIndex) {
                            this.drawIcon(graphics, this.iconX, offsetX, this.selectionIcon);
                            offsetX += this.iconY;
                        }
                    } else {
                        this.drawIcon(graphics, this.iconX, offsetX, this.selectionIcon);
                        offsetX += this.iconY;
                    }
                    int offsetY = 0;
                    // Non-selected even rows up to maxRowIndex are drawn 10 px lower, beside the
                    // image of the row below.
                    if (gridMode) {
                        if ((index & 1) == 0 && index <= this.maxRowIndex) {
                            offsetY = 10;
                        }
                    }
                    this.drawText(graphics, text, this.rowTextX[index], offsetX + offsetY, this.listSpacing, this.listFontMode, 0, 0);
                }
            }
            // The scroll markers blink on frames 4 to 7 of every 8 and appear only when rows are
            // hidden on that side.
            if (this.firstVisibleRow > 0 && (this.frameCounter & 0x7) > 0x3) {
                this.drawText(graphics, "{", this.listX + ((this.listWidth - this.measureText("{", this.listSpacing, this.listFontMode <= 4)) >> 1), this.listTopY - this.rowTextOffset, 0, this.listFontMode, 0, 0);
            }
            if (this.firstVisibleRow + this.visibleRowCount < this.listItems.length && (this.frameCounter & 0x7) > 0x3) {
                this.drawText(graphics, "}", this.listX + ((this.listWidth - this.measureText("{", this.listSpacing, this.listFontMode <= 4)) >> 1), this.listTopY + this.visibleRowCount * this.rowHeight - this.rowGap, 0, this.listFontMode, 0, 0);
            }
        }
    }

    /**
     * Draws a row image at (x, y); a null image draws nothing. With iconTile, its left third goes
     * left of x, its middle slice repeats across the list width and its right part is drawn at the
     * list's right edge. Otherwise it is drawn once, clipped to its own size.
     */
    private void drawIcon(Graphics g, int x, int y, Image icon) {
        if (icon == null) {
            return;
        }
        if(this.iconTile) {
            g.setClip(x - this.iconStride, y, this.iconStride, icon.getHeight());
            g.drawImage(icon, x - this.iconStride, y, Graphics.TOP | Graphics.LEFT);
            int next;
            for (int j = 0; j < this.listWidth; j = next > this.listWidth ? next - this.listWidth : next) {
                g.setClip(x + j, y, this.iconStride, icon.getHeight());
                g.drawImage(icon, x + j - this.iconStride, y, Graphics.TOP | Graphics.LEFT);
                next = j + this.iconStride;
            }
            int pos = (this.listX + this.listWidth);
            g.setClip(pos, y, this.iconStride, icon.getHeight());
            g.drawImage(icon, pos-(icon.getWidth() - this.iconStride), y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, icon.getWidth(), icon.getHeight());
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stores in selectedIndex the first row whose action equals menuState, or 0 when none matches.
     * With actions {35, 47, 33}, selectAction(33) gives 2.
     */
    public void selectAction(int menuState) {
        for (int i = 0; i < this.menuActions.length; i++) {
            if (this.menuActions[i] == menuState) {
                this.selectedIndex = i;
                return;
            }
        }
        this.selectedIndex = 0;
    }

    /**
     * Draws like drawText, with the same font, spacing and alignment handling, but only the first
     * typedLength characters, followed by a blinking glyph for code 95 at the pen. Each call adds
     * step to typedLength and returns true, resetting it to 0, once it reaches the text length.
     * With 10 characters and step 3 the calls draw 0, 3, 6 and 9 characters, and the fourth
     * returns true. Empty text returns true at once.
     */
    public boolean drawTextClipped(Graphics graphics, String text, int x, int y, int spacing, int fontMode, int alignment, int width, int step) {
        int pen;
        Image font = this.fontImage;
        int fontHeight = this.charCellHeight;
        byte widthTable[] = this.charWidths;
        short offsetYTable[] = this.charOffsetY;
        int drawY = y;
        int length = text.length();
        if (length <= 0) {
            return true;
        }
        int cellWidth = this.charCellWidth;
        short offsetXTable[] = this.charOffsetX;
        if (fontMode <= 4) {
            fontHeight = this.charCellHeightAlt;
            widthTable = this.charWidthsAlt;
            offsetYTable = this.charOffsetYAlt;
            if (fontMode == 0) {
                font = this.fontImageAlt;
            } else {
                font = this.fontImageAltBold;
            }
            cellWidth = this.charCellWidthAlt;
            offsetXTable = this.charOffsetXAlt;
        } else {
            if ((fontMode == 12) || (fontMode == 20)) {
                font = this.fontImageBold;
            }
        }
        int spacingCarrier = spacing << 12;
        if (alignment == ALIGN_CENTER) {
            x += (width >> 1);
        } else if (alignment == 2) {
            x += width;
        } else if ((alignment == 3) && (length > 1)) {
            spacingCarrier += (width << 12) / (length - 1);
            if (spacingCarrier < 0) {
                spacingCarrier = 0;
            }
        }
        pen = x << 12;

        // types the text out a few characters per call, with a blinking cursor glyph
        for (int index = 0; index < this.typedLength; index++) {
            int code = text.charAt(index) & 255;
            int drawX = pen >> 12;
            graphics.setClip(drawX, y, cellWidth, fontHeight);
            graphics.drawImage(font, drawX - offsetXTable[code], drawY - offsetYTable[code], Graphics.TOP | Graphics.LEFT);
            pen += (widthTable[code] << 12) + spacingCarrier;
        }
        // The cursor glyph shows on frames 4 to 7 of every 8.
        if ((this.frameCounter & 0x7) > 0x3) {
            graphics.setClip(pen >> 12, y, cellWidth, fontHeight);
            graphics.drawImage(font, (pen >> 12) - offsetXTable[95], drawY - offsetYTable[95], Graphics.TOP | Graphics.LEFT);
        }

        this.typedLength += step;
        if (this.typedLength >= length) {
            this.typedLength = 0;
            return true;
        }
        return false;
    }

    /**
     * Copies the items into lineBuffers as value/template pairs and stores the display and rule
     * settings. Each pair's cursor starts at the first separator in its template, with the scan
     * starting at position 1, or at 0 when there is none. The value line is scanned too, but the
     * template scan that follows overwrites that result. Example: template cdd gives cursor 1.
     */
    private void initLines(String items[], int fontDraw, int pageSize, int align, boolean markerOnLeft, boolean wrap, boolean mode) {
        this.boldLevel = fontDraw;
        this.pageSize = pageSize;
        this.maxChars = align;
        this.wrapFlag = wrap;
        if (fontDraw <= 4) {
            this.smallFont = true;
        } else {
            this.smallFont = false;
        }
        this.highlightFlag = markerOnLeft;
        this.lineBuffers = new StringBuffer[items.length];
        // There is one cursor per pair, so items come in pairs.
        this.lineCursor = new int[items.length >> 1];
        int i = 0;
        int j = 0;
        while (i < items.length) {
            this.lineBuffers[i] = new StringBuffer(items[i]);
            j = i >> 1;
            this.lineCursor[j] = 0;
            StringBuffer line = this.lineBuffers[i];
            int index = this.lineCursor[j];
            do {
                index++;
                if (index < line.length()) {
                    char ch = line.charAt(index);
                    for (int k = 0; k < this.separators.length(); k++) {
                        if (ch == this.separators.charAt(k)) {
                            this.lineCursor[j] = index;
                            index = line.length();
                            break;
                        }
                    }
                    if (index < line.length()) {
                        continue;
                    }
                }
                i++;
                break;
            } while (true);
        }
    }

    /**
     * Returns the next or previous value for one slot of kind currentSep: d steps through 0-9, c
     * through A-Z, and l through A-Z then 0-9. From _ it jumps to the first or last value. Past
     * either end it wraps around, or becomes _ when wrapUnderscore is set, except that l moving
     * forward from Z or back from 0 crosses into the other range. Any other kind returns the value
     * unchanged. Examples: d forward from 9 gives 0 (or _), and l forward from Z gives 0.
     */
    private char stepChar(char currentSep, char currentValue, boolean forward, boolean wrapUnderscore) {
        // 'd' cycles digits, 'c' letters, 'l' letters followed by digits
        if (forward) {
            if (currentSep == 'd') {
                if (currentValue == '_') {
                    currentValue = '0';
                } else {
                    currentValue++;
                    if (currentValue > '9') {
                        if (!wrapUnderscore) {
                            currentValue = '0';
                        } else {
                            currentValue = '_';
                        }
                    }
                }
            } else if (currentSep == 'c') {
                if (currentValue == '_') {
                    currentValue = 'A';
                } else {
                    currentValue++;
                    if (currentValue > 'Z') {
                        if (!wrapUnderscore) {
                            currentValue = 'A';
                        } else {
                            currentValue = '_';
                        }
                    }
                }
            } else if (currentSep == 'l') {
                if (currentValue == '_') {
                    currentValue = 'A';
                } else if (currentValue >= 65 && currentValue <= 90) {
                    currentValue++;
                    if (currentValue > 'Z') {
                        currentValue = '0';
                    }
                } else {
                    currentValue++;
                    if (currentValue > '9') {
                        if (!wrapUnderscore) {
                            currentValue = 'A';
                        } else {
                            currentValue = '_';
                        }
                    }
                }
            }
        } else {
            if (currentSep == 'd') {
                if (currentValue == '_') {
                    currentValue = '9';
                } else {
                    currentValue--;
                    if (currentValue < '0') {
                        if (!wrapUnderscore) {
                            currentValue = '9';
                        } else {
                            currentValue = '_';
                        }
                    }
                }
            } else if (currentSep == 'c') {
                if (currentValue == '_') {
                    currentValue = 'Z';
                } else {
                    currentValue--;
                    if (currentValue < 'A') {
                        if (!wrapUnderscore) {
                            currentValue = 'Z';
                        } else {
                            currentValue = '_';
                        }
                    }
                }
            } else if (currentSep == 'l') {
                if (currentValue == '_') {
                    currentValue = '9';
                } else if (currentValue >= 65 && currentValue <= 90) {
                    currentValue--;
                    if (currentValue < 'A') {
                        if (!wrapUnderscore) {
                            currentValue = '9';
                        } else {
                            currentValue = '_';
                        }
                    }
                } else {
                    currentValue--;
                    if (currentValue < '0') {
                        currentValue = 'Z';
                    }
                }
            }
        }
        return currentValue;
    }

    /**
     * Applies one frame of key input to line pair index and reports whether the line meets the
     * maxChars rule. Up and down move the cursor to the previous or next separator slot, and key
     * flags are cleared once used.
     */
    private boolean checkLineChar(int index) {
        boolean allowUnderscore = true;
        StringBuffer lineText = this.lineBuffers[(index << 1) + 1];
        StringBuffer lineStatus = this.lineBuffers[index << 1];
        int cursor = this.lineCursor[index];

        // With wrapFlag, the slot may step to _ only if the next slot is still _.
        if (this.wrapFlag) {
            for (int i = cursor + 1; i < lineText.length(); i++) {
                char sep = lineText.charAt(i);
                for (int j = 0; j < this.separators.length(); j++) {
                    if (sep == this.separators.charAt(j)) {
                        if (lineStatus.charAt(i) == '_') {
                            allowUnderscore = true;
                        } else {
                            allowUnderscore = false;
                        }
                        i = lineText.length();
                        break;
                    }
                }
            }
        }
        // Right steps the slot value backward and left steps it forward, through stepChar.
        if (this.rightKey || this.leftKey) {
            char current;
            if (this.rightKey) {
                current = stepChar(lineText.charAt(cursor), lineStatus.charAt(cursor), false, allowUnderscore);
            } else {
                current = stepChar(lineText.charAt(cursor), lineStatus.charAt(cursor), true, allowUnderscore);
            }
            lineStatus.setCharAt(cursor, current);
            this.rightKey = false;
            this.leftKey = false;
        }
        if (this.upKey) {
            this.upKey = false;
            int cur = this.lineCursor[index];
            for (int j = --cur; j >= 0 ; j--) {
                char sep = lineText.charAt(j);
                for (int k = 0; k < this.separators.length(); k++) {
                    if (sep == this.separators.charAt(k)) {
                        this.lineCursor[index] = j;
                        j = 0;
                        break;
                    }
                }
                if (j <= 0) {
                    break;
                }
            }
        }
        if (this.downKey) {
            this.downKey = false;
            int cur = this.lineCursor[index];
            for (int j = (cur + 1); j < lineText.length(); ) {
                char sep = lineText.charAt(j);
                for (int k = 0; k < this.separators.length(); k++) {
                    if (sep == this.separators.charAt(k)) {
                        // With wrapFlag, the cursor moves forward only from a filled slot.
                        if (!this.wrapFlag || lineStatus.charAt(this.lineCursor[index]) != '_') {
                            this.lineCursor[index] = j;
                        }
                        j = lineText.length();
                        break;
                    }
                }
                j++;
            }
        }
        boolean condition = false;
        int limit = 0;
        // Example for maxChars 2: values AB_ on template ccc count A and B and return true, while
        // _B_ returns false at the first slot.
        switch (this.maxChars) {
            case -1:
                condition = true;
                for (int i = 0; i < lineText.length(); i++) {
                    char sep = lineText.charAt(i);
                    for (int j = 0; j < this.separators.length(); j++) {
                        if (sep == this.separators.charAt(j) && lineStatus.charAt(i) == '_') {
                            condition = false;
                        }
                    }
                }
                break;
            case -2:
                for (int i = 0; i < lineText.length(); i++) {
                    char sep = lineText.charAt(i);
                    for (int j = 0; j < this.separators.length(); j++) {
                        if (sep == this.separators.charAt(j) && lineStatus.charAt(i) != '_') {
                            condition = true;
                        }
                    }
                }
                break;
            case 0:
                condition = true;
                break;
            default:
                for (int i = 0; i < lineText.length(); i++) {
                    char sep = lineText.charAt(i);
                    for (int j = 0; j < this.separators.length(); j++) {
                        if (sep == this.separators.charAt(j)) {
                            if (lineStatus.charAt(i) == '_') {
                                return false;
                            }
                            limit++;
                            if (limit >= this.maxChars) {
                                return true;
                            }
                            break;
                        }
                    }
                }
                break;
        }
        return condition;
    }


    /**
     * Returns the value line of pair index. With markers false it stops after the first _, so
     * AB_C_ becomes AB_.
     */
    private String getLine(int index, boolean markers) {
        String text = this.lineBuffers[index << 1].toString();
        if (markers) {
            return text;
        }
        // keep everything up to and including the first '_'
        String value = "";
        char c;
        boolean cursor = true;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            if ((c != '_') || cursor) {
                if (!cursor) {
                    return value;
                }
                if (c == '_') {
                    cursor = false;
                }
                value = new StringBuffer().append(value).append(c).toString();
            }
        }
        return value;
    }

    /**
     * Draws the value line of pair index letter by letter, with the pageSize spacing. With
     * highlightFlag, the cursor letter is hidden on frames where (frameCounter & 7) is 4 or more;
     * with pos, the cursor letter gets { above it and } below it.
     */
    private void drawLine(Graphics graphics, int index, int startX, int startY, boolean pos, boolean line) {
        String value = getLine(index, line);
        int length = value.length();

        for (int i = 0; i < length; i++) {
            String letter = new StringBuffer().append("").append(value.charAt(i)).toString();
            int tempWidth = measureText(letter, this.pageSize, this.smallFont);
            if (!this.highlightFlag || i != this.lineCursor[index] || ((this.frameCounter & 0x7) < 0x4)) {
                this.drawText(graphics, letter, startX, startY, this.pageSize, this.boldLevel, 0, 0);
            }
            if (this.lineCursor[index] == i && pos) {
                letter = "{";
                int tempXOffset = startX + (tempWidth - measureText(letter, 0, this.smallFont) >> 1);
                this.drawText(graphics, letter, tempXOffset, startY - this.charCellHeight, 0, this.boldLevel, 0, 0);
                this.drawText(graphics, "}", tempXOffset, startY + this.charCellHeight, 0, this.boldLevel, 0, 0);
            }
            startX += tempWidth;
        }
    }


}
