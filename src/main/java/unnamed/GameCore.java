package unnamed;

/**
 * Shared state of the engine: the tables that panels and loading read, the objects they talk to
 * (canvas, renderer, panel, music, store) and the pointer state. GameScreen extends it and runs
 * the modes; setupDefaults fills the tables once the canvas knows the screen size.
 */
public class GameCore {

    /**
     * The canvas only ever sets DIR_UP; swipeDirection starts at DIR_NONE (0).
     */
    public static final int DIR_NONE = 0;
    public static final int DIR_UP = 1;

    private static GameCore instance;

    public GameCanvas gameCanvas;
    public Renderer renderer;
    public Menu panel;
    public MidiPlayer midi;
    public StartRecord startRecord = new StartRecord();
    public ScoreSubmitter scoreSubmitter;

    public int screenWidth;
    public int screenHeight;
    public boolean sizeKnown;
    public boolean painted;
    public boolean running;
    public int buyMode;
    public boolean soundOn;
    public boolean startedBefore;
    public boolean loadStepDone;
    public boolean interactive;
    public boolean centered;
    public boolean ready;
    public int selected;
    public int currentState;
    public int returnState;
    public int netStatus;
    public long timeoutFrames;
    public int missCount;
    public int tickCount;
    public long imageShownAt;

    public String pathPrefix;
    public String[] imagePaths;
    public int imageIndex;
    public Bitmap splash;
    public String[] resourcePaths;
    public int[] resourceSizes;
    public int resourceIndex;
    public byte[][] resourceData;
    public byte[] packedData;
    public byte[] unpackedData;
    public StringBuffer[][] labels;
    public int pageIndex;
    public StringBuffer[] texts;
    public StringBuffer codeTemplate;
    public String upperAlphabet;
    public int[] lives;

    public Sprite[] sprites;
    public Sprite[][] spriteSets;
    public Sprite[] fonts;
    public int[][] itemData;
    public int[][] metricsTable;
    public int[][] colorTable;
    public int[][] buttons;
    public int[][] choices;
    public int[][] initialChoices;
    public int[] flagValues;
    public int[] offsets;
    public int topMargin;
    public int bottomMargin;

    public int swipeDirection;
    public int pointerX;
    public int pointerY;
    public int swipeStartX;
    public int swipeStartY;
    public int pointerDownX;
    public int pointerDownY;
    public int wheelDelta;
    public boolean touchHeld;
    public long swipeStartTime;

    public int gridRows;
    public int gridLeft;
    public int gridTop;
    public int gridColumnStep;
    public int gridRowStep;
    public int gridTitleY;
    public int topAreaHeight;
    public int bottomAreaTop;
    public int headerHeight;
    public int[] spritePositions;
    public int[][] scoreTable;
    public Bitmap overlay;
    public GraphicsWrapper overlayGraphics;
    public int buttonSize;
    public int slotY;
    public int slotW;
    public int slotH;
    public int defaultButtonSize;
    public int[][] touchButtons;
    public int[][] buttonSizes;
    public Bitmap[] buttonImages;

    public GameCore() {
        // The Renderer constructor reads this through getInstance, so it holds the last GameCore
        // created.
        instance = this;
    }

    public static GameCore getInstance() {
        return instance;
    }

