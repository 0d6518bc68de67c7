/*
 * Drives the FallingHearts MIDlet end to end inside MicroEmulator's headless runner, reaching
 * straight into HeartsCanvas and FallingHearts statics both to set up states and to check results.
 * Every test begins with start, directly or through startRound, which clears or keeps the record
 * store and waits for the canvas. press keeps each key in step with the game loop's thread by
 * waiting for it to sleep between frames. openMenuItem, startRound and fireAndCatchRequests build
 * on it, and stop quits any run still live after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real FallingHearts MIDlet in MicroEmulator's headless phone, in this JVM, and
 * presses keys through the canvas's own key handlers. One test for each job.
 */
public class FallingHeartsTest {
    /**
     * Passed raw to keyPressed, not through getKeyCode; the tests use it to leave a screen, which
     * brings back the menu (screen 0).
     */
    static final int BACK = '#';
    /**
     * Raw key code, also bypassing getKeyCode, that ends the game from the menu and from the info
     * screen alike.
     */
    static final int EXIT_KEY = -6;
    
    /**
     * Set by start and still null before the first start, which stop checks.
     */
    HeartsCanvas canvas;
    
    /**
     * Starts the MIDlet, with the record store left from the last run when keepSaved is true,
     * and waits until the splash is over and the loop draws screens.
     */
    void start(boolean keepSaved) throws Exception {
        // Deleting the store makes the serial, code digits and counters start fresh; keepSaved
        // lets savedStateComesBackAfterRestart read back what the previous run wrote.
        if (!keepSaved) {
            new File(System.getProperty("user.home"), ".microemulator/suite-null/FallingHearts.rs").delete();
        }
        // Cleared so the waitFor below cannot succeed on the MIDlet left by an earlier run.
        HeartsCanvas.midlet = null;
        // With the system class loader the MIDlet's classes are the ones this test is compiled
        // against, so its static fields are the same ones the tests read and write.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "FallingHearts"});
        // background being set is taken as the sign that the splash is over.
        waitFor(() -> HeartsCanvas.midlet != null && HeartsCanvas.midlet.canvas != null
                && HeartsCanvas.midlet.canvas.background != null);
        canvas = HeartsCanvas.midlet.canvas;
        // The start's random code matches the digits entered so far once in a thousand.
        canvas.registered = 0;
    }
    
    /**
     * Runs after every test, failed ones included; a game the test already ended is not quit a
     * second time.
     */
    @After
    public void stop() {
        if (canvas != null && !canvas.done) {
            HeartsCanvas.midlet.quit();
        }
    }
    
    /**
     * Polls every 5 ms and fails the test once 10 seconds have passed; the condition is tested
     * before the deadline, so one already true never fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
    
    /**
     * Presses a key between frames and waits until the frame that acted on it is over: handlers
     * set keyCode back to 0 before they are done, and the loop sleeps between frames.
     */
    void press(int key) throws InterruptedException {
        // A frame that began before the test changed the canvas ends first.
        waitFor(() -> canvas.thread.getState() == Thread.State.TIMED_WAITING);
        // keyCode returns to 0 only once a handler has acted on the key, so a key that nothing
        // handles makes the next wait time out.
        canvas.keyPressed(key);
        waitFor(() -> canvas.keyCode == 0);
        // Waiting for the sleep again means the rest of that frame, such as a screen change, is
        // over before the test asserts.
        waitFor(() -> canvas.thread.getState() == Thread.State.TIMED_WAITING);
    }
    
    /**
     * Each press finishes its frame before the next begins, so repeated presses are never merged
     * into one frame.
     */
    void press(int key, int times) throws InterruptedException {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }
    
