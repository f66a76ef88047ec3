/*
 * Runs a MIDP solitaire game with 21 variants as one canvas, along with the splash, game picker,
 * deck chooser, help, pause, save and load screens. A thread started in the constructor drives
 * run(), a state machine on the byte state that handles at most one frame per 100 ms. keyPressed
 * and keyReleased mostly set key flags or switch state, and the thread acts on them. Picking a
 * game passes through states 11, 17 (loadLevel sets the static layout from gameType and
 * createPiles builds the piles), 6 (shuffleDeck and dealCards), 8 (animated deal) and 1 (play),
 * where handleMoveKeys and handleSelection move cards, Move entries form the undo history and
 * state 2 animates each move. Drawing goes into a buffer taller than the screen, which paint
 * copies with a scroll offset, and settings and saved games live in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** The main Solitaire canvas responsible for both menu and game rendering and input handling */
public final class SolitaireCanvas extends Canvas implements Runnable {
    /**
     * Background tile for the current game. loadBackground loads it from one of nine files picked
     * by gameType % 9, and drawTileBackground repeats it across the whole buffer.
     */
    private static Image tileImage;
    /**
     * Splash artwork drawn centered in state 9. keyPressed drops the reference once loadProgress
     * reaches 7 and the menu list is shown.
     */
    private static Image splashImage;
    /**
     * Picker artwork holding three equal-width frames side by side. loadTableImage loads it only
     * when it is null, and choosing a game in state 11 sets it back to null.
     */
    private Image tableImage;
    /**
     * Undo and redo arrow artwork. drawStatusBar clips it to a quarter of its height and picks the
     * quarter through the y offset it draws at.
     */
    private Image arrowImage;
    /**
     * Drawn between the undo and redo labels of the status bar in undo mode.
     */
    private Image starImage;
    private int tableImageHeight;
    /**
     * One third of tableImage's width, the width of a single frame, as computed in loadTableImage.
     */
    private int tableImageWidth;
    /** Loading progress shown on the splash screen (complete at 7) */
    public byte loadProgress;
    /**
     * Ticks for the state-17 loading bar. loadLevel adds one per help line read, loadCardImages
     * and loadBackground one per image, and wrapText one per wrapped line. paint caps it at 50.
     */
    private static byte progressCount;
    /**
     * End time of the previous frame, used by run to keep frames at least 100 ms apart.
     */
    private long lastFrameTime;
    /**
     * Form holding nameField, opened after a successful save so the slot can be named. Its
     * commands go to owner.
     */
    private Form messageForm;
    /** Input saved file name */
    public TextField nameField;
    /** The current game variant (0-20) */
    public static int gameType;
    /** The current color scheme (0..2) */
    public static int colorScheme;
    /**
     * borderColors, fillColors, backgroundColors and alertColors are indexed by colorScheme
     * (0..2), which loadBackground and the picker derive as gameType % 3.
     */
    private static int[] borderColors = {15751236, 6212338, 16592173};
    /**
     * Used for the two light lines along the top of the status bar and for the title band of the
     * game picker.
     */
    private static int[] fillColors = {16765748, 16777024, 15910944};
    /** Colors per scheme */
    public static final int[] backgroundColors = {15837095, 10599407, 8507265};
    /**
     * Background of the help and loading screens, and the color of the game name on the help
     * screen.
     */
    private static int[] alertColors = {0xff0000, 0xc0, 0x8000};
    /** Game names */
    public static final String[] gameNames = {
        "Aces and Kings",
        "Aces up",
        "Alaska",
        "Australian Patience",
        "Beleagured Castle",
        "Calculation",
        "Canfield",
        "Cruel",
        "Free Cell",
        "Golf",
        "Klondike",
        "Osmosis",
        "Pyramid",
        "Russian Solitaire",
        "Scorpion",
        "Shamrocks",
        "Spider (One Suit)",
        "Spider (Two Suits)",
        "Spider (Four Suits)",
        "Ukranian Solitaire",
        "Yukon"
    };
    /**
     * Percentages drawn on the picker as a bar, one pixel per point, inside an 80-pixel frame. The
     * 21 entries are in gameType order, like difficulties and gameDescriptions.
     */
    private static byte[] winRates = {
        8, 5,15,20,25,80,35,
        20,75, 3,80,32,14, 9,
        40,20,20,25,35,13,35,
    };
    /**
     * Label drawn after "Difficulty:" on the picker, indexed by gameType.
     */
    private static String[] difficulties = {
        Strings.hardLabel, //0
        Strings.hardLabel, //1
        Strings.hardLabel, //2
        Strings.hardLabel, //3
        Strings.hardLabel, //4
        Strings.mediumLabel, //5
        Strings.mediumLabel, //6
        Strings.mediumLabel, //7
        Strings.veryEasyLabel, //8
        Strings.veryHardLabel, //9
        Strings.mediumLabel, //10
        Strings.mediumLabel, //11
        Strings.mediumLabel, //12
        Strings.hardLabel, //13
        Strings.mediumLabel, //14
        Strings.mediumLabel, //15
        Strings.veryEasyLabel, //16
        Strings.mediumLabel, //17
        Strings.hardLabel, //18
        Strings.hardLabel, //19
        Strings.mediumLabel, //20
    };
    /**
     * One-line description drawn under the game name on the picker, indexed by gameType.
     */
    private static String[] gameDescriptions = {
        Strings.mostlySkillLabel, // 0
        Strings.mostlyLuckLabel, // 1
        Strings.mostlySkillLabel, // 2
        Strings.balancedLabel, // 3
        Strings.mostlySkillLabel, // 4
        Strings.balancedLabel, // 5
        Strings.mostlySkillLabel, // 6
        Strings.skillLabel, // 7
        Strings.balancedLabel, // 8
        Strings.balancedLabel, // 9
        Strings.mostlyLuckLabel, // 10
        Strings.mostlyLuckLabel, // 11
        Strings.mostlySkillLabel, // 12
        Strings.mostlySkillLabel, // 13
        Strings.mostlySkillLabel, // 14
        Strings.mostlySkillLabel, // 15
        Strings.mostlySkillLabel, // 16
        Strings.mostlySkillLabel, // 17
        Strings.mostlySkillLabel, // 18
        Strings.mostlySkillLabel, // 19
        Strings.mostlySkillLabel, // 20
    };
    /** Flag stored with the settings record */
    public static boolean hasSavedSettings;
    /**
     * Direction and select flags. keyPressed sets them, keyReleased clears them and the game
     * thread reads them each frame, so a held direction key repeats at the 400 ms pace that
     * handleMoveKeys keeps.
     */
    private boolean moveLeftKey;
    private boolean moveRightKey;
    private boolean moveUpKey;
    private boolean moveDownKey;
    private boolean selectKey;
    /**
     * Set when undo mode is toggled. It forces a full table redraw on the next play frame.
     */
    private boolean repaintPending;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Static copies of the canvas size, so the static drawing helpers can read them.
     */
    private static int screenHeight;
    private static int screenWidth;
    /** The off-screen buffer dimensions */
    public static int bufferHeight;
    /** The off-screen buffer dimensions */
    public static int bufferWidth;
    /**
     * Off-screen image of bufferWidth × bufferHeight. Nearly all drawing goes into it through
     * backGraphics, and paint copies it to the display, shifted by scrollOffset when scrollable is
     * set.
     */
    private Image backBuffer;
    /** Main back buffer drawing graphics */
    public Graphics backGraphics;
    /**
     * Toggled by releasing key 0; see keyReleased.
     */
    private boolean paused;
    /**
     * State that was active when the pause began. State 5 restores it after redrawing.
     */
    private byte previousState;
    /**
     * Saved and restored with a game. loadLevel resets it to 0.
     */
    private int moveCount;
    /**
     * Large bold proportional font (getFont face 64, style 1, size 16 in MIDP constants). It is
     * used for the pause text, message boxes, help lines and text wrapping.
     */
    private Font smallFont;
    /**
     * Small plain proportional font (face 64, style 0, size 8). It is used for the game name,
     * labels, the move menu, the picker and the slot screens.
     */
    private static Font bigFont;
    /**
     * Shared generator behind randomInt, created in the constructor.
     */
    private static Random random;
    /**
     * Runs run(). The constructor starts it once.
     */
    private Thread gameThread;
    /** The game canvas state */
    public byte state;
    /**
     * Pointer shown over the current pile. handImageAlt is drawn beside a carried or animated card
     * instead.
     */
    private Image handImage;
    private Image handImageAlt;
    /**
     * Top-left of the pointer in buffer pixels. positionHand sets it, and while the move menu is
     * open paint moves it onto the highlighted menu row.
     */
    private int handX;
    private int handY;
    /**
     * Where drawDraggedCard last drew the carried card.
     */
    private int drawX;
    private int drawY;
    /**
     * Column and row in layoutTable of the cell under the pointer. handleMoveKeys and the
     * number-key jumps change them.
     */
    private byte cursorIndex;
    private byte cursorRow;
    /**
     * Jump targets for keys 3, 7 and 9 (savedRowN with savedIndexN) and for key 1 (row 0 with
     * savedIndex1). loadLevel sets them per game.
     */
    private byte savedIndex1;
    private byte savedRow1;
    private byte savedIndex2;
    private byte savedRow2;
    private byte savedIndex3;
    private byte savedRow3;
    private byte savedIndex4;
    private byte savedRow4;
    /**
     * Highlighted back in the deck chooser (state 7), clamped there to 0..count-1.
     */
    private static int deckCursor;
    /**
     * Back chosen in the deck chooser. loadSettings restores it from the settings record.
     */
    private static int deckSelected;
    /** Index of the selected save game slot (0..2) */
    public static int slotCursor;
    /** Save game slot name labels */
    public static String[] slotNames = new String[3];
    /** Save game slot subtitles */
    public static String[] slotSubtitles = new String[3];
    /** True where a save slot is empty */
    public static boolean[] slotEmpty = new boolean[3];
    /**
     * True from pick-up until the move finishes. While it is set, the next select press drops the
     * carried cards instead of picking up.
     */
    private boolean dragging;
    /**
     * Pile under the cursor when cards are picked up. During a drop and the state-2 animation it
     * is the target pile.
     */
    private CardStack selectedPile;
    /**
     * Source pile during a drop and the state-2 animation. It is cleared when the move ends or is
     * cancelled.
     */
    private CardStack originPile;
    /**
     * Scratch references set just before a Move is built and cleared right after it is stored.
     */
    private CardStack lastSource;
    private CardStack lastTarget;
    /**
     * Parent object that supplies display, menuList, gameCanvas, the commands and the menu
     * switches called here.
     */
    private NineteenSol owner;
    /** Cards moved during drag operations */
    short[] movedCards;
    /**
     * Pile arrays built by createPiles from the counts set in loadLevel. A count of -1 leaves an
     * array untouched, so loops are bounded by the count, not by the array length.
     */
    private CardStack[] tableau;
    private CardStack[] foundations;
    private CardStack[] reserves;
    CardStack[] cells;
    /**
     * Created only when hasStock, hasWaste or hasExtraPile is set. Drawing and saving check those
     * flags before touching them.
     */
    private CardStack stock;
    private CardStack waste;
    private CardStack extraPile;
    /**
     * 52, or 104 for games 0 and 16-18. It bounds shuffleDeck and dealCards and is the first
     * argument when the stock, waste and extra pile are created.
     */
    private static byte cardTotal = 52;
    /**
     * Card values in deal order. The 104 entries fit the two-deck games.
     */
    private short[] deck = new short[104];
    /**
     * Animation start (from), end (to), current point (anim) and per-step delta (step), all in
     * 24.8 fixed point. paint divides by 256 to get pixels.
     */
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int animX;
    private int animY;
    private int stepX;
    private int stepY;
    /** Number of animation steps for the current move */
    private int stepCount = 10;
    /** Current step index during animation */
    private int stepIndex;
    /** Number of cards scattered by the end-of-game animation */
    private byte showerCards = 40;
    /**
     * Resource folder prefix for every image, set in the constructor.
     */
    private static String assetPrefix = "";
    /**
     * Grouping mode passed to each tableau pile, which canMoveTo reads back as CardStack.grouping.
     * A value of 0 keeps the move menu from opening on a tableau pile that has no foundation
     * target.
     */
    private static byte tableauGrouping;
    /** Win condition of the current game */
    private static int winRule;
    /**
     * Pile counts set by loadLevel; -1 when a game has no pile of that kind.
     */
    private static byte tableauCount = 7;
    private static byte foundationCount = 4;
    private static byte cellCount;
    private static byte reserveCount;
    /**
     * Whether the game has a stock, a waste or an extra pile.
     */
    private static boolean hasStock;
    private static boolean hasWaste;
    private static boolean hasExtraPile;
    /**
     * What selecting the stock does. 0 turns one card onto the waste and recycles the waste when
     * the stock is empty, 1 deals to the next tableau pile in turn, 2 deals one card to every
     * tableau pile, and 3 redeals the tableau when the stock is empty.
     */
    private static byte stockMode;
    /**
     * Deal-time placement. Mode 2 sends each card whose value % 13 equals autoTarget to
     * foundations[value / 13 % 4] until foundationCount are placed. Mode 1 sends the first card
     * whose value equals autoTarget to foundations[0]. Mode 0 does neither.
     */
    private static byte autoMoveMode;
    /**
     * Spread and layout flags passed to CardStack. In createPiles, layout 0 places piles side by
     * side and layout 1 one below another, and tableau layout 2 is game 12's diagonal fan.
     */
    private static boolean foundationSpread;
    private static byte foundationLayout;
    private static byte reserveLayout;
    private static byte tableauLayout;
    private static boolean tableauSpread;
    private static boolean reserveSpread;
    /**
     * A nonzero value deals one card into each cell. Only game 0 sets it.
     */
    private static byte autoDeal;
    /**
     * A value of 0 skips the tableau deal in dealCards. Only game 5 sets it.
     */
    private static byte deckFlag;
    /**
     * Rule codes handed to CardStack for the foundation, tableau and waste piles.
     */
    private static byte foundationRule;
    private static byte tableauRule;
    private static byte wasteRule;
    /**
     * Number of cards dealt to each reserve.
     */
    private static byte dealCount;
    /**
     * Cursor grid for the current game. Codes 10-17 are foundations, 18-35 tableau piles, 36 the
     * stock, 37 the waste, 38-39 reserves and 40-47 cells. 48 and 49 are cells the cursor bounces
     * off, and values of 7 or less are gaps whose value is the column shift applied when the
     * cursor lands there vertically.
     */
    private static byte[][] layoutTable;
    /**
     * Cards dealt to each tableau pile. redealStock reuses it as the sizes to rebuild.
     */
    private static byte[] tableauSizes;
    /**
     * Per-pile second argument for the tableau pushCards calls in dealCards.
     */
    private static byte[] reserveSizes;
    /**
     * Second argument for the reserve pushCards calls in dealCards.
     */
    private static byte reserveDealCount;
    /**
     * Passed to each tableau CardStack.
     */
    private static byte tableauBaseRank;
    /**
     * Value that dealCards compares with cards to send them straight to foundations. createPiles
     * also passes it into each foundation, with per-foundation values in games 0 and 5.
     */
    private static int autoTarget;
    /**
     * Largest column and row index of layoutTable the cursor may reach.
     */
    private static int cursorMax;
    private static int rowMax;
    /**
     * Pixel positions, in buffer coordinates, of the first pile of each kind. loadLevel sets them
     * per game from the card size and the gaps.
     */
    private static int tableauX;
    private static int tableauY;
    private static int foundationX;
    private static int foundationY;
    private static int stockX;
    private static int stockY;
    private static int wasteX;
    private static int wasteY;
    private static int extraX;
    private static int extraY;
    /** Horizontal gap between piles */
    private static int pileGapX;
    /** Vertical gap between piles */
    private static int pileGapY;
    /**
     * Position of the first cell; the other cells follow to its right.
     */
    private static int cellX;
    private static int cellY;
    /**
     * Position of the first reserve.
     */
    private static int reserveX;
    private static int reserveY;
    /** History of moves for undo/redo */
    private Move[] moves;
    /**
     * Number of entries in moves that are currently applied; new entries go at this index. At 100
     * the array shifts down one and the newest entry takes slot 99.
     */
    private byte moveStackSize;
    /**
     * Undo raises undoCount and lowers redoCount, redo does the reverse, and leaving undo mode
     * zeroes both. Redo is possible while redoCount < undoCount. Example: two undos give 2 and -2,
     * and one redo then gives 1 and -1.
     */
    private byte undoCount;
    private byte redoCount;
    /**
     * Wrapped help lines for the current game. loadLevel fills it and drawHelpScreen shows it.
     */
    private Vector messageLines;
    /**
     * Byte length of each game's section of /h.txt, in gameType order.
     */
    private static int[] helpLengths = {
        787, 671, 744, 518,
        531, 633, 755, 680,
        544, 679, 593, 754,
        581, 458, 485, 539,
        744, 745, 746, 462, 623
    };
    /**
     * Cursor grid of game 0. Row 0 holds eight foundations, row 1 the stock, waste and four cells,
     * and rows 2 and 3 start with the two reserves and end with blocked 49 cells.
     */
    private static byte[][] layoutA = {
        {10,11,12,13,14,15,16,17},
        {36,37,40,41,42,43,-1,-2},
        {38,-1,-2,-3,-4,-5,49,49},
        {39,-1,-2,-3,-4,-5,49,49},
    };
    /**
     * Game 1 deals one card to each of its four tableau piles. The array also serves as its
     * reserveSizes.
     */
    private static byte[] layoutB = {1,1,1,1};

    /**
     * Game 1 grid: the stock, a gap, four tableau piles, a gap and a blocked cell.
     */
    private static byte[][] layoutC = {
        {36,-10,18,19,20,21,-10,48}
    };
    /**
     * Game 2 deals 1+6+7+8+9+10+11 = 52 cards, the whole deck.
     */
    private static byte[] layoutD = {1,6,7,8,9,10,11};