    /**
     * Fills the tables for the current screen size and creates the Renderer, which reads its key
     * codes from the canvas, so the canvas must exist first.
     */
    public void setupDefaults() {
        Sprite.allocateRects(6);
        Sprite.setRect(0, 0, 0, screenWidth, screenHeight);
        // This call needs gameCanvas to be set, and needs this object to exist, because the
        // Renderer caches GameCore.getInstance and reads key codes from the canvas.
        renderer = Renderer.getInstance();
        scoreSubmitter = new ScoreSubmitter();

        pathPrefix = "";
        imagePaths = new String[]{"/s.png"};
        resourcePaths = new String[]{"/r.pak"};
        // One size entry per path in resourcePaths.
        resourceSizes = new int[]{0};
        // Holds at most four data chunks, stored in load order by the Renderer. Sprites with image
        // flag 32 use entries 0 and 1.
        resourceData = new byte[4][];
        // There is one label set; the Renderer's text chunk always writes set 0.
        labels = new StringBuffer[1][];
        // Tile references mask the sprite id to 0..127, which matches these 128 slots.
        sprites = new Sprite[128];
        lives = new int[]{2, 4, 6};
        upperAlphabet = "ABCDEFGHIJKLM";
        codeTemplate = new StringBuffer("000000");
        // 2 is one of the panel modes the canvas paints.
        returnState = 2;

        topMargin = 4;
        bottomMargin = 30;
        // A quarter of the height: 320 gives 80.
        topAreaHeight = screenHeight / 4;
        // bottomMargin pixels above the bottom edge: 320 gives 290.
        bottomAreaTop = screenHeight - bottomMargin;
        offsets = new int[10];
        offsets[0] = screenHeight;
        flagValues = new int[10];
        // Flag 6 hides the score upload row until a user name is configured.
        flagValues[6] = 1;

        // text, left, top, width, height, sprite set, action, arg, alignment, left button, right
        // button, font, below top margin, alpha, render state, metrics row
        itemData = new int[27][16];
        // Rows not assigned below stay all zero from the allocation.
        itemData[1] = new int[]{1, -1, -1, -1, -1, 0, 0, 0, 0, 2, 3, 0, 1, 0, 0, 0};
        itemData[2] = new int[]{2, -1, -1, -1, -1, 1, 1, 25, 0, 4, -1, 0, 1, 0, 0, 0};
        itemData[3] = new int[]{3, -1, -1, -1, -1, 1, 1, 1, 0, -1, 5, 0, 1, 0, 0, 0};
        itemData[4] = new int[]{4, -1, -1, -1, -1, 2, 0, 0, 0, -1, 1, 0, 1, 0, 0, 0};
        itemData[5] = new int[]{5, -1, -1, -1, -1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 0};
        // Row 19 is the only row with a fixed top (20) and width (100).
        itemData[19] = new int[]{55, -1, 20, 100, -2, 3, 1, 1, 0, -1, 1, 1, 1, 0, 0, 0};
        itemData[22] = new int[]{104, -1, -1, -1, -1, 1, 1, 1, 0, -1, 1, 0, 1, 0, 0, 0};
        itemData[23] = new int[]{6, -1, -1, -1, -1, 1, 1, 1, 0, -1, 26, 0, 1, 0, 0, 0};
        itemData[25] = new int[]{25, -1, -1, -1, -1, 1, 1, 1, 0, -1, -1, 0, 1, 0, 0, 0};
        // cursor inset, cursor y, side margin, frame insets x and y, padding x and y, button
        // centre from the edge, fixed-width font, line gap
        metricsTable = new int[][]{{2, 0, 8, 4, 4, 2, 2, 20, 0, 2}};
        // fill, text, cursor, scroll track, held thumb; one row per sprite set
        colorTable = new int[][]{{0x202060, 0xFFFFFF, 0x4040C0, 0xFFFFFF, 0xFFFF00},
                {0x204020, 0xFFFFFF, 0x40A040, 0xFFFFFF, 0xFFFF00},
                {0x402020, 0xFFFFFF, 0xA04040, 0xFFFFFF, 0xFFFF00},
                {0x303030, 0xFFFFFF, 0x808080, 0xFFFFFF, 0xFFFF00}};
        // frame, action, argument, unused, enabled
        buttons = new int[27][5];
        // Rows 6 to 25 stay all zero, so their enabled column is 0.
        buttons[0] = new int[]{0, 9, 0, 0, 1};
        buttons[1] = new int[]{1, 1, 1, 0, 1};
        buttons[2] = new int[]{4, 99, 0, 0, 1};
        buttons[3] = new int[]{2, 4, 1, 0, 1};
        buttons[4] = new int[]{3, 1, 25, 0, 1};
        buttons[5] = new int[]{0, 1, 1, 0, 1};
        buttons[26] = new int[]{0, 1, 1, 0, 1};
        // Slot 0 is the chosen option; an 'O' option is a text index, an 'I' option a sprite
        // index in the high 16 bits and its frame in the low ones.
        choices = new int[17][2];
        // Choice 15 picks among frames 0 to 3 of sprite 64; for example, 64 << 16 | 2 is 4194306.
        choices[15] = new int[]{0, 64 << 16, 64 << 16 | 1, 64 << 16 | 2, 64 << 16 | 3};
        // Choice 16 picks among texts 20, 21 and 22, starting at the first.
        choices[16] = new int[]{0, 20, 21, 22};
        // One slot per choice row, each starting at 0.
        initialChoices = new int[choices.length][1];

        spritePositions = new int[24];
        touchButtons = new int[11][10];
        buttonSizes = new int[11][2];
        buttonImages = new Bitmap[22];
    }
}
