/*
 * Runs a falling-block puzzle and its menu, info, download and registration screens on one MIDP
 * Canvas, driven by a thread of its own. Each frame of run(), runScreen() picks one draw method by
 * the screen field. That method reads the latest translated key from keyCode and keyHeld, paints
 * into the offscreen buffer, and then repaint() copies the buffer to the display. The key
 * callbacks run on the UI thread and only turn raw codes into that shared keyCode/keyHeld pair; a
 * handler consumes a key by setting keyCode to 0. The game keeps a 12×17 board array and a falling
 * piece held as a 4×4 cell grid taken from a 64-entry shape table. Registration values live in
 * FallingHearts statics: a 15-digit string built in the constructor, digits derived from it, and
 * three entered digits that checkRegCode() compares.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable for its game thread; all screens share the fields below, so the
 * screen number alone decides which draw method reads and clears keyCode in a frame.
 */
final class HeartsCanvas extends Canvas implements Runnable {
    Display display;
    int width;
    int height;
    
    int boardX;
    // X-offset of the play field when drawn on screen.
    int boardY;
    // And the same for Y.
    
    Font smallFont;
    Font largeFont;
    
    /**
     * Offscreen image that every draw method paints into; paint() only copies it. initLayout()
     * recreates it at the current canvas size.
     */
    Image buffer;
    Graphics bufferGraphics;
    
    /**
     * Loop flag for run(); requestExit() sets it and it is checked once per frame, so the thread
     * stops after finishing the frame in progress.
     */
    boolean done;
    Thread thread;
    
    int centerX;
    int centerY;
    Image background;
    Image titleImage;
    Image blockImage;
    
    /**
     * Shared generator for piece types, string digits and URL filler digits.
     */
    static Random random = new Random();
    static FallingHearts midlet;
    
    /**
     * Scratch buffer for the 15-digit string the constructor stores into FallingHearts.l; it is
     * static, so every canvas writes the same buffer.
     */
    static StringBuffer codeBuffer = new StringBuffer("000000000000000");
    
    /**
     * Left x of the scrolling help text on the info screen; it starts at width and falls by 2 per
     * frame.
     */
    int scrollX;
    int blockSize;
    /**
     * Board column and row where the falling piece's 4×4 grid is drawn and locked. pieceX only
     * takes curX's value when the piece moves down a row, so a sideways press shows at the next
     * descent.
     */
    int pieceX;
    int pieceY;
    /**
     * Each cell holds 0 for empty or the nonzero value copied from a piece cell; the index is row
     * * cols + col, so the third row starts at cols * 2.
     */
    int[] board;
    // The 2D play field, one row after the other.
    
    int rows;
    int cols;
    /**
     * Horizontal position the keys change; collides() tests it against the next row before pieceX
     * is updated.
     */
    int curX;
    /**
     * Row the piece would occupy after its next descent, computed just before each collides()
     * call.
     */
    int nextY;
    /**
     * The 16 cells in row-major 4×4 order, index row * 4 + col, refreshed every frame from
     * pieceBase.
     */
    int[] pieceCells = new int[16];
    // Current piece rotation.
    int[] nextCells = new int[64];
    // The next piece.
    int[] pieceBase = new int[64];
    // All 4 different rotations of the current piece.
    
    int previewX;
    /**
     * Top of the preview; the preview draws grid row i at previewY + (i - 1) * blockSize, so grid
     * row 0 lands one block above this.
     */
    int previewY;
    /**
     * Rows removed in the current round; compared with targetLines each frame and reset by
     * startNewRound().
     */
    int linesCleared;
    /**
     * Offset of the menu and info background; initLayout() sets both to 0.
     */
    int bgX;
    int bgY;
    /**
     * initLayout() sets this to height, so the menu label drawn one small-font line above it sits
     * at the bottom edge.
     */
    int infoY;
    /**
     * Milliseconds slept after every frame, including the white splash frames in run().
     */
    int sleepMs;
    /**
     * Drives the blink of the selected level; it cycles 0..9.
     */
    int blinkCounter;
    
    /**
     * Current screen: 0 menu, 1 level select, 2 game, 4 game over, 6 info, 8 congratulations, 9
     * registration steps, 10 download prompt, 11 registration status, 12 code entry. runScreen()
     * draws nothing for any other value.
     */
    int screen;
    /**
     * Frame count on the game-over and congratulations screens; reset to 0 when either screen is
     * left.
     */
    int timer;
    /**
     * Menu entry 0..4, wrapping in both directions.
     */
    int menuIndex;
    /**
     * Level entry 1..3 for Easy, Medium and Hard; starts at 2.
     */
    int levelIndex;
    
    String siteHost = "www.games.example";
    String menuNewGame = "New Game";
    String levelSelectTitle = "Select Level";
    String menuInfo = "Info";
    String congratsText = "Congratulations";
    String gameOverText = "Game Over";
    String levelEasy = "Easy";
    String levelMedium = "Medium";
    String levelHard = "Hard";
    String menuExit = "Exit";
    String helpText = "Try to place the falling hearts in a complete line without any spaces. Every line that you complete will disappear. Use the Up and Down keys to turn the hearts, the Right key to move the hearts to the right, the Left key to move the hearts to the left and the fire key to drops the hearts to the bottom.";
    String menuDownload = "Download";
    
    /**
     * Lines needed to finish the round. Level select sets 4, 6 or 8, and startNewRound() adds one
     * at every round start, so Medium's first round needs 7 and its second needs 8.
     */
    int targetLines;
    /**
     * Last translated key: 1 up, 2 left, 5 right, 6 down, 8 fire, -6 left soft key, -7 right soft
     * key or '#', 40000 to 40009 for digit keys on the code-entry screen, and 0 once a handler has
     * consumed it. The key callbacks write it on the UI thread and the game thread reads it.
     */
    int keyCode;
    
    /**
     * True after a press or a repeated direction, false after a release; most handlers act only
     * while it is true, so the keyCode left by a release does not trigger them.
     */
    boolean keyHeld;
    int level;
    /**
     * Set by the fire key; the game then moves the piece down up to three rows per frame until it
     * collides, and ignores movement keys.
     */
    boolean landed;
    int rotation = 0;
    int pieceType = 0;
    int nextType = 0;
    /**
     * Frames since the last gravity step.
     */
    int dropCounter = 0;
    /**
     * Frames to wait between gravity steps: 6, 5 or 4 by level. dropCounter is compared before it
     * is increased, so the piece falls once every dropDelay + 1 frames, for example every 6 frames
     * on Medium.
     */
    int dropDelay;
    /**
     * Bounds inside the 4×4 grid for the current piece and rotation, copied each frame from the
     * offset tables; collides() and lockPiece() scan columns pieceLeft to pieceRight - 1 and rows
     * pieceTop to pieceBottom - 1.
     */
    int pieceLeft;
    int pieceRight;
    int pieceTop;
    int pieceBottom;
    
    /**
     * Per-piece, per-rotation bounds: the first index is the piece type 0..6, matching
     * pieceShape0..6, and the second is the rotation 0..3. leftOffsets also limits left moves, and
     * rightOffsets limits rotations at the right wall.
     */
    int[][] leftOffsets = {{0, 1, 0, 0}, {1, 1, 1, 1}, {0, 2, 0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}};
    int[][] rightOffsets = {{3, 3, 3, 2}, {3, 3, 3, 3}, {4, 3, 4, 2}, {3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3}};
    int[][] topOffsets = {{1, 0, 0, 0}, {1, 1, 1, 1}, {2, 0, 1, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}};
    int[][] bottomOffsets = {{3, 3, 2, 3}, {3, 3, 3, 3}, {3, 4, 2, 4}, {3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3}};
    