    /**
     * Game 2 grid. The leading 2 and 1 shift a vertical move two or one column right onto
     * foundation code 10, and the trailing -1 shifts it left onto code 13.
     */
    private static byte[][] layoutE = {
        {2,1,10,11,12,13,-1},
        {18,19,20,21,22,23,24}
    };
    /**
     * Game 2 reserveSizes.
     */
    private static byte[] layoutF = {1,5,5,5,5,5,5};
    /**
     * Game 3 deals 4 cards to each of seven piles, 28 cards, leaving 24 for the stock. The array
     * also serves as its reserveSizes.
     */
    private static byte[] layoutG = {4,4,4,4,4,4,4};
    /**
     * Game 3 grid: stock, waste, a gap and four foundations above seven tableau piles.
     */
    private static byte[][] layoutH = {
        {36,37,1,10,11,12,13},
        {18,19,20,21,22,23,24},
    };
    /**
     * Game 4 deals 6 cards to each of eight piles, 48 cards. The four cards of rank 0 go to the
     * foundations during the deal.
     */
    private static byte[] layoutI = {6,6,6,6,6,6,6,6};
    /**
     * Game 4 grid: foundations after three gap cells, above eight piles.
     */
    private static byte[][] layoutJ = {
        {3,2,1,10,11,12,13,-1},
        {18,19,20,21,22,23,24,25},
    };
    /**
     * Game 5 grid: stock, waste and four foundations above four tableau piles.
     */
    private static byte[][] layoutK = {
        {36,37,-10,10,11,12,13},
        {1,2,-10,18,19,20,21},
    };
    /**
     * Game 6 deals one card to each of four tableau piles.
     */
    private static byte[] layoutL = {1,1,1,1};
    /**
     * Game 6 grid. Code 38 below the waste is the single reserve.
     */
    private static byte[][] layoutM = {
        {36,37,-10,10,11,12,13},
        {1,38,-10,18,19,20,21},
    };
    /**
     * Game 7 deals four cards to each of twelve piles, 48 cards.
     */
    private static byte[] layoutN = {4,4,4,4,4,4,4,4,4,4,4,4};
    /**
     * Game 7 grid in three rows, with tableau codes 18-29 on rows 1 and 2.
     */
    private static byte[][] layoutO = {
        {36,-1,10,11,12,13},
        {18,19,20,21,22,23},
        {24,25,26,27,28,29},
    };
    /**
     * Game 8 deals 7,7,7,7,6,6,6,6 = 52 cards.
     */
    private static byte[] layoutP = {7,7,7,7,6,6,6,6};
    /**
     * Game 8 grid: four cells (40-43) and four foundations above eight piles.
     */
    private static byte[][] layoutQ = {
        {40,41,42,43,10,11,12,13},
        {18,19,20,21,22,23,24,25},
    };
    /**
     * Game 9 deals five cards to each of seven piles, 35 cards.
     */
    private static byte[] layoutR = {5,5,5,5,5,5,5};
    /**
     * Game 9 grid. Each gap -k sits at column k, so every vertical move into row 0 past column 1
     * lands on column 0, the stock.
     */
    private static byte[][] layoutS = {
        {36,37,-2,-3,-4,-5,-6,-7},
        {18,19,20,21,22,23,24,49},
    };
    /**
     * Game 10 deals 1 to 7 cards per pile, 28 cards.
     */
    private static byte[] layoutT = {1,2,3,4,5,6,7};
    /**
     * Game 10 grid.
     */
    private static byte[][] layoutU = {
        {36,37,-2,10,11,12,13},
        {18,19,20,21,22,23,24},
    };
    /**
     * Game 10 reserveSizes.
     */
    private static byte[] layoutV = {1,1,1,1,1,1,1};
    /**
     * Game 11 deals four cards to each of four piles, 16 cards.
     */
    private static byte[] layoutW = {4,4,4,4};
    /**
     * Game 11 grid, one row per pile pair: tableau on the left, a -10 gap, and a foundation on the
     * right. The last row holds the stock and the waste.
     */
    private static byte[][] layoutX = {
        {18,-10,10},
        {19,-10,11},
        {20,-10,12},
        {21,-10,13},
        {36,-10,37},
    };
    /**
     * Game 11 reserveSizes.
     */
    private static byte[] layoutY = {1,1,1,1};
    /**
     * Game 12 deals 1 to 7 cards per pile, 28 cards. The array also serves as its reserveSizes.
     */
    private static byte[] layoutZ = {1,2,3,4,5,6,7};
    /**
     * Game 12 grid: stock and waste, gaps back to the stock, and a blocked end cell on each row.
     */
    private static byte[][] layoutAa = {
        {36,37,-2,-3,-4,-5,-6,48},
        {18,19,20,21,22,23,24,49},
    };
    /**
     * Game 14 grid, a single row of tableau piles.
     */
    private static byte[][] layoutAb = {
        {18,19,20,21,22,23,24},
    };
    /**
     * Game 14 deals 8,8,8,7,7,7,7 = 52 cards.
     */
    private static byte[] layoutAc = {8,8,8,7,7,7,7};
    /**
     * Game 14 reserveSizes.
     */
    private static byte[] layoutAd = {4,4,4,4,7,7,7,7};
    /**
     * Game 15 grid: 18 piles four to a row (codes 18-35), the foundations at the bottom right and
     * 49 fillers.
     */
    private static byte[][] layoutAe = {
        {18,19,20,21,49,49,49,49},
        {22,23,24,25,49,49,49,49},
        {26,27,28,29,49,49,49,49},
        {30,31,32,33,-1,-2,-3,-4},
        {34,35,2,1,10,11,12,13},
    };
    /**
     * Game 15 deals 17 piles of 3 and one of 1, 52 cards. The array also serves as its
     * reserveSizes.
     */
    private static byte[] layoutAf = {3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,1};
    /**
     * Grid for games 16-18: the stock above ten piles. Each gap -k at column k shifts back to the
     * stock.
     */
    private static byte[][] layoutAg = {
        {36,-1,-2,-3,-4,-5,-6,-7,-8,-9},
        {18,19,20,21,22,23,24,25,26,27},
    };
    /**
     * Games 16-18 deal 6,6,6,6,5,5,5,5,5,5 = 54 of the 104 cards, leaving 50 in the stock.
     */
    private static byte[] layoutAh = {6,6,6,6,5,5,5,5,5,5};
    /**
     * reserveSizes of games 16-18.
     */
    private static byte[] layoutAi = {1,1,1,1,1,1,1,1,1,1};
    /**
     * Game 13 deals 52 cards, in the same sizes as game 2.
     */
    private static byte[] layoutAj = {1,6,7,8,9,10,11};
    /**
     * Game 13 grid. Rows 2 and 3 lie beyond rowMax 1 and are not reached.
     */
    private static byte[][] layoutAk = {
        {3,2,1,10,11,12,13},
        {18,19,20,21,22,23,24},
        {-10,-10,-10,-10,-10,-10,-10},
        {-10,-10,-10,-10,-10,-10,-10},
    };
    /**
     * Game 13 reserveSizes.
     */
    private static byte[] layoutAl = {1,5,5,5,5,5,5};
    /**
     * Game 19 deals 7,7,7,7,8,8,8 = 52 cards.
     */
    private static byte[] layoutAm = {7,7,7,7,8,8,8};
    /**
     * Game 19 grid.
     */
    private static byte[][] layoutAn = {
        {3,2,1,10,11,12,13},
        {18,19,20,21,22,23,24},
        {-10,-10,-10,-10,-10,-10,-10},
        {-10,-10,-10,-10,-10,-10,-10},
    };
    /**
     * Game 19 reserveSizes.
     */
    private static byte[] layoutAo = {7,6,5,4,4,3,2};
    /**
     * Game 20 deals 52 cards, in the same sizes as game 2.
     */
    private static byte[] layoutAp = {1,6,7,8,9,10,11};
    /**
     * Game 20 grid.
     */
    private static byte[][] layoutAq = {
        {3,2,1,10,11,12,13},
        {18,19,20,21,22,23,24},
        {-10,-10,-10,-10,-10,-10,-10},
        {-10,-10,-10,-10,-10,-10,-10},
    };
    /**
     * Game 20 reserveSizes.
     */
    private static byte[] layoutAr = {1,5,5,5,5,5,5};
    /**
     * Set with errorMessage before switching to state 18, which then shows an error alert instead
     * of the save confirmation.
     */
    private boolean hasError;
    private String errorMessage;
    /**
     * Counts run's frames. The splash uses it to blink its prompt.
     */
    private int frameCounter;
    /**
     * Set when isLevelComplete passes. State 3 then plays the card shower and the congratulation
     * box.
     */
    private boolean won;
    /** Y scroll offset in the buffer */
    private static int scrollOffset;
    /**
     * Scroll offset of the previous play frame. A change forces a full redraw.
     */
    private int lastScrollOffset;
    /**
     * True while the pointer is low enough to need scrolling. paint translates the buffer only
     * then.
     */
    private boolean scrollable;
    /**
     * False means the next play frame redraws the whole table. Play frames set it true after
     * drawing, and undo, redo, scroll changes and repaintPending clear it.
     */
    private boolean redrawNeeded;
    /** Time of the last handled move key (ms) */
    private long lastMoveTime;
    /**
     * Set before calling handleSelection to make the next drop an automatic move. handleSelection
     * copies it into autoMoving and clears it.
     */
    private boolean autoMoveRequested;
    /**
     * True for the current automatic move, which is animated over all its steps and drawn by paint
     * from originPile.
     */
    private boolean autoMoving;
    /**
     * True while a picked card follows the pointer in play frames.
     */
    private boolean holdingCard;
    /**
     * Foundation index that an automatic drop targets.
     */
    private int dropIndex;
    /** Next tableau pile to receive a card from the stock */
    private int nextDealPile;
    /** Enables undo mode (display status area) */
    public static boolean undoMode;
    /**
     * While set, up and down change how many cards the held group takes instead of moving the
     * cursor.
     */
    private boolean pickingGroup;
    /**
     * Set while the move menu highlights the automatic foundation move. Closing the menu then
     * triggers that move.
     */
    private boolean autoChosen;
    /**
     * pausedAt marks the start of the current pause. addPauseTime adds the elapsed time to
     * pausedTotal.
     */
    private long pausedAt;
    private long pausedTotal;
    /**
     * While set, state 9 calls owner.buildUi on each frame. initSettings clears it.
     */
    private boolean firstRun = true;
    /**
     * Band colors cycled by drawMessageBox.
     */
    private static int[] fontColors = {
        16770849, 16752161, 16738849, 16720161, 16720213, 16720281,
        16720339, 13443583, 8659455, 3547647, 1198520, 2146852
    };
    /**
     * Start of the color cycle for the next drawMessageBox call.
     */
    private int fontColorIndex;
    /**
     * Highlighted row of the move menu and its number of rows, 2 or 3.
     */
    private int menuChoice;
    private int menuCount;
    /** True while the move options menu is shown */
    private boolean menuActive;
    /**
     * Top-left of the move menu, fixed while the menu is open.
     */
    private int menuX;
    private int menuY;
    /**
     * Cell size of the bitmap font (6 × 8, set in loadImages). It also sizes the status bar.
     */
    public static int charWidth;
    public static int charHeight;
    /**
     * Bitmap font with digits, ':' and A-H in the top row of cells and I-Z in the second row, as
     * drawText indexes it.
     */
    private static Image fontImage;
    /**
     * Help screen metrics set in the constructor: title bar height, line pitch, visible lines and
     * margin.
     */
    private static int topBarHeight;
    private static int rowHeight;
    private static int rowsVisible;
    private static int margin;
    /** Current scroll line index in the help screen */
    public int messageScroll;
    /**
     * Foundation index that can take the selected pile's top card, or -1; set by findTargetPile.
     */
    private int targetPile;
    /**
     * Frame counter that drives drawDraggedCard's bob. State 2 resets it after each revealed card.
     */
    private int animSteps;

