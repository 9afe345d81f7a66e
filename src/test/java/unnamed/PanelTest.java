/*
 * Drives the menu panels of the running game with keys and pointer input, from the main menu
 * reached by three FIRE presses. Before each test, one right soft key press goes back to menu
 * panel 1 in state 2. The tests cover cursor wrapping, help scrolling, page turns, option
 * stepping, soft button taps, the about and high-score panels, rows shown by a flag, list
 * scrolling, wide-row centring, a page break in help, and side-bar growth. All tests share one
 * started game, so those that rewrite the menu or help text restore it in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PanelTest {
    private static GameScreen game;

    @BeforeClass
    public static void startAtTheMenu() {
        game = Emulator.start();
        // The three presses step past panels 2, 25 and 3 to menu panel 1.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /** Every panel but the menu goes back to it with its right soft button. */
    @Before
    public void backToTheMenu() {
        // Only one SOFT_RIGHT is pressed, so each test must end on the menu or one panel below it,
        // or the next test's check fails.
        if (game.panel.itemIndex != 1) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        assertEquals(1, game.panel.itemIndex);
        assertEquals(2, game.currentState);
    }

    private static int menuField(String name) throws Exception {
        // Reads a private int declared by Menu on the open panel; the cast unboxes the value.
        return (Integer) Emulator.field(Menu.class, game.panel, name);
    }

    /** Picks the main menu row by moving the cursor down and pressing the left soft key. */
    private static void open(int row) {
        // Starts from cursor row 0, where each test finds the menu, so row n needs n DOWN presses.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** Top-left of the first painted pixel of a colour, scanning rows from the top. */
    private static int[] find(int colour) {
        int[] rgb = Emulator.paint();
        // Index i maps to x = i % width and y = i / width. With a width of 240, i = 481 gives (1,
        // 2).
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return new int[]{i % game.screenWidth, i / game.screenWidth};
            }
        }
        throw new AssertionError("colour " + Integer.toHexString(colour) + " not painted");
    }

    @Test
    public void menuCursorWrapsAndTheRowPickedOpens() throws Exception {
        assertEquals(0, menuField("cursor"));
        Emulator.press(Emulator.UP);
        // There are 7 rows while the upload row is hidden, so UP from row 0 wraps to row 6.
        assertEquals("wraps to the last shown row", 6, menuField("cursor"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, menuField("cursor"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(5, game.panel.itemIndex);
    }

    @Test
    public void helpScrollsByKeysScrollBarDragAndTrackTapWithinItsLimits() throws Exception {
        open(1);
        Menu help = game.panel;
        // The content must be taller than the view, or no scrolling could happen.
        assertTrue(help.totalRows > help.visibleRows);
        int scrollMax = menuField("scrollMax");
        Emulator.press(Emulator.DOWN);
        assertEquals(1, help.scrollPos);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals("stops at the top", 0, help.scrollPos);

        // Aims 1 and 2 pixels inside the bar and its thumb, which sits at the top while scrollPos
        // is 0; a 40-pixel drag should leave the thumb part-way down.
        int barX = menuField("scrollBarX") + 1;
        int thumbY = menuField("scrollBarY") + 2;
        Emulator.drag(barX, thumbY, barX, thumbY + 40);
        int dragged = help.scrollPos;
        assertTrue(dragged > 0 && dragged < scrollMax);

        // A tap just below the thumb moves a page down; here one page reaches scrollMax.
        Emulator.tap(barX, menuField("scrollBarY") + menuField("scrollBarHeight") + 2);
        assertEquals("a page down, to the bottom", scrollMax, help.scrollPos);
        Emulator.press(Emulator.DOWN);
        assertEquals("stops at the bottom", scrollMax, help.scrollPos);
        // A tap near the content top is above the thumb, which is now at the bottom, so it moves a
        // page up, back to 0.
        Emulator.tap(barX, help.contentTop + 2);
        assertEquals("a page up", 0, help.scrollPos);
    }

    @Test
    public void helpWindowTurnsToItsSecondPageThenBackToTheMenu() {
        open(1);
        // The first page's row count, compared below with the smaller second page.
        int firstPage = game.panel.totalRows;
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(5, game.panel.itemIndex);
        assertTrue(game.panel.totalRows < firstPage);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.panel.itemIndex);

        open(1);
        int x = game.panel.contentLeft + 10;
        int y = game.panel.contentTop + 60;
        // An upward 40-pixel swipe inside the content turns the page, as the left soft key does.
        Emulator.drag(x, y, x, y - 40);
        assertTrue("an upward swipe turns the page", game.panel.totalRows < firstPage);
    }

    @Test
    public void optionsStepWithKeysAndArrowTapsAndWrap() {
        open(0);
        assertEquals(4, game.panel.itemIndex);
        // The test sets the value to 0 first, then checks that three values wrap both ways: 0 to
        // 1, 1 to 0 to 2, and 2 back to 0.
        int[] lives = game.choices[16];
        lives[0] = 0;
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, lives[0]);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("wraps back to the last option", 2, lives[0]);
        Emulator.press(Emulator.RIGHT);
        assertEquals("wraps on to the first", 0, lives[0]);

        // The arrows are found by colour on a fresh paint; tapping one pixel inside each arrow's
        // top-left pixel steps the value.
        int[] right = find(0xC040C0);
        Emulator.tap(right[0] + 1, right[1] + 1);
        assertEquals(1, lives[0]);
        int[] left = find(0xE0C020);
        Emulator.tap(left[0] + 1, left[1] + 1);
        assertEquals(0, lives[0]);
    }

    @Test
    public void softButtonsWorkByTap() {
        // Taps 2 pixels inside the fixed button positions; the cursor is on row 0, so Select opens
        // options panel 4.
        Emulator.tap(Menu.leftButtonX + 2, Menu.buttonY + 2);
        assertEquals("Select opens the cursor row", 4, game.panel.itemIndex);
        Emulator.tap(Menu.rightButtonX + 2, Menu.buttonY + 2);
        assertEquals("Back", 1, game.panel.itemIndex);
    }

    @Test
    public void aboutDialogShowsTheVersionAndReturns() {
        open(3);
        assertEquals(23, game.panel.itemIndex);
        assertTrue(game.texts[6].toString().endsWith("Version 1.0.0"));
        assertEquals(26, game.itemData[23][10]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, game.panel.itemIndex);
    }

    @Test
    public void highScoresShowTheTableWithItsIcons() {
        open(2);
        // The high-score panel switches the game to state 5; the right soft key must bring it back
        // to state 2.
        assertEquals(5, game.currentState);
        assertEquals(19, game.panel.itemIndex);
        assertEquals(10, game.panel.visibleRows);
        find(0x30C0C0);
        find(0xC040C0);
    }

    @Test
    public void rowsShowOrHideByTheirFlag() {
        // With flag 6 at 0 the upload row shows, giving 8 rows. With flag 6 at 1 it stays hidden,
        // and only the appended row adds an eighth.
        assertEquals("upload row hidden", 7, game.panel.totalRows);
        String shipped = game.texts[1].toString();
        try {
            reopenMenuWith(0, shipped);
            assertEquals("upload row shown", 8, game.panel.totalRows);
            reopenMenuWith(1, shipped + "\n#A0030700G06Shown while flag 6 is set");
            assertEquals("only the G row shown", 8, game.panel.totalRows);
        } finally {
            // Puts back flag 1 and the shipped text even if an assertion fails.
            reopenMenuWith(1, shipped);
        }
    }

    @Test
    public void listScrollsUpOnlyOnceTheCursorLeavesTheView() throws Exception {
        String shipped = game.texts[1].toString();
        StringBuilder rows = new StringBuilder();
        // Thirty rows are more than the view holds, so moving the cursor down must scroll.
        for (int i = 0; i < 30; i++) {
            rows.append("#A0010400V00Row\n");
        }
        try {
            reopenMenuWith(1, rows.toString());
            Menu list = game.panel;
            // Presses DOWN until the view first scrolls, with at most 40 presses. One UP then
            // keeps scrollPos at 1, because the cursor row is still in view.
            for (int i = 0; i < 40 && list.scrollPos == 0; i++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.UP);
            assertEquals("the cursor row is still shown", 1, list.scrollPos);
            // Moves the cursor up to row 1, the top row still shown, without scrolling; the next
            // UP leaves the view and scrolls to 0.
            for (int i = 0; i < 40 && menuField("cursor") > 1; i++) {
                Emulator.press(Emulator.UP);
            }
            assertEquals(1, list.scrollPos);
            Emulator.press(Emulator.UP);
            assertEquals("the cursor row went above the view", 0, list.scrollPos);
        } finally {
            reopenMenuWith(1, shipped);
        }
    }

    @Test
    public void rowWiderThan255PixelsIsCentredByItsWholeWidth() {
        String shipped = game.texts[1].toString();
        StringBuilder wide = new StringBuilder("\n#A0010400V00");
        // Sixty 'W' glyphs make the row wider than 255 pixels; centred by its whole width, it
        // starts left of the text area.
        for (int i = 0; i < 60; i++) {
            wide.append('W');
        }
        try {
            reopenMenuWith(1, shipped + wide);
            Emulator.paint();
            // textX is where the last row painted, this one, starts: left of the text area.
            assertTrue(game.panel.textX < game.panel.contentLeft);
        } finally {
            reopenMenuWith(1, shipped);
        }
    }

    @Test
    public void pageBreakAfterARowOfAListTurnsToTheWindowPage() {
        // Edits the live help text buffer in place. Its window row count is measured first, before
        // the text changes.
        StringBuffer help = game.texts[5];
        String shipped = help.toString();
        open(1);
        int windowRows = game.panel.totalRows;
        Emulator.press(Emulator.SOFT_RIGHT);
        try {
            // With this line first, the help opens as a one-row list; tapping that row turns to
            // the window page, with layoutMode 1 and the shipped rows.
            help.insert(0, "#A0020000V00Read on\n");
            open(1);
            assertEquals(1, game.panel.totalRows);
            // Taps the middle of the first row: half the content width across and half a line
            // height down.
            Emulator.tap(game.panel.contentLeft + game.panel.contentWidth / 2, game.panel.contentTop + game.panel.lineHeight / 2);
            assertEquals(1, game.panel.layoutMode);
            assertEquals(windowRows, game.panel.totalRows);
        } finally {
            help.setLength(0);
            help.append(shipped);
        }
    }

    @Test
    public void twoFrameSideBarGrowsTheBoxByLessThanOneOfItsTiles() throws Exception {
        open(0);
        // The options panel's side bar is 4 wide and 6 tall; the box grows to a whole number of
        // its tiles, moving the text area in by half the growth.
        int[] metrics = game.metricsTable[0];
        // For example, a height of 120, a content height of 90 and metrics 5 and 7 give 120 - 90 -
        // 24 = 6, which must be below one tile's height.
        int growth = game.panel.height - menuField("contentHeight") - (metrics[4] + metrics[6]) * 2;
        assertTrue("grew by " + growth, growth >= 0 && growth < game.spriteSets[2][2].frameHeight);
    }

    /** Sets flag 6 and the menu text while the options panel is open, then goes back to the menu. */
    private static void reopenMenuWith(int flag, String text) {
        open(0);
        // Set while the options panel is open, so going back rebuilds the menu with the new flag
        // and text.
        game.flagValues[6] = flag;
        game.texts[1].setLength(0);
        game.texts[1].append(text);
        Emulator.press(Emulator.SOFT_RIGHT);
    }
}