    /**
     * Asks the canvas which key code the emulated device uses for a game action, so tests don't
     * depend on the device's key layout.
     */
    int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }
    
    /**
     * Presses FIRE and returns the URLs the MIDlet asked the phone to open.
     */
    List<String> fireAndCatchRequests() throws InterruptedException {
        // Filled by the appender on the logging thread and read by the waiting test thread, so
        // both sides lock on the list.
        final List<String> urls = new ArrayList<String>();
        LoggerAppender appender = new LoggerAppender() {
            public void append(LoggingEvent event) {
                // valueOf turns a null message into the text null, which holds no URL, instead of
                // throwing.
                String message = String.valueOf(event.getMessage());
                int at = message.indexOf("http://");
                if (at >= 0) {
                    synchronized (urls) {
                        // Keeps the text from the scheme on, dropping whatever the logger put
                        // before it and trimming trailing spaces.
                        urls.add(message.substring(at).trim());
                    }
                }
            }
        };
        // Added before FIRE so a request logged right away is not missed.
        Logger.addAppender(appender);
        try {
            // Called directly rather than through press, since press waits for the loop to sleep
            // again, which a game that has ended may not do.
            canvas.keyPressed(action(Canvas.FIRE));
            // The phone logs the request on a thread of its own.
            waitFor(() -> {
                synchronized (urls) {
                    return canvas.done && !urls.isEmpty();
                }
            });
        } finally {
            // Removed in finally so a timed-out wait doesn't leave the appender collecting URLs
            // during later tests.
            Logger.removeAppender(appender);
        }
        return urls;
    }
    
    /**
     * Leaves the menu for the screen of item index (0 New Game .. 4 Exit).
     */
    void openMenuItem(int index) throws InterruptedException {
        // The menu wraps both ways, so stepping right always reaches any index from 0 to 4; any
        // other index would loop forever.
        while (canvas.menuIndex != index) {
            press(action(Canvas.RIGHT));
        }
        press(action(Canvas.FIRE));
    }
    
    /**
     * Starts a round from the level select, behind the registration check.
     */
    void startRound(int levelIndex) throws Exception {
        start(false);
        // Set after start, which clears registered; without it New Game opens screen 9 instead of
        // the level select.
        canvas.registered = 1;
        openMenuItem(0);
        // Screen 1 is the level select the loops below step through.
        assertEquals(1, canvas.screen);
        // UP lowers levelIndex and DOWN raises it, one per press, moving it from wherever the
        // level select opened to the wanted index.
        while (canvas.levelIndex > levelIndex) {
            press(action(Canvas.UP));
        }
        while (canvas.levelIndex < levelIndex) {
            press(action(Canvas.DOWN));
        }
        press(action(Canvas.FIRE));
        assertEquals(2, canvas.screen);
    }
    
    /**
     * The colour of the round's background outside the play field.
     */
    int backgroundColour() {
        // getRGB gives ARGB for the top-left pixel; the mask drops alpha so the result compares
        // with the six-digit constants in the tests.
        int[] pixel = new int[1];
        canvas.background.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
    
    @Test
    public void startShowsMenuOverTitleWithFreshSerial() throws Exception {
        start(false);
        assertEquals(0, canvas.screen);
        // A fresh store yields a new 15-digit serial that starts with 35.
        assertTrue(FallingHearts.l, FallingHearts.l.matches("35[0-9]{13}"));
        assertNotNull(canvas.titleImage);
        assertEquals(0x601030, backgroundColour());
    }
    
    @Test
    public void menuCyclesBothWaysAndOpensItem() throws Exception {
        start(false);
        // LEFT from item 0 wraps to item 4, and RIGHT wraps back to 0.
        press(action(Canvas.LEFT));
        assertEquals(4, canvas.menuIndex);
        press(action(Canvas.RIGHT));
        assertEquals(0, canvas.menuIndex);
        // '6' steps right like RIGHT and '5' opens like FIRE; item 2 opens screen 9, the same
        // screen New Game shows while unregistered.
        press('6', 2);
        assertEquals(2, canvas.menuIndex);
        press('5');
        assertEquals(9, canvas.screen);
    }
    
    @Test
    public void newGameNeedsRegistration() throws Exception {
        start(false);
        openMenuItem(0);
        assertEquals(9, canvas.screen);
        press(BACK);
        canvas.registered = 1;
        openMenuItem(0);
        assertEquals(1, canvas.screen);
    }
    
    @Test
    public void levelSelectSetsLinesAndDelay() throws Exception {
        // Level index 1 gives 5 lines at delay 6; index 3, reached below, gives 9 lines at delay
        // 4.
        startRound(1);
        assertEquals(5, canvas.targetLines);
        assertEquals(6, canvas.dropDelay);
        press(BACK);
        openMenuItem(0);
        press(action(Canvas.DOWN), 2);
        assertEquals(3, canvas.levelIndex);
        // BACK leads to the menu, and reopening keeps levelIndex at 3, so FIRE alone starts that
        // level.
        press(BACK);
        assertEquals(0, canvas.screen);
        openMenuItem(0);
        press(action(Canvas.FIRE));
        assertEquals(9, canvas.targetLines);
        assertEquals(4, canvas.dropDelay);
    }
    
    @Test
    public void playMovesRotatesDropsAndClearsRows() throws Exception {
        startRound(2);
        // Level index 2 gives 10-pixel blocks, with the block image sized to match.
        assertEquals(10, canvas.blockSize);
        assertEquals(10, canvas.blockImage.getWidth());
        // Waits for the first piece to start falling before steering it.
        waitFor(() -> canvas.pieceY > 0);
        
        // curX moves at once, while pieceX follows when the loop next applies it, one column left
        // of the spawn column.
        press(action(Canvas.LEFT));
        assertEquals(4, canvas.curX);
        waitFor(() -> canvas.pieceX == 4);
        // UP turns the piece forward and DOWN back, so rotation returns to 0.
        press(action(Canvas.UP));
        assertEquals(1, canvas.rotation);
        press(action(Canvas.DOWN));
        assertEquals(0, canvas.rotation);
        
        // Saved before FIRE because locking the dropped piece spawns that preview type as
        // pieceType.
        final int next = canvas.nextType;
        press(action(Canvas.FIRE));
        // Landed until the piece is locked and the next one spawned.
        waitFor(() -> !canvas.landed);
        assertEquals(next, canvas.pieceType);
        int blocks = 0;
        // Only the dropped piece's four cells are on the board, so no row was full yet.
        for (int cell : canvas.board) {
            blocks += cell != 0 ? 1 : 0;
        }
        assertEquals(4, blocks);
        
        // A full bottom row is removed and counted.
        for (int col = 0; col < canvas.cols; col++) {
            // Cell (row r, column c) sits at r * cols + c in the flat board, so this fills the
            // last row.
            canvas.board[(canvas.rows - 1) * canvas.cols + col] = 1;
        }
        waitFor(() -> canvas.linesCleared == 1);
        
        press(BACK);
        assertEquals(0, canvas.screen);
    }
    
    @Test
    public void roundWonStartsNextRoundWithNextBackground() throws Exception {
        startRound(1);
        assertEquals(0x102060, backgroundColour());
        // Filling the bottom five rows meets the 5 lines of level index 1; the loop clears them,
        // shows screen 8 and raises level to 2.
        for (int n = (canvas.rows - 5) * canvas.cols; n < canvas.board.length; n++) {
            canvas.board[n] = 1;
        }
        waitFor(() -> canvas.screen == 8);
        assertEquals(2, canvas.level);
        // FIRE starts the next round with target 6, the line count reset and the next background
        // colour.
        press(action(Canvas.FIRE));
        assertEquals(2, canvas.screen);
        assertEquals(6, canvas.targetLines);
        assertEquals(0, canvas.linesCleared);
        assertEquals(0x105020, backgroundColour());
    }
    
    @Test
    public void blockInThirdRowEndsGame() throws Exception {
        startRound(2);
        // One block at the start of row 2, the third from the top, is enough for screen 4; FIRE
        // then returns to the menu and its colour.
        canvas.board[2 * canvas.cols] = 1;
        waitFor(() -> canvas.screen == 4);
        press(action(Canvas.FIRE));
        assertEquals(0, canvas.screen);
        assertEquals(0x601030, backgroundColour());
    }
    
    @Test
    public void infoScrollsAndAnyKeyReturns() throws Exception {
        start(false);
        openMenuItem(1);
        assertEquals(6, canvas.screen);
        // Waits until scrollX has moved more than 10 pixels left of the canvas width.
        waitFor(() -> canvas.scrollX < canvas.width - 10);
        press(action(Canvas.UP));
        assertEquals(0, canvas.screen);
    }
    
    @Test
    public void registrationOffersStep2OnlyAfterStep1() throws Exception {
        start(false);
        openMenuItem(2);
        // DOWN can't pick option 1 until step1Taken is set; UP goes back to option 0.
        press(action(Canvas.DOWN));
        assertEquals(0, canvas.regOption);
        FallingHearts.step1Taken = 1;
        press(action(Canvas.DOWN));
        assertEquals(1, canvas.regOption);
        press(action(Canvas.UP));
        assertEquals(0, canvas.regOption);
        press(BACK);
        assertEquals(0, canvas.screen);
    }
    
    @Test
    public void step1SendsSerialAndDigitsThenEnds() throws Exception {
        start(false);
        // Shows up as rc at the end of the URL.
        FallingHearts.registrationCount = 4;
        openMenuItem(2);
        List<String> urls = fireAndCatchRequests();
        assertEquals(1, FallingHearts.step1Taken);
        assertEquals(1, urls.size());
        String url = urls.get(0);
        // The try value holds e, f and d, in that order, each after other digits; ref comes from
        // the MIDlet.
        assertTrue(url, url.matches("http://www\\.games\\.example/wap/rjav/stepj\\.php\\?imei="
                + FallingHearts.l + "&try=[0-9]" + FallingHearts.e + "[0-9]{2}" + FallingHearts.f
                + "[0-9]" + FallingHearts.d + "[0-9]&id=APP_ID&ref=" + FallingHearts.referrer + "&rc=4"));
    }
    
    @Test
    public void codeEntryTakesDigitsAndWrongCodeIsUnregistered() throws Exception {
        start(false);
        FallingHearts.step1Taken = 1;
        openMenuItem(2);
        press(action(Canvas.DOWN));
        // If 000 happens to be the code, the screen differs and the test is skipped rather than
        // failed.
        press(action(Canvas.FIRE));
        // The code checked here is 000, the digits a fresh start holds.
        Assume.assumeTrue(canvas.screen == 12);
        press(BACK);
        assertEquals(0, canvas.screen);
        openMenuItem(2);
        press(action(Canvas.FIRE));
        assertEquals(12, canvas.screen);
        
        // '9' makes g 9 and moves the cursor on; after LEFT, DOWN takes it to 0, UP wraps it back
        // to 9, and FIRE at that place sets it to 0.
        press('9');
        assertEquals(9, FallingHearts.g);
        assertEquals(1, canvas.codeCursor);
        press(action(Canvas.LEFT));
        press(action(Canvas.DOWN));
        assertEquals(0, FallingHearts.g);
        press(action(Canvas.UP));
        assertEquals(9, FallingHearts.g);
        press(action(Canvas.FIRE));
        assertEquals(0, FallingHearts.g);
        press(action(Canvas.RIGHT), 3);
        assertEquals(3, canvas.codeCursor);
        // 000 again, known wrong from above.
        press(action(Canvas.FIRE));
        // The wrong code leads to screen 11 and leaves registered at 0.
        assertEquals(11, canvas.screen);
        assertEquals(0, canvas.registered);
    }
    
    @Test
    public void leavingStatusResetsEntryAndCountsRegistration() throws Exception {
        start(false);
        FallingHearts.step1Taken = 1;
        FallingHearts.g = 5;
        FallingHearts.registrationCount = 2;
        // Set directly, so screen 11 is reached without entering a code; leaving it with FIRE
        // clears g and step1Taken and raises registrationCount only while registered is 1.
        canvas.screen = 11;
        press(action(Canvas.FIRE));
        assertEquals(0, canvas.screen);
        assertEquals(0, FallingHearts.g);
        assertEquals(0, FallingHearts.step1Taken);
        assertEquals(2, FallingHearts.registrationCount);
        
        canvas.registered = 1;
        canvas.screen = 11;
        press(action(Canvas.FIRE));
        assertEquals(3, FallingHearts.registrationCount);
    }
    
    @Test
    public void downloadAsksPhoneToOpenSiteOrReturns() throws Exception {
        start(false);
        FallingHearts.registrationCount = 1;
        openMenuItem(3);
        assertEquals(10, canvas.screen);
        // Option 1 and BACK both just return to the menu; option 0, selected again on reopening,
        // asks the phone to open the site.
        press(action(Canvas.DOWN));
        press(action(Canvas.FIRE));
        assertEquals(0, canvas.screen);
        openMenuItem(3);
        press(BACK);
        assertEquals(0, canvas.screen);
        openMenuItem(3);
        assertEquals(0, canvas.downloadChoice);
        assertEquals(Arrays.asList("http://www.games.example/wap.php?id=APP_ID&ref=" + FallingHearts.referrer + "&rc=1"),
                fireAndCatchRequests());
    }
    
    @Test
    public void exitItemAndExitKeyEndTheGame() throws Exception {
        start(false);
        // LEFT from item 0 reaches Exit; keyPressed is used directly because the game ends.
        press(action(Canvas.LEFT));
        canvas.keyPressed(action(Canvas.FIRE));
        waitFor(() -> canvas.done);
        // A second start gives a new MIDlet, where EXIT_KEY ends the game from the info screen.
        start(false);
        openMenuItem(1);
        canvas.keyPressed(EXIT_KEY);
        waitFor(() -> canvas.done);
    }
    
    @Test
    public void savedStateComesBackAfterRestart() throws Exception {
        start(false);
        FallingHearts.step1Taken = 1;
        FallingHearts.registrationCount = 3;
        // Not all zero: the start replaces an all-zero code after loading.
        FallingHearts.d = 1;
        FallingHearts.e = 2;
        FallingHearts.f = 3;
        String serial = FallingHearts.l;
        // Exiting lets the MIDlet write the store that start(true) then reads.
        canvas.keyPressed(EXIT_KEY);
        waitFor(() -> canvas.done);
        
        // Cleared so a 3 after restart can only come from the store.
        FallingHearts.registrationCount = 0;
        start(true);
        assertEquals(serial, FallingHearts.l);
        assertEquals(1, FallingHearts.d);
        assertEquals(2, FallingHearts.e);
        assertEquals(3, FallingHearts.f);
        assertEquals(3, FallingHearts.registrationCount);
        // The restored run opens on screen 9 with option 1 selected, not on the menu.
        assertEquals(9, canvas.screen);
        assertEquals(1, canvas.regOption);
    }
}