    /**
     * Creates the canvas with the given model (parent).
     */
    public SolitaireCanvas(NineteenSol owner) {
        this.owner = owner;
        System.gc();
        // The undo history holds at most 100 moves.
        this.moves = new Move[100];
        this.messageLines = new Vector();
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        screenWidth = this.canvasWidth;
        screenHeight = this.canvasHeight;
        topBarHeight = 24;
        margin = 10;
        rowHeight = 22;
        // Number of lines that fit on the help screen. Example: a 208-pixel screen gives (208 - 24
        // - 20) / 22 = 7.
        rowsVisible = (screenHeight - topBarHeight - 2 * margin) / rowHeight;
        assetPrefix = "/7650";
        // The buffer is 7/4 of the screen height, so tall piles can run below the screen and be
        // scrolled into view. Example: a 208-pixel screen gives 364.
        bufferHeight = 7 * screenHeight / 4;
        bufferWidth = screenWidth;
        this.smallFont = Font.getFont(64, 1, 16);
        bigFont = Font.getFont(64, 0, 8);
        try {
            splashImage = Image.createImage(assetPrefix + "/splash.png");
        } catch (Exception e) {
        }
        messageForm = new Form(Strings.saveLabel);
        // This field limits slot names to five characters.
        nameField = new TextField(Strings.nameLabel, null, 5, TextField.ANY);
        messageForm.append(nameField);
        messageForm.setCommandListener(owner);
        random = new Random();
        // Starts on the splash screen. The thread keeps showing it until loading is done and a key
        // is pressed.
        this.state = 9;
        // The thread starts here, so run begins in state 9 while the constructor's caller
        // continues.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /** Loads all necessary images for running a game */
    public final void loadImages() {
        try {
            System.gc();
            // The buffer and backGraphics are created here, not in the constructor, so any state
            // that draws into backGraphics needs loadImages to have run first.
            this.backBuffer = Image.createImage(bufferWidth, bufferHeight);
            this.backGraphics = this.backBuffer.getGraphics();
            // The clip starts at canvas size. Later drawing code resets it to the whole buffer as
            // needed.
            this.backGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            try {
                System.gc();
                handImage = Image.createImage(assetPrefix + "/hand1.png");
                handImageAlt = Image.createImage(assetPrefix + "/hand2.png");
                // These two increments add 4 of the 7 loadProgress units the splash waits for.
                loadProgress++;
                repaint();
                // serviceRepaints blocks until paint has run, so the splash bar updates while
                // loading continues on this thread.
                serviceRepaints();

                arrowImage = Image.createImage(assetPrefix + "/arrow.png");
                starImage = Image.createImage(assetPrefix + "/star.png");

                fontImage = Image.createImage(assetPrefix + "/myfont.png");
                charWidth = 6;
                charHeight = 8;
                loadProgress += 3;
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /** Loads all necessary game elements for the selected level based on the game type */
    private void loadLevel() {
        try {
            try {
                StringBuffer text = new StringBuffer("");
                // One resource file holds the help text of every game, back to back.
                DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/h.txt"));
                int skip = 0;
                // helpLengths holds each game's byte length in /h.txt, so a game's section starts
                // after the lengths of all earlier games. Example: game 2 skips 787 + 671 = 1458
                // bytes.
                for (int k = 0; k < gameType; k++) {
                    skip += helpLengths[k];
                }
                stream.skip(skip);
                int limit = helpLengths[gameType];
                try {
                    char ch = '\0';
                    StringBuffer line = new StringBuffer("");
                    // Bytes are read one at a time into line. After a newline byte, the next pass
                    // moves the line into text and ticks progressCount, and reading stops once
                    // text holds at least limit - 1 characters. Reading past the end of the stream
                    // throws; the catch closes the stream and keeps what was read.
                    while (true) {
                        if (ch == '\n') {
                            progressCount++;
                            repaint();
                            serviceRepaints();
                            if (line.length() != 0) {
                                text = text.append((Object) line);
                            } else {
                                text = text.append("\n");
                            }
                            line = new StringBuffer("");
                            ch = '\0';
                            if (text.length() >= limit - 1) {
                                break;
                            }
                        } else {
                            ch = (char) stream.readByte();
                            line.append(ch);
                        }
                    }
                    stream.close();
                } catch (Exception e) {
                    try {
                        stream.close();
                    } catch (Exception e1) {
                    }
                }
                // The text is wrapped 6 pixels narrower than the screen, leaving room for the
                // 4-pixel indent drawHelpScreen uses.
                wrapText(messageLines, text.toString(), screenWidth - 6);
            } catch (Exception e) {
            }
            System.gc();
            // Card images are loaded first because the switch below computes positions from
            // CardStack.cardWidth and cardHeight. loadCardImages sets them to 15 × 23 for games
            // 16-18 and 22 × 26 otherwise.
            loadCardImages();
            loadBackground();
            nextDealPile = 0;
            SolitaireCanvas self1 = this;
            // Games 0 and 16-18 use two decks.
            cardTotal = 52;
            if (gameType == 0 || gameType == 16 || gameType == 17 || gameType == 18) {
                cardTotal = 104;
            }
            autoMoveMode = 0;
            autoTarget = 0;
            // -1 equals no value % 13, so no card matches it.
            if (gameType == 16 || gameType == 17 || gameType == 18) {
                autoTarget = -1;
            }
            // These fields are static and keep the previous game's values, so each load resets
            // them before the switch sets what the chosen game needs.
            tableauBaseRank = -1;
            autoDeal = 0;
            deckFlag = -1;
            stockMode = 0;
            foundationSpread = false;
            foundationLayout = 0;
            reserveLayout = 0;
            tableauLayout = 0;
            tableauSpread = true;
            reserveSpread = true;
            reserveDealCount = 1;
            wasteRule = 13;
            // A count of -1 means no piles of that kind, and the loops over them then do nothing.
            tableauCount = -1;
            foundationCount = -1;
            reserveCount = -1;
            cellCount = -1;
            hasStock = false;
            hasWaste = false;
            hasExtraPile = false;
            dealCount = 1;
            winRule = 0;
            // Each case sets pile counts, rules and flags, the cursor grid with its bounds and
            // jump-key targets, and pixel positions built from pileGapX, pileGapY and the card
            // size.
            switch (gameType) {
                // Game 0: two decks, eight foundations (createPiles splits them into two rule
                // groups), two reserves of 13 cards in a column, four cells filled at the deal,
                // and the rest in the stock.
                case 0:
                    tableauCount = -1;
                    foundationCount = 8;
                    reserveCount = 2;
                    cellCount = 4;
                    hasStock = true;
                    hasWaste = true;
                    stockMode = 0;
                    dealCount = 13;
                    reserveLayout = 1;
                    reserveDealCount = 13;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    autoDeal = -1;
                    cursorMax = 7;
                    rowMax = 3;
                    layoutTable = layoutA;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 7;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 0;
                    self1.savedRow4 = 3;
                    pileGapX = 2;
                    pileGapY = 4;
                    // With 22 × 26 cards and gaps 2 and 4, the cells start at x = 2 + 2 × 24 = 50
                    // and y = 26 + 8 = 34, and the reserves at y = 4 + 2 × 30 = 64.
                    cellY = CardStack.cardHeight + 2 * pileGapY;
                    cellX = pileGapX + 2 * (CardStack.cardWidth + pileGapX);
                    foundationX = pileGapX;
                    foundationY = pileGapY;
                    stockX = pileGapX;
                    stockY = CardStack.cardHeight + 2 * pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = CardStack.cardHeight + 2 * pileGapY;
                    reserveX = pileGapX;
                    reserveY = pileGapY + 2 * (CardStack.cardHeight + pileGapY);
                    break;
                // Game 1: four piles of one card and 48 cards in the stock, dealt four at a time
                // (stockMode 2). winRule 2 is met when each pile holds exactly one card.
                case 1:
                    tableauCount = 4;
                    foundationCount = -1;
                    cellCount = -1;
                    reserveCount = -1;
                    hasStock = true;
                    hasWaste = false;
                    hasExtraPile = true;
                    tableauRule = 12;
                    stockMode = 2;
                    tableauGrouping = 0;
                    tableauBaseRank = -1;
                    winRule = 2;
                    cursorMax = 7;
                    rowMax = 0;
                    tableauSizes = layoutB;
                    self1.cursorRow = 0;
                    self1.cursorIndex = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 5;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 0;
                    self1.savedIndex4 = 5;
                    self1.savedRow4 = 0;
                    layoutTable = layoutC;
                    reserveSizes = layoutB;
                    pileGapX = 0;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    tableauY = pileGapY;
                    // With 22-pixel cards and no gap, the piles start at x = 44 and the extra pile
                    // at x = 154.
                    tableauX = pileGapX + 2 * (CardStack.cardWidth + pileGapX);
                    extraX = pileGapX + 7 * (CardStack.cardWidth + pileGapX);
                    extraY = pileGapY;
                    break;
                // Game 2: no stock. layoutD deals all 52 cards to seven piles.
                case 2:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 6;
                    tableauGrouping = 1;
                    tableauBaseRank = 12;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutD;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 2;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 5;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutE;
                    reserveSizes = layoutF;
                    pileGapX = 3;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + pileGapY;
                    tableauX = pileGapX;
                    // Foundations start two card slots in: 3 + 2 × 25 = 53 with 22-pixel cards.
                    foundationX = pileGapX + 2 * (CardStack.cardWidth + pileGapX);
                    foundationY = 0;
                    break;
                // Game 3: 28 tableau cards, with 24 in the stock turned one at a time onto the
                // waste.
                case 3:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    foundationRule = 0;
                    tableauRule = 1;
                    stockMode = 0;
                    tableauGrouping = 1;
                    tableauBaseRank = 12;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutG;
                    self1.cursorRow = 0;
                    self1.cursorIndex = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutH;
                    reserveSizes = layoutG;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    // Foundations start after three card slots: 3 + 3 × 25 = 78.
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 4: eight piles of six and no stock. autoMoveMode 2 with autoTarget 0 puts
                // the four rank-0 cards on the foundations during the deal.
                case 4:
                    tableauCount = 8;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    autoMoveMode = 2;
                    foundationRule = 0;
                    tableauRule = 5;
                    stockMode = 0;
                    tableauGrouping = 0;
                    tableauBaseRank = -1;
                    cursorMax = 7;
                    rowMax = 1;
                    tableauSizes = layoutI;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 3;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 7;
                    self1.savedRow4 = 1;
                    layoutTable = layoutJ;
                    reserveSizes = layoutI;
                    pileGapX = 0;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 2 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 5: deckFlag 0 leaves the tableau empty at the deal. Through the game-5
                // match in dealCards, values 0, 14, 28 and 42 go to foundations 0-3, and the rest
                // forms the stock. createPiles sets each foundation's rule.
                case 5:
                    tableauCount = 4;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    autoMoveMode = 2;
                    autoTarget = 0;
                    foundationRule = 4;
                    tableauRule = 17;
                    tableauGrouping = 0;
                    tableauBaseRank = -1;
                    deckFlag = 0;
                    cursorMax = 6;
                    rowMax = 1;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 1;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutK;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = 3 * (CardStack.cardWidth + pileGapX) + pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 6: a reserve of 13 cards (dealCount) and four piles of one. autoMoveMode 1
                // with autoTarget 11 sends the first card of value 11 to foundations[0].
                case 6:
                    tableauCount = 4;
                    foundationCount = 4;
                    reserveCount = 1;
                    dealCount = 13;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    autoMoveMode = 1;
                    autoTarget = 11;
                    foundationRule = 0;
                    tableauRule = 2;
                    tableauGrouping = 2;
                    tableauBaseRank = -1;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutL;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 1;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutM;
                    reserveSizes = layoutL;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = 3 * (CardStack.cardWidth + pileGapX) + pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    reserveX = CardStack.cardWidth + 2 * pileGapX;
                    reserveY = CardStack.cardHeight + 2 * pileGapY;
                    break;
                // Game 7: twelve unspread piles of four in two rows of six (createPiles moves
                // piles 6-11 down) and no waste. stockMode 3 redeals the tableau once the stock is
                // empty.
                case 7:
                    tableauCount = 12;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 1;
                    stockMode = 3;
                    tableauSpread = false;
                    autoMoveMode = 2;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    cursorMax = 6;
                    rowMax = 2;
                    tableauSizes = layoutN;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 5;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 2;
                    self1.savedIndex4 = 5;
                    self1.savedRow4 = 2;
                    layoutTable = layoutO;
                    reserveSizes = layoutN;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 2 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 8: all 52 cards in eight piles, with four cells along the top left and four
                // foundations after them at x = 4 × 22 = 88 (no gap).
                case 8:
                    tableauCount = 8;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = 4;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 2;
                    tableauGrouping = 2;
                    tableauBaseRank = -1;
                    cursorMax = 7;
                    rowMax = 1;
                    tableauSizes = layoutP;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 7;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 7;
                    self1.savedRow4 = 1;
                    layoutTable = layoutQ;
                    reserveSizes = layoutP;
                    pileGapX = 0;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 4 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    cellX = pileGapX;
                    cellY = pileGapY;
                    break;
                // Game 9: 35 cards in seven piles, one card to the waste at the deal and 16 in the
                // stock. There are no foundations, and winRule 1 needs an empty tableau.
                case 9:
                    tableauCount = 7;
                    foundationCount = -1;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    wasteRule = 7;
                    tableauRule = 13;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    winRule = 1;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutR;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 1;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutS;
                    reserveSizes = layoutR;
                    pileGapX = 3;
                    pileGapY = 5;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    break;
                // Game 10: seven piles of 1 to 7 cards (28) and 24 cards in the stock.
                case 10:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    foundationRule = 0;
                    tableauRule = 2;
                    stockMode = 0;
                    tableauGrouping = 2;
                    tableauBaseRank = 12;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutT;
                    self1.cursorRow = 0;
                    self1.cursorIndex = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutU;
                    reserveSizes = layoutV;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = CardStack.cardWidth + 2 * pileGapX;
                    wasteY = pileGapY;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 11: four piles of four in a column on the left and four spread foundations
                // in a column beside them, with stock and waste below. autoTarget is random in
                // 0..11, and autoMoveMode 1 sends the card with that exact value to
                // foundations[0].
                case 11:
                    tableauCount = 4;
                    foundationCount = 4;
                    cellCount = -1;
                    reserveCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    foundationRule = 9;
                    tableauRule = 13;
                    foundationSpread = true;
                    tableauLayout = 1;
                    foundationLayout = 1;
                    autoMoveMode = 1;
                    autoTarget = randomInt(0, 12);
                    stockMode = 0;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    cursorMax = 2;
                    rowMax = 4;
                    tableauSizes = layoutW;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 4;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 2;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 4;
                    self1.savedIndex4 = 2;
                    self1.savedRow4 = 4;
                    layoutTable = layoutX;
                    reserveSizes = layoutY;
                    pileGapX = 3;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY + 4 * (CardStack.cardHeight + pileGapY);
                    // 2 × 3 + 3 × 22 / 2 = 39: one and a half card widths plus two gaps from the
                    // left.
                    wasteX = 2 * pileGapX + 3 * CardStack.cardWidth / 2;
                    wasteY = pileGapY + 4 * (CardStack.cardHeight + pileGapY);
                    tableauY = pileGapY;
                    tableauX = pileGapX;
                    foundationX = 2 * pileGapX + 3 * CardStack.cardWidth / 2;
                    foundationY = pileGapY;
                    break;
                // Game 12: seven piles of 1 to 7 (28 cards) fanned diagonally by tableauLayout 2,
                // and 24 cards in the stock. The extra pile receives the cards moved by automatic
                // and paired moves. winRule is 0.
                case 12:
                    tableauCount = 7;
                    foundationCount = -1;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = true;
                    hasWaste = true;
                    hasExtraPile = true;
                    tableauRule = 11;
                    wasteRule = 11;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    winRule = 0;
                    tableauLayout = 2;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutZ;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 1;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutAa;
                    reserveSizes = layoutZ;
                    pileGapX = 1;
                    pileGapY = 3;
                    // The fan's starting row: 4 × (26 + 3) = 116 with 26-pixel cards. createPiles
                    // raises each later pile by faceDownOffset.
                    tableauY = 4 * (CardStack.cardHeight + pileGapY);
                    tableauX = 7 * pileGapX;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    wasteX = (pileGapX << 1) + CardStack.cardWidth;
                    wasteY = pileGapY;
                    extraX = pileGapX + (pileGapX + CardStack.cardWidth) * 6;
                    extraY = pileGapY;
                    break;
                // Game 13: no stock; 52 cards dealt in the same sizes as game 2.
                case 13:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 1;
                    tableauGrouping = 1;
                    tableauBaseRank = 12;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutAj;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 3;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutAk;
                    reserveSizes = layoutAl;
                    pileGapX = 3;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 14: no stock or foundations, and all 52 cards in seven piles. winRule 4 is
                // met when the tableau is empty, and removeCompleteRun clears 13-card runs from
                // the piles.
                case 14:
                    tableauCount = 7;
                    foundationCount = -1;
                    cellCount = -1;
                    reserveCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    tableauRule = 1;
                    tableauGrouping = 1;
                    tableauBaseRank = 12;
                    winRule = 4;
                    cursorMax = 7;
                    rowMax = 0;
                    tableauSizes = layoutAc;
                    self1.cursorRow = 0;
                    self1.cursorIndex = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 0;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 0;
                    layoutTable = layoutAb;
                    reserveSizes = layoutAd;
                    pileGapX = 3;
                    pileGapY = 3;
                    tableauY = 3;
                    tableauX = pileGapX;
                    break;
                // Game 15: 18 piles (17 of three, one of one) placed four to a row by createPiles,
                // with foundations below the fourth row at y = 3 + 4 × 29 = 119.
                case 15:
                    tableauCount = 18;
                    foundationCount = 4;
                    cellCount = -1;
                    reserveCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 7;
                    tableauLayout = 1;
                    tableauGrouping = 0;
                    tableauBaseRank = -2;
                    cursorMax = 7;
                    rowMax = 4;
                    tableauSizes = layoutAf;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 3;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 4;
                    self1.savedIndex4 = 7;
                    self1.savedRow4 = 4;
                    layoutTable = layoutAe;
                    reserveSizes = layoutAf;
                    pileGapX = 0;
                    pileGapY = 3;
                    tableauY = 3;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 4 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY + 4 * (CardStack.cardHeight + pileGapY);
                    break;
                // Games 16-18: two decks of small cards, ten piles taking 54 cards and 50 in the
                // stock dealt ten at a time (stockMode 2). removeCompleteRun clears full runs and
                // winRule 4 needs an empty tableau. shuffleDeck builds the one- and two-suit decks
                // of games 16 and 17.
                case 16:
                case 17:
                case 18:
                    tableauCount = 10;
                    foundationCount = -1;
                    cellCount = -1;
                    reserveCount = -1;
                    hasStock = true;
                    hasWaste = false;
                    tableauRule = 5;
                    stockMode = 2;
                    tableauGrouping = 2;
                    tableauBaseRank = -1;
                    winRule = 4;
                    cursorMax = 9;
                    rowMax = 1;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 0;
                    self1.savedIndex1 = 0;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 9;
                    self1.savedRow2 = 1;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 9;
                    self1.savedRow4 = 1;
                    layoutTable = layoutAg;
                    tableauSizes = layoutAh;
                    reserveSizes = layoutAi;
                    pileGapX = 2;
                    pileGapY = 3;
                    stockX = pileGapX;
                    stockY = pileGapY;
                    tableauY = pileGapY + (CardStack.cardHeight + pileGapY);
                    tableauX = pileGapX;
                    break;
                // Game 19: no stock; 52 cards in seven piles, with foundationRule 1 and autoTarget
                // 12 passed to the foundations.
                case 19:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 1;
                    tableauRule = 0;
                    autoTarget = 12;
                    tableauGrouping = 1;
                    tableauBaseRank = -1;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutAm;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 3;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutAn;
                    reserveSizes = layoutAo;
                    pileGapX = 3;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                // Game 20: no stock; 52 cards dealt in the same sizes as game 2, with tableauRule
                // 2.
                case 20:
                    tableauCount = 7;
                    foundationCount = 4;
                    reserveCount = -1;
                    cellCount = -1;
                    hasStock = false;
                    hasWaste = false;
                    foundationRule = 0;
                    tableauRule = 2;
                    tableauGrouping = 1;
                    tableauBaseRank = 12;
                    cursorMax = 6;
                    rowMax = 1;
                    tableauSizes = layoutAp;
                    self1.cursorIndex = 0;
                    self1.cursorRow = 1;
                    self1.savedIndex1 = 3;
                    self1.savedRow1 = 0;
                    self1.savedIndex2 = 6;
                    self1.savedRow2 = 0;
                    self1.savedIndex3 = 0;
                    self1.savedRow3 = 1;
                    self1.savedIndex4 = 6;
                    self1.savedRow4 = 1;
                    layoutTable = layoutAq;
                    reserveSizes = layoutAr;
                    pileGapX = 3;
                    pileGapY = 3;
                    tableauY = CardStack.cardHeight + 2 * pileGapY;
                    tableauX = pileGapX;
                    foundationX = pileGapX + 3 * (CardStack.cardWidth + pileGapX);
                    foundationY = pileGapY;
                    break;
                default:
                    break;
            }
            // The piles can be built only now, once counts, rules and positions are set.
            createPiles();
            moveLeftKey = false;
            moveRightKey = false;
            moveUpKey = false;
            moveDownKey = false;
            dragging = false;
            moveCount = 0;
            paused = false;
            won = false;
            showerCards = 40;
            // The whole buffer gets the tile and the game name before play, and the status bar is
            // then drawn over its strip.
            drawPileArea(backGraphics, 0, 0, bufferWidth, bufferHeight);
            drawStatusBar(backGraphics);
            // A new level starts with an empty history and zeroed undo counters.
            undoCount = 0;
            redoCount = 0;
            moveStackSize = 0;
            autoChosen = false;
            menuActive = false;
            pickingGroup = false;
            undoMode = false;
            scrollOffset = 0;
            scrollable = false;
        } catch (Exception e) {
        }
    }

    /** Creates the card piles */
    private void createPiles() {
        try {
            if (tableauCount > 0) {
                tableau = new CardStack[tableauCount];
                for (int i = 0; i < tableauCount; i++) {
                    int column = i;
                    if (gameType == 7 && i >= 6) {
                        // Shift binds looser than +, so this is pileGapY + 2 × (pileGapY +
                        // cardHeight). With 26-px cards that is 3 + 58 = 61, the y of the second
                        // row of six. tableauY is static and keeps this value until loadLevel
                        // resets it.
                        tableauY = pileGapY + (pileGapY + CardStack.cardHeight << 1);
                        // Piles 6-11 reuse columns 0-5 of the second row.
                        column = i % 6;
                    }
                    // Row layout puts the pile in column c that many slots to the right. Example:
                    // 22-pixel cards and gap 3 put column 3 at tableauX + 75.
                    int x = tableauX + (CardStack.cardWidth + pileGapX) * column;
                    int y = tableauY;
                    if (tableauLayout == 1) {
                        x = tableauX;
                        y = tableauY + (CardStack.cardHeight + pileGapY) * column;
                    } else if (tableauLayout == 2) {
                        // Game 12 fans its piles diagonally. Each column starts faceDownOffset + 2
                        // px further right and faceDownOffset px higher. Example: offset 10 and
                        // column 3 give tableauX + 36 and tableauY - 30.
                        x = tableauX + (CardStack.faceDownOffset + 2) * column;
                        y = tableauY - CardStack.faceDownOffset * column;
                    }
                    if (gameType == 15) {
                        // Game 15 places its 18 piles four to a row, with double-width spacing.
                        // Example: with 22-px cards and gap 0, pile 5 sits at column 1 (tableauX +
                        // 44) and row 1 (tableauY + 29).
                        x = tableauX + 2 * (CardStack.cardWidth + pileGapX) * (i % 4);
                        y = tableauY + (pileGapY + CardStack.cardHeight) * (i / 4);
                    }
                    // 16711680 is the back color that handleSelection checks to recognize tableau
                    // piles in game 15.
                    tableau[i] = new CardStack(22, x, y, tableauSpread, tableauRule, tableauBaseRank, -1, 16711680, tableauLayout, tableauGrouping);
                }
            }
            if (foundationCount > 0) {
                foundations = new CardStack[foundationCount];
                // With 26-pixel cards, game 0's foundations go at x = foundationX + 22 × b instead
                // of 24 × b, so the last one starts at 156 instead of 170. The gap is restored
                // after the loop for the remaining piles.
                if (gameType == 0 && CardStack.cardHeight == 26) {
                    pileGapX = 0;
                }
                for (byte b = 0; b < foundationCount; b++) {
                    // Per-foundation parameters pass through the statics foundationRule and
                    // autoTarget. They are overwritten here for each foundation: game 0 gives the
                    // first four autoTarget 0 and the last four autoTarget 12.
                    if (gameType == 0) {
                        if (b < 4) {
                            foundationRule = 4;
                            autoTarget = 0;
                        } else {
                            foundationRule = 5;
                            autoTarget = 12;
                        }
                    }
                    // Game 5 gives its four foundations rules 4, 14, 15 and 16 and passes each
                    // foundation's index as autoTarget.
                    if (gameType == 5) {
                        switch (b) {
                            case 0:
                                foundationRule = 4;
                                break;
                            case 1:
                                foundationRule = 14;
                                break;
                            case 2:
                                foundationRule = 15;
                                break;
                            case 3:
                                foundationRule = 16;
                                break;
                            default:
                                break;
                        }
                        autoTarget = b;
                    }
                    int x = foundationX + (CardStack.cardWidth + pileGapX) * b;
                    int y = foundationY;
                    if (foundationLayout == 1) {
                        x = foundationX;
                        y = foundationY + (CardStack.cardHeight + pileGapY) * b;
                    }
                    // Back color 255 marks foundations, and handleSelection refuses multi-card
                    // drops on piles with it. b % 4 repeats 0..3 for game 0's second set of four.
                    foundations[b] = new CardStack(15, x, y, foundationSpread, foundationRule, autoTarget, b % 4, 255, foundationLayout, 0);
                    // top -1 marks an empty pile: loops run from 0 to top, and the status bar
                    // shows top + 1 cards.
                    foundations[b].top = -1;
                }
                if (gameType == 0 && CardStack.cardHeight == 26) {
                    pileGapX = 2;
                }
            }
            // Game 5 changed autoTarget per foundation. Resetting it to 0 leaves dealCards the
            // value it expects for game 5.
            if (gameType == 5) {
                autoTarget = 0;
            }
            if (hasStock) {
                stock = new CardStack(cardTotal, stockX, stockY, false, 13, -2, -1, 0, 0, 0);
            }
            if (hasWaste) {
                waste = new CardStack(cardTotal, wasteX, wasteY, false, wasteRule, -2, -1, 5570880, 0, 0);
            }
            if (hasExtraPile) {
                extraPile = new CardStack(cardTotal, extraX, extraY, false, 13, -2, -1, 8421504, 0, 0);
            }
            if (reserveCount > 0) {
                reserves = new CardStack[reserveCount];
                for (int i = 0; i < reserveCount; i++) {
                    int x = reserveX + (CardStack.cardWidth + pileGapX) * i;
                    int y = reserveY;
                    if (reserveLayout == 1) {
                        x = reserveX;
                        y = reserveY + (CardStack.cardHeight + pileGapY) * i;
                    }
                    // Reserves get back color 8421631.
                    reserves[i] = new CardStack(22, x, y, reserveSpread, 13, -2, -1, 8421631, reserveLayout, 0);
                }
            }
            if (cellCount > 0) {
                cells = new CardStack[cellCount];
                for (int i = 0; i < cellCount; i++) {
                    // Back color 16777024 marks cells; state 2 and handleSelection test for it.
                    cells[i] = new CardStack(1, cellX + (CardStack.cardWidth + pileGapX) * i, cellY, false, 13, -1, -1, 16777024, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Draws the background tile on the given graphics (mainly buffers) */
    private static void drawTileBackground(Graphics graphics) {
        // Ceiling division, so a partial last tile still covers the edge. Example: width 176 and a
        // 32-pixel tile give 175 / 32 + 1 = 6 columns.
        int cols = (bufferWidth - 1) / tileImage.getWidth() + 1;
        int rows = (bufferHeight - 1) / tileImage.getHeight() + 1;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                graphics.drawImage(tileImage, tileImage.getWidth() * col, tileImage.getHeight() * row, 20);
            }
        }
    }

    /**
     * Draws the background tile and the game name.
     * @param x left pixel coordinate
     * @param y top pixel coordinate
     * @param w width in pixels
     * @param h height in pixels
     */
    public static void drawPileArea(Graphics graphics, int x, int y, int w, int h) {
        // keep the status bar area untouched
        if (h + y >= screenHeight + scrollOffset - charHeight - 4) {
            // Example: a 208-pixel screen, scroll 0 and an 8-pixel font give a limit of 196, so a
            // full-buffer call with h 364 is cut to 196.
            h = screenHeight + scrollOffset - charHeight - 4 - y;
        }
        graphics.setClip(x, y, w, h);
        drawTileBackground(graphics);
        graphics.setFont(bigFont);
        graphics.setColor(backgroundColors[colorScheme]);
        // The game name sits centered just above the status bar; anchor 0 is treated as top-left.
        graphics.drawString(gameNames[gameType], screenWidth / 2 - bigFont.stringWidth(gameNames[gameType]) / 2, screenHeight - bigFont.getHeight() - 4 - charHeight, 0);
        // The clip is restored to the whole buffer for later drawing.
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /** The main game thread run method */
    public final void run() {
        frameCounter = 0;
        while (true) {
            // An exception ends the inner loop, and the outer loop restarts it so the thread keeps
            // running.
            try {
                while (true) {
                    frameCounter++;
                    switch (state) {
                        case 0:
                            // Idle state, used while paused and while the menu list is shown.
                            sleepMillis(500L);
                            break;
                        case 1:
                            if (!menuActive) {
                                // Play frame: place the pointer, scroll if it nears the bottom,
                                // redraw when needed, act on keys, draw the held card and show the
                                // result.
                                positionCursor();
                                if (handY > screenHeight - handImage.getHeight()) {
                                    lastScrollOffset = scrollOffset;
                                    // Scrolls just enough to show the pointer plus 3 pixels,
                                    // clamped to the buffer. Example: a 208-pixel screen, a
                                    // 20-pixel hand and handY 230 give 45, capped at 364 - 208 =
                                    // 156.
                                    if ((scrollOffset = handY - screenHeight + handImage.getHeight() + 3) + screenHeight > bufferHeight) {
                                        scrollOffset = bufferHeight - screenHeight;
                                    }
                                    scrollable = true;
                                } else {
                                    scrollable = false;
                                    lastScrollOffset = scrollOffset;
                                    scrollOffset = 0;
                                }
                            }
                            if (lastScrollOffset != scrollOffset || repaintPending) {
                                redrawNeeded = false;
                            }
                            if (!redrawNeeded) {
                                if (scrollable) {
                                    drawPileArea(backGraphics, 0, 0, bufferWidth, bufferHeight);
                                }
                                drawTable();
                                redrawNeeded = true;
                                repaintPending = false;
                            }
                            handleMoveKeys();
                            if (holdingCard) {
                                // In game 12 a held grouping-0 pile paints only its top card.
                                // Otherwise the piles are redrawn with the held pile's showAll
                                // cleared.
                                if (this.selectedPile.grouping == 0 && gameType == 12) {
                                    this.selectedPile.paintCard(backGraphics, this.selectedPile.top);
                                } else {
                                    this.selectedPile.showAll = false;
                                    drawVisiblePiles();
                                    this.selectedPile.drawVisible(backGraphics);
                                }
                            }
                            refresh();
                            break;
                        case 2:
                            // Animation: the card advances one step per frame until stepCount
                            // steps are taken.
                            if (stepIndex < stepCount) {
                                animX += stepX;
                                animY += stepY;
                            }
                            refresh();
                            // The move is applied to the model the first time stepIndex reaches
                            // stepCount. Later frames, with dragging still set, reveal the placed
                            // cards one at a time.
                            if (++stepIndex >= stepCount) {
                                if (dragging) {
                                    if (stepIndex == stepCount) {
                                        // Cards from count to top move. Example: count 5 and top 7
                                        // move 3 cards.
                                        int count = originPile.top - originPile.count + 1;
                                        this.movedCards = originPile.removeCards(backGraphics, count);
                                        originPile.showAll = false;
                                        // When several cards are dropped on a cell, the first goes
                                        // to the target cell and the rest fill empty cells in
                                        // index order while cards remain.
                                        if (this.movedCards.length > 1 && this.selectedPile.backColor == 16777024) {
                                            int k = 0;
                                            CardStack picked = this.selectedPile;
                                            short[] moved = this.movedCards;
                                            k++;
                                            picked.pushCard(moved[0]);
                                            for (int j = 0; j < cellCount && k < moved.length; j++) {
                                                if (cells[j].isEmpty()) {
                                                    cells[j].pushCard(this.movedCards[k++]);
                                                    cells[j].drawVisible(backGraphics);
                                                }
                                            }
                                        } else {
                                            this.selectedPile.appendCards(this.movedCards);
                                        }
                                        lastTarget = null;
                                        lastSource = null;
                                        lastSource = originPile;
                                        lastTarget = this.selectedPile;
                                        // History push: when full, the entries shift down one,
                                        // dropping the oldest, and the new entry takes slot 99
                                        // while moveStackSize stays 100.
                                        if (moveStackSize >= 100) {
                                            for (int k = 0; k < 99; k++) {
                                                moves[k] = moves[k + 1];
                                            }
                                            moves[99] = new Move(this, lastSource, lastTarget, count, true);
                                        } else {
                                            moves[moveStackSize++] = new Move(this, lastSource, lastTarget, count, true);
                                        }
                                        lastTarget = null;
                                        lastSource = null;
                                        // If the origin's new top card is face down (value 256 or
                                        // more), a second history entry for the origin and its top
                                        // index is stored.
                                        if (originPile.top >= 0 && originPile.cards[originPile.top] >= 256) {
                                            lastTarget = null;
                                            lastSource = null;
                                            lastSource = originPile;
                                            if (moveStackSize >= 100) {
                                                for (int k = 0; k < 99; k++) {
                                                    moves[k] = moves[k + 1];
                                                }
                                                moves[99] = new Move(this, lastSource, (byte) originPile.top, false);
                                            } else {
                                                moves[moveStackSize++] = new Move(this, lastSource, (byte) originPile.top, false);
                                            }
                                            lastTarget = null;
                                            lastSource = null;
                                        }
                                        // For a manual move the target first shows only up to its
                                        // old top: count = top - moved + 1, or top for a cell. The
                                        // next block then raises count by one each time
                                        // drawDraggedCard has advanced animSteps to 3, until count
                                        // reaches top and showAll is set.
                                        if (!autoMoving && gameType != 12 && this.selectedPile.showAll && this.movedCards.length > 0) {
                                            this.selectedPile.count = this.selectedPile.top - this.movedCards.length + 1;
                                            if (this.selectedPile.backColor == 16777024) {
                                                this.selectedPile.count = this.selectedPile.top;
                                            }
                                            this.selectedPile.showAll = false;
                                        }
                                    }
                                    if (!autoMoving && gameType != 12 && animSteps == 3 && this.movedCards.length > 0) {
                                        if (this.selectedPile.count < this.selectedPile.top) {
                                            animSteps = 0;
                                            this.selectedPile.count++;
                                        } else {
                                            this.selectedPile.showAll = true;
                                        }
                                    }
                                    if (gameType != 12) {
                                        drawVisiblePiles();
                                        originPile.drawVisible(backGraphics);
                                        this.selectedPile.drawVisible(backGraphics);
                                    } else {
                                        drawTable();
                                    }
                                    // The move ends once the target shows all its cards, or at
                                    // once for an automatic move.
                                    if (this.selectedPile.showAll || autoMoving) {
                                        dragging = false;
                                        originPile.showAll = true;
                                    }
                                    positionCursor();
                                    break;
                                }
                                if (gameType != 12) {
                                    originPile.drawVisible(backGraphics);
                                }
                                // Play resumes once the origin is empty or shows a face-up top
                                // card. In games 14 and 16-18 a finished run on the target is
                                // cleared first.
                                if (originPile.top < 0) {
                                    if (gameType == 14 || gameType == 16 || gameType == 17 || gameType == 18) {
                                        removeCompleteRun(this.selectedPile);
                                    }
                                    originPile = null;
                                    this.selectedPile = null;
                                    state = 1;
                                } else if (originPile.cards[originPile.top] < 256) {
                                    if (gameType != 12) {
                                        originPile.drawVisible(backGraphics);
                                    }
                                    if (gameType == 14 || gameType == 16 || gameType == 17 || gameType == 18) {
                                        removeCompleteRun(this.selectedPile);
                                    }
                                    originPile = null;
                                    this.selectedPile = null;
                                    state = 1;
                                }
                                // Checked after every finished move. A win switches to state 3
                                // with won set, which plays the card shower and the
                                // congratulation box, and rewrites the settings record.
                                if (isLevelComplete()) {
                                    state = 3;
                                    won = true;
                                    showerCards = 40;
                                    owner.exitGameMenu();
                                    saveSettings();
                                }
                            }
                            break;
                        case 3:
                            // Game over. A won game first scatters 40 random card faces over the
                            // screen, 80 ms apart. showerCards then stays at 0, so later frames
                            // redraw only the box.
                            backGraphics.setClip(0, 0, screenWidth, screenHeight);
                            if (won) {
                                while (showerCards > 0) {
                                    backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    CardStack.drawCard(backGraphics, randomInt(0, screenWidth), randomInt(0, screenHeight), randomInt(0, 53));
                                    refresh();
                                    showerCards--;
                                    sleepMillis(80L);
                                }
                            }
                            if (won) {
                                drawMessageBox(backGraphics, Strings.congratsText);
                            } else {
                                drawMessageBox(backGraphics, Strings.gameOverText);
                            }
                            refresh();
                            break;
                        case 4:
                            // Pause box: centered text on a white panel with a 1-pixel border,
                            // drawn once. State 0 then idles until the game is unpaused.
                            try {
                                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                String text = Strings.pauseText;
                                backGraphics.setColor(16777215);
                                int x = (screenWidth - smallFont.stringWidth(text)) / 2;
                                int y = (screenHeight + scrollOffset - smallFont.getHeight()) / 2;
                                // The clip is one pixel wider on each side than the panel, so its
                                // border is included.
                                backGraphics.setClip(x - 11, y - 11, smallFont.stringWidth(text) + 22, smallFont.getHeight() + 22);
                                backGraphics.fillRect(x - 10, y - 10, smallFont.stringWidth(text) + 20, smallFont.getHeight() + 20);
                                backGraphics.setColor(0);
                                backGraphics.drawRect(x - 10, y - 10, smallFont.stringWidth(text) + 20, smallFont.getHeight() + 20);
                                backGraphics.setColor(16764416);
                                backGraphics.setFont(smallFont);
                                backGraphics.drawString(text, x, y, 20);
                                refresh();
                            } catch (Exception e) {
                            }
                            state = 0;
                            break;
                        case 5:
                            // Resume from pause: a full redraw, then back to the saved state.
                            drawPileArea(backGraphics, 0, 0, bufferWidth, bufferHeight);
                            drawTable();
                            refresh();
                            state = previousState;
                            break;
                        case 6:
                            // New game: settings are saved, the owner switches to its game menu,
                            // and the deck is shuffled and dealt. Only the background is drawn, so
                            // state 8 can show the cards arriving.
                            saveSettings();
                            owner.enterGameMenu();
                            shuffleDeck();
                            dealCards();
                            positionCursor();
                            drawBackground(backGraphics);
                            owner.gameCanvas.addCommand(owner.helpCommand);
                            state = 8;
                            break;
                        case 7:
                            try {
                                // Deck chooser: the backs image holds count backs side by side.
                                // Spacing example: 176 pixels and 5 backs give 176 / 6 + 4 = 33.
                                int count = CardStack.backImage.getWidth() / CardStack.cardWidth;
                                int spacing = canvasWidth / (count + 1) + 4;
                                drawTileBackground(backGraphics);
                                backGraphics.setColor(16777215);
                                backGraphics.setFont(bigFont);
                                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                backGraphics.drawLine(0, 25, screenWidth, 25);
                                backGraphics.drawString("Choose deck:", 5, 10, 20);
                                String line1 = "1. select";
                                backGraphics.drawString(line1, (canvasWidth - bigFont.stringWidth(line1)) / 2, 30, 20);
                                String line2 = "2. back to menu";
                                backGraphics.drawString(line2, (canvasWidth - bigFont.stringWidth(line2)) / 2, 50, 20);
                                // backIndex is switched to draw the preview and each back, then
                                // restored to the chosen one.
                                CardStack.backIndex = deckSelected;
                                CardStack.drawBack(backGraphics, screenWidth / 2 - CardStack.cardWidth / 2, 78);
                                for (byte b = 0; b < count; b++) {
                                    CardStack.backIndex = b;
                                    CardStack.drawBack(backGraphics, b * spacing + CardStack.cardWidth / 2, 118);
                                }
                                CardStack.backIndex = deckSelected;
                                // Clamps the highlight, which keyPressed moves without bounds.
                                if (deckCursor > count - 1) {
                                    deckCursor = count - 1;
                                } else if (deckCursor < 0) {
                                    deckCursor = 0;
                                }
                                backGraphics.drawRect(deckCursor * spacing + CardStack.cardWidth / 2, 118, CardStack.cardWidth - 1, CardStack.cardHeight - 1);
                                backGraphics.drawRect(deckCursor * spacing + CardStack.cardWidth / 2 + 1, 119, CardStack.cardWidth - 3, CardStack.cardHeight - 3);
                                backGraphics.setStrokeStyle(0);
                                refresh();
                                sleepMillis(100L);
                            } catch (Exception e) {
                            }
                            break;
                        case 8:
                            // Deal animation: each tableau card is drawn 20 ms after the previous
                            // one, with face-down values (256 or more) shown as backs, following
                            // the pile's layout. The full table is then drawn and play starts.
                            for (int i = 0; i < tableauCount; i++) {
                                int x = tableau[i].originX;
                                int y = tableau[i].originY;
                                for (int k = 0; k <= tableau[i].top; k++) {
                                    if (tableau[i].cards[k] < 256) {
                                        if (tableau[i].layout == 0) {
                                            CardStack.drawCard(backGraphics, tableau[i].originX, y, tableau[i].cards[k]);
                                        } else if (tableau[i].layout == 1) {
                                            CardStack.drawCard(backGraphics, x, tableau[i].originY, tableau[i].cards[k]);
                                        } else if (tableau[i].layout == 2) {
                                            CardStack.drawCard(backGraphics, x, y, tableau[i].cards[k]);
                                        }
                                    } else if (tableau[i].layout == 0) {
                                        CardStack.drawBack(backGraphics, tableau[i].originX, y);
                                    } else if (tableau[i].layout == 1) {
                                        CardStack.drawBack(backGraphics, x, tableau[i].originY);
                                    } else if (tableau[i].layout == 2) {
                                        CardStack.drawBack(backGraphics, x, y);
                                    }
                                    if (tableau[i].spread) {
                                        // Both offsets advance. Layout 0 uses only y, layout 1
                                        // only x, and layout 2 both.
                                        y = tableau[i].originY + tableau[i].cumulativeOffset(k + 1);
                                        x = tableau[i].originX + tableau[i].cumulativeOffset(k + 1);
                                    }
                                    refresh();
                                    sleepMillis(20L);
                                }
                            }
                            drawBackground(backGraphics);
                            drawTable();
                            refresh();
                            state = 1;
                            break;
                        case 9:
                            // Splash: buildUi is called on each frame until initSettings clears
                            // firstRun.
                            if (firstRun) {
                                owner.buildUi();
                            }
                            sleepMillis(100L);
                            break;
                        case 10:
                            // A loaded game goes to the deal animation without a new shuffle.
                            state = 8;
                            break;
                        case 11:
                            // Game picker: select locks in the color scheme and starts loading,
                            // and left and right wrap through the 21 games.
                            if (selectKey) {
                                selectKey = false;
                                colorScheme = gameType % 3;
                                state = 17;
                                progressCount = 0;
                                tableImage = null;
                                break;
                            }
                            if (moveLeftKey) {
                                moveLeftKey = false;
                                // Wraps around. Example: from 0, -1 + 21 gives 20.
                                gameType = (--gameType + 21) % 21;
                                break;
                            }
                            if (moveRightKey) {
                                moveRightKey = false;
                                gameType = (++gameType + 21) % 21;
                            }
                            break;
                        case 17:
                            // Shows the loading screen before the blocking load, then moves on to
                            // the deal.
                            refresh();
                            loadLevel();
                            state = 6;
                            break;
                        case 18: {
                            Alert alert1;
                            // One alert reports a save or load error or confirms a save, and play
                            // resumes behind it.
                            if (hasError) {
                                alert1 = new Alert(Strings.errorTitle, errorMessage, null, AlertType.ERROR);
                            } else {
                                alert1 = new Alert(Strings.saveLabel, Strings.saveSuccessMsg, null, AlertType.CONFIRMATION);
                            }
                            owner.display.setCurrent(alert1);
                            hasError = false;
                            state = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    // Each frame ends with a repaint and then sleeps out the rest of 100 ms.
                    // Example: a 30 ms frame sleeps 70 ms.
                    repaint();
                    serviceRepaints();
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 100L) {
                        sleepMillis(100L - elapsed);
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Win test. Reserves, cells and any stock must be empty in every game. winRule 0 also
     * needs an empty waste and tableau. Rule 2 needs exactly one card on every tableau pile
     * (top 0). Rules 1 and 4 need an empty tableau. Any other rule never wins.
     */
    private boolean isLevelComplete() {
        for (int i = 0; i < reserveCount; i++) {
            if (!reserves[i].isEmpty()) {
                return false;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (!cells[i].isEmpty()) {
                return false;
            }
        }
        if (hasStock && !stock.isEmpty()) {
            return false;
        }
        if (winRule == 0) {
            if (hasWaste && !waste.isEmpty()) {
                return false;
            }
            for (int i = 0; i < tableauCount; i++) {
                if (!tableau[i].isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        if (winRule == 2) {
            for (int i = 0; i < tableauCount; i++) {
                if (tableau[i].top != 0) {
                    return false;
                }
            }
            return true;
        }
        if (winRule == 1) {
            for (int i = 0; i < tableauCount; i++) {
                if (!tableau[i].isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        if (winRule == 4) {
            for (int i = 0; i < tableauCount; i++) {
                if (!tableau[i].isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A run is removed only when the pile holds at least 13 cards, the card 12 below the top has
     * rank 12, and all 12 pairs above it pass canPlace. Example: top 20 checks cards[8] and the
     * pairs (20,19) down to (9,8). The new top is then passed to faceUpTop.
     */
    private void removeCompleteRun(CardStack pile) {
        if (pile.isEmpty() || pile.top < 12 || pile.cards[pile.top - 12] % 13 != 12) {
            return;
        }
        for (int k = pile.top; k > pile.top - 12; k--) {
            if (!pile.canPlace(pile.cards[k], pile.cards[k - 1])) {
                return;
            }
        }
        pile.removeCards(backGraphics, 13);
        if (pile.top >= 0) {
            pile.faceUpTop();
        }
        drawTable();
    }

    /**
     * Fills deck with one value per card and mixes it with 300 random swaps.
     */
    private void shuffleDeck() {
        try {
            // Game 16 repeats the values 0-12 and game 17 the values 0-25, so their 104 cards use
            // one or two suits. Other games get 0 to cardTotal - 1.
            for (short k = 0; k < cardTotal; k++) {
                if (gameType == 16) {
                    deck[k] = (short)(k % 13);
                } else if (gameType == 17) {
                    deck[k] = (short)(k % 26);
                } else {
                    deck[k] = k;
                }
            }
            for (int i = 0; i < 300; i++) {
                int r;
                // One random number picks both positions: r is in 1..cardTotal² - 1, i1 = r /
                // cardTotal and i2 = r % cardTotal. Example: with 52 cards, r = 1000 swaps
                // positions 19 and 12.
                int i1 = (r = randomInt(1, cardTotal * cardTotal)) / cardTotal;
                int i2 = r % cardTotal;
                short tmp = deck[i1];
                deck[i1] = deck[i2];
                deck[i2] = tmp;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gathers the tableau cards and deals them back in tableauSizes order. It is used by stockMode
     * 3 when the stock is empty.
     */
    private void redealStock() {
        try {
            short[] taken = new short[52];
            int n = 0;
            // Cards come off the piles last pile first and top card first, each drawn with a 50 ms
            // pause.
            for (int k = tableauCount - 1; k >= 0; k--) {
                while (!tableau[k].isEmpty()) {
                    taken[n++] = tableau[k].pop(backGraphics);
                    tableau[k].drawVisible(backGraphics);
                    refresh();
                    sleepMillis(50L);
                }
            }
            // Each pile gets up to its size from the end of taken. Example: 30 cards and sizes of
            // 4 fill piles 0-6 with 4 each, pile 7 gets 2 and the rest none.
            for (int k = 0; k < tableauCount; k++) {
                int take = tableauSizes[k];
                if (n < tableauSizes[k]) {
                    take = n;
                }
                short[] give = new short[take];
                for (int j = 0; j < take; j++) {
                    n--;
                    give[j] = taken[n];
                }
                tableau[k].pushCards(give, give.length);
                tableau[k].drawVisible(backGraphics);
                refresh();
                sleepMillis(50L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deals the shuffled deck in order: tableau piles, reserves, cells, game 9's waste card, then
     * the stock. While autoMoveMode is set, a matching card goes to a foundation instead, and i3--
     * makes the slot take the next deck card.
     */
    private void dealCards() {
        try {
            int next = 0;
            int placed = 0;
            if (deckFlag != 0) {
                for (int i2 = 0; i2 < tableauCount; i2++) {
                    short[] cards = new short[tableauSizes[i2]];
                    for (int i3 = 0; i3 < tableauSizes[i2]; i3++) {
                        // In mode 2, value / 13 % 4 picks the foundation, and the mode turns off
                        // after foundationCount placements. Example: value 39 has rank 0 and goes
                        // to foundations[3]. In mode 1, only the card equal to autoTarget moves,
                        // to foundations[0].
                        if (autoMoveMode != 0 && deck[next] % 13 == autoTarget) {
                            if (autoMoveMode == 2) {
                                foundations[deck[next] / 13 % 4].pushCard(deck[next++]);
                                placed++;
                                if (placed == foundationCount) {
                                    autoMoveMode = 0;
                                }
                                i3--;
                                continue;
                            }
                            if (autoMoveMode == 1 && deck[next] == autoTarget) {
                                foundations[0].pushCard(deck[next++]);
                                autoMoveMode = 0;
                                i3--;
                                continue;
                            }
                        }
                        cards[i3] = deck[next++];
                    }
                    // The second argument is the pile's reserveSizes entry.
                    tableau[i2].pushCards(cards, reserveSizes[i2]);
                }
                // Without a stock (game 4) the tableau takes every other card, so what is left of
                // the deck are bases still to go to their foundations.
                while (autoMoveMode == 2 && !hasStock && next < cardTotal) {
                    foundations[deck[next] / 13 % 4].pushCard(deck[next++]);
                }
            }
            // Each reserve takes dealCount cards, and reserveDealCount is passed to pushCards.
            for (int i2 = 0; i2 < reserveCount; i2++) {
                short[] cards = new short[dealCount];
                for (int i3 = 0; i3 < dealCount; i3++) {
                    if (autoMoveMode != 0 && deck[next] % 13 == autoTarget) {
                        if (autoMoveMode == 2) {
                            foundations[deck[next] / 13 % 4].pushCard(deck[next++]);
                            placed++;
                            if (placed == foundationCount) {
                                autoMoveMode = 0;
                            }
                            i3--;
                            continue;
                        }
                        if (autoMoveMode == 1 && deck[next] == autoTarget) {
                            foundations[0].pushCard(deck[next++]);
                            autoMoveMode = 0;
                            i3--;
                            continue;
                        }
                    }
                    cards[i3] = deck[next++];
                }
                reserves[i2].pushCards(cards, reserveDealCount);
            }
            // Each cell takes one card. The one-pass loop lets i3-- and continue retry the slot
            // after a card goes to a foundation.
            if (autoDeal != 0) {
                for (int i2 = 0; i2 < cellCount; i2++) {
                    short one = -1;
                    for (int i3 = 0; i3 < 1; i3++) {
                        if (autoMoveMode != 0 && deck[next] % 13 == autoTarget) {
                            if (autoMoveMode == 2) {
                                foundations[deck[next] / 13 % 4].pushCard(deck[next++]);
                                placed++;
                                if (placed == foundationCount) {
                                    autoMoveMode = 0;
                                }
                                i3--;
                                continue;
                            }
                            if (autoMoveMode == 1 && deck[next] == autoTarget) {
                                foundations[0].pushCard(deck[next++]);
                                autoMoveMode = 0;
                                i3--;
                                continue;
                            }
                        }
                        one = deck[next++];
                    }
                    cells[i2].pushCard(one);
                }
            }
            // Game 9 starts its waste with the next card.
            if (gameType == 9) {
                waste.pushCard(deck[next++]);
            }
            // The rest of the deck becomes the stock. Cards sent to foundations raise next, and
            // writes go to i3 - next, so the kept cards close up without gaps. Example: next 28
            // and a match at 30 make card 31 land at index 2.
            if (hasStock) {
                short[] cards = new short[cardTotal - next];
                for (int i3 = next; i3 < cardTotal; i3++) {
                    int match = deck[i3] % 13 == autoTarget ? 1 : 0;
                    if (gameType == 5) {
                        // Game 5 matches a card whose rank equals its foundation index. Example:
                        // value 14 has rank 1 and index 14 / 13 % 4 = 1.
                        match = deck[i3] % 13 == deck[i3] / 13 % 4 ? 1 : 0;
                    }
                    if (autoMoveMode != 0 && match != 0) {
                        if (autoMoveMode == 2) {
                            foundations[deck[i3] / 13 % 4].pushCard(deck[i3]);
                            placed++;
                            if (placed == foundationCount) {
                                autoMoveMode = 0;
                            }
                            next++;
                            continue;
                        }
                        if (autoMoveMode == 1 && deck[i3] == autoTarget) {
                            foundations[0].pushCard(deck[i3]);
                            autoMoveMode = 0;
                            next++;
                            continue;
                        }
                    }
                    cards[i3 - next] = deck[i3];
                }
                // Copies the kept cards into an array of the final size.
                short[] cards1 = new short[cardTotal - next];
                for (int i3 = 0; i3 < cards1.length; i3++) {
                    cards1[i3] = cards[i3];
                }
                stock.pushCards(cards1, -1);
                // The stock's cards are then turned face down.
                stock.faceDownAll();
            }
        } catch (Exception e) {
        }
    }

    /** Draws the status bar and the card piles on the back graphics */
    public final void drawTable() {
        try {
            drawStatusBar(backGraphics);
            if (hasStock) {
                stock.drawVisible(backGraphics);
            }
            if (hasWaste) {
                waste.drawVisible(backGraphics);
            }
            if (hasExtraPile) {
                extraPile.drawVisible(backGraphics);
            }
            // Tableau piles are drawn from last to first, so lower-numbered piles end up on top
            // where they overlap. Game 12 skips empty piles.
            for (int i = tableauCount - 1; i >= 0; i--) {
                if (gameType != 12 || !tableau[i].isEmpty()) {
                    tableau[i].drawVisible(backGraphics);
                }
            }
            for (int i = 0; i < foundationCount; i++) {
                foundations[i].drawVisible(backGraphics);
            }
            for (int i = 0; i < reserveCount; i++) {
                reserves[i].drawVisible(backGraphics);
            }
            for (int i = 0; i < cellCount; i++) {
                cells[i].drawVisible(backGraphics);
            }
        } catch (Exception e) {
        }
    }

    /** Returns true if the pile reaches into the status bar */
    private static boolean isOffscreen(CardStack pile) {
        // Example: a pile at y 150 with 26-pixel cards and 40 pixels of spread ends at 216, past
        // the 196 limit of a 208-pixel screen.
        int y = pile.originY + CardStack.cardHeight;
        if (pile.spread && (pile.layout == 0 || pile.layout == 2)) {
            y += pile.cumulativeOffset(pile.top);
        }
        if (y > screenHeight + scrollOffset - charHeight - 4) {
            return true;
        }
        return false;
    }

    /** Redraws the status bar and the piles reaching into it */
    private void drawVisiblePiles() {
        // Used while cards move: the status bar is redrawn, then piles whose bottom reaches into
        // it are drawn again over it.
        try {
            drawStatusBar(backGraphics);
            if (hasStock && isOffscreen(stock)) {
                stock.drawVisible(backGraphics);
            }
            if (hasWaste && isOffscreen(waste)) {
                waste.drawVisible(backGraphics);
            }
            if (hasExtraPile && isOffscreen(extraPile)) {
                extraPile.drawVisible(backGraphics);
            }
            for (int i = tableauCount - 1; i >= 0; i--) {
                if (gameType != 12 && isOffscreen(tableau[i])) {
                    tableau[i].drawVisible(backGraphics);
                }
            }
            for (int i = 0; i < foundationCount; i++) {
                if (isOffscreen(foundations[i])) {
                    foundations[i].drawVisible(backGraphics);
                }
            }
            for (int i = 0; i < reserveCount; i++) {
                if (isOffscreen(reserves[i])) {
                    reserves[i].drawVisible(backGraphics);
                }
            }
            for (int i = 0; i < cellCount; i++) {
                if (isOffscreen(cells[i])) {
                    cells[i].drawVisible(backGraphics);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Repaints and services this canvas. */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the screen for the current state
     * @param graphics displayable paint graphics
     */
    public final void paint(Graphics graphics) {
        try {
            switch (state) {
                // States 0, 6 and 7 show the buffer without scrolling.
                case 0:
                case 6:
                case 7:
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    return;
                // Animation frame: the scrolled buffer plus the moving cards.
                case 2:
                    if (scrollable) {
                        graphics.translate(0, -scrollOffset);
                    }
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    // A manual move draws the carried card until the target shows all its cards,
                    // then just the pointer.
                    if (!autoMoving && gameType != 12) {
                        if (!selectedPile.showAll) {
                            drawDraggedCard(graphics, false);
                            return;
                        }
                        graphics.drawImage(handImage, handX, handY, 20);
                        return;
                    }
                    // Automatic moves and game 12 draw the origin's moving cards at the animated
                    // point: the top card there and each lower card faceDownOffset further down.
                    for (int index = originPile.top; index >= originPile.count; index--) {
                        int offset = originPile.top - index;
                        CardStack.drawCard(graphics, animX / 256, animY / 256 + offset * CardStack.faceDownOffset, originPile.cards[index]);
                    }
                    if (stepIndex <= stepCount) {
                        graphics.drawImage(handImageAlt, animX / 256 + 2 * handImageAlt.getWidth() / 3, animY / 256, 20);
                    }
                    return;
                case 3:
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    return;
                // Splash with a progress bar sized in quarters of the screen. Example: 176 pixels
                // wide and loadProgress 4 give 88 × 4 / 7 = 50 pixels of an 88-pixel bar.
                case 9: {
                    int x = (screenWidth - splashImage.getWidth()) / 2;
                    int y = (screenHeight - splashImage.getHeight()) / 2;
                    graphics.drawImage(splashImage, x, y, 20);
                    int quarterW = getWidth() / 4;
                    int quarterH = getHeight() / 4;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    graphics.drawImage(splashImage, (this.canvasWidth - splashImage.getWidth()) / 2, (this.canvasHeight - splashImage.getHeight()) / 2, 20);
                    if (7 > loadProgress) {
                        graphics.setColor(15908415);
                        graphics.fillRect(quarterW, quarterH * 3, quarterW * 2 * loadProgress / 7, 6);
                        graphics.setColor(252, 255, 0);
                        graphics.drawRect(quarterW, quarterH * 3, quarterW * 2, 6);
                    }
                    if (7 == loadProgress) {
                        graphics.setFont(bigFont);
                        String msg = Strings.pressAnyKeyMsg;
                        graphics.setColor(15545125);
                        graphics.fillRect(0, screenHeight - 3 * bigFont.getHeight() / 2, screenWidth, screenHeight - 2 * bigFont.getHeight());
                        graphics.setColor(4855832);
                        // The prompt blinks: frameCounter / 4 flips every four frames, about every
                        // 400 ms.
                        if (frameCounter / 4 % 2 == 0) {
                            graphics.drawString(msg, (screenWidth - bigFont.stringWidth(msg)) / 2, screenHeight - 9 * bigFont.getHeight() / 8, 20);
                        }
                        return;
                    }
                    break;
                }
                // Game picker: title band, name, description, difficulty, win-rate bar and three
                // frames of artwork.
                case 11: {
                    Graphics graphics1 = graphics;
                    SolitaireCanvas self = this;
                    graphics1.setFont(bigFont);
                    int top = screenHeight / 5;
                    graphics1.setClip(0, 0, screenWidth, screenHeight);
                    graphics1.setColor(backgroundColors[gameType % 3]);
                    graphics1.fillRect(0, 0, screenWidth, screenHeight);
                    graphics1.setColor(11025168);
                    graphics1.drawRoundRect(5, 5, screenWidth - 10, screenHeight - 10, 10, 10);
                    int lineHeight = bigFont.getHeight();
                    graphics1.setColor(fillColors[gameType % 3]);
                    graphics1.fillRect(0, top - 2, screenWidth, lineHeight + 8);
                    graphics1.setColor(0);
                    graphics1.drawString("Select Game", screenWidth / 2, top + 2, 17);
                    // Spacing grows with each line. Example: a 12-pixel font gives gap1 16, gap2
                    // 32, gap3 48, gap4 64 and gap5 73.
                    int gap1 = lineHeight * 4 / 3;
                    graphics1.setColor(14827043);
                    graphics1.drawString(gameNames[gameType], screenWidth / 2 - bigFont.stringWidth(gameNames[gameType]) / 2, top + gap1, 0);
                    graphics1.setColor(fillColors[2]);
                    graphics1.drawLine(8, top + gap1 + bigFont.getHeight(), screenWidth - 8, top + gap1 + bigFont.getHeight());
                    int gap2 = gap1 * 2;
                    graphics1.setColor(4860235);
                    String desc = gameDescriptions[gameType];
                    graphics1.drawString(desc, screenWidth / 2 - bigFont.stringWidth(desc) / 2, top + gap2 + 5, 0);
                    int gap3 = gap2 * 3 / 2;
                    graphics1.setColor(10899881);
                    String diff = "Difficulty: " + difficulties[gameType];
                    graphics1.drawString(diff, screenWidth / 2 - bigFont.stringWidth(diff) / 2, top + gap3 + 5, 0);
                    int gap4 = gap3 * 4 / 3;
                    graphics1.setColor(14827043);
                    String rate = "Winning rate:";
                    graphics1.drawString(rate, screenWidth / 2 - bigFont.stringWidth(rate) / 2, top + gap4, 20);
                    int gap5 = gap4 * 8 / 7;
                    // The bar is winRates pixels wide inside an 80-pixel frame. Example: game 8's
                    // 75 fills 75 pixels.
                    graphics1.fillRect(screenWidth / 2 - 40, top + gap5 + 4, 100 * winRates[gameType] / 100, 12);
                    graphics1.setColor(6694247);
                    graphics1.drawRect(screenWidth / 2 - 40, top + gap5 + 4, 80, 12);
                    // offsetY cancels the image height, so tileY = 4 × screenHeight / 65. Example:
                    // 12 on a 208-pixel screen.
                    int offsetY = -screenHeight + self.tableImage.getHeight() + 4 * screenHeight / 65;
                    Graphics graphics2 = graphics1;
                    SolitaireCanvas self1 = self;
                    int tileX = screenWidth / 2 - self1.tableImageWidth / 2;
                    int tileY = screenHeight - self1.tableImageHeight + offsetY;
                    // Frames sit 5/4 of a frame width apart, leaving a quarter-width gap between
                    // them.
                    int tileStep = 5 * self1.tableImageWidth / 4;
                    graphics2.setClip(tileX, tileY, self1.tableImageWidth, self1.tableImageHeight);
                    graphics2.drawImage(self1.tableImage, tileX, tileY, 20);
                    // Clip windows pick frames by shifting the image. The center window shows the
                    // first third, the left window the second (image moved left by one frame
                    // width) and the right window the third (moved left by two).
                    graphics2.setClip(tileX - tileStep, tileY, self1.tableImageWidth, self1.tableImageHeight);
                    graphics2.drawImage(self1.tableImage, tileX - tileStep - self1.tableImageWidth, tileY, 20);
                    graphics2.setClip(tileX + tileStep, tileY, self1.tableImageWidth, self1.tableImageHeight);
                    graphics2.drawImage(self1.tableImage, tileX + tileStep - 2 * self1.tableImageWidth, tileY, 20);
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
                case 12: {
                    drawHelpScreen(graphics, null, "Press 1: To go back");
                    return;
                }
                // Load screen: three slot rows 23 pixels apart in a panel, saved and empty slots
                // in different colors, the cursor row highlighted, and the cursor slot's subtitle
                // below when it is saved.
                case 13: {
                    graphics.setFont(bigFont);
                    graphics.setColor(13551359);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(7099895);
                    graphics.fillRect(0, 4, screenWidth, bigFont.getHeight() + 8);
                    graphics.setColor(14827043);
                    graphics.drawString("Load your game", screenWidth / 2, 8, 17);
                    graphics.setColor(16761087);
                    graphics.fillRect(screenWidth / 2 - 40, screenHeight / 2 - 40, 80, 80);
                    graphics.setColor(7099895);
                    graphics.drawRect(screenWidth / 2 - 40, screenHeight / 2 - 40, 80, 80);
                    for (int i = 0; i < 3; i++) {
                        if (!slotEmpty[i]) {
                            graphics.setColor(7099895);
                        } else {
                            graphics.setColor(13797566);
                        }
                        graphics.fillRect(screenWidth / 2 - 35, screenHeight / 2 - 35 + 10 + i * 23, 5, 5);
                        graphics.drawString(slotNames[i], screenWidth / 2 - 35 + 8, screenHeight / 2 - 35 + 10 + i * 23 - bigFont.getHeight() / 2 + 2, 20);
                    }
                    graphics.setColor(7099895);
                    graphics.fillRect(screenWidth / 2 - 40, screenHeight / 2 - 40 + 10 + slotCursor * 23, 80, bigFont.getHeight() + 8);
                    graphics.setColor(16777215);
                    graphics.fillRect(screenWidth / 2 - 35, screenHeight / 2 - 35 + 10 + slotCursor * 23, 5, 5);
                    graphics.drawString(slotNames[slotCursor], screenWidth / 2 - 35 + 8, screenHeight / 2 - 35 + 10 + slotCursor * 23 - bigFont.getHeight() / 2 + 2, 20);
                    if (!slotEmpty[slotCursor]) {
                        graphics.drawString(slotSubtitles[slotCursor], 2, screenHeight - 5 * charHeight / 2, 20);
                    }
                    // The clip is narrowed here, but drawText sets its own clip for each
                    // character.
                    graphics.setClip(0, screenHeight - charHeight, charWidth << 2, charHeight);
                    String text = "5: Ok";
                    drawText(graphics, text, screenWidth - text.length() * charWidth - 1, screenHeight - charHeight, 0);
                    return;
                }
                // Save screen: like the load screen, except that empty slots read "Save game n".
                case 14: {
                    graphics.setColor(13551359);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(bigFont);
                    graphics.setColor(7099895);
                    graphics.fillRect(0, 4, screenWidth, bigFont.getHeight() + 8);
                    graphics.setColor(14827043);
                    graphics.drawString("Save your game", screenWidth / 2, 8, 17);
                    graphics.setColor(16761087);
                    graphics.fillRect(screenWidth / 2 - 40, screenHeight / 2 - 40, 80, 80);
                    graphics.setColor(7099895);
                    graphics.drawRect(screenWidth / 2 - 40, screenHeight / 2 - 40, 80, 80);
                    for (int i = 0; i < 3; i++) {
                        String text1 = slotNames[i];
                        if (!slotEmpty[i]) {
                            graphics.setColor(7099895);
                        } else {
                            graphics.setColor(13797566);
                            text1 = "Save game " + (i + 1);
                        }
                        graphics.fillRect(screenWidth / 2 - 35, screenHeight / 2 - 35 + 10 + i * 23, 5, 5);
                        graphics.drawString(text1, screenWidth / 2 - 35 + 8, screenHeight / 2 - 35 + 10 + i * 23 - bigFont.getHeight() / 2 + 2, 20);
                    }
                    graphics.setColor(7099895);
                    graphics.fillRect(screenWidth / 2 - 40, screenHeight / 2 - 40 + 10 + slotCursor * 23, 80, bigFont.getHeight() + 8);
                    graphics.setColor(16777215);
                    graphics.fillRect(screenWidth / 2 - 35, screenHeight / 2 - 35 + 10 + slotCursor * 23, 5, 5);
                    String text1 = slotNames[slotCursor];
                    if (slotEmpty[slotCursor]) {
                        text1 = "Save game " + (slotCursor + 1);
                    }
                    graphics.drawString(text1, screenWidth / 2 - 35 + 8, screenHeight / 2 - 35 + 10 + slotCursor * 23 - bigFont.getHeight() / 2 + 2, 20);
                    graphics.setClip(0, screenHeight - charHeight, charWidth << 2, charHeight);
                    String text2 = "5: Ok";
                    drawText(graphics, text2, screenWidth - text2.length() * charWidth - 1, screenHeight - charHeight, 0);
                    return;
                }
                // Overwrite confirmation; keyPressed treats key 4 as yes and key 6 as no.
                case 15: {
                    graphics.setColor(13551359);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(bigFont);
                    graphics.setColor(16761087);
                    graphics.fillRect(screenWidth / 2 - 40, screenHeight / 2 - bigFont.getHeight() / 2 - 5, 80, bigFont.getHeight() + 10);
                    graphics.setColor(7099895);
                    graphics.drawRect(screenWidth / 2 - 40, screenHeight / 2 - bigFont.getHeight() / 2 - 5, 80, bigFont.getHeight() + 10);
                    graphics.drawString("Over write", screenWidth / 2 - bigFont.stringWidth("Over write") / 2, screenHeight / 2 - bigFont.getHeight() / 2, 20);
                    graphics.setClip(0, screenHeight - charHeight, charWidth << 2, charHeight);
                    drawText(graphics, "4: YES", 0, screenHeight - charHeight, 0);
                    String text3 = "6: NO";
                    drawText(graphics, text3, screenWidth - text3.length() * charWidth, screenHeight - charHeight, 0);
                    return;
                }
                // Loading screen. The bar is full at 50 progressCount ticks; example: 25 ticks on
                // a 176-pixel screen fill 44 of 88 pixels.
                case 17: {
                    graphics.setColor(alertColors[colorScheme]);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.setFont(bigFont);
                    graphics.drawString(Strings.pleaseWaitText, (this.canvasWidth - bigFont.stringWidth(Strings.pleaseWaitText)) / 2, 10, 20);
                    int quarterW = getWidth() / 4;
                    int quarterH = getHeight() / 4;
                    graphics.setColor(15908415);
                    if (progressCount > 50) {
                        progressCount = 50;
                    }
                    graphics.fillRect(quarterW, quarterH * 3, quarterW * 2 * progressCount / 50, 6);
                    graphics.setColor(252, 255, 0);
                    graphics.drawRect(quarterW, quarterH * 3, quarterW * 2, 6);
                    return;
                }
                // Play states: the scrolled buffer, the move menu, and the pointer or carried
                // card.
                default: {
                    if (scrollable) {
                        graphics.translate(0, -scrollOffset);
                    }
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    Graphics graphics1 = graphics;
                    SolitaireCanvas self = this;
                    String autoText = Strings.autoLabel;
                    String oneText = Strings.oneLabel;
                    String groupText = Strings.groupLabel;
                    // With no foundation target, the two rows show the one and group labels
                    // instead of auto and one.
                    if (self.menuCount == 2 && self.targetPile == -1) {
                        autoText = oneText;
                        oneText = groupText;
                    }
                    // Menu sizing: width is 1.5 × the group label, and each row is 4 half-font
                    // units high. Example: a 12-pixel font gives unit 6, rows 24 high and a
                    // three-row menu 72 high.
                    int menuWidth = 3 * bigFont.stringWidth(Strings.groupLabel) / 2;
                    int unit = bigFont.getHeight() / 2;
                    int itemH = unit * 4;
                    int menuH = 4 * self.menuCount * unit;
                    int limitY = screenHeight + scrollOffset - charHeight - 4;
                    // While closed, the menu position is recomputed from the pointer: to its right
                    // in the left half of the screen, to its left otherwise, and pulled up to stay
                    // above the status bar.
                    if (!self.menuActive) {
                        self.menuX = self.handX;
                        self.menuY = self.handY;
                        if (self.handX < screenWidth / 2) {
                            self.menuX += self.handImage.getWidth();
                        } else {
                            self.menuX -= menuWidth;
                        }
                        // Example: limitY 196, menuH 72 and a 20-pixel hand put the threshold at
                        // 134, so handY 150 gives menuY 196 - 72 + 10 = 134.
                        if (self.handY > limitY - menuH + self.handImage.getHeight() / 2) {
                            self.menuY -= self.handY + menuH - self.handImage.getHeight() / 2 - limitY;
                        }
                    } else {
                        graphics1.setFont(bigFont);
                        graphics1.setColor(backgroundColors[colorScheme]);
                        graphics1.fillRoundRect(self.menuX, self.menuY, menuWidth, menuH, 15, 15);
                        graphics1.setColor(borderColors[colorScheme]);
                        graphics1.drawRoundRect(self.menuX, self.menuY, menuWidth, menuH, 15, 15);
                        graphics1.setColor(8421504);
                        graphics1.drawString(autoText, self.menuX + 5 + 8, self.menuY + unit, 20);
                        graphics1.drawString(oneText, self.menuX + 5 + 8, self.menuY + unit * 5, 20);
                        if (self.menuCount == 3) {
                            graphics1.drawString(groupText, self.menuX + 5 + 8, self.menuY + unit * 9, 20);
                        }
                        String selText;
                        if (self.menuChoice == 0) {
                            selText = autoText;
                        } else if (self.menuChoice == 1) {
                            selText = oneText;
                        } else {
                            selText = groupText;
                        }
                        graphics1.setColor(borderColors[colorScheme]);
                        // The highlighted row is filled, outlined and relabeled on top of the
                        // menu.
                        graphics1.fillRoundRect(self.menuX + 1, self.menuY + self.menuChoice * itemH + 1, menuWidth - 1, itemH - 1, 15, 15);
                        graphics1.setColor(16777215);
                        graphics1.drawRoundRect(self.menuX + 1, self.menuY + self.menuChoice * itemH + 1, menuWidth - 2, itemH - 2, 15, 15);
                        graphics1.drawString(selText, self.menuX + 5 + 8, self.menuY + unit + (self.menuChoice << 2) * unit, 20);
                        // The pointer moves onto the highlighted row.
                        self.handX = self.menuX + 5;
                        self.handY = self.menuY + 5 + (self.menuChoice << 2) * unit + unit;
                    }
                    // Undo mode hides the pointer; otherwise a carried card is drawn in its place.
                    if (!undoMode) {
                        if (!menuActive && dragging && gameType != 12) {
                            drawDraggedCard(graphics, true);
                            return;
                        }
                        graphics.drawImage(handImage, handX, handY, 20);
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Places the pointer centered on the pile's width and half a card down, then onto the top card
     * of a spread pile. Example: a pile at x 50 with 22-pixel cards and a 12-pixel hand gives
     * handX 55.
     */
    private void positionHand(CardStack pile) {
        try {
            handX = pile.originX + (CardStack.cardWidth - handImage.getWidth()) / 2;
            handY = pile.originY + CardStack.cardHeight / 2;
            if (pile.spread) {
                int top = pile.top;
                if (pile.layout == 0) {
                    handY += pile.cumulativeOffset(top);
                } else if (pile.layout == 1) {
                    handX += pile.cumulativeOffset(top);
                } else if (pile.layout == 2) {
                    handX += pile.cumulativeOffset(top);
                    handY += pile.cumulativeOffset(top);
                }
            }
            // Keeps the pointer inside the buffer.
            if (handY > bufferHeight - handImage.getHeight()) {
                handY = bufferHeight - handImage.getHeight();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps the grid code under the cursor to a pile and moves the pointer there. Blocked and gap
     * codes leave the pointer where it is.
     */
    private void positionCursor() {
        try {
            if (layoutTable[cursorRow][cursorIndex] >= 10 && layoutTable[cursorRow][cursorIndex] <= 17) {
                positionHand(foundations[layoutTable[cursorRow][cursorIndex] - 10]);
            } else if (layoutTable[cursorRow][cursorIndex] >= 18 && layoutTable[cursorRow][cursorIndex] <= 35) {
                // Game 12 slides the cursor right past empty tableau piles, up to column 6.
                while (gameType == 12 && tableau[layoutTable[cursorRow][cursorIndex] - 18].isEmpty() && cursorIndex < 6) {
                    cursorIndex++;
                }
                positionHand(tableau[layoutTable[cursorRow][cursorIndex] - 18]);
            } else if (layoutTable[cursorRow][cursorIndex] >= 38 && layoutTable[cursorRow][cursorIndex] <= 39) {
                positionHand(reserves[layoutTable[cursorRow][cursorIndex] - 38]);
            } else if (layoutTable[cursorRow][cursorIndex] >= 40 && layoutTable[cursorRow][cursorIndex] <= 47) {
                positionHand(cells[layoutTable[cursorRow][cursorIndex] - 40]);
            } else if (layoutTable[cursorRow][cursorIndex] == 36) {
                positionHand(stock);
            } else if (layoutTable[cursorRow][cursorIndex] == 37) {
                positionHand(waste);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles one frame of input: paces the direction keys, updates the move menu, moves the
     * cursor or resizes the picked group, runs undo or redo in undo mode, and on select opens or
     * closes the menu and acts.
     */
    private void handleMoveKeys() {
        if (moveLeftKey || moveRightKey || moveUpKey || moveDownKey) {
            long elapsed;
            // Direction keys act at most once every 400 ms. Example: 150 ms after the last one,
            // the thread first sleeps 250 ms.
            if ((elapsed = System.currentTimeMillis() - lastMoveTime) < 400L) {
                sleepMillis(400L - elapsed);
            }
            lastMoveTime = System.currentTimeMillis();
        }
        // Moving sideways closes the move menu and resets its choice.
        if (moveLeftKey || moveRightKey) {
            autoChosen = false;
            pickingGroup = false;
            menuChoice = 0;
            menuActive = false;
        }
        // Menu choices map to modes. With a foundation target, choice 0 moves to it automatically
        // (autoChosen) and choice 2 opens the group picker. Without a target the menu reads One and
        // Group, and choice 1 opens the group picker.
        if (menuActive) {
            pickingGroup = false;
            autoChosen = false;
            if (targetPile != -1) {
                if (menuChoice == 0) {
                    autoChosen = true;
                }
                if (menuChoice == 2) {
                    pickingGroup = true;
                }
            } else if (menuChoice == 1) {
                pickingGroup = true;
            }
        }
        // Left steps one column. If that cell is a gap, it scans further left for the nearest
        // pile, and a blocked cell or no pile to the left undoes the step. Example with game 2's
        // row 0: from column 2, columns 1 and 0 are gaps, so the cursor stays at 2.
        if (moveLeftKey && !undoMode) {
            if (cursorIndex > 0) {
                cursorIndex--;
            }
            if (layoutTable[cursorRow][cursorIndex] != 49 && layoutTable[cursorRow][cursorIndex] != 48) {
                if (layoutTable[cursorRow][cursorIndex] <= 7) {
                    byte k;
                    for (k = cursorIndex; k >= 0 && layoutTable[cursorRow][k] <= 7; k--) {}
                    if (k >= 0 && layoutTable[cursorRow][k] != 49 && layoutTable[cursorRow][k] != 48) {
                        cursorIndex = k;
                    } else {
                        cursorIndex++;
                    }
                }
            } else {
                cursorIndex++;
            }
        } else if (moveLeftKey && undoMode && moveStackSize > 0) {
            // Undo calls undo() on the newest applied entry and shrinks the stack by one.
            // undoCount and redoCount move in opposite directions, so redo stays possible while
            // redoCount < undoCount. In game 12, if that entry's secondary is extraPile and its
            // primary's top card is not rank 12, the entry below is undone too. A removed pair
            // therefore returns together, while a lone rank-12 card returns alone.
            moves[moveStackSize - 1].undo();
            if (gameType == 12 && moveStackSize > 0 && moves[moveStackSize - 1].secondary == extraPile && moves[moveStackSize - 1].primary.top >= 0
                    && moves[moveStackSize - 1].primary.cards[moves[moveStackSize - 1].primary.top] % 13 != 12) {
                moveStackSize--;
                undoCount++;
                redoCount--;
                moves[moveStackSize - 1].undo();
            }
            moveStackSize--;
            undoCount++;
            redoCount--;
            redrawNeeded = false;
        }
        // Right mirrors left, bounded by cursorMax.
        if (moveRightKey && !undoMode) {
            if (cursorIndex < cursorMax) {
                cursorIndex++;
            }
            if (layoutTable[cursorRow][cursorIndex] != 49 && layoutTable[cursorRow][cursorIndex] != 48) {
                if (layoutTable[cursorRow][cursorIndex] <= 7) {
                    byte k;
                    for (k = cursorIndex; k <= cursorMax && layoutTable[cursorRow][k] <= 7; k++) {}
                    if (k <= cursorMax && layoutTable[cursorRow][k] != 49 && layoutTable[cursorRow][k] != 48) {
                        cursorIndex = k;
                    } else {
                        cursorIndex--;
                    }
                }
            } else {
                cursorIndex--;
            }
        } else if (moveRightKey && undoMode && moveStackSize < 100 && redoCount < undoCount) {
            // Redo mirrors undo. redo() re-applies the entry just above the stack and, in
            // game 12, the next entry too when it completes a pair. A move made after undoing is
            // written into the same slot moves[moveStackSize].
            moves[moveStackSize].redo();
            moveStackSize++;
            redoCount++;
            undoCount--;
            if (gameType == 12 && moveStackSize < 100 && redoCount < undoCount && moves[moveStackSize].secondary == extraPile && moves[moveStackSize].primary.top >= 0
                    && moves[moveStackSize].primary.cards[moves[moveStackSize].primary.top] % 13 != 12) {
                moves[moveStackSize].redo();
                moveStackSize++;
                redoCount++;
                undoCount--;
            }
            redrawNeeded = false;
        }
        // Up moves the menu highlight, grows the held group by one card when canMoveTo allows it,
        // or moves the cursor up a row.
        if (moveUpKey && !undoMode) {
            if (menuActive && menuChoice > 0) {
                menuChoice--;
            } else if (!menuActive) {
                if (pickingGroup) {
                    animSteps = 0;
                    if (holdingCard && selectedPile != null && canMoveTo(selectedPile, selectedPile.count)) {
                        selectedPile.count--;
                    }
                } else {
                    if (cursorRow > 0) {
                        cursorRow--;
                    }
                    if (layoutTable[cursorRow][cursorIndex] != 49 && layoutTable[cursorRow][cursorIndex] != 48) {
                        if (layoutTable[cursorRow][cursorIndex] <= 7) {
                            // A gap shifts the column by its value. Example: in game 9, moving up
                            // from column 4 lands on -4 and goes to column 0, the stock.
                            cursorIndex += layoutTable[cursorRow][cursorIndex];
                        }
                    } else {
                        // A blocked cell undoes the row step.
                        cursorRow++;
                    }
                }
            }
        }
        // Down mirrors up: the next menu row, a smaller held group while count < top, or a row
        // down. Example: in game 0, moving down from foundation column 6 lands on -1 and goes to
        // column 5, cell 43.
        if (moveDownKey && !undoMode) {
            if (menuActive && menuChoice < menuCount - 1) {
                menuChoice++;
            } else if (!menuActive) {
                if (pickingGroup) {
                    animSteps = 0;
                    if (holdingCard && selectedPile != null && canMoveTo(selectedPile, selectedPile.count + 1) && selectedPile.count < selectedPile.top) {
                        selectedPile.count++;
                    }
                } else {
                    if (cursorRow < rowMax) {
                        cursorRow++;
                    }
                    if (layoutTable[cursorRow][cursorIndex] != 49 && layoutTable[cursorRow][cursorIndex] != 48) {
                        if (layoutTable[cursorRow][cursorIndex] <= 7) {
                            cursorIndex += layoutTable[cursorRow][cursorIndex];
                        }
                    } else {
                        cursorRow--;
                    }
                }
            }
        }
        // Select finds a foundation for the pile under the cursor and toggles the move menu. When
        // that leaves the menu closed, it acts on the menu choice or handles a plain select.
        if (selectKey && !undoMode) {
            SolitaireCanvas self = this;
            try {
                if (layoutTable[self.cursorRow][self.cursorIndex] >= 18 && layoutTable[self.cursorRow][self.cursorIndex] <= 35) {
                    int i = layoutTable[self.cursorRow][self.cursorIndex] - 18;
                    self.findTargetPile(self.tableau[i]);
                } else if (layoutTable[self.cursorRow][self.cursorIndex] >= 38 && layoutTable[self.cursorRow][self.cursorIndex] <= 39) {
                    self.findTargetPile(self.reserves[layoutTable[self.cursorRow][self.cursorIndex] - 38]);
                } else if (layoutTable[self.cursorRow][self.cursorIndex] >= 40 && layoutTable[self.cursorRow][self.cursorIndex] <= 47) {
                    self.findTargetPile(self.cells[layoutTable[self.cursorRow][self.cursorIndex] - 40]);
                } else if (layoutTable[self.cursorRow][self.cursorIndex] == 37) {
                    if (!self.waste.isEmpty()) {
                        self.findTargetPile(self.waste);
                    } else {
                        self.targetPile = -1;
                    }
                } else {
                    self.targetPile = -1;
                }
            } catch (Exception e) {
            }
            // The menu opens on one press and closes on the next, and it stays closed while
            // dragging.
            menuActive = !menuActive;
            if (dragging) {
                menuActive = false;
            }
            // Without a foundation target, the menu opens only for a tableau pile. It never opens
            // when tableauGrouping is 0, when foundations exist and the pile is empty or its top
            // card has rank autoTarget, or when the top card cannot be grouped with the one below.
            if (targetPile == -1) {
                if (layoutTable[cursorRow][cursorIndex] >= 18 && layoutTable[cursorRow][cursorIndex] <= 35) {
                    if (tableauGrouping == 0) {
                        menuActive = false;
                    }
                    if (foundationCount != -1 && (tableau[layoutTable[cursorRow][cursorIndex] - 18].top < 0
                            || tableau[layoutTable[cursorRow][cursorIndex] - 18].cards[tableau[layoutTable[cursorRow][cursorIndex] - 18].top] % 13 == autoTarget)) {
                        menuActive = false;
                    }
                    if (!canMoveTo(tableau[layoutTable[cursorRow][cursorIndex] - 18], tableau[layoutTable[cursorRow][cursorIndex] - 18].top)) {
                        menuActive = false;
                    }
                } else {
                    menuActive = false;
                }
                menuCount = 2;
            } else {
                // With a foundation target the menu offers auto and one, plus group when the
                // tableau pile's top card can be grouped.
                menuCount = 2;
                if (layoutTable[cursorRow][cursorIndex] >= 18 && layoutTable[cursorRow][cursorIndex] <= 35
                        && canMoveTo(tableau[layoutTable[cursorRow][cursorIndex] - 18], tableau[layoutTable[cursorRow][cursorIndex] - 18].top)) {
                    menuCount = 3;
                }
            }
            // On closing, an auto choice picks up the pile and drops it on the target foundation
            // in one go; otherwise the select is handled as a pick-up or a drop.
            if (!menuActive) {
                if (autoChosen) {
                    autoMoveRequested = true;
                    dropIndex = targetPile;
                    dragging = true;
                    selectCursorPile();
                    handleSelection();
                    autoChosen = false;
                } else {
                    handleSelection();
                }
            }
            selectKey = false;
        }
    }

    /**
     * Handles select. With dragging set, it drops the carried cards on the pile under the cursor
     * or on a forced target. Otherwise it picks up from that pile, works the stock, or triggers an
     * automatic move.
     */
    private void handleSelection() {
        animSteps = 0;
        try {
            if (dragging) {
                // moved marks an automatic drop, which skips the same-pile and waste checks.
                boolean moved = this.autoMoveRequested;
                autoMoving = this.autoMoveRequested;
                this.autoMoveRequested = false;
                holdingCard = false;
                originPile = selectedPile;
                selectedPile = null;
                selectCursorPile();
                // Game 5 rejects a drop on another non-empty pile with the same back color.
                if (gameType == 5 && selectedPile != null && selectedPile != originPile && selectedPile.backColor == originPile.backColor && !selectedPile.isEmpty()) {
                    cancelDrag();
                    return;
                }
                // Nothing under the cursor: the drag ends without a move.
                if (selectedPile == null) {
                    originPile = null;
                    dragging = false;
                    if (gameType == 12) {
                        drawTable();
                    }
                    return;
                }
                if (selectedPile == originPile && !moved) {
                    cancelDrag();
                    return;
                }
                if (selectedPile == stock) {
                    cancelDrag();
                    return;
                }
                if (selectedPile == waste && !moved && gameType != 12) {
                    cancelDrag();
                    return;
                }
                // The target's top must equal count, as selectCursorPile sets it.
                if (selectedPile.top != selectedPile.count) {
                    return;
                }
                // Game 9 redirects the drop to the waste.
                if (gameType == 9) {
                    selectedPile = null;
                    selectedPile = waste;
                }
                boolean ok = false;
                if (gameType == 12 && moved) {
                    ok = true;
                    selectedPile = null;
                    selectedPile = extraPile;
                } else if (gameType == 1 && moved) {
                    ok = true;
                } else if (moved && foundationCount >= 0) {
                    ok = true;
                    selectedPile = null;
                    selectedPile = foundations[dropIndex];
                } else if (gameType == 11) {
                    switch (layoutTable[cursorRow][cursorIndex]) {
                        case 10:
                            ok = selectedPile.canAccept(originPile.cards[originPile.count]);
                            break;
                        case 11:
                        case 12:
                        case 13:
                            ok = selectedPile.canDropOn(originPile.cards[originPile.count], foundations[layoutTable[cursorRow][cursorIndex] - 11]);
                            break;
                        default:
                            break;
                    }
                } else {
                    ok = selectedPile.canAccept(originPile.cards[originPile.count]);
                    // Game 15 tableau piles (back color 16711680) accept nothing once they hold
                    // three or more cards, and foundations (back color 255) take one card at a
                    // time.
                    if (gameType == 15 && selectedPile.top >= 2 && selectedPile.backColor == 16711680) {
                        ok = false;
                    }
                    if (selectedPile.backColor == 255 && originPile.top != originPile.count) {
                        ok = false;
                    }
                }
                if (ok) {
                    // Game 1 routes a drop onto a non-empty pile to the extra pile.
                    if (gameType == 1 && !selectedPile.isEmpty()) {
                        selectedPile = null;
                        selectedPile = extraPile;
                    }
                    // Removing and then re-adding the cards redraws the origin without them in the
                    // buffer, while the model keeps them until state 2 moves them.
                    movedCards = originPile.removeCards(backGraphics, originPile.top - originPile.count + 1);
                    originPile.drawVisible(backGraphics);
                    if (gameType == 12) {
                        drawTable();
                    }
                    originPile.appendCards(movedCards);
                    // Game 12 manual pair: the carried card goes onto the target as its own
                    // history entry. Then the target's top two cards (count = top - 1) become the
                    // moving group bound for the extra pile.
                    if (gameType == 12 && !moved) {
                        int count = originPile.top - originPile.count + 1;
                        movedCards = originPile.removeCards(backGraphics, count);
                        originPile.drawVisible(backGraphics);
                        selectedPile.appendCards(movedCards);
                        lastTarget = null;
                        lastSource = null;
                        lastSource = originPile;
                        lastTarget = selectedPile;
                        if (moveStackSize >= 100) {
                            for (int k = 0; k < 99; k++) {
                                moves[k] = moves[k + 1];
                            }
                            moves[99] = new Move(this, lastSource, lastTarget, count, true);
                        } else {
                            moves[moveStackSize++] = new Move(this, lastSource, lastTarget, count, true);
                        }
                        lastTarget = null;
                        lastSource = null;
                        originPile = null;
                        originPile = selectedPile;
                        originPile.count = selectedPile.top - 1;
                        selectedPile = null;
                        selectedPile = extraPile;
                        movedCards = originPile.removeCards(backGraphics, originPile.top - originPile.count + 1);
                        originPile.drawVisible(backGraphics);
                        drawTable();
                        originPile.appendCards(movedCards);
                    }
                    // animation start and end in 24.8 fixed point
                    if (originPile.spread) {
                        // + binds before << 8, so the whole pixel sum is converted. Example: y 40
                        // becomes 10240.
                        if (originPile.layout == 0) {
                            fromY = originPile.originY + originPile.cumulativeOffset(originPile.count) << 8;
                            fromX = originPile.originX << 8;
                        } else if (originPile.layout == 1) {
                            fromY = originPile.originY << 8;
                            fromX = originPile.originX + originPile.cumulativeOffset(originPile.count) << 8;
                        } else if (originPile.layout == 2) {
                            fromY = originPile.originY + originPile.cumulativeOffset(originPile.count) << 8;
                            fromX = originPile.originX + originPile.cumulativeOffset(originPile.count) << 8;
                        }
                    } else {
                        fromY = originPile.originY << 8;
                        fromX = originPile.originX << 8;
                    }
                    if (selectedPile.spread) {
                        if (selectedPile.layout == 0) {
                            toY = selectedPile.originY + selectedPile.cumulativeOffset(selectedPile.count) << 8;
                            toX = selectedPile.originX << 8;
                        } else if (selectedPile.layout == 1) {
                            toY = selectedPile.originY << 8;
                            toX = selectedPile.originX + selectedPile.cumulativeOffset(selectedPile.count) << 8;
                        } else if (selectedPile.layout == 2) {
                            toY = selectedPile.originY + selectedPile.cumulativeOffset(selectedPile.count) << 8;
                            toX = selectedPile.originX + selectedPile.cumulativeOffset(selectedPile.count) << 8;
                        }
                    } else {
                        toY = selectedPile.originY << 8;
                        toX = selectedPile.originX << 8;
                    }
                    // One step per 10 pixels of Manhattan distance (2560 in 24.8) plus 2, at most
                    // 7. Example: 20 pixels give 4 steps, and 77 pixels give 7.
                    stepCount = Math.min((Math.abs(fromX - toX) + Math.abs(fromY - toY)) / 2560 + 2, 7);
                    stepX = (toX - fromX) / stepCount;
                    stepY = (toY - fromY) / stepCount;
                    animX = fromX;
                    animY = fromY;
                    stepIndex = 0;
                    // Manual moves start at the last step, so the cards jump in one frame.
                    if (!autoMoving && gameType != 12) {
                        stepIndex = stepCount - 1;
                    }
                    state = 2;
                    return;
                }
                cancelDrag();
                return;
            }
            // Pick-up: choose the pile under the cursor and reject piles that are empty or not
            // allowed.
            autoMoving = false;
            selectedPile = null;
            selectCursorPile();
            if (selectedPile == null) {
                return;
            }
            if (layoutTable[cursorRow][cursorIndex] >= 10 && layoutTable[cursorRow][cursorIndex] <= 17) {
                // Foundations holding fewer than two cards cannot be picked from.
                if (foundations[layoutTable[cursorRow][cursorIndex] - 10].isEmpty() || foundations[layoutTable[cursorRow][cursorIndex] - 10].top == 0) {
                    return;
                }
            } else if (layoutTable[cursorRow][cursorIndex] >= 18 && layoutTable[cursorRow][cursorIndex] <= 35) {
                int i = layoutTable[cursorRow][cursorIndex] - 18;
                if (tableau[i].isEmpty()) {
                    return;
                }
                // In game 12 a pile can be picked only when the pile to its left holds fewer
                // cards. Example: if both piles have top 3, the pick is refused.
                if (gameType == 12 && i > 0 && tableau[i - 1].top >= tableau[i].top) {
                    return;
                }
            } else if (layoutTable[cursorRow][cursorIndex] >= 38 && layoutTable[cursorRow][cursorIndex] <= 39) {
                if (reserves[layoutTable[cursorRow][cursorIndex] - 38].isEmpty()) {
                    return;
                }
            } else if (layoutTable[cursorRow][cursorIndex] >= 40 && layoutTable[cursorRow][cursorIndex] <= 47 && cells[layoutTable[cursorRow][cursorIndex] - 40].isEmpty()) {
                return;
            }
            if (selectedPile == stock) {
                SolitaireCanvas self = this;
                stockAction: {
                    try {
                        // Empty stock: game 9 ends the game (state 3 with won false, so the
                        // game-over box). stockMode 0 moves the waste back onto the stock as one
                        // history entry, and stockMode 3 redeals the tableau. Games 0 and 5, and
                        // any other mode, do nothing.
                        if (self.stock.isEmpty()) {
                            if (gameType != 5 && gameType != 0) {
                                if (gameType == 9 && !self.isLevelComplete()) {
                                    self.state = 3;
                                    self.won = false;
                                    self.showerCards = 40;
                                    self.owner.exitGameMenu();
                                    saveSettings();
                                }
                                if (stockMode == 0 && gameType != 9) {
                                    // The whole waste goes back to the stock as one history entry.
                                    int top = self.waste.top + 1;
                                    short[] removed;
                                    for (int i = (removed = self.waste.removeCards(self.backGraphics, top)).length - 1; i >= 0; i--) {
                                        self.stock.pushCard(removed[i]);
                                    }
                                    self.waste.drawVisible(self.backGraphics);
                                    self.lastTarget = null;
                                    self.lastSource = null;
                                    self.lastSource = self.waste;
                                    self.lastTarget = self.stock;
                                    if (self.moveStackSize >= 100) {
                                        for (int i = 0; i < 99; i++) {
                                            self.moves[i] = self.moves[i + 1];
                                        }
                                        self.moves[99] = new Move(self, self.lastSource, self.lastTarget, top, false);
                                    } else {
                                        self.moves[self.moveStackSize++] = new Move(self, self.lastSource, self.lastTarget, top, false);
                                    }
                                    self.lastTarget = null;
                                    self.lastSource = null;
                                } else {
                                    // Modes other than 0 and 3 skip straight to the final redraw.
                                    if (stockMode != 3) {
                                        break stockAction;
                                    }
                                    self.redealStock();
                                }
                                self.stock.faceDownAll();
                                self.stock.drawVisible(self.backGraphics);
                                if (self.dragging) {
                                    self.originPile.drawVisible(self.backGraphics);
                                }
                                self.dragging = false;
                                self.originPile = null;
                                self.selectedPile = null;
                            }
                        } else {
                            // Stock modes: 0 turns one card to the waste, and 1 gives one card to
                            // tableau[nextDealPile] and advances it round robin. Mode 2 gives one
                            // card to every tableau pile. Each card is its own history entry, so
                            // undo after a mode-2 deal takes back one card at a time.
                            if (stockMode == 0) {
                                self.waste.pushCard(self.stock.pop(self.backGraphics));
                                self.waste.faceUpTop();
                                self.lastTarget = null;
                                self.lastSource = null;
                                self.lastSource = self.stock;
                                self.lastTarget = self.waste;
                                if (self.moveStackSize >= 100) {
                                    for (int i = 0; i < 99; i++) {
                                        self.moves[i] = self.moves[i + 1];
                                    }
                                    self.moves[99] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                } else {
                                    self.moves[self.moveStackSize++] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                }
                                self.lastTarget = null;
                                self.lastSource = null;
                                self.waste.drawVisible(self.backGraphics);
                            } else if (stockMode == 1) {
                                self.tableau[self.nextDealPile].pushCard(self.stock.pop(self.backGraphics));
                                self.tableau[self.nextDealPile].faceUpTop();
                                self.lastTarget = null;
                                self.lastSource = null;
                                self.lastSource = self.stock;
                                self.lastTarget = self.tableau[self.nextDealPile];
                                if (self.moveStackSize >= 100) {
                                    for (int i = 0; i < 99; i++) {
                                        self.moves[i] = self.moves[i + 1];
                                    }
                                    self.moves[99] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                } else {
                                    self.moves[self.moveStackSize++] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                }
                                self.lastTarget = null;
                                self.lastSource = null;
                                self.tableau[self.nextDealPile].drawVisible(self.backGraphics);
                                // Deals go round the piles. Example: with four piles, the pile
                                // after 3 is 0.
                                self.nextDealPile++;
                                self.nextDealPile %= tableauCount;
                            } else if (stockMode == 2) {
                                for (int i = 0; i < tableauCount; i++) {
                                    self.tableau[i].pushCard(self.stock.pop(self.backGraphics));
                                    self.tableau[i].faceUpTop();
                                    self.lastTarget = null;
                                    self.lastSource = null;
                                    self.lastSource = self.stock;
                                    self.lastTarget = self.tableau[i];
                                    if (self.moveStackSize >= 100) {
                                        for (int k = 0; k < 99; k++) {
                                            self.moves[k] = self.moves[k + 1];
                                        }
                                        self.moves[99] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                    } else {
                                        self.moves[self.moveStackSize++] = new Move(self, self.lastSource, self.lastTarget, 1, false);
                                    }
                                    self.lastTarget = null;
                                    self.lastSource = null;
                                    self.tableau[i].drawVisible(self.backGraphics);
                                }
                            }
                            self.stock.drawVisible(self.backGraphics);
                            if (self.dragging) {
                                self.originPile.drawVisible(self.backGraphics);
                            }
                            self.dragging = false;
                            self.originPile = null;
                            self.selectedPile = null;
                        }
                    } catch (Exception e) {
                    }
                }
                drawTable();
                return;
            }
            // The pile's cards from count (its top) are carried from now on.
            dragging = true;
            holdingCard = true;
            // && binds before ||, so a game-12 card of rank 12, or any pick-up in game 9, is moved
            // automatically at once.
            if (gameType == 12 && selectedPile.cards[selectedPile.top] % 13 == 12 || gameType == 9) {
                this.autoMoveRequested = true;
                handleSelection();
            }
            // Game 1: the card moves automatically when a non-empty tableau pile accepts it.
            if (gameType == 1) {
                for (int i = 0; i < tableauCount; i++) {
                    if (tableau[i].canAccept(selectedPile.cards[selectedPile.count]) && !tableau[i].isEmpty()) {
                        this.autoMoveRequested = true;
                        handleSelection();
                        break;
                    }
                }
            }
            // A card that an empty foundation accepts goes there automatically.
            for (int i = 0; i < foundationCount; i++) {
                if (foundations[i].isEmpty() && selectedPile.top >= 0 && foundations[i].canAccept(selectedPile.cards[selectedPile.top])) {
                    this.autoMoveRequested = true;
                    dropIndex = i;
                    handleSelection();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends a drag without a move: both piles show all their cards again and are redrawn, or the
     * whole table in game 12.
     */
    private void cancelDrag() {
        try {
            CardStack picked = this.selectedPile;
            originPile.showAll = true;
            picked.showAll = true;
            if (gameType != 12) {
                this.selectedPile.drawVisible(backGraphics);
                originPile.drawVisible(backGraphics);
            } else {
                drawTable();
            }
            this.selectedPile = null;
            originPile = null;
            dragging = false;
        } catch (Exception e) {
        }
    }

    /**
     * Sets selectedPile from the grid code under the cursor, with count at its top card (-1 for
     * the stock). An empty waste leaves selectedPile as it was, so callers clear it first.
     */
    private void selectCursorPile() {
        try {
            if (layoutTable[cursorRow][cursorIndex] >= 10 && layoutTable[cursorRow][cursorIndex] <= 17) {
                selectedPile = foundations[layoutTable[cursorRow][cursorIndex] - 10];
                selectedPile.count = foundations[layoutTable[cursorRow][cursorIndex] - 10].top;
            } else if (layoutTable[cursorRow][cursorIndex] >= 18 && layoutTable[cursorRow][cursorIndex] <= 35) {
                int i = layoutTable[cursorRow][cursorIndex] - 18;
                selectedPile = tableau[i];
                selectedPile.count = tableau[i].top;
            } else if (layoutTable[cursorRow][cursorIndex] >= 38 && layoutTable[cursorRow][cursorIndex] <= 39) {
                selectedPile = reserves[layoutTable[cursorRow][cursorIndex] - 38];
                selectedPile.count = reserves[layoutTable[cursorRow][cursorIndex] - 38].top;
            } else if (layoutTable[cursorRow][cursorIndex] >= 40 && layoutTable[cursorRow][cursorIndex] <= 47) {
                selectedPile = cells[layoutTable[cursorRow][cursorIndex] - 40];
                selectedPile.count = cells[layoutTable[cursorRow][cursorIndex] - 40].top;
            } else if (layoutTable[cursorRow][cursorIndex] == 36) {
                selectedPile = stock;
                selectedPile.count = -1;
            } else if (layoutTable[cursorRow][cursorIndex] == 37) {
                if (!waste.isEmpty()) {
                    selectedPile = waste;
                    selectedPile.count = waste.top;
                }
            } else {
                selectedPile = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sleeps the currently running thread in milliseconds
     * @param millis the interval to sleep in milliseconds
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /** Handles Canvas event keyPressed(keyCode) */
    public final void keyPressed(int i) {
        // Dispatches by state. Screens act on the key directly, while play only sets flags for the
        // game thread.
        int gameAction = getGameAction(i);
        // The splash waits for loading to finish; then any key shows the menu list.
        if (state == 9) {
            if (7 == loadProgress) {
                owner.display.setCurrent(owner.menuList);
                state = 0;
                splashImage = null;
            }
            return;
        }
        // Picker keys become flags that state 11 handles.
        if (state == 11) {
            if (i == KEY_NUM5 || gameAction == FIRE) {
                selectKey = true;
            }
            if (i == KEY_NUM4 || gameAction == LEFT) {
                moveLeftKey = true;
            }
            if (i == KEY_NUM6 || gameAction == RIGHT) {
                moveRightKey = true;
            }
            return;
        }
        if (state == 7) {
            // Key code -6 or key 2 leaves the chooser, and key code -7, key 1 or fire confirms the
            // highlighted back. The direction actions move the highlight.
            if (i == -6 || i == KEY_NUM2) {
                CardStack.backIndex = deckSelected;
                owner.showMainMenu();
            }
            if (i != -7 && i != KEY_NUM1 && gameAction != FIRE) {
                if (gameAction == RIGHT || gameAction == UP) {
                    deckCursor++;
                }
                if (gameAction == LEFT || gameAction == DOWN) {
                    deckCursor--;
                }
                return;
            }
            CardStack.backIndex = deckSelected = deckCursor;
            return;
        }
        // Save screen: up and down move within 0..2, and fire or 5 saves.
        if (state == 14) {
            if (gameAction == UP && slotCursor > 0) {
                slotCursor--;
            }
            if (gameAction == DOWN && slotCursor < 2) {
                slotCursor++;
            }
            if (gameAction == FIRE || i == KEY_NUM5) {
                // Saving over an occupied slot asks first (state 15). An empty
                // slot is saved at once and the name form opens.
                if (!slotEmpty[slotCursor]) {
                    state = 15;
                } else if (!saveGame(slotCursor + 1)) {
                    state = 18;
                    hasError = true;
                    errorMessage = Strings.saveErrorMsg;
                } else {
                    messageForm.addCommand(owner.doneCommand);
                    owner.display.setCurrent(messageForm);
                }
            }
        }
        // Load screen: up and down skip empty slots, wrapping around. Example: from slot 1, past
        // an empty slot 0, to slot 2.
        if (state == 13) {
            if (gameAction == UP && slotCursor > 0) {
                do {
                    // The cursor keeps moving while it sits on an empty slot, so only saved slots
                    // can be loaded.
                    slotCursor = (--slotCursor + 3) % 3;
                } while (slotEmpty[slotCursor]);
            }
            if (gameAction == DOWN && slotCursor < 2) {
                do {
                    slotCursor = ++slotCursor % 3;
                } while (slotEmpty[slotCursor]);
            }
            // A saved slot is loaded and shown through state 10; a failure goes to the error
            // alert.
            if ((gameAction == FIRE || i == KEY_NUM5) && !slotEmpty[slotCursor]) {
                if (!loadGame(slotCursor + 1)) {
                    state = 18;
                    hasError = true;
                    errorMessage = Strings.loadErrorMsg;
                } else {
                    owner.enterGameMenu();
                    state = 10;
                }
            }
        }
        if (state == 15) {
            // Key 6 cancels. Key 4 overwrites and opens the name form filled with the old name.
            if (i == KEY_NUM6) {
                state = 1;
                return;
            }
            if (i == KEY_NUM4) {
                if (!saveGame(slotCursor + 1)) {
                    hasError = true;
                    state = 18;
                    errorMessage = Strings.saveErrorMsg;
                } else {
                    messageForm.addCommand(owner.doneCommand);
                    nameField.setString(slotNames[slotCursor]);
                    owner.display.setCurrent(messageForm);
                }
            }
        }
        // Help screen: key 1 returns to play, and up and down scroll.
        if (state == 12) {
            if (i == KEY_NUM1) {
                state = 1;
                return;
            }
            if (getGameAction(i) == UP) {
                if (messageScroll > 0) {
                    messageScroll--;
                }
                return;
            }
            if (getGameAction(i) == DOWN) {
                // Scrolling down stops at line size - 2.
                if (messageScroll < messageLines.size() - 2) {
                    messageScroll++;
                }
                return;
            }
        }
        // The remaining keys act only during play.
        if (state != 1) {
            return;
        }
        switch (i) {
            // * toggles undo mode unless cards are being carried. Leaving undo mode zeroes the
            // undo and redo counters.
            case KEY_STAR:
                if (!dragging) {
                    repaintPending = true;
                    if (!(undoMode = !undoMode)) {
                        redoCount = 0;
                        undoCount = 0;
                        return;
                    }
                }
                break;
            // Keys 1, 3, 7 and 9 jump the cursor to fixed piles. Keys 2, 4, 6, 8 and 5 act as
            // directions and select.
            case KEY_NUM1:
                cursorRow = 0;
                cursorIndex = savedIndex1;
                return;
            case KEY_NUM2:
                moveUpKey = true;
                return;
            case KEY_NUM3:
                cursorRow = savedRow2;
                cursorIndex = savedIndex2;
                return;
            case KEY_NUM4:
                moveLeftKey = true;
                return;
            case KEY_NUM5:
                selectKey = true;
                return;
            case KEY_NUM6:
                moveRightKey = true;
                return;
            case KEY_NUM7:
                cursorRow = savedRow3;
                cursorIndex = savedIndex3;
                return;
            case KEY_NUM8:
                moveDownKey = true;
                return;
            case KEY_NUM9:
                cursorRow = savedRow4;
                cursorIndex = savedIndex4;
                return;
            default:
                // Other keys fall back to their game actions.
                switch (gameAction) {
                    case UP:
                        moveUpKey = true;
                        return;
                    case LEFT:
                        moveLeftKey = true;
                        return;
                    case RIGHT:
                        moveRightKey = true;
                        return;
                    case DOWN:
                        moveDownKey = true;
                        return;
                    case FIRE:
                        selectKey = true;
                        return;
                    default:
                        return;
                }
        }
    }

    /** Handles Canvas event keyReleased(keyCode) */
    public final void keyReleased(int i) {
        // Releasing 0 toggles pause outside the picker. Pausing saves the time and state and shows
        // the pause box (state 4); resuming adds the paused time and redraws through state 5.
        if (i == KEY_NUM0 && state != 11) {
            if (paused) {
                paused = false;
                addPauseTime();
                state = 5;
            } else {
                paused = true;
                pausedAt = System.currentTimeMillis();
                previousState = state;
                state = 4;
            }
        }
        // Releasing a number key or its game action clears the matching flag.
        switch (i) {
            case KEY_NUM2:
                moveUpKey = false;
                return;
            case KEY_NUM4:
                moveLeftKey = false;
                return;
            case KEY_NUM5:
                selectKey = false;
                return;
            case KEY_NUM6:
                moveRightKey = false;
                return;
            case KEY_NUM8:
                moveDownKey = false;
                return;
            default:
                switch (getGameAction(i)) {
                    case UP:
                        moveUpKey = false;
                        return;
                    case LEFT:
                        moveLeftKey = false;
                        return;
                    case RIGHT:
                        moveRightKey = false;
                        return;
                    case DOWN:
                        moveDownKey = false;
                        return;
                    case FIRE:
                        selectKey = false;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Creates a random integer in the given bounds
     * @param min the lower inclusive bound
     * @param max the upper exclusive bound
     * @return a random number in the specified bounds
     */
    private static int randomInt(int min, int max) {
        try {
            // >>> 1 clears the sign bit, so the remainder is never negative. Example: randomInt(0,
            // 12) gives 0 to 11.
            return (random.nextInt() >>> 1) % (max - min) + min;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Draws a background tile and the game name overlay
     * @param graphics the graphics object to draw on
     */
    private static void drawBackground(Graphics graphics) {
        // Covers only the screen-sized top of the buffer.
        drawPileArea(graphics, 0, 0, screenWidth, screenHeight);
    }

    /** Adds accumulated game pause time */
    public final void addPauseTime() {
        pausedTotal += System.currentTimeMillis() - pausedAt;
    }

    /** Loads the background tile image based on the game type */
    public final void loadBackground() {
        try {
            // The old tile is released and memory reclaimed before the next one is loaded.
            tileImage = null;
            System.gc();
            if (Runtime.getRuntime().freeMemory() > 8000L) { // guard to avoid OOM
                // Nine tiles are shared by 21 games. Example: game 12 uses tile3.
                tileImage = Image.createImage(assetPrefix + "/tile" + gameType % 9 + ".png");
            }
            progressCount++;
            this.repaint();
            this.serviceRepaints();
            // Uses the same color scheme as the picker.
            colorScheme = gameType % 3;
        } catch (Exception e) {
        }
    }

    /** Loads the card images sized for the game type */
    public final void loadCardImages() {
        try {
            // Old images are dropped and collected first to free memory. The corner image is
            // loaded once and kept.
            CardStack.suitImage = null;
            CardStack.backImage = null;
            CardStack.emptyImage = null;
            System.gc();
            if (CardStack.cornerImage == null) {
                CardStack.cornerImage = Image.createImage(assetPrefix + "/suit.png");
                progressCount++;
                this.repaint();
                this.serviceRepaints();
            }
            if (gameType == 16 || gameType == 17 || gameType == 18) {
                CardStack.suitImage = Image.createImage(assetPrefix + "/15x23cards.png");
                progressCount++;
                this.repaint();
                this.serviceRepaints();
                CardStack.backImage = Image.createImage(assetPrefix + "/15x23decks.png");
                progressCount++;
                this.repaint();
                this.serviceRepaints();
                CardStack.emptyImage = Image.createImage(assetPrefix + "/15x23empty.png");
                progressCount++;
                this.repaint();
                this.serviceRepaints();
                // These sizes feed every pile position and layout computation: 15 × 23 here, 22 ×
                // 26 below.
                CardStack.cardWidth = 15;
                CardStack.cardHeight = 23;
                CardStack.symbolWidth = 11;
                CardStack.symbolHeight = 19;
                CardStack.faceDownOffset = 9;
                CardStack.faceUpOffset = 3;
                return;
            }
            CardStack.suitImage = Image.createImage(assetPrefix + "/22x26cards.png");
            progressCount++;
            this.repaint();
            this.serviceRepaints();
            CardStack.backImage = Image.createImage(assetPrefix + "/22x26decks.png");
            progressCount++;
            this.repaint();
            this.serviceRepaints();
            CardStack.emptyImage = Image.createImage(assetPrefix + "/22x26empty.png");
            progressCount++;
            this.repaint();
            this.serviceRepaints();
            CardStack.cardWidth = 22;
            CardStack.cardHeight = 26;
            CardStack.symbolWidth = 22;
            CardStack.symbolHeight = 26;
            CardStack.faceDownOffset = 10;
            CardStack.faceUpOffset = 3;
        } catch (Exception e) {
        }
    }

    /** Loads image used for the game selection screen */
    public final void loadTableImage() {
        try {
            System.gc();
            if (tableImage == null) {
                tableImage = Image.createImage(assetPrefix + "/546.png");
                tableImageHeight = tableImage.getHeight();
                // Three frames sit side by side, so a frame is a third of the image width.
                tableImageWidth = tableImage.getWidth() / 3;
            }
        } catch (Exception e) {
        }
    }

    /** Creates the settings record if none exists yet */
    public final void initSettings() {
        // Stops state 9 from calling buildUi again.
        firstRun = false;
        try {
            RecordStore store;
            // Settings record 1 holds three slotEmpty booleans, three slot names and
            // three subtitles as UTF, hasSavedSettings, then CardStack.backIndex as a byte.
            // saveSettings and loadSettings use the same order. It is written here only when the
            // store is new, with all slots empty.
            if ((store = RecordStore.openRecordStore("PGZ2", true)).getNumRecords() < 1) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(100);
                DataOutputStream stream1 = new DataOutputStream(stream);
                slotEmpty[0] = true;
                slotEmpty[1] = true;
                slotEmpty[2] = true;
                slotNames[0] = Strings.emptyLabel;
                slotNames[1] = Strings.emptyLabel;
                slotNames[2] = Strings.emptyLabel;
                slotSubtitles[0] = "";
                slotSubtitles[1] = "";
                slotSubtitles[2] = "";
                stream1.writeBoolean(true);
                stream1.writeBoolean(true);
                stream1.writeBoolean(true);
                stream1.writeUTF(Strings.emptyLabel);
                stream1.writeUTF(Strings.emptyLabel);
                stream1.writeUTF(Strings.emptyLabel);
                stream1.writeUTF("");
                stream1.writeUTF("");
                stream1.writeUTF("");
                hasSavedSettings = true;
                stream1.writeBoolean(hasSavedSettings);
                stream1.writeByte(CardStack.backIndex);
                stream1.flush();
                stream1.close();
                byte[] bytes = stream.toByteArray();
                // Becomes record 1, which saveSettings later overwrites.
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Saves current settings to persistence layer */
    public static boolean saveSettings() {
        // Rewrites record 1 in the layout initSettings creates, writing null names as the empty
        // label. It returns true only once setRecord has succeeded.
        RecordStore store = null;
        boolean saved = false;
        try {
            try {
                store = RecordStore.openRecordStore("PGZ2", true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream(100);
                DataOutputStream stream1;
                (stream1 = new DataOutputStream(stream)).writeBoolean(slotEmpty[0]);
                stream1.writeBoolean(slotEmpty[1]);
                stream1.writeBoolean(slotEmpty[2]);
                if (slotNames[0] != null) {
                    stream1.writeUTF(slotNames[0]);
                } else {
                    stream1.writeUTF(Strings.emptyLabel);
                }
                if (slotNames[1] != null) {
                    stream1.writeUTF(slotNames[1]);
                } else {
                    stream1.writeUTF(Strings.emptyLabel);
                }
                if (slotNames[2] != null) {
                    stream1.writeUTF(slotNames[2]);
                } else {
                    stream1.writeUTF(Strings.emptyLabel);
                }
                stream1.writeUTF(slotSubtitles[0]);
                stream1.writeUTF(slotSubtitles[1]);
                stream1.writeUTF(slotSubtitles[2]);
                stream1.writeBoolean(hasSavedSettings);
                stream1.writeByte(CardStack.backIndex);
                stream1.flush();
                stream1.close();
                byte[] bytes = stream.toByteArray();
                // setRecord needs record 1 to exist, which initSettings ensures.
                store.setRecord(1, bytes, 0, bytes.length);
                saved = true;
            } catch (Exception e) {
            }
        } catch (Throwable e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return saved;
    }

    /** Loads user settings from persistent space */
    public static boolean loadSettings() {
        try {
            try {
                RecordStore store;
                if ((store = RecordStore.openRecordStore("PGZ2", true)).getNumRecords() >= 1) {
                    // The 100-byte buffer holds 17 bytes of fixed fields plus the six strings,
                    // leaving 83 bytes for their UTF data.
                    byte[] bytes = new byte[100];
                    store.getRecord(1, bytes, 0);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    DataInputStream stream1 = new DataInputStream(stream);
                    slotEmpty[0] = stream1.readBoolean();
                    slotEmpty[1] = stream1.readBoolean();
                    slotEmpty[2] = stream1.readBoolean();
                    slotNames[0] = stream1.readUTF();
                    slotNames[1] = stream1.readUTF();
                    slotNames[2] = stream1.readUTF();
                    slotSubtitles[0] = stream1.readUTF();
                    slotSubtitles[1] = stream1.readUTF();
                    slotSubtitles[2] = stream1.readUTF();
                    hasSavedSettings = stream1.readBoolean();
                    // The saved back becomes both the drawn back and the chooser's choice.
                    deckSelected = CardStack.backIndex = stream1.readByte();
                    stream1.close();
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
            // Returns true after the attempt. Read errors are caught above, and the fields keep
            // whatever was read so far.
            return true;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Writes one game to record number slot of the save store: moveCount and gameType, the top
     * index of each pile, then each pile's cards. loadGame reads them back in the same order.
     */
    private boolean saveGame(int slot) {
        RecordStore store = null;
        boolean saved = false;
        try {
            try {
                store = RecordStore.openRecordStore("Pretty_Good", true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream(300);
                DataOutputStream stream1;
                (stream1 = new DataOutputStream(stream)).writeShort(moveCount);
                stream1.writeShort(gameType);
                // Tops are written for the stock, waste, extra pile, foundations, tableau, cells
                // and reserves. The card lists that follow put reserves before cells.
                if (hasStock) {
                    stream1.writeShort(stock.top);
                }
                if (hasWaste) {
                    stream1.writeShort(waste.top);
                }
                if (hasExtraPile) {
                    stream1.writeShort(extraPile.top);
                }
                for (int k = 0; k < foundationCount; k++) {
                    stream1.writeShort(foundations[k].top);
                }
                for (int k = 0; k < tableauCount; k++) {
                    stream1.writeShort(tableau[k].top);
                }
                for (int k = 0; k < cellCount; k++) {
                    stream1.writeShort(cells[k].top);
                }
                for (int k = 0; k < reserveCount; k++) {
                    stream1.writeShort(reserves[k].top);
                }
                // Each pile stores top + 1 cards as shorts.
                if (hasStock) {
                    for (int k = 0; k <= stock.top; k++) {
                        stream1.writeShort(stock.cards[k]);
                    }
                }
                if (hasWaste) {
                    for (int k = 0; k <= waste.top; k++) {
                        stream1.writeShort(waste.cards[k]);
                    }
                }
                if (hasExtraPile) {
                    for (int k = 0; k <= extraPile.top; k++) {
                        stream1.writeShort(extraPile.cards[k]);
                    }
                }
                for (int k = 0; k < foundationCount; k++) {
                    for (int j = 0; j <= foundations[k].top; j++) {
                        stream1.writeShort(foundations[k].cards[j]);
                    }
                }
                for (int k = 0; k < tableauCount; k++) {
                    for (int j = 0; j <= tableau[k].top; j++) {
                        stream1.writeShort(tableau[k].cards[j]);
                    }
                }
                for (int k = 0; k < reserveCount; k++) {
                    for (int j = 0; j <= reserves[k].top; j++) {
                        stream1.writeShort(reserves[k].cards[j]);
                    }
                }
                for (int k = 0; k < cellCount; k++) {
                    for (int j = 0; j <= cells[k].top; j++) {
                        stream1.writeShort(cells[k].cards[j]);
                    }
                }
                stream1.flush();
                stream1.close();
                byte[] bytes = stream.toByteArray();
                // RMS record ids start at 1, and slot n is record n. Empty records are added for
                // any lower slot that has none yet, then the slot's record is written.
                while (store.getNumRecords() < slot) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(slot, bytes, 0, bytes.length);
                saved = true;
            } catch (Exception e) {
                saved = false;
            }
        } catch (Throwable e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return saved;
    }

    /** Returns true when the saved game store holds no records */
    public static boolean hasSavedGame() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Pretty_Good", true)).getNumRecords() >= 1) {
                store.closeRecordStore();
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a slot written by saveGame. gameType comes first because loadLevel then rebuilds the
     * layout and piles for it. The nested loops read foundation, tableau, cell and reserve tops,
     * then stock, waste, extra, foundation, tableau, reserve and cell cards.
     */
    private boolean loadGame(int slot) {
        RecordStore store = null;
        boolean loaded;
        l1: {
            try {
                if ((store = RecordStore.openRecordStore("Pretty_Good", true)).getNumRecords() >= slot) {
                    // 300 bytes fit the largest layouts. Example: game 0 needs (2 + 16 tops + 104
                    // cards) × 2 = 244 bytes.
                    byte[] bytes = new byte[300];
                    store.getRecord(slot, bytes, 0);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    DataInputStream stream1 = new DataInputStream(stream);
                    moveCount = stream1.readShort();
                    gameType = stream1.readShort();
                    loadLevel();
                    if (hasStock) {
                        stock.top = stream1.readShort();
                    }
                    if (hasWaste) {
                        waste.top = stream1.readShort();
                    }
                    if (hasExtraPile) {
                        extraPile.top = stream1.readShort();
                    }
                    int f = 0;
                    while (true) {
                        if (f >= foundationCount) {
                            int t = 0;
                            while (true) {
                                if (t >= tableauCount) {
                                    int c = 0;
                                    while (true) {
                                        if (c >= cellCount) {
                                            int r = 0;
                                            while (true) {
                                                if (r >= reserveCount) {
                                                    if (hasStock) {
                                                        for (int j = 0; j <= stock.top; j++) {
                                                            stock.cards[j] = stream1.readShort();
                                                        }
                                                    }
                                                    if (hasWaste) {
                                                        for (int j = 0; j <= waste.top; j++) {
                                                            waste.cards[j] = stream1.readShort();
                                                        }
                                                    }
                                                    if (hasExtraPile) {
                                                        for (int j = 0; j <= extraPile.top; j++) {
                                                            extraPile.cards[j] = stream1.readShort();
                                                        }
                                                    }
                                                    int f2 = 0;
                                                    while (true) {
                                                        if (f2 >= foundationCount) {
                                                            int t2 = 0;
                                                            while (true) {
                                                                if (t2 >= tableauCount) {
                                                                    int r2 = 0;
                                                                    while (true) {
                                                                        if (r2 >= reserveCount) {
                                                                            int c2 = 0;
                                                                            while (true) {
                                                                                if (c2 >= cellCount) {
                                                                                    stream1.close();
                                                                                    loaded = true;
                                                                                    break l1;
                                                                                }
                                                                                int k = 0;
                                                                                while (true) {
                                                                                    if (k > cells[c2].top) {
                                                                                        c2++;
                                                                                        break;
                                                                                    }
                                                                                    cells[c2].cards[k] = stream1.readShort();
                                                                                    k++;
                                                                                }
                                                                            }
                                                                        }
                                                                        int c2 = 0;
                                                                        while (true) {
                                                                            if (c2 > reserves[r2].top) {
                                                                                r2++;
                                                                                break;
                                                                            }
                                                                            reserves[r2].cards[c2] = stream1.readShort();
                                                                            c2++;
                                                                        }
                                                                    }
                                                                }
                                                                int r2 = 0;
                                                                while (true) {
                                                                    if (r2 > tableau[t2].top) {
                                                                        t2++;
                                                                        break;
                                                                    }
                                                                    tableau[t2].cards[r2] = stream1.readShort();
                                                                    r2++;
                                                                }
                                                            }
                                                        }
                                                        int t2 = 0;
                                                        while (true) {
                                                            if (t2 > foundations[f2].top) {
                                                                f2++;
                                                                break;
                                                            }
                                                            foundations[f2].cards[t2] = stream1.readShort();
                                                            t2++;
                                                        }
                                                    }
                                                }
                                                reserves[r].top = stream1.readShort();
                                                r++;
                                            }
                                        }
                                        cells[c].top = stream1.readShort();
                                        c++;
                                    }
                                }
                                tableau[t].top = stream1.readShort();
                                t++;
                            }
                        }
                        foundations[f].top = stream1.readShort();
                        f++;
                    }
                }
                // There is no such record, so the load fails.
                loaded = false;
            } catch (Exception e) {
                loaded = false;
                if (store != null) {
                    try {
                        store.closeRecordStore();
                        return loaded;
                    } catch (Exception e2) {
                        return loaded;
                    }
                }
                return loaded;
            } catch (Throwable e3) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e4) {
                    }
                }
                throw e3;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    /**
     * Checks if the card at the given index can be moved together with the cards above it
     * @param pile the pile holding the cards
     * @param index index of the lowest card to move
     * @return true if the cards can be moved as a group
     */
    private boolean canMoveTo(CardStack pile, int index) {
        // Piles with grouping 0 never group. Grouping 1 groups over any face-up card. Grouping 2
        // also needs canPlace between the card at index and the one below it. index 0, or a
        // face-down card below (>= 256), never groups.
        try {
            if (pile.grouping == 0) {
                return false;
            }
            if (pile.grouping == 1) {
                if (index > 0 && pile.cards[index - 1] < 256) {
                    return true;
                }
                return false;
            }
            if (pile.grouping == 2) {
                // Game 8 limits groups by the number of empty cells: with e empty cells a group
                // can reach e + 1 cards. Example: with 2 empty cells, index top (2 cards) passes
                // but top - 1 does not.
                if (gameType == 8) {
                    int empty = 0;
                    for (int j = 0; j < cellCount; j++) {
                        if (cells[j].isEmpty()) {
                            empty++;
                        }
                    }
                    if (empty == 0 || empty <= pile.top - index + 1) {
                        return false;
                    }
                }
                // Games 16-18 test grouping with rule 1 instead of the tableau rule, and the
                // pile's rule is restored on both returns.
                int savedRule = pile.ruleType;
                if (gameType == 16 || gameType == 17 || gameType == 18) {
                    pile.ruleType = 1;
                }
                if (index > 0 && pile.cards[index - 1] < 256 && pile.canPlace(pile.cards[index], pile.cards[index - 1])) {
                    pile.ruleType = savedRule;
                    return true;
                }
                pile.ruleType = savedRule;
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a modal pop-up message box.
     * @param graphics the graphics object to draw on
     * @param text the message text to display centered in the box
     */
    private void drawMessageBox(Graphics graphics, String text) {
        graphics.setFont(smallFont);
        // The box is the text width plus 8 wide and four lines high, centered, with a 1-pixel
        // shadow offset down and right.
        int boxW = smallFont.stringWidth(text) + 8;
        int boxH = smallFont.getHeight() << 2;
        int boxX = (screenWidth - boxW) / 2;
        int boxY = (screenHeight - boxH) / 2;
        graphics.setColor(0);
        graphics.drawRect(boxX + 1, boxY + 1, boxW, boxH);
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxW, boxH);
        graphics.setColor(0);
        int row = 0;
        int height = smallFont.getHeight();
        int textWidth = smallFont.stringWidth(text);
        int textX = (screenWidth - textWidth) / 2;
        int textY = (screenHeight - height) / 2;
        // draw the text in eight horizontal bands of changing color
        do {
            graphics.setClip(textX, textY + row * height / 8, textWidth, height / 8);
            graphics.setColor(fontColors[fontColorIndex]);
            graphics.drawString(text, textX, textY, 20);
            fontColorIndex = (fontColorIndex + 1) % fontColors.length;
        } while (++row < 8);
        // Across the eight bands the index advanced 8, and stepping back 7 leaves it one past the
        // start, so the colors roll by one each call. Example: 0 becomes 1.
        fontColorIndex = (fontColorIndex - 8 + 1) % fontColors.length;
        if (fontColorIndex < 0) {
            fontColorIndex += fontColors.length;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the status bar with the stock and waste counts or the undo controls
     * @param graphics the graphics object to draw on
     */
    private void drawStatusBar(Graphics graphics) {
        // The bar follows the scroll and sits at the bottom of the visible part of the buffer.
        int statusY = screenHeight + scrollOffset - charHeight;
        drawPileArea(graphics, 0, statusY - 4, screenWidth, charHeight + 4);
        graphics.setColor(borderColors[colorScheme]);
        graphics.fillRect(0, statusY - 2, bufferWidth, charHeight + 2);
        graphics.setColor(fillColors[colorScheme]);
        graphics.drawLine(0, statusY - 4, bufferWidth, statusY - 4);
        graphics.drawLine(0, statusY - 3, bufferWidth, statusY - 3);
        if (undoMode) {
            // Undo layout from left to right: arrow, "undo", star, "redo", arrow, centered on the
            // star.
            int leftArrowX = screenWidth / 2 - starImage.getWidth() / 2 - 4 * charWidth - arrowImage.getWidth() - 2;
            int y = statusY - 1;
            graphics.setClip(0, y - 1, screenWidth, charHeight + 1);
            // The arrow image holds four quarter-height frames. The y offsets show quarter 1 when
            // undo is possible and 3 otherwise, and quarter 0 when redo is possible and 2
            // otherwise.
            if (moveStackSize > 0) {
                graphics.drawImage(arrowImage, leftArrowX, y - arrowImage.getHeight() / 4 - 1, 0);
            } else {
                graphics.drawImage(arrowImage, leftArrowX, y - 3 * arrowImage.getHeight() / 4 - 1, 0);
            }
            int undoX;
            int starX = (undoX = leftArrowX + arrowImage.getWidth() + 2) + 4 * charWidth + 2;
            graphics.drawImage(starImage, starX, screenHeight + scrollOffset - starImage.getHeight(), 0);
            int redoX;
            int rightArrowX = (redoX = starX + starImage.getWidth() + 2) + 4 * charWidth + 2;
            if (moveStackSize < 100 && redoCount < undoCount) {
                graphics.drawImage(arrowImage, rightArrowX, y - 1, 0);
            } else {
                graphics.drawImage(arrowImage, rightArrowX, y - 2 * arrowImage.getHeight() / 4 - 1, 0);
            }
            drawText(graphics, "undo", undoX, y, 0);
            drawText(graphics, "redo", redoX, y, 0);
            String undoCountText = String.valueOf(undoCount);
            // The history size goes at the left edge and the undo count at the right.
            drawText(graphics, String.valueOf(moveStackSize), 1, y, 0);
            drawText(graphics, undoCountText, screenWidth - undoCountText.length() * charWidth, y, 0);
        } else {
            // Normal mode draws separators and the STOCK and WASTE counts, top + 1 cards each.
            if (hasStock) {
                graphics.fillRect(8 * charWidth, statusY - 2, 3, charHeight + 2);
            }
            if (hasWaste) {
                graphics.fillRect(16 * charWidth + 3, statusY - 2, 3, charHeight + 2);
            }
            graphics.drawLine(0, statusY - 3, screenWidth, screenHeight + scrollOffset - charHeight - 3);
            if (hasStock) {
                drawText(graphics, "STOCK " + (stock.top + 1), 0, statusY - 1, 0);
            }
            if (hasWaste) {
                drawText(graphics, "WASTE " + (waste.top + 1), 8 * charWidth + 3, statusY - 1, 0);
            }
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /** Draws text with the bitmap font on the specified graphics */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        try {
            int startX = x;
            // The font has only upper-case letters.
            String upper = text.toUpperCase();
            byte[] bytes = upper.getBytes();
            for (int k = 0; k < bytes.length; k++) {
                // Each character is clipped to its cell, and the font image is shifted so the
                // wanted glyph lands in that cell.
                graphics.setClip(x, y, charWidth, charHeight);
                // '-' (ASCII 45) is drawn as a line.
                if (bytes[k] == 45) {
                    graphics.setColor(0);
                    graphics.drawLine(x, y + charHeight / 2, x + charWidth, y + charHeight / 2);
                } else if (bytes[k] >= 48 && bytes[k] <= 58) {
                    // Digits and ':' (ASCII 48-58) are glyphs 0-10 of the top row. Example: '7' at
                    // index k draws the image at startX + (k - 7) × charWidth.
                    graphics.drawImage(fontImage, startX + (k - bytes[k] + 48) * charWidth, y, 20);
                } else if (bytes[k] >= 65 && bytes[k] <= 72) {
                    // A-H are glyphs 11-18 of the top row.
                    graphics.drawImage(fontImage, startX + (k - bytes[k] + 54) * charWidth, y, 20);
                } else if (bytes[k] >= 73 && bytes[k] <= 90) {
                    // I-Z are glyphs 0-17 of the second row, so the image is also lifted by one
                    // character height.
                    graphics.drawImage(fontImage, startX + (k - bytes[k] + 73) * charWidth, y - charHeight, 20);
                }
                x += charWidth;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the help or info screen
     * @param graphics the graphics object to draw on
     * @param header the screen header (not drawn)
     * @param footer the bottom instruction text
     */
    private void drawHelpScreen(Graphics graphics, String header, String footer) {
        Font font = Font.getFont(64, 0, 8);
        graphics.setColor(alertColors[colorScheme]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, topBarHeight);
        graphics.setFont(font);
        // Anchor 24 is top-right, so the footer ends at the right edge, margin pixels above the
        // bottom.
        graphics.drawString(footer, screenWidth - 2, screenHeight - margin, 24);
        graphics.setFont(smallFont);
        if (messageScroll > 0) {
            drawArrow(UP, screenWidth / 2, topBarHeight + 2, graphics);
        }
        // The down arrow sits under the last text row. Example: 22 + 20 + 7 × 22 - 2 = 194.
        drawArrow(DOWN, screenWidth / 2, rowHeight + 2 * margin + rowsVisible * rowHeight - 2, graphics);
        graphics.setColor(alertColors[colorScheme]);
        graphics.drawString(gameNames[gameType], screenWidth / 2, 4, 17);
        graphics.setColor(16777215);
        // Shows rowsVisible lines starting at messageScroll.
        for (int line = messageScroll; line < messageScroll + rowsVisible && line < messageLines.size(); line++) {
            graphics.drawString((String) messageLines.elementAt(line), 4, topBarHeight + margin + rowHeight * (line - messageScroll), 20);
        }
    }

    /**
     * Direction uses the game action codes. UP draws a 6-row triangle pointing up from y; DOWN
     * draws one pointing down to y.
     */
    private static void drawArrow(int direction, int x, int y, Graphics graphics) {
        graphics.setColor(16777215);
        if (direction == UP) {
            for (int k = 0; k < 6; k++) {
                graphics.drawLine(x - k, y + k, x + k, y + k);
            }
        }
        if (direction == DOWN) {
            for (int k = 0; k < 6; k++) {
                graphics.drawLine(x - k, y - k, x + k, y - k);
            }
        }
    }

    /**
     * Wraps message text into lines.
     * @param lines output vector of wrapped lines
     * @param text the source text containing newline characters
     * @param maxWidth the maximum pixel width per line
     */
    private void wrapText(Vector lines, String text, int maxWidth) {
        // Breaks text into lines narrower than maxWidth. A newline ends a line when the text
        // before it fits; otherwise the scan moves from space to space while the candidate still
        // fits and cuts at the last space that did.
        try {
            Font font = this.smallFont;
            lines.removeAllElements();
            int searchFrom = 0;
            int lineStart = 0;
            while (lineStart <= text.length()) {
                int indexOf;
                if ((indexOf = text.indexOf("\n", searchFrom + 1)) >= 0 && font.stringWidth(text.substring(lineStart, indexOf)) < maxWidth) {
                    searchFrom = indexOf;
                    lines.addElement(text.substring(lineStart, searchFrom - 1));
                    lineStart = searchFrom + 1;
                    continue;
                }
                int indexOf1;
                String word;
                if ((indexOf1 = text.indexOf(" ", searchFrom + 1)) < 0) {
                    indexOf1 = text.length() + 1;
                    word = text.substring(lineStart);
                } else {
                    word = text.substring(lineStart, indexOf1);
                }
                if (font.stringWidth(word) < maxWidth && indexOf1 <= text.length()) {
                    searchFrom = indexOf1;
                    continue;
                }
                if (font.stringWidth(word) < maxWidth) {
                    searchFrom = indexOf1;
                }
                if (searchFrom > text.length()) {
                    lines.addElement(text.substring(lineStart));
                } else {
                    lines.addElement(text.substring(lineStart, searchFrom));
                }
                // Each emitted line ticks the loading bar.
                progressCount++;
                this.repaint();
                this.serviceRepaints();
                lineStart = searchFrom;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first non-empty foundation that can take the pile's top card, or -1 when there is
     * none or the game has no foundations. In game 11, foundations after the first are tested with
     * canDropOn against the one before, and the others with canAccept.
     */
    private void findTargetPile(CardStack pile) {
        if (foundationCount < 0) {
            targetPile = -1;
            return;
        }
        for (int i = 0; i < foundationCount; i++) {
            if (gameType == 11 && (gameType != 11 || i != 0)) {
                if (i >= 1 && pile.top >= 0 && foundations[i].canDropOn(pile.cards[pile.top], foundations[i - 1]) && !foundations[i].isEmpty()) {
                    targetPile = i;
                    return;
                }
            } else if (pile.top >= 0 && foundations[i].canAccept(pile.cards[pile.top]) && !foundations[i].isEmpty()) {
                targetPile = i;
                return;
            }
        }
        targetPile = -1;
    }

    /**
     * Draws the carried card with the carrying hand, bobbing as animSteps counts up. With z set
     * (play frames) steps is 3 and animSteps stops at 9: frames 1-2 draw 4 pixels up-left, 3-5
     * draw 2 pixels up-left, and 6-9 draw at the pointer. Without z (animation) it stops at 3.
     */
    private void drawDraggedCard(Graphics graphics, boolean z) {
        positionCursor();
        int offsetA;
        int offsetB;
        int steps;
        if (z) {
            offsetA = -4;
            offsetB = 0;
            steps = 3;
        } else {
            offsetA = 0;
            offsetB = -4;
            steps = 1;
        }
        if (animSteps < steps * 3) {
            animSteps++;
        }
        if (animSteps < steps) {
            drawX = handX + offsetA;
            drawY = handY + offsetA;
        } else if (animSteps < steps * 2) {
            drawX = handX - 2;
            drawY = handY - 2;
        } else if (animSteps <= steps * 3) {
            drawX = handX + offsetB;
            drawY = handY + offsetB;
        }
        // Over the selected pile, the card is lifted by faceDownOffset per extra picked card so it
        // sits at the lowest one. Example: count 3, top 5 and offset 10 lift it 20 pixels.
        if (handX == selectedPile.originX + (CardStack.cardWidth - handImage.getWidth()) / 2) {
            drawY -= CardStack.faceDownOffset * (selectedPile.top - selectedPile.count);
        } else {
            drawY = handY;
        }
        CardStack.drawCard(graphics, drawX, drawY, selectedPile.cards[selectedPile.count]);
        graphics.drawImage(handImageAlt, drawX + 2 * handImageAlt.getWidth() / 3, drawY, 20);
    }
}