    /**
     * Each shape holds four 4×4 grids, one per rotation, 16 entries each in row-major order.
     * Nonzero entries mark filled cells and carry the piece's own value, which lockPiece() copies
     * into the board.
     */
    int[] pieceShape0 = {0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    int[] pieceShape1 = {0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0};
    // Square
    int[] pieceShape2 = {0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0};
    // Line (I Block)
    int[] pieceShape3 = {0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 0, 0, 0};
    int[] pieceShape4 = {0, 0, 0, 0, 5, 5, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0};
    int[] pieceShape5 = {0, 0, 0, 0, 0, 6, 6, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 6, 6, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 6, 6, 0, 0, 0, 6, 0, 0, 0, 0, 0};
    int[] pieceShape6 = {0, 0, 0, 0, 7, 7, 7, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 7, 7, 7, 0, 0, 0, 0, 0, 0, 7, 7, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 0, 0};
    
    /**
     * Download prompt choice: 0 for Yes, 1 for No.
     */
    int downloadChoice = 0;
    
    /**
     * Colours for the registration and download screens, as 0xRRGGBB.
     */
    int colorTitle = 0xFFFFFF;
    int colorSelected = 0xFF0000;
    int colorNormal = 0xFFFF00;
    int colorText = 0xFFFFCF;
    int colorWarning = 0xFFCF00;
    int colorLine = 0xFFFFFF;
    int colorButton = 0xCFFFFF;
    
    String cursorText = ">";
    String noText = "No";
    String yesText = "Yes";
    String connectPrompt1 = "Do you want to connect to";
    String connectPrompt2 = "games.example wap site";
    String connectPrompt3 = "to download other cool";
    String connectPrompt4 = "mobile contents?";
    String freeCodePrompt1 = "To get a FREE RegCode";
    String freeCodePrompt2 = "and to play with this";
    String freeCodePrompt3 = "game please visit our";
    String freeCodePrompt4 = "mobile site.";
    
    String step1Text = "STEP 1: Visit our site";
    String step2Text = "STEP 2: Insert RegCode";
    String statusLabel = "Registration Status:";
    String registeredText = "Registered";
    String unregisteredText = "Unregistered";
    String registerAgainText = "Please register again!";
    String insertCodeText = "Insert your RegCode:";
    String backText = "Back";
    String okText = "OK";
    String registrationTitle = "Registration";
    
    /**
     * 1 when the entered digits match the expected digits in checkRegCode(), else 0. While it is
     * 0, New Game leads to registration, and the soft-key exit and the Exit entry save state
     * first.
     */
    int registered = 0;
    /**
     * Code-entry focus: 0 to 2 select a digit, 3 selects OK.
     */
    int codeCursor = 0;
    /**
     * Selected registration step, 0 for Step 1 and 1 for Step 2; it never goes above
     * FallingHearts.step1Taken.
     */
    int regOption = 0;
    /**
     * Counts frames on which a registration or download item is selected; the cursor is drawn on
     * even counts, so it blinks every other frame.
     */
    int blinkCount = 0;
    
    /**
     * Raw key codes that detectSoftKeys() found for the soft keys; keyPressed() compares incoming
     * codes against them.
     */
    int softKeyLeft;
    int softKeyRight;


    /**
     * Sets up registration state first: it clears the FallingHearts statics, builds a new 15-digit
     * string, calls midlet.loadState(), derives digits only where needed and checks registration.
     * A player who has taken Step 1 starts on the registration screen instead of the menu. The
     * layout is built here, and run() builds it again after the splash.
     */
    public HeartsCanvas(Display display, FallingHearts midlet) {
        int[] palette = {0xFFFFFF, 0x007FFF, 0x00FF7F, 0xFF00FF, 0xFFFF00, 0x00FF00, 0xFF0000, 0x0000FF};
        this.midlet = midlet;
        this.display = display;
        // These statics are cleared before loadState(), so any it leaves unchanged read as 0
        // below.
        FallingHearts.step1Taken = 0;
        FallingHearts.g = 0;
        FallingHearts.h = 0;
        FallingHearts.i = 0;
        FallingHearts.d = 0;
        FallingHearts.e = 0;
        FallingHearts.f = 0;
        
        // Random 15-digit serial starting with "35"
        codeBuffer.setCharAt(0, '3');
        codeBuffer.setCharAt(1, '5');
        for (int i = 2; i < 15; i++) {
           // randomInt(10) + 48 turns a value 0..9 into one of the characters '0' to '9';
           // positions 2 to 14 get 13 such digits.
           codeBuffer.setCharAt(i, (char)(randomInt(10) + 48));
        }
        // FallingHearts.l is read by character index in checkRegCode(), rerollCode() and the Step
        // 1 URL, so it must keep all 15 positions.
        FallingHearts.l = codeBuffer.toString();
        
        midlet.loadState();
        if (FallingHearts.d == 0 && FallingHearts.e == 0 && FallingHearts.f == 0) {
            // Only an all-zero triple is replaced, so non-zero values present after
            // midlet.loadState() are kept. Each result is a digit 0..9.
            FallingHearts.d = (randomInt(10) + (FallingHearts.l.charAt(14) - 48)) % 10;
            FallingHearts.e = (randomInt(10) + (FallingHearts.l.charAt(12) - 48)) % 10;
            FallingHearts.f = (randomInt(10) + (FallingHearts.l.charAt(13) - 48)) % 10;
        }
        // Sets registered from the values now in place, which decides whether New Game leads to
        // level select or to registration.
        checkRegCode();
        
        regOption = FallingHearts.step1Taken;
        
        try {
          // A load failure is ignored and titleImage keeps its previous value.
          titleImage = Image.createImage("/t");
        }
        catch(Exception e) { }
        
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        sleepMs = 20;
        blinkCounter = 0;
        timer = 0;
        
        // With Step 1 already taken, the player resumes on the registration screen with Step 2
        // reachable.
        if (FallingHearts.step1Taken == 0) {
            screen = 0;
        } 
        else {
            regOption = FallingHearts.step1Taken;
            screen = 9;
        }
        
        menuIndex = 0;
        // Level select opens on Medium.
        levelIndex = 2;
        // Must run before any key arrives, because keyPressed() compares raw codes with the
        // soft-key fields.
        detectSoftKeys();
        initLayout();
        done = false;
    }
    
    /**
     * Measures the canvas and derives every size-dependent value: the offscreen buffer, the
     * centre, the block image and size, and where the board sits. Example for 176×208: the smaller
     * side, 176, picks 10-pixel blocks, so the board is 120×170 pixels. That gives boardX = 88 -
     * 60 = 28 and boardY = 208 - 170 = 38, so the board touches the bottom edge, and previewX =
     * 176 - 40 - 1 = 135. It also allocates a new, empty board.
     */
    final void initLayout() {
        // Drops the reference to the old buffer before the new one is allocated, so the old one is
        // already unreachable during that allocation.
        buffer = null;
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        centerX = width >> 1;
        centerY = height >> 1;
        bgX = 0;
        bgY = 0;
        infoY = height;
        scrollX = width;
        
        try {
            // Thresholds apply to the smaller side: under 130 pixels uses 7-pixel blocks, under
            // 200 uses 10, otherwise 13. blockSize is the drawing grid step, so the board measures
            // 12 by 17 of these blocks.
            if (Math.min(width, height) < 130) {
                blockImage = Image.createImage("/h0");
                blockSize = 7;
            }
            else if (Math.min(width, height) < 200) {
                blockImage = Image.createImage("/h1");
                blockSize = 10;
            } else {
                blockImage = Image.createImage("/h2");
                blockSize = 13;
            }
        } catch (IOException e) { }
        
        rows = 17;
        cols = 12;
        board = new int[cols * rows];
        // Centres the board horizontally; blockSize * cols >> 1 is half the board width because *
        // binds tighter than >>.
        boardX = centerX - (blockSize * cols >> 1);
        boardY = height - rows * blockSize;
        previewX = width - blockSize * 4 - 1;
        previewY = 1;
    }
    
    /**
     * Called by the system after repaint(); copies the offscreen frame to the screen with one
     * drawImage. The null check covers a paint before initLayout() has created the buffer.
     */
    protected final void paint(Graphics graphics) {
        if (buffer != null) {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    final void requestExit() {
        done = true;
    }
    
    /**
     * Shows this canvas and starts the game thread once; a second call while the thread runs
     * starts nothing new. Failures are swallowed, including the exception start() throws for a
     * thread that has already finished.
     */
    final void startLoop() {
        try {
            display.setCurrent(this);
            if (thread == null) {
                thread = new Thread(this);
            }
            if (!thread.isAlive()) {
                thread.start();
            }
        } catch (Exception e) { }
    }
    
    /**
     * Per-frame dispatcher called by run(): after the global left-soft-key check it calls the one
     * draw method for the current screen. Each draw method handles input and paints, so a screen
     * change made during a frame is drawn from the next frame on.
     */
    final void runScreen() {
        
        // The left soft key works on every screen. saveState() is called only while unregistered,
        // and quit() always.
        if (keyHeld && keyCode == -6) {
            if (registered == 0) {
                midlet.saveState();
            }
            midlet.quit();
        }
        if (screen == 0) {
            drawMenu();
            return;
        }
        if (screen == 1) {
            drawLevelSelect();
            return;
        }
        if (screen == 6) {
            drawInfo();
            return;
        }
        if (screen == 2) {
            drawGame();
            return;
        }
        if (screen == 8) {
            drawCongratulations();
            return;
        }
        if (screen == 4) {
            drawGameOver();
            return;
        }
        if (screen == 10) {
            drawDownload();
            return;
        }
        if (screen == 9) {
            drawRegisterScreen();
            return;
        }
        if (screen == 11) {
            drawRegStatus();
            return;
        }
        if (screen == 12) {
            drawCodeEntry();
            return;
        }
    }
    
    // Screen 4
    final void drawGameOver() {
        // Draws the text over whatever the buffer already holds, since nothing is cleared first.
        // After fire, or when timer reaches 300 frames (at least 6 seconds at 20 ms sleeps), the
        // title image is reloaded and box-filtered to full screen for the menu.
        drawOutlinedText(gameOverText, largeFont, 0, 0xFFFFFF, centerX, centerY - (largeFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
        if ((keyHeld && keyCode == 8) || timer++ == 300) {
            try {
                titleImage = Image.createImage("/t");
            } catch (Exception e) { }
                
            background = scaleImage(titleImage, width, height, 1);
            timer = 0;
            keyCode = 0;
            screen = 0;
        }
    }
    
    // Screen 8
    final void drawCongratulations() {
        // Centres the round background and draws the title near the top in red with a black
        // outline.
        bufferGraphics.drawImage(background, (width >> 1) - (background.getWidth() >> 1), (height >> 1) - (background.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(congratsText, largeFont, 0, 0xFF0000, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        // Returns to play after fire or 50 frames; startNewRound() raises targetLines again and
        // picks the background from the level already raised in drawGame().
        if ((keyHeld && keyCode == 8) || timer++ == 50) {
            timer = 0;
            keyCode = 0;
            startNewRound();
        }
    }
    
    // Screen 0
    final void drawMenu() {
        // Clears to black, draws the background and one label framed by << >> one small line above
        // infoY, showing the selected entry. Left and right cycle through the five entries, and
        // fire acts on the one shown.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(background, bgX, bgY, Graphics.TOP | Graphics.LEFT);
        if (menuIndex == 0) {
            drawOutlinedText("<< " + menuNewGame + " >>", smallFont, 0, 0x7FFFFF, centerX, infoY - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        } 
        else if (menuIndex == 1) {
                drawOutlinedText("<< " + menuInfo + " >>", smallFont, 0, 0x7FFFFF, centerX, infoY - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        } 
        else if (menuIndex == 2) {
            drawOutlinedText("<< " + registrationTitle + " >>", smallFont, 0, 0x7FFFFF, centerX, infoY - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        } 
        else if (menuIndex == 3) {
            drawOutlinedText("<< " + menuDownload + " >>", smallFont, 0, 0x7FFFFF, centerX, infoY - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        } 
        else if (menuIndex == 4) {
            drawOutlinedText("<< " + menuExit + " >>", smallFont, 0, 0x7FFFFF, centerX, infoY - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (keyHeld) {
            if (keyCode == 2) {
                keyCode = 0;
                // Adding 5 before % keeps the result non-negative: from 0 it gives (0 - 1 + 5) % 5
                // = 4, the Exit entry.
                menuIndex = (menuIndex - 1 + 5) % 5;
                return;
            }
            if (keyCode == 5) {
                keyCode = 0;
                menuIndex = (menuIndex + 1) % 5;
                return;
            }
            // New Game leads to level select only when registered; otherwise it leads to the
            // registration steps.
            if (keyCode == 8 && menuIndex == 0) {
                keyCode = 0;
                if (registered == 0) {
                    screen = 9;
                    return;
                }
                screen = 1;
                return;
            }
            if (keyCode == 8 && menuIndex == 1) {
              keyCode = 0;
              screen = 6;
              return;
            }
            if (keyCode == 8 && menuIndex == 2) {
                keyCode = 0;
                screen = 9;
                return;
            }
            if (keyCode == 8 && menuIndex == 3) {
                keyCode = 0;
                screen = 10;
                return;
            }
            if (keyCode == 8 && menuIndex == 4) {
                keyCode = 0;
                if (registered == 0) {
                    midlet.saveState();
                }
                midlet.quit();
            }
        }
    }
    
    // Screen 1
    final void drawLevelSelect() {
        // Resets level to 1 on every frame of this screen, so each game started here begins at
        // level 1 with its first background.
        level = 1;
        // Three entries, each the font height plus 2, centred vertically around centerY.
        int menuHeight = (smallFont.getHeight() + 2) * 3;
        int menuTop = centerY - (menuHeight >> 1);
        
        bufferGraphics.setColor(0x007F00);
        bufferGraphics.fillRect(0, 0, width, height);
        drawOutlinedText(levelSelectTitle, smallFont, 0, 0xFFFF00,centerX, menuTop - smallFont.getHeight() - 8, Graphics.HCENTER | Graphics.TOP);
        bufferGraphics.setColor(0xFFFFFF);
        
        // The selected level blinks.
        if (levelIndex == 1) {
            // The old value of blinkCounter is compared and the % 10 below keeps it in 0..9, so
            // the selected entry shows on 4 of every 10 frames (old values 6 to 9).
            if (blinkCounter++ > 5) {
                drawOutlinedText(levelEasy, smallFont, 0, 0xFFFFFF, centerX,menuTop + 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawOutlinedText(levelEasy, smallFont, 0, 0xFFFFFF, centerX,menuTop + 2, Graphics.HCENTER | Graphics.TOP);
        }
        
        if (levelIndex == 2) {
            if (blinkCounter++ > 5) {
                drawOutlinedText(levelMedium, smallFont, 0, 0xFFFFFF, centerX,menuTop + smallFont.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawOutlinedText(levelMedium, smallFont, 0, 0xFFFFFF, centerX,menuTop + smallFont.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
        }
        
        if (levelIndex == 3) {
            if (blinkCounter++ > 5) {
                drawOutlinedText(levelHard, smallFont, 0, 0xFFFFFF, centerX,menuTop + (smallFont.getHeight() + 2) * 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawOutlinedText(levelHard, smallFont, 0, 0xFFFFFF, centerX,menuTop + (smallFont.getHeight() + 2) * 2, Graphics.HCENTER | Graphics.TOP);
        }
        
        blinkCounter %= 10;
        
        if (keyHeld) {
            // Up and down move the selection and stop at Easy and Hard instead of wrapping.
            if (keyCode == 1 && levelIndex > 1) {
                keyCode = 0;
                levelIndex--;
                return;
            }
            if (keyCode == 6 && levelIndex < 3) {
                keyCode = 0;
                levelIndex++;
                return;
            }
            // Each level sets the round target and the gravity delay and then starts the round;
            // startNewRound() adds one to targetLines.
            if (keyCode == 8 && levelIndex == 1) {
                keyCode = 0;
                targetLines = 4;
                dropDelay = 6;
                startNewRound();
                return;
            }
            if (keyCode == 8 && levelIndex == 2) {
                targetLines = 6;
                keyCode = 0;
                dropDelay = 5;
                startNewRound();
                return;
            }
            if (keyCode == 8 && levelIndex == 3) {
                keyCode = 0;
                targetLines = 8;
                dropDelay = 4;
                startNewRound();
                return;
            }
            // The right soft key or '#' returns to the menu with a freshly loaded and scaled title
            // background.
            if (keyCode == -7) {
                keyCode = 0;
                screen = 0;
                try {
                    titleImage = Image.createImage("/t");
                } 
                catch (Exception e) { }
                background = scaleImage(titleImage, width, height, 1);
            }
        }
    }
    
    // Screen 2
    final void drawGame() {
        // One frame of play: apply the key to the falling piece, refresh the cells and bounds of
        // the current rotation, remove full rows and test for game over. It then draws the piece,
        // board and preview, applies gravity or the fast drop, and checks the round target. Input
        // is handled before the cells and bounds are copied, so a rotation counts in this frame's
        // collision test.
        if (keyHeld) {
            if (!landed) {
                if (keyCode == 2) {
                    keyCode = 0;
                    // leftOffsets gives the first filled column of the grid, so the piece moves
                    // left only while that column stays right of column 0.
                    if (curX + leftOffsets[pieceType][rotation] > 0) {
                        curX--;
                    }
                } 
                else if (keyCode == 5) {
                    keyCode = 0;
                    // Uses pieceRight from last frame's copy; for example, with cols 12,
                    // pieceRight 3 and curX 8, 8 + 3 = 11 <= 11, so curX becomes 9.
                    if (curX + pieceRight <= cols - 1) {
                        curX++;
                    }
                } 
                else if (keyCode == 1) {
                    keyCode = 0;
                    // Up rotates forward and down backward, both wrapping through 0..3; a rotation
                    // that would cross either wall is refused, not shifted.
                    int nextRot = (rotation + 1) % 4;
                    if (curX + leftOffsets[pieceType][nextRot] >= 0 && curX + rightOffsets[pieceType][nextRot] <= cols) {
                        rotation = nextRot;
                    }
                }
                else if (keyCode == 6) {
                    keyCode = 0;
                    int prevRot = (rotation + 4 - 1) % 4;
                    if (curX + leftOffsets[pieceType][prevRot] >= 0 && curX + rightOffsets[pieceType][prevRot] <= cols) {
                        rotation = prevRot;
                    }
                } 
                else if (keyCode == 8) {
                    keyCode = 0;
                    // Fire starts the fast drop, which lasts until this piece locks.
                    landed = true;
                }
            }
            // Back works even while the piece is dropping, because it sits outside the !landed
            // test.
            if (keyCode == -7) {
                keyCode = 0;
                screen = 0;
                try {
                    titleImage = Image.createImage("/t");
                } catch (Exception e) { }
                background = scaleImage(titleImage, width, height, 1);
            }
        }
        bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        int k;
        // Copies the 16 cells of the chosen rotation; collides() and lockPiece() read pieceCells,
        // so this must happen before the gravity step below.
        for (k = 0; k < 16; k++) {
            pieceCells[k] = pieceBase[16 * rotation + k];
        }
        
        pieceLeft = leftOffsets[pieceType][rotation];
        pieceRight = rightOffsets[pieceType][rotation];
        pieceTop = topOffsets[pieceType][rotation];
        pieceBottom = bottomOffsets[pieceType][rotation];
        
        // Scans rows top to bottom; a row with no empty cell is overwritten by moving every row
        // above it down by one, and linesCleared counts it. A lower row that is also full is
        // reached later in the same scan, so several rows can go in one frame.
        for (int row = 0; row < rows; row++) {
            int hasGap = 0;
            for (int col = 0; col < cols; col++) {
                if (board[row * cols + col] == 0) {
                    hasGap = 1;
                }
            }
            if (hasGap == 0) {
                for (int rr = row - 1; rr >= 0; rr--) {
                    for (int cc = 0; cc < cols; cc++) {
                        board[(rr + 1) * cols + cc] = board[rr * cols + cc];
                    }
                }
                linesCleared++;
            }
        }
        
        // Game over once a block reaches the third row of the field.
        for (int col = 0; col < cols; col++) {
            if (board[col + cols * 2] != 0) {
                screen = 4;
            }
        }
        
        int i;
        int j;
        
        // The falling piece is drawn at pieceX and pieceY, the position last found free, not at
        // curX.
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                if (pieceCells[i * 4 + j] != 0) {
                    bufferGraphics.drawImage(blockImage, boardX + (pieceX + j) * blockSize, boardY + (pieceY + i) * blockSize, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int row = 0; row < rows; row++) {
            int py = boardY + row * blockSize;
            for (int col = 0; col < cols; col++) {
                if (board[row * cols + col] != 0) {
                    int px = boardX + col * blockSize;
                    bufferGraphics.drawImage(blockImage, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Preview of rotation 0 of the next piece, at the top right.
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                if (nextCells[i * 4 + j] != 0) {
                    bufferGraphics.drawImage(blockImage, previewX + j * blockSize, previewY + (i - 1) * blockSize, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Fast drop: up to three rows per frame. When the next row collides, the piece locks where
        // it is, a new one spawns and the frame returns early, so the remaining-lines text and the
        // round check wait for the next frame.
        if (landed) {
            for (k = 0; k < 3; k++) {
                nextY = pieceY + 1;
                if (collides(curX, nextY)) {
                    lockPiece(pieceX, pieceY);
                    spawnPiece();
                    return;
                }
                pieceY = nextY;
                pieceX = curX;
            }
        } 
        else if (dropCounter++ >= dropDelay) {
            dropCounter = 0;
            nextY = pieceY + 1;
            if (collides(curX, nextY)) {
                lockPiece(pieceX, pieceY);
                spawnPiece();
            } 
            else {
                pieceY = nextY;
                pieceX = curX;
            }
        }
        
        // Lines still needed: targetLines - linesCleared, for example 7 - 3 = 4.
        drawOutlinedText("" + (targetLines - linesCleared), largeFont, 0, 0xFF0000, 2, 1, Graphics.TOP | Graphics.LEFT);
        // Reaching the target raises the level, which picks the next background, and shows the
        // congratulations screen.
        if (linesCleared >= targetLines) {
            level++;
            screen = 8;
        }
    }
    
    /**
     * Starts a round: raises targetLines by one, empties the board, and draws a random next piece
     * so that spawnPiece() has one to promote. It then spawns the first piece, resets linesCleared
     * and switches to the game screen. The background is "/b" plus level % 4, with 0 mapped to 4,
     * so levels 1 to 4 use b1 to b4 and level 5 uses b1 again. scaleImageBlur() darkens the board
     * area of it and needs the layout from initLayout().
     */
    final void startNewRound() {
        targetLines++;
        int i;
        for (i = 0; i < cols * rows; i++) {
            board[i] = 0;
        }
        // The remainder of nextInt() % 7 lies between -6 and 6, so Math.abs gives a type from 0 to
        // 6.
        nextType = Math.abs(random.nextInt() % 7);
        switch(nextType) {
        case 0:
            nextCells = pieceShape0;
            break;
        case 1:
            nextCells = pieceShape1;
            break;
        case 2:
            nextCells = pieceShape2;
            break;
        case 3:
            nextCells = pieceShape3;
            break;
        case 4:
            nextCells = pieceShape4;
            break;
        case 5:
            nextCells = pieceShape5;
            break;
        case 6:
            nextCells = pieceShape6;
            break;
        }
        spawnPiece();
        linesCleared = 0;
        screen = 2;
        
        int bgIndex;
        if ((bgIndex = level % 4) == 0) {
            bgIndex = 4;
        }
        try {
            titleImage = Image.createImage("/b" + bgIndex);
        } catch (Exception e) { }
        background = scaleImageBlur(titleImage, width, height);
    }
    
    /**
     * Tests whether the current piece's cells would overlap the board at column dx and row dy,
     * using pieceCells and this frame's bounds. Only the bounding rows and columns of the grid are
     * scanned.
     */
    final boolean collides(int dx, int dy) {
        // A dy of rows - pieceBottom + 1 counts as a hit without reading the board. Example: with
        // rows 17 and pieceBottom 3, moving to row 15 is refused, so the piece stays at row 14,
        // where its grid row 2 lands in board row 16, the last one.
        if (dy == rows - pieceBottom + 1) {
            return true;
        }
        for (int row = pieceTop; row < pieceBottom; row++) {
            for (int col = pieceLeft; col < pieceRight; col++) {
                if ((board[(dy + row) * cols + (dx + col)] != 0) && (pieceCells[row * 4 + col] != 0)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Writes the piece's cells into the board at column dx, row dy, within the same bounds
     * collides() uses. Only empty board cells are written, so an occupied cell keeps its value,
     * and an empty piece cell writes 0 into an empty board cell, which leaves it empty.
     */
    final void lockPiece(int dx, int dy) {
        for (int row = pieceTop; row < pieceBottom; row++) {
            for (int col = pieceLeft; col < pieceRight; col++) {
                if (board[(dy + row) * cols + (dx + col)] == 0) {
                    board[(dy + row) * cols + (dx + col)] = pieceCells[row * 4 + col];
                }
            }
        }
    }
    
    /**
     * Promotes the waiting next piece to the falling piece and draws a new next one. The piece
     * starts at column (12 >> 1) - 1 = 5, row 0, rotation 0, with the fast drop cleared. pieceBase
     * points at the chosen shape array, which is only read, and pieceCells gets its rotation 0
     * cells at once.
     */
    final void spawnPiece() {
        curX = pieceX = (cols >> 1) - 1;
        pieceY = 0;
        nextY = 0;
        landed = false;
        rotation = 0;
        pieceType = nextType;
        pieceBase = nextCells;
        for (int k = 0; k < 16; k++) {
            pieceCells[k] = pieceBase[k];
        }
        nextType = Math.abs(random.nextInt() % 7);
        switch(nextType) {
        case 0:
            nextCells = pieceShape0;
            break;
        case 1:
            nextCells = pieceShape1;
            break;
        case 2:
            nextCells = pieceShape2;
            break;
        case 3:
            nextCells = pieceShape3;
            break;
        case 4:
            nextCells = pieceShape4;
            break;
        case 5:
            nextCells = pieceShape5;
            break;
        case 6:
            nextCells = pieceShape6;
            break;
        }
    }
    
    /**
     * Info screen with the site address and the scrolling help text.
     */
    // Screen 6
    final void drawInfo() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(background, bgX, bgY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0xFFFFFF);
        // A white frame, then a blue box one pixel inside it, both sized from the host text width
        // and placed below the help text band.
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteHost) >> 1) - 2,
                centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 3,
                smallFont.stringWidth(siteHost) + 3, smallFont.getHeight() + 3);
        bufferGraphics.setColor(0x0000FF);
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteHost) >> 1) - 1,
                centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 2,
                smallFont.stringWidth(siteHost) + 1, smallFont.getHeight() + 1);
        bufferGraphics.setColor(0xFFFF00);
        bufferGraphics.drawString(siteHost, centerX, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
        
        // Scroll the help text from right to left and wrap around.
        scrollX -= 2;
        // Example: if the measured width of "xx" plus the text is 900 pixels, the text restarts
        // once scrollX is below -900, after (width + 900) / 2 frames.
        if (scrollX < -largeFont.stringWidth("xx" + helpText)) {
            scrollX = width;
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, centerY - (largeFont.getHeight() >> 1) - 2, width, largeFont.getHeight() + 2);
        bufferGraphics.setFont(largeFont);
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.drawString(helpText, scrollX, centerY - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setFont(smallFont);
        // && binds tighter than ||, so only fire needs keyHeld; any arrow code, from a press or a
        // release, leaves the screen. scrollX is reset so the next visit starts at the right edge.
        if (keyHeld && keyCode == 8 || keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) {
            scrollX = width;
            keyCode = 0;
            screen = 0;
        }
    }
    
    // Screen 9
    final void drawRegisterScreen() {
       // Up and down choose Step 1 or Step 2 within the range of regOption. Step 1 marks itself
       // taken, draws new values with rerollCode(), saves, builds a URL and opens it, and opening
       // it ends the application. Step 2 checks the entered digits and goes to the status screen
       // when they match, otherwise to digit entry.
       int step1Color = 0;
       int step2Color = 0;
        if (keyHeld) {
            if (keyCode == 1) {
                keyCode = 0;
                if (regOption > 0) {
                    regOption--;
                }
            }
            else if (keyCode == 6) {
                keyCode = 0;
                // regOption ranges 0..FallingHearts.step1Taken. Step 2 can be selected only while
                // step1Taken is non-zero, and choosing Step 1 sets it to 1.
                if (regOption < FallingHearts.step1Taken) {
                    regOption++;
                }
            }
        }
        // Gradient background shared by the registration, code-entry, status and download screens:
        // row r gets gray min(r, 255) and blue min(200 + r / 4, 255), so row 100 is (100, 100,
        // 225). Each fillRect is r pixels tall, but later iterations paint over its lower part, so
        // row r keeps its own colour. Row 0's fill has height 0, which is why the one-pixel black
        // line is drawn first.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for (int row = 0; row < height; row++) {
            int gray = row;
            if (row > 255) {
                gray = 255;
            }
            int blue = 200 + (row >> 2);
            if (blue > 255) {
                blue = 255;
            }
            bufferGraphics.setColor(gray, gray, blue);
            bufferGraphics.fillRect(0, row, width, row);
        }
        int lineHeight = smallFont.getHeight() + 2;
        int labelX = smallFont.stringWidth(cursorText) + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorTitle, labelX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        int y = 30;
        drawOutlinedText(freeCodePrompt1, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(freeCodePrompt2, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(freeCodePrompt3, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(freeCodePrompt4, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        // A blank line separates the prompt from the two steps.
        y += lineHeight * 2;
        if (regOption == 0) {
            step1Color = colorSelected;
            blinkCount++;
            if (blinkCount % 2 == 0) {
                drawOutlinedText(cursorText, smallFont, 0, step1Color, 1, y, Graphics.TOP | Graphics.LEFT);
            }
            if (keyHeld && keyCode == 8) {
                keyCode = 0;
                // Set before rerollCode() and saveState(), so the save happens with Step 1 marked
                // as taken.
                FallingHearts.step1Taken = 1;
                rerollCode();
                midlet.saveState();
                StringBuffer url = new StringBuffer("http://" 
                                                  + siteHost 
                                                  + "/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=APP_ID&ref=" 
                                                  + FallingHearts.referrer
                                                  + "&rc=" 
                                                  + FallingHearts.registrationCount);
                // Overwrite the imei and try placeholder digits.
                for (int a = 0; a < 15; a++) {
                    url.setCharAt(49 + a, FallingHearts.l.charAt(a));
                }
                // The try digits mix random filler with e at index 70, f at 73 and d at 75; + 48
                // turns each value 0..9 into its digit character.
                url.setCharAt(69, (char)(randomInt(10) + 48));
                url.setCharAt(70, (char)(FallingHearts.e + 48));
                url.setCharAt(71, (char)(randomInt(10) + 48));
                url.setCharAt(72, (char)(randomInt(10) + 48));
                url.setCharAt(73, (char)(FallingHearts.f + 48));
                url.setCharAt(74, (char)(randomInt(10) + 48));
                url.setCharAt(75, (char)(FallingHearts.d + 48));
                url.setCharAt(76, (char)(randomInt(10) + 48));
                // openUrl() calls exitApp(), which destroys the MIDlet.
                openUrl(url.toString());
            }
        } 
        else {
            step1Color = colorNormal;
        }
        drawOutlinedText(step1Text, smallFont, 0, step1Color, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (regOption == 1) {
            step2Color = colorSelected;
            blinkCount++;
            if (blinkCount % 2 == 0) {
                drawOutlinedText(cursorText, smallFont, 0, step2Color, 1, y, Graphics.TOP | Graphics.LEFT);
            }
            if (keyHeld && keyCode == 8) {
                keyCode = 0;
                // Rechecks against the current values, which rerollCode() in Step 1 may have
                // changed.
                checkRegCode();
                if (registered == 1) {
                    screen = 11;
                } 
                else {
                    screen = 12;
                }
            }
        } 
        else {
            step2Color = colorNormal;
        }
        drawOutlinedText(step2Text, smallFont, 0, step2Color, labelX, y, Graphics.TOP | Graphics.LEFT);
        drawBackButton();
        if (keyHeld && keyCode == -7) {
            keyCode = 0;
            screen = 0;
        }
    }
    
    /**
     * Draws the Back label at the bottom right: a black rectangle, a white one inset by a pixel,
     * and black text, all sized from the text width and the font height minus 2.
     */
    final void drawBackButton() {
        int textHeight = smallFont.getHeight() - 2;
        int textWidth = smallFont.stringWidth(backText);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(width - textWidth - 3, height - textHeight - 3, textWidth + 3, textHeight + 3);
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(width - textWidth - 2, height - textHeight - 2, textWidth + 1, textHeight + 1);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(backText, width - textWidth - 1, height - textHeight - 1, Graphics.TOP | Graphics.LEFT);
    }
    
    // Screen 12
    final void drawCodeEntry() {
        // Entry of the three digits g, h and i, plus an OK button. Left and right move codeCursor
        // over 0..3, and a digit key stores its value at the cursor and advances it, so typing
        // three digits lands on OK. Fire on OK saves, rechecks and shows the status screen, while
        // Back returns to the menu; both reset the cursor to 0.
        if (keyHeld) {
            if (keyCode == 2) {
               keyCode = 0;
               if (codeCursor > 0) {
                   codeCursor--;
               }
            } 
            else if (keyCode == 5) {
                keyCode = 0;
                if (codeCursor < 3) {
                    codeCursor++;
                }
            } 
            else if (keyCode >= 40000 && keyCode <= 40009) {
                switch (codeCursor) {
                case 0:
                    FallingHearts.g = keyCode - 40000;
                    codeCursor++;
                    break;
                case 1:
                    FallingHearts.h = keyCode - 40000;
                    codeCursor++;
                    break;
                case 2:
                    FallingHearts.i = keyCode - 40000;
                    codeCursor++;
                    break;
                }
                keyCode = 0;
            }
        }
        
        int color = 0;
        int thirdColor = 0;
        int secondColor = 0;
        
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for (int row = 0; row < height; row++) {
            int gray = row;
            if (row > 255) {
                gray = 255;
            }
            int blue = 200 + (row >> 2);
            if (blue > 255) {
                blue = 255;
            }
            bufferGraphics.setColor(gray, gray, blue);
            bufferGraphics.fillRect(0, row, width, row);
        }
        int lineHeight = smallFont.getHeight() + 2;
        int labelX = smallFont.stringWidth(cursorText) + 4;
        int xWidth = smallFont.stringWidth("X") + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorTitle, labelX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        int y = 30;
        drawOutlinedText(insertCodeText, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (codeCursor == 0) {
            color = colorSelected;
            if (keyHeld) {
                // Up lowers the digit with wrap, so from 0 it gives (0 - 1 + 10) % 10 = 9. Fire or
                // down raises it, so from 9 it gives (9 + 1) % 10 = 0.
                if (keyCode != 8 && keyCode != 6) {
                    if (keyHeld && keyCode == 1) {
                        keyCode = 0;
                        FallingHearts.g = (FallingHearts.g - 1 + 10) % 10;
                    }
                }
                else {
                    keyCode = 0;
                    FallingHearts.g = (FallingHearts.g + 1) % 10;
                }
            }
        } 
        else {
            color = colorNormal;
        }
        // (char) (digit + 48) shows the value 0..9 as its character.
        drawOutlinedText("" + (char) (FallingHearts.g + 48), smallFont, 0, color, labelX, y, Graphics.TOP | Graphics.LEFT);
        labelX += xWidth;
        if (codeCursor == 1) {
            secondColor = colorSelected;
            if (keyHeld) {
                if (keyCode != 8 && keyCode != 6) {
                    if (keyCode == 1) {
                        keyCode = 0;
                        FallingHearts.h = (FallingHearts.h - 1 + 10) % 10;
                    }
                }
                else {
                    keyCode = 0;
                    FallingHearts.h = (FallingHearts.h + 1) % 10;
                }
            }
        } 
        else {
            secondColor = colorNormal;
        }
        
        drawOutlinedText("" + (char) (FallingHearts.h + 48), smallFont, 0, secondColor, labelX, y, Graphics.TOP | Graphics.LEFT);
        labelX += xWidth;
        if (codeCursor == 2) {
            thirdColor = colorSelected;
            if (keyHeld) {
                if (keyCode != 8 && keyCode != 6) {
                    if (keyCode == 1) {
                        keyCode = 0;
                        FallingHearts.i = (FallingHearts.i - 1 + 10) % 10;
                    }
                }
                else {
                    keyCode = 0;
                    FallingHearts.i = (FallingHearts.i + 1) % 10;
                }
            }
        } 
        else {
            thirdColor = colorNormal;
        }
        drawOutlinedText("" + (char) (FallingHearts.i + 48), smallFont, 0, thirdColor, labelX, y, Graphics.TOP | Graphics.LEFT);
        // OK sits four digit widths to the right of the third digit.
        labelX += xWidth * 4;
        if (codeCursor == 3) {
            color = colorSelected;
            // Saves first, then sets registered from the entered digits, so the status screen
            // shows the result of this entry.
            if (keyCode == 8) {
                keyCode = 0;
                midlet.saveState();
                checkRegCode();
                screen = 11;
                codeCursor = 0;
            }
        } 
        else {
            color = colorButton;
        }
        drawOutlinedText(okText, smallFont, 0, color, labelX, y, Graphics.TOP | Graphics.LEFT);
        drawBackButton();
        if (keyHeld && keyCode == -7) {
            keyCode = 0;
            screen = 0;
            codeCursor = 0;
        }
    }
    
    // Screen 11
    final void drawRegStatus() {
        // Shows Registered, or Unregistered with a prompt to register again, plus a Back line;
        // fire resets the registration values and saves.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for (int row = 0; row < height; row++) {
            int gray = row;
            if (row > 255) {
                gray = 255;
            }
            int blue = 200 + (row >> 2);
            if (blue > 255) {
                blue = 255;
            }
            bufferGraphics.setColor(gray, gray, blue);
            bufferGraphics.fillRect(0, row, width, row);
        }
        
        int lineHeight = smallFont.getHeight() + 2;
        int labelX = smallFont.stringWidth(cursorText) + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorTitle, labelX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        int y = 30;
        drawOutlinedText(statusLabel, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (registered == 0) {
            drawOutlinedText(unregisteredText, smallFont, 0, colorWarning, labelX, y, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(registerAgainText, smallFont, 0, colorWarning, labelX, y + lineHeight, Graphics.TOP | Graphics.LEFT);
        } 
        else {
            drawOutlinedText(registeredText, smallFont, 0, colorSelected, labelX, y, Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(backText, smallFont, 0, colorSelected, labelX, y + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
        // Leaving resets the entered digits and step1Taken, and gives d, e and f new values.
        // registrationCount grows by one only after a successful registration.
        if (keyHeld && keyCode == 8) {
            FallingHearts.g = 0;
            FallingHearts.h = 0;
            FallingHearts.i = 0;
            rerollCode();
            keyCode = 0;
            screen = 0;
            FallingHearts.step1Taken = 0;
            regOption = 0;
            if (registered == 1) {
               FallingHearts.registrationCount++;
            }
            midlet.saveState();
        }
    }
    
    // Screen 10
    final void drawDownload() {
        // Up and down choose Yes or No. Yes opens the site with the referrer and registration
        // count in the query, which ends the application through openUrl(). No or Back returns to
        // the menu with the choice reset to Yes.
        int yesColor = 0;
        int noColor = 0;
        
        if (keyHeld) {
            if (keyCode == 1) {
                keyCode = 0;
                if (downloadChoice > 0) {
                    downloadChoice--;
                }
            } 
            else if (keyCode == 6) {
                keyCode = 0;
                if (downloadChoice < 1) {
                    downloadChoice++;
                }
            }
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for (int row = 0; row < height; row++) {
            int gray = row;
            if (row > 255) {
                gray = 255;
            }
            int blue = 200 + (row >> 2);
            if (blue > 255) {
                blue = 255;
            }
            bufferGraphics.setColor(gray, gray, blue);
            bufferGraphics.fillRect(0, row, width, row);
        }
        int lineHeight = smallFont.getHeight() + 2;
        int labelX = smallFont.stringWidth(cursorText) + 4;
        drawOutlinedText(menuDownload, smallFont, 0, colorTitle, labelX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        int y = 30;
        drawOutlinedText(connectPrompt1, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(connectPrompt2, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(connectPrompt3, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        drawOutlinedText(connectPrompt4, smallFont, 0, colorText, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (downloadChoice == 0) {
            yesColor = colorSelected;
            blinkCount++;
            if (blinkCount % 2 == 0) {
                drawOutlinedText(cursorText, smallFont, 0, yesColor, 1, y, Graphics.TOP | Graphics.LEFT);
            }
            if (keyHeld && keyCode == 8) {
                keyCode = 0;
                openUrl("http://" 
                        + siteHost + "/wap.php?id=APP_ID&ref=" 
                        + FallingHearts.referrer +
                        "&rc=" 
                        + FallingHearts.registrationCount);
            }
        } 
        else {
            yesColor = colorNormal;
        }
        drawOutlinedText(yesText, smallFont, 0, yesColor, labelX, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (downloadChoice == 1) {
            noColor = colorSelected;
            blinkCount++;
            if (blinkCount % 2 == 0) {
                drawOutlinedText(cursorText, smallFont, 0, noColor, 1, y, Graphics.TOP | Graphics.LEFT);
            }
            if (keyHeld && keyCode == 8) {
                keyCode = 0;
                screen = 0;
                downloadChoice = 0;
            }
        } 
        else {
            noColor = colorNormal;
        }
        drawOutlinedText(noText, smallFont, 0, noColor, labelX, y, Graphics.TOP | Graphics.LEFT);
        drawBackButton();
        if (keyHeld && keyCode == -7) {
            keyCode = 0;
            screen = 0;
            downloadChoice = 0;
        }
    }
    
    /**
     * Computes three expected digits, each a stored value plus one digit of FallingHearts.l,
     * modulo 10, and sets registered to 1 only if g, h and i all match. Adding the character and
     * then subtracting 48 is the same as adding its digit: with d = 7 and l.charAt(11) = '5', (7 +
     * 53 - 48) % 10 = 2, so g must be 2. Positions 11, 10 and 9 are read here.
     */
    final void checkRegCode() {
        int expected1 = (FallingHearts.d + FallingHearts.l.charAt(11) - 48) % 10;
        int expected2 = (FallingHearts.e + FallingHearts.l.charAt(10) - 48) % 10;
        int expected3 = (FallingHearts.f + FallingHearts.l.charAt(9) - 48) % 10;
        if (FallingHearts.g == expected1 && FallingHearts.h == expected2 && FallingHearts.i == expected3) {
            registered = 1;
        } 
        else {
            registered = 0;
        }
    }
    
    /**
     * Gives d, e and f new digits 0..9, each a random digit plus the digit at position 14, 12 or
     * 13 of FallingHearts.l, modulo 10. The expected digits in checkRegCode() depend on these
     * values.
     */
    final void rerollCode() {
        FallingHearts.d = (randomInt(10) + (FallingHearts.l.charAt(14) - 48)) % 10;
        FallingHearts.e = (randomInt(10) + (FallingHearts.l.charAt(12) - 48)) % 10;
        FallingHearts.f = (randomInt(10) + (FallingHearts.l.charAt(13) - 48)) % 10;
    }
    
    /**
     * Finds the raw key codes of the left and right soft keys. A platform name starting with "No"
     * or "So" uses -6 and -7. Otherwise it probes for two vendor-specific classes, each with its
     * own fixed codes. Failing both, it asks getKeyName() for names that contain "SOFT", first for
     * 21 and -6 and then for every code from -127 to 126, taking a name with "1" as left and "2"
     * as right. During that sweep, a getKeyName() exception sets both to -6 and -7, so the last
     * match or exception in the sweep decides each value.
     */
    final void detectSoftKeys() {
        String platform = System.getProperty("microedition.platform");
        if (((platform.charAt(0) == 'N') && (platform.charAt(1) == 'o')) || 
             ((platform.charAt(0) == 'S') && (platform.charAt(1) == 'o'))) {
            softKeyLeft = -6;
            softKeyRight = -7;
            return;
        }
        softKeyLeft = 0;
        softKeyRight = 0;
        
        try {
            Class.forName("com.siemens.mp.lcdui.Image");
            softKeyLeft = -1;
            softKeyRight = -4;
        } 
        catch (ClassNotFoundException noSiemens) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // -21 counts as the left soft key only if its name mentions SOFT; otherwise the
                // positive codes 21 and 22 are used.
                if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    softKeyLeft = -21;
                    softKeyRight = -22;
                } 
                else {
                    softKeyLeft = 21;
                    softKeyRight = 22;
                }
            } 
            catch (ClassNotFoundException noMotorola) {
                try {
                    if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        softKeyLeft = 21;
                        softKeyRight = 22;
                    }
                    if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        softKeyLeft = -6;
                        softKeyRight = -7;
                    }
                } 
                catch (Exception e) {  }
                
                for (int codeToTest = -127; codeToTest < 127; codeToTest++) {
                    try {
                        if (getKeyName(codeToTest).toUpperCase().indexOf("SOFT") >= 0) {
                            if (getKeyName(codeToTest).indexOf("1") >= 0) {
                                softKeyLeft = codeToTest;
                            }
                            if (getKeyName(codeToTest).indexOf("2") >= 0) {
                                softKeyRight = codeToTest;
                            }
                        }
                    } 
                    catch (Exception e) {
                        softKeyLeft = -6;
                        softKeyRight = -7;
                    }
                }
            }
        }
    }
    
    /**
     * Returns a value from 0 to exclusiveBound - 1: the remainder of nextInt() lies between
     * -(bound - 1) and bound - 1, and Math.abs folds it. Example: -37 % 10 = -7, which gives 7.
     */
    final int randomInt(int exclusiveBound) {
        return Math.abs(random.nextInt() % exclusiveBound);
    }
    
    /**
     * Hands the URL to platformRequest() and ends the application with exitApp(). On platforms
     * whose name starts with "No" it exits first and makes the request after; elsewhere it makes
     * the request first. A ConnectionNotFoundException is printed and the exit still happens.
     */
    final void openUrl(String url){
        String platform = System.getProperty("microedition.platform");
        if ((platform.charAt(0) == 'N') && (platform.charAt(1) == 'o')){
           exitApp();
           try {
              midlet.platformRequest(url);
           } 
           catch (ConnectionNotFoundException e) {
               e.printStackTrace();
           }
        }
        else {
           try {
              midlet.platformRequest(url);
           } 
           catch (ConnectionNotFoundException e) {
               e.printStackTrace();
           }
           exitApp();
        }
   }
    
    /**
     * Clears the current displayable, then calls destroyApp(false) and notifyDestroyed() on the
     * MIDlet, in that order.
     */
    private final void exitApp() {
        display.setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    /**
     * Draws the text at the eight surrounding 1-pixel offsets in outlineColor, then once in
     * fillColor on top. The graphics font and colour stay changed afterwards.
     */
    final void drawOutlinedText(String text, Font font, int outlineColor, int fillColor, int x, int y, int anchor) {
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(outlineColor);
        bufferGraphics.drawString(text, x - 1, y - 1, anchor);
        bufferGraphics.drawString(text, x - 1, y, anchor);
        bufferGraphics.drawString(text, x - 1, y + 1, anchor);
        bufferGraphics.drawString(text, x, y - 1, anchor);
        bufferGraphics.drawString(text, x, y + 1, anchor);
        bufferGraphics.drawString(text, x + 1, y - 1, anchor);
        bufferGraphics.drawString(text, x + 1, y, anchor);
        bufferGraphics.drawString(text, x + 1, y + 1, anchor);
        bufferGraphics.setColor(fillColor);
        bufferGraphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Body of the game thread. It shows ten white frames of sleepMs each as a splash, rebuilds the
     * layout for the current canvas size and box-filters the title image. Each loop frame asks for
     * a collection when free memory is under 5000 bytes, runs one screen, and calls repaint() and
     * serviceRepaints() so the frame is shown before the sleep. The loop ends only once done is
     * set.
     */
    public final void run() {
        // Short white splash before the layout is rebuilt.
        for (int i = 0; i < 10; i++) {
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.fillRect(0, 0, width, height);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) { }
        }
        initLayout();
        background = scaleImage(titleImage, width, height, 1);
        while (!done) {
            Runtime runtime = Runtime.getRuntime();
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }
            
            runScreen();
            repaint();
            serviceRepaints();
            
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) { }
            
        }
    }
    
    /**
     * Turns a released key into the internal codes with keyHeld false. Game actions are mapped
     * first and number keys may then override them: digits become 40000 to 40009 on the code-entry
     * screen, and elsewhere 2, 4, 6, 8 and 5 become up, left, right, down and fire. Most screens
     * act only while keyHeld is true, so a release mostly updates keyCode without triggering
     * anything.
     */
    public final void keyReleased(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.UP:
            this.keyCode = 1;
            keyHeld = false;
            break;
        case Canvas.LEFT:
            this.keyCode = 2;
            keyHeld = false;
            break;
        case Canvas.RIGHT:
            this.keyCode = 5;
            keyHeld = false;
            break;
        case Canvas.DOWN:
            this.keyCode = 6;
            keyHeld = false;
            break;
        case Canvas.FIRE:
            this.keyCode = 8;
            keyHeld = false;
            break;
        }
        // On the code-entry screen the digit keys '0'..'9' become 40000..40009 instead of
        // moving the cursor. Elsewhere '2', '4', '6', '8' and '5' act as up, left, right, down and
        // fire.
        if (screen == 12) {
            if (keyCode == Canvas.KEY_NUM0) {
                this.keyCode = 40000;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                this.keyCode = 40001;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                this.keyCode = 40002;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM3) {
                this.keyCode = 40003;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyCode = 40004;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                this.keyCode = 40005;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                this.keyCode = 40006;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM7) {
                this.keyCode = 40007;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                this.keyCode = 40008;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM9) {
                this.keyCode = 40009;
                keyHeld = false;
                return;
            }
        }
        else {
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyCode = 2;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                this.keyCode = 5;
                keyHeld = false;
                return;
            }
            if (keyCode  == Canvas.KEY_NUM2) {
                this.keyCode = 1;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                this.keyCode = 6;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                this.keyCode = 8;
                keyHeld = false;
                return;
            }
        }
    }
    
    /**
     * Same mapping as keyReleased() for auto-repeat, but directions set keyHeld true, so holding a
     * direction repeats its action on each repeat event. Fire and digits set keyHeld false, so
     * holding them does not repeat.
     */
    public final void keyRepeated(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.UP:
          this.keyCode = 1;
          keyHeld = true;
          break;
        case Canvas.LEFT:
          this.keyCode = 2;
          keyHeld = true;
          break;
        case Canvas.RIGHT:
          this.keyCode = 5;
          keyHeld = true;
          break;
        case Canvas.DOWN:
          this.keyCode = 6;
          keyHeld = true;
          break;
        case Canvas.FIRE:
          this.keyCode = 8;
          keyHeld = false;
        }
        if (screen == 12) {
            if (keyCode == Canvas.KEY_NUM0) {
                this.keyCode = 40000;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                this.keyCode = 40001;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                this.keyCode = 40002;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM3) {
               this.keyCode = 40003;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
               this.keyCode = 40004;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
               this.keyCode = 40005;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
               this.keyCode = 40006;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM7) {
               this.keyCode = 40007;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
               this.keyCode = 40008;
               keyHeld = false;
               return;
            }
            if (keyCode == Canvas.KEY_NUM9) {
               this.keyCode = 40009;
               keyHeld = false;
               return;
            }
        }
        else {
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyCode = 2;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                this.keyCode = 5;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                this.keyCode = 1;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                this.keyCode = 6;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                this.keyCode = 8;
                keyHeld = false;
                return;
            }
        }
    }
    
    /**
     * Turns a press into the internal codes with keyHeld true: game action first, then number
     * keys, then soft keys, each later step overriding the earlier. Only presses produce -6 and
     * -7.
     */
    public final void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.UP:
            this.keyCode = 1;
            keyHeld = true;
            break;
        case Canvas.LEFT:
            this.keyCode = 2;
            keyHeld = true;
            break;
        case Canvas.RIGHT:
            this.keyCode = 5;
            keyHeld = true;
            break;
        case Canvas.DOWN:
            this.keyCode = 6;
            keyHeld = true;
            break;
        case Canvas.FIRE:
            this.keyCode = 8;
            keyHeld = true;
            break;
        }
        if (screen == 12) {
            if (keyCode == Canvas.KEY_NUM0) {
                this.keyCode = 40000;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM1) {
                this.keyCode = 40001;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM2) {
                this.keyCode = 40002;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM3) {
                this.keyCode = 40003;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM4) {
                this.keyCode = 40004;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM5) {
                this.keyCode = 40005;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM6) {
                this.keyCode = 40006;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM7) {
                this.keyCode = 40007;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM8) {
                this.keyCode = 40008;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM9) {
                this.keyCode = 40009;
                keyHeld = true;
            }
        }
        else {
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyCode = 2;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM6) {
                this.keyCode = 5;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM2) {
                this.keyCode = 1;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM8) {
                this.keyCode = 6;
                keyHeld = true;
            }
            else if (keyCode == Canvas.KEY_NUM5) {
                this.keyCode = 8;
                keyHeld = true;
            }
        }
        // Checked last so the soft keys override any game action mapping. '#' behaves like
        // the right soft key.
        if (keyCode == softKeyRight || keyCode == Canvas.KEY_POUND) {
            this.keyCode = -7;
            keyHeld = true;
        }
        if (keyCode == softKeyLeft) {
            this.keyCode = -6;
            keyHeld = true;
        }
    }
    
    /**
     * Returns a new RGB image of the target size made from src, or null if anything throws, for
     * example on a null src. Steps are 13-bit fixed point: scaling 176 source pixels to 240 gives
     * xStep = (176 << 13) / 240 = 6007, so target x 10 reads source x 60070 >> 13 = 7. Mode 1 runs
     * two passes: a horizontal one per source row into byte channels of targetWidth ×
     * sourceHeight, then a vertical one per target column. Each pass averages from a pixel's start
     * to the next one's start inclusive, clamped to the last source index. Output pixels carry no
     * alpha bits.
     */
    final Image scaleImage(Image src, int targetWidth, int targetHeight, int mode) {
        // mode 0: nearest neighbour, fast.  
        // mode 1: box filter averaging, slower.
        try {
            int sourceWidth = src.getWidth();
            int sourceHeight = src.getHeight();
            int[] sourceRow = new int[sourceWidth];
            int[] targetPixels = new int[targetWidth * targetHeight];
            int xStep = (sourceWidth << 13) / targetWidth;
            int yStep = (sourceHeight << 13) / targetHeight;
            if (mode == 0) {
                int out = 0;
                for (int dy = 0; dy < targetHeight; dy++) {
                    // Nearest neighbour reads one source row per target row, chosen by dy * yStep
                    // >> 13.
                    src.getRGB(sourceRow, 0, sourceWidth, 0, dy * yStep >> 13, sourceWidth, 1);
                    for (int dx = 0; dx < targetWidth; dx++) {
                        targetPixels[out++] = sourceRow[dx * xStep >> 13];
                    }
                }
            } 
            else {
                byte[] redBuf = new byte[targetWidth * sourceHeight];
                byte[] greenBuf = new byte[redBuf.length];
                byte[] blueBuf = new byte[redBuf.length];
                int out = 0;
                for (int sy = 0; sy < sourceHeight; sy++) {
                    src.getRGB(sourceRow, 0, sourceWidth, 0, sy, sourceWidth, 1);
                    for (int dx = 0; dx < targetWidth; dx++) {
                        int sx0 = dx * xStep >> 13;
                        int sx1;
                        if ((sx1 = (dx + 1) * xStep >> 13) >= sourceWidth) {
                            sx1 = sourceWidth - 1;
                        }
                        // count is at least 1, because sx1 is never below sx0, even after
                        // clamping.
                        int count = sx1 - sx0 + 1;
                        int sumR = 0;
                        int sumG = 0;
                        int sumB = 0;
                        for (; sx0 <= sx1; sx0++) {
                            int px = sourceRow[sx0];
                            sumR += px >> 16 & 0xFF;
                            sumG += px >> 8 & 0xFF;
                            sumB += px & 0xFF;
                        }
                        // The averages fit in a byte; the & 0xFF below reads them back unsigned,
                        // since values above 127 are stored as negative bytes.
                        redBuf[out] = (byte) (sumR / count);
                        greenBuf[out] = (byte) (sumG / count);
                        blueBuf[out] = (byte) (sumB / count);
                        out++;
                    }
                }
                for (int dx = 0; dx < targetWidth; dx++) {
                    int dy = 0;
                    int outIdx = dx;
                    while (dy < targetHeight) {
                        int sy0 = dy * yStep >> 13;
                        int sy1;
                        if ((sy1 = (dy + 1) * yStep >> 13) >= sourceHeight) {
                            sy1 = sourceHeight - 1;
                        }
                        int count = sy1 - sy0 + 1;
                        int srcIdx = dx + sy0 * targetWidth;
                        int sumR = 0;
                        int sumG = 0;
                        int sumB = 0;
                        while (sy0 <= sy1) {
                            sumR += redBuf[srcIdx] & 0xFF;
                            sumG += greenBuf[srcIdx] & 0xFF;
                            sumB += blueBuf[srcIdx] & 0xFF;
                            sy0++;
                            srcIdx += targetWidth;
                        }
                        targetPixels[outIdx] = sumR / count << 16 | sumG / count << 8 | sumB / count;
                        
                        dy++;
                        outIdx += targetWidth;
                    }
                }
            }
            return Image.createRGBImage(targetPixels, targetWidth, targetHeight, false);
        } 
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * The same two-pass box-filter scaling as mode 1 of scaleImage(), except that target pixels
     * inside the board rectangle have each channel halved before averaging. It reads boardX,
     * boardY, blockSize and rows, so initLayout() must have run first. Returns null if anything
     * throws.
     */
    final Image scaleImageBlur(Image src, int targetWidth, int targetHeight) {
        try {
            int sourceWidth = src.getWidth();
            int sourceHeight = src.getHeight();
            int[] sourceRow = new int[sourceWidth];
            int[] targetPixels = new int[targetWidth * targetHeight];
            int xStep = (sourceWidth << 13) / targetWidth;
            int yStep = (sourceHeight << 13) / targetHeight;
            byte[] redBuf = new byte[targetWidth * sourceHeight], 
            
            greenBuf = new byte[redBuf.length],
            blueBuf = new byte[redBuf.length];
            int out = 0;
            for (int sy = 0; sy < sourceHeight; sy++) {
                src.getRGB(sourceRow, 0, sourceWidth, 0, sy, sourceWidth, 1);
                for (int dx = 0; dx < targetWidth; dx++) {
                    int sx0 = dx * xStep >> 13;
                    int sx1;
                    if ((sx1 = (dx + 1) * xStep >> 13) >= sourceWidth) {
                        sx1 = sourceWidth - 1;
                    }
                    int count = sx1 - sx0 + 1;
                    int sumR = 0;
                    int sumG = 0;
                    int sumB = 0;
                    for (; sx0 <= sx1; sx0++) {
                        int px = sourceRow[sx0];
                        sumR += px >> 16 & 0xFF;
                        sumG += px >> 8 & 0xFF;
                        sumB += px & 0xFF;
                    }
                    redBuf[out] = (byte) (sumR / count);
                    greenBuf[out] = (byte) (sumG / count);
                    blueBuf[out] = (byte) (sumB / count);
                    out++;
                }
            }
        
            for (int dx = 0; dx < targetWidth; dx++) {
                int dy = 0;
                int outIdx = dx;
                while (dy < targetHeight) {
                    int sy0 = dy * yStep >> 13;
                    int sy1;
                    if ((sy1 = (dy + 1) * yStep >> 13) >= sourceHeight) {
                        sy1 = sourceHeight - 1;
                    }
                    int count = sy1 - sy0 + 1;
                    int srcIdx = dx + sy0 * targetWidth;
                    int shift = 0;
                    // If inside the play field, darken.
                    if (dy > boardY 
                        && dx > boardX 
                        && dx < width - boardX 
                        && dy < boardY + blockSize * rows) {
                        // Shift 1 halves each channel before summing, for example 200 becomes 100;
                        // the comparisons are strict, so the board's first row and column keep
                        // full brightness.
                        shift = 1;
                    }
                    int sumR = 0;
                    int sumG = 0;
                    int sumB = 0;
                    while (sy0 <= sy1) {
                        sumR += (redBuf[srcIdx] & 0xFF) >> shift;
                        sumG += (greenBuf[srcIdx] & 0xFF) >> shift;
                        sumB += (blueBuf[srcIdx] & 0xFF) >> shift;
                        sy0++;
                        srcIdx += targetWidth;
                    }
                    targetPixels[outIdx] = sumR / count << 16 | sumG / count << 8 | sumB / count;
                    dy++;
                    outIdx += targetWidth;
                }
            }
            return Image.createRGBImage(targetPixels, targetWidth, targetHeight, false);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
