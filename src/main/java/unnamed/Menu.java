/*
 * Builds a framed text panel from one itemData row and drives it each frame. loadItem resolves the
 * row's position and size specs and picks sprites, colours and metrics. It reads an optional '#W'
 * dialog header, then calls layoutLines to wrap the text into packed entries of the static
 * lineTable, which every Menu shares, and calls computeContentBounds and updateScrollBar to size
 * the inner area and scroll thumb. handleInput turns pointer, wheel, swipe and renderer.heldBits
 * input into scrollUp, scrollDown and activateTag calls or game.onAction callbacks. paint draws
 * the background, frame, icon, scroll bar, paintLines rows and soft buttons from the same fields.
 * loadItem must run before either of them, which the constructor ensures, and a negative index
 * continues the current item from where the last layout stopped at a '#W' tag.
 */
package unnamed;

/**
 * A boxed text panel built from one itemData row. It lays the row's text out into lineTable,
 * paints frame, text, scroll bar and soft buttons, and turns pointer and key input into
 * onAction calls. Inline tags take 12 characters: '#', a code letter, a 3-digit field at +2,
 * two 2-digit fields at +5 and +7, and a visibility code at +9 with a flag index at +10.
 */
public class Menu {

    /**
     * Screen x of the panel. itemData holds a spec here: -1 centres the panel, and -2 and below
     * pick game.offsets[-spec - 2], so -3 reads offsets[1]. computeContentBounds and layoutLines
     * may shift it again.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Rows that fit the content area, first from the item height and row pitch, then clamped in
     * loadItem to totalRows so a short text never reserves empty rows.
     */
    public int visibleRows;
    /**
     * Number of entries layoutLines stored in lineTable for the current page; entries at and past
     * this index still hold data from earlier layouts.
     */
    public int totalRows;
    /**
     * Left edge of the inner text rectangle set by computeContentBounds, together with contentTop,
     * contentWidth and contentHeight. It is the panel inset by the border metrics[3] and
     * metrics[4], the padding metrics[5] and metrics[6], and any centring gap from whole-tile
     * frame sizing.
     */
    public int contentLeft;
    public int contentTop;
    /**
     * Pen x where paintLines began the most recently painted row, after alignment.
     */
    public int textX;
    public int contentWidth;
    private int contentHeight;
    private int maxLineWidth;
    private int cursor;
    /**
     * Top y of the cursor row during the last paintLines, or -100 when that row was off screen or
     * the panel is not a list.
     */
    public int cursorY;
    public int cursorLeftFrame;
    public int cursorRightFrame;
    /**
     * One packed int per laid-out row, shared by every Menu because it is static. Bits 0-14 hold
     * the row's start in text, bits 15-24 its pixel width and bits 25-31 its length. The stored
     * length is one more than the characters painted, so a row at 40 with 17 visible characters
     * and width 120 is (18 << 25) | (120 << 15) | 40. At most 299 rows are filled.
     */
    private static int[] lineTable = new int[300];
    /**
     * Distance of the cursor from the first selectable row, refreshed by handleInput and by every
     * activateTag call.
     */
    public int scrollDelta;
    /**
     * Metrics row picked by item[15]. Indices 3 and 4 are the horizontal and vertical border sizes
     * and 5 and 6 the inner padding. Index 2 is the side margin for full-width panels and 7 the
     * soft-button inset. Index 8 selects fixed-width characters when it is 1, 9 is the gap after
     * tagged rows, and 0 and 1 offset the cursor sprite.
     */
    private int[] metrics;
    private StringBuffer text;
    /**
     * Index in text where layout starts: 0 for a fresh item, 13 further on after a '#W' header, or
     * textLength + 1 when loadItem continues with a negative index.
     */
    private int textPos;
    /**
     * Length of the text being laid out. layoutLines lowers it to one before a later '#W' tag, so
     * a following loadItem(-1) puts textPos exactly on that tag: for a tag at 120 the length
     * becomes 119 and the next page starts at 120.
     */
    private int textLength;
    /**
     * First row shown; scrollUp and scrollDown keep it between 0 and scrollMax.
     */
    public int scrollPos;
    /**
     * Panel colours from colorTable[item[5]]. Index 0 fills the body, 2 marks the cursor or tagged
     * rows, 3 outlines the scroll bar and 4 fills the thumb while it is held. For 0 and 2, a value
     * of -1 skips the fill.
     */
    private int[] colors;
    /**
     * Rows of game.buttons for the two soft buttons, or -1 for none. A button row holds the frame
     * to paint at 0, the action and argument at 1 and 2, and 1 at index 4 when the button is
     * enabled.
     */
    private int leftButtonIndex;
    private int rightButtonIndex;
    private boolean leftButtonEnabled;
    private boolean rightButtonEnabled;
    /**
     * Set from outside to confirm the panel; handleInput then calls onAction with the panel's own
     * action once and clears it.
     */
    public boolean pressed;
    /**
     * The soft-button positions are static, so the Menu constructed last sets them for every panel
     * from its own button sprite and metrics[7].
     */
    public static int buttonY;
    public static int leftButtonX;
    public static int rightButtonX;
    private Sprite frameCorners;
    private Sprite horizontalBar;
    private Sprite verticalBar;
    private Sprite cursorSprite;
    private Sprite buttonSprite;
    private Sprite backgroundTile;
    private Sprite fillerTile;
    private Sprite rowHighlight;
    /**
     * Number of filler tiles needed to cover the screen in each direction, rounded up; a 240-wide
     * screen with 32-wide tiles needs 8 columns.
     */
    private int tilesAcross;
    private int tilesDown;
    private int fillCols;
    private int fillRows;
    /**
     * Bar tiles along one edge when the bar sprite's last index is 1; computeContentBounds sets
     * this count and paint draws that many tiles per side.
     */
    private int horizontalBarCount;
    private int verticalBarCount;
    private int lineHeightSum;
    private Sprite iconSprite;
    private boolean iconAnimated;
    /**
     * Side of the header icon from the '#W' tag. 1 places it at the content's left and shifts the
     * text right, 2 places it at the right, and any other value uses no icon.
     */
    private int iconAlignment;
    private Sprite font;
    public int lineHeight;
    public int lineGap;
    /**
     * Row alignment in paintLines: 2 is right, 4 is centred, and 1 or any other value is left.
     * item[8] may set 1 to 4, and layoutLines forces 4 once it finds a selectable tag.
     */
    private int alignment;
    private int firstSelectableRow;
    private int lastSelectableRow;
    /**
     * Scroll positions that put the first or last selectable row at the bottom of the view, never
     * below 0; scrollDown stops at scrollMax.
     */
    private int scrollMin;
    private int scrollMax;
    private boolean scrollable;
    private boolean dragging;
    private int scrollBarX;
    private int scrollBarWidth;
    private int scrollBarY;
    private int scrollBarHeight;
    public int dragStartY;
    /**
     * Action sent to onAction, with actionArg, on confirm or on an upward swipe. It comes from
     * item[6], or from the digit at +8 of a '#W' header.
     */
    private int actionId;
    private int actionArg;
    public boolean active;
    public int layoutMode;
    public int itemIndex;
    /**
     * Shared by all panels; each constructor overwrites it.
     */
    public static GameScreen game;
    private static int measuredWidth;
    /**
     * Paint mode from item[14]; paint rewrites 2 to 10.
     */
    private int renderState;
    /**
     * Sample text whose width is added to the icon width when a '#W' dialog sizes itself.
     */
    private StringBuffer scratchText;

    /**
     * The button positions need buttonSprite and metrics, so they can only be set after loadItem.
     * With a 240x320 screen, a 40x20 button sprite and metrics[7] of 8, buttonY is 320 - 10 - 8 =
     * 302, leftButtonX is 8 - 20 = -12 and rightButtonX is 240 - 20 - 8 = 212.
     */
    public Menu(int idx, GameScreen game) {

        colors = new int[]{0, 0xFFFFFF, 255, 0, 0x111111};
        alignment = 1;
        leftButtonEnabled = false;
        rightButtonEnabled = false;
        pressed = false;
        actionId = 2;
        actionArg = 0;
        scratchText = new StringBuffer("Test string");
        Menu.game = game;
        loadItem(idx);

        buttonY = game.screenHeight - buttonSprite.frameHeight / 2 - metrics[7];
        leftButtonX = metrics[7] - buttonSprite.frameWidth / 2;
        rightButtonX = game.screenWidth
                - buttonSprite.frameWidth / 2
                - metrics[7];
    }

    /**
     * Resets per-load state, resolves the item's geometry and sprites, reads the '#W' header, lays
     * out the text and derives the final height, scroll limits and tile counts. Bounds are
     * computed before layoutLines because wrapping uses contentWidth, and again after the height
     * shrinks to fit the rows.
     */
    public void loadItem(int idx) {

        game.renderer.repeating = false;

        try {
            // A negative index keeps itemIndex and layoutMode and resumes just past textLength,
            // which layoutLines left one before the next '#W' tag.
            if (idx >= 0) {
                itemIndex = idx;
                textPos = 0;
                layoutMode = 0;
            } else {
                textPos = textLength + 1;
            }
            active = true;
            alignment = 1;
            iconSprite = null;
            iconAnimated = false;
            scrollPos = 0;
            maxLineWidth = 0;
            cursorLeftFrame = 0;
            cursorRightFrame = 2;
            scrollable = false;
            dragging = false;

            // The row holds the text index at 0, the left, top, width and height specs at 1 to 4,
            // and the sprite and colour set at 5. Indices 6 and 7 are the action and argument, 8
            // the alignment and 9 and 10 the button rows. Index 11 is the font, 12 the top-margin
            // flag, 13 the alpha, 14 the paint mode and 15 the metrics row.
            int[] item = game.itemData[itemIndex];
            metrics = game.metricsTable[item[15]];

            // Only 1 to 4 are taken; 0 and larger values keep left alignment.
            if (item[8] != 0 && item[8] <= 4) {
                alignment = item[8] & 7;
            }

            left = item[1];
            top = item[2];
            width = item[3];
            actionId = item[6];
            actionArg = item[7];

            Sprite[] sprites = game.spriteSets[item[5]];
            font = game.fonts[item[11]];
            frameCorners = sprites[0];
            horizontalBar = sprites[1];
            verticalBar = sprites[2];
            cursorSprite = sprites[3];
            buttonSprite = sprites[4];
            backgroundTile = sprites[5];
            fillerTile = sprites[6];
            rowHighlight = sprites[7];
            colors = game.colorTable[item[5]];
            renderState = item[14];
            lineHeight = font.frameHeight;
            // Height spec: -1 takes four fifths of the screen (256 on a 320-high screen). -2 and
            // below read game.offsets, clipped so a panel with an explicit top stays on screen.
            int itemHeight = item[4];
            if (item[4] < 0) {
                if (item[4] == -1) {
                    itemHeight = game.screenHeight / 5 * 4;
                } else {
                    itemHeight = game.offsets[item[4] * -1 - 2];
                    if (top != -1 && top + itemHeight > game.screenHeight) {
                        itemHeight = game.screenHeight
                                - top;
                    }
                }
            }

            // Width spec -1 fills the screen minus metrics[2] on both sides, but never more than
            // the screen height. A 240-wide screen with a margin of 10 gives 220, while a 320x240
            // screen gives 300, cut to 240.
            if (item[3] < 0) {
                if (item[3] == -1) {
                    width = game.screenWidth - metrics[2] * 2;
                    if (width > game.screenHeight) {
                        width = game.screenHeight;
                    }
                } else {
                    width = game.offsets[item[3] * -1 - 2];
                }
            }

            // Without text the panel keeps its given height and skips layout.
            if (item[0] == -1) {
                layoutMode = 2;
            } else {
                text = game.texts[item[0]];
                textLength = text.length();
                // A '#W' header at textPos makes a dialog. +2 is the icon side, +3 a three-digit
                // sprite index, +6 a two-digit frame where 99 means start at 0 and animate, and +8
                // the action digit. The header and the character after it take 13 characters.
                if (text.charAt(textPos) == '#' && text.charAt(textPos + 1) == 'W') {
                    layoutMode = 1;
                    iconAlignment = game.renderer.readNumber(text, textPos + 2, 1);
                    if (iconAlignment == 1 || iconAlignment == 2) {
                        int iconIdx = game.renderer.readNumber(text, textPos + 3, 3);
                        iconSprite = game.sprites[iconIdx];
                        if (iconSprite != null) {
                            int frame = game.renderer.readNumber(text, textPos + 6, 2);
                            if (frame == 99) {
                                iconAnimated = true;
                                frame = 0;
                            }
                            iconSprite.setFrame(frame);
                            // The dialog is at least tall enough for the icon plus border and
                            // padding on both sides, and never less than five lines.
                            int iconHeight = iconSprite.frameHeight + (metrics[4] + metrics[6]) * 2;
                            if (iconHeight < lineHeight * 5) {
                                iconHeight = lineHeight * 5;
                            }
                            if (itemHeight < iconHeight) {
                                itemHeight = iconHeight;
                            }
                            // The width covers the icon, the sample text, and border plus padding
                            // on both sides.
                            int textWidth = game.renderer.measureWidth(game.fonts[item[11]], scratchText, 0, metrics[8] == 1);
                            int neededWidth = iconSprite.frameWidth + textWidth + (metrics[3] + metrics[5]) * 2;
                            if (width < neededWidth) {
                                width = neededWidth;
                            }
                        } else {
                            // Without a usable icon the dialog is half the screen wide with a 4:3
                            // shape: a 240-wide screen gives 120 by 90.
                            width = game.screenWidth / 2;
                            itemHeight = width / 4 * 3;
                        }
                    } else {
                        width = game.screenWidth / 2;
                        itemHeight = width / 4 * 3;
                    }
                    actionId = game.renderer.readNumber(text, textPos + 8, 1);
                    textPos += 13;
                } else {
                    // Plain text clears the game's selection.
                    game.selected = -1;
                }
            }

            lineGap = metrics[9];
            // With an explicit top, the row count is the height less border and padding on both
            // sides, divided by the row pitch. A height of 200 with metrics 8 and 4, a 16-pixel
            // font and gap 2 gives 176 / 18 = 9 rows. A centred panel divides the whole height by
            // lineHeight.
            if (top != -1) {
                visibleRows = (itemHeight - (metrics[4] + metrics[6]) * 2) / (lineHeight + lineGap);
            } else {
                visibleRows = itemHeight / lineHeight;
            }

            if (layoutMode == 2) {
                height = itemHeight;
            } else {
                // Provisional height from the row count. layoutMode can only be 3 here when it
                // survives from an earlier load, because a negative index does not reset it. The
                // height is set again after layout.
                height = (metrics[4] + metrics[6]) * 2
                        + visibleRows * ((layoutMode != 3) ? lineHeight : lineHeight + lineGap)
                        - ((layoutMode == 3) ? lineGap : 0);
            }

            // The left spec is resolved like the others: -1 centres the panel by halving the free
            // width.
            if (left < 0) {
                if (left == -1) {
                    left = (game.screenWidth - width) >> 1;
                } else {
                    left = game.offsets[left * -1 - 2];
                }
            }

            leftButtonIndex = item[9];
            rightButtonIndex = item[10];
            // A button counts only when its row has 1 at index 4; paint and handleInput ignore it
            // otherwise.
            if (leftButtonIndex >= 0) {
                leftButtonEnabled = game.buttons[leftButtonIndex][4] == 1;
            }
            if (rightButtonIndex >= 0) {
                rightButtonEnabled = game.buttons[rightButtonIndex][4] == 1;
            }

            pressed = false;
            if (top < 0) {
                if (top == -1) {
                    // Centres the panel vertically in the space left after topMargin at the top
                    // (when item[12] is 1) and bottomMargin at the bottom (when either button
                    // exists).
                    int freeSpace = game.screenHeight
                            - ((item[12] == 1) ? game.topMargin : 0)
                            - ((leftButtonIndex == -1 && rightButtonIndex == -1) ? 0 : game
                                    .bottomMargin);
                    top = ((item[12] == 1) ? game.topMargin : 0) + ((freeSpace - height) >> 1);
                } else {
                    top = game.offsets[top * -1 - 2];
                }
            }

            // With item[12] set, the panel never starts above topMargin, even when top was given
            // explicitly.
            if (item[12] == 1 && top < game.topMargin) {
                top = game.topMargin;
            }

            leftButtonIndex = item[9];
            rightButtonIndex = item[10];

            // Content bounds come first because layoutLines wraps against contentWidth and may
            // widen the panel and recompute them.
            computeContentBounds();
            lineHeightSum = 0;
            if (layoutMode != 2) {
                // visibleRows is clamped so a short text leaves no empty rows below it.
                totalRows = layoutLines();
                if (visibleRows > totalRows) {
                    visibleRows = totalRows;
                }
                // Every panel except a dialog with an icon shrinks to its text. The span is
                // visibleRows row pitches capped at lineHeightSum, less the trailing gap. Three
                // untagged 16-pixel rows with gap 2 give a span of 48, so with metrics 8 and 4 the
                // height is 24 + 48 - 2 = 70. A centred panel is then re-centred and its bounds
                // recomputed.
                if (layoutMode != 1 || (layoutMode == 1 && iconSprite == null)) {
                    int lineSpan = visibleRows * (lineHeight + lineGap);
                    if (lineSpan > lineHeightSum) {
                        lineSpan = lineHeightSum;
                    }
                    height = (metrics[4] + metrics[6]) * 2 + lineSpan - lineGap;
                    if (item[2] == -1) {
                        int freeSpace2 = game.screenHeight
                                - ((item[12] == 1) ? game.topMargin : 0)
                                - ((leftButtonIndex == -1 && rightButtonIndex == -1) ? 0 : game
                                        .bottomMargin);
                        top = ((item[12] == 1) ? game.topMargin : 0) + ((freeSpace2 - height) >> 1);
                    }
                    computeContentBounds();
                }

                updateScrollBar();
                // With 20 plain rows and 6 visible, lastSelectableRow 19 gives scrollMax 14;
                // scrollMin is 0 for plain text because firstSelectableRow is -1.
                scrollMin = firstSelectableRow - visibleRows + 1;
                scrollMax = lastSelectableRow - visibleRows + 1;
                if (scrollMin < 0) {
                    scrollMin = 0;
                }
                if (scrollMax < 0) {
                    scrollMax = 0;
                }
                scrollDelta = 0;
                // maxLineWidth is capped at the panel width, since paintLines centres highlights
                // by it.
                if (maxLineWidth > width) {
                    maxLineWidth = width;
                }
            }

            // Ceiling division: one extra tile when the screen is not a whole number of tiles.
            if (fillerTile != null) {
                tilesAcross = game.screenWidth / fillerTile.frameWidth
                        + ((game.screenWidth % fillerTile.frameWidth != 0) ? 1 : 0);
                tilesDown = game.screenHeight
                        / fillerTile.frameHeight
                        + ((game.screenHeight % fillerTile.frameHeight != 0) ? 1 : 0);
            }

            if (backgroundTile != null) {
                // Background tiles cover the area inside the border, also rounded up; paint clips
                // the overflow.
                fillCols = (width - metrics[3] * 2)
                        / backgroundTile.frameWidth
                        + (((width - metrics[3] * 2) % backgroundTile.frameWidth != 0) ? 1 : 0);
                fillRows = (height - metrics[4] * 2)
                        / backgroundTile.frameHeight
                        + (((height - metrics[4] * 2) % backgroundTile.frameHeight != 0) ? 1 : 0);
            }

            // Publishes the top-margin flag to the game and applies the item's alpha to all
            // sprites.
            game.centered = item[12] == 1;
            applyAlpha(item[13]);
            measuredWidth = font.getAttribute(6, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Sizes the thumb as visibleRows/totalRows of the track and places it by scrollPos. scrollable
     * is set only when the thumb is shorter than the track and is cleared only by loadItem. With a
     * 180-pixel track, 6 of 20 rows visible and scrollPos 7, the thumb is 54 high and starts 63
     * below contentTop.
     */
    private void updateScrollBar() {
        if (totalRows != 0) {
            scrollBarHeight = contentHeight * visibleRows / totalRows;
            if (scrollBarHeight != contentHeight) {
                scrollable = true;
                scrollBarY = contentTop + contentHeight * scrollPos / totalRows;
                // With a bar sprite whose last index is 1, the thumb sits inside the right border.
                // Its width is limited to metrics[3] and to twice the width of glyph 1, and it is
                // narrowed so it never overlaps the content.
                if (verticalBar != null && verticalBar.getLastIndex() == 1) {
                    scrollBarWidth = metrics[3];
                    if (scrollBarWidth > font.getAttribute(6, 1) * 2) {
                        scrollBarWidth = font.getAttribute(6, 1) * 2;
                    }
                    scrollBarX = left
                            + width
                            - metrics[3]
                            + verticalBar.getAttribute(100, 1)
                            + verticalBar.getAttribute(3, 1)
                            - scrollBarWidth
                            - 1;
                    if (scrollBarX < contentLeft + contentWidth) {
                        scrollBarWidth -= contentLeft + contentWidth - scrollBarX;
                        scrollBarX = contentLeft + contentWidth;
                    }
                } else {
                    // Otherwise the thumb starts at the content's right edge, one glyph width
                    // further right when there is no bar sprite.
                    if (verticalBar == null) {
                        scrollBarX = contentLeft + contentWidth + font.getAttribute(6, 1);
                    } else {
                        scrollBarX = contentLeft + contentWidth - 1;
                    }
                    scrollBarWidth = ((width - contentWidth) >> 1) - metrics[3] - 1;
                    if (scrollBarWidth > font.getAttribute(6, 1) * 2) {
                        scrollBarWidth = font.getAttribute(6, 1) * 2;
                    }
                }
                // On screens wider than 240 the thumb is at least 1/40 of the screen width and
                // grows leftwards, keeping its right edge: a 6-wide thumb at 400 on a 480 screen
                // becomes 12 wide at 394. Narrower screens get at least 2 pixels.
                if (game.screenWidth > 240 && scrollBarWidth < game.screenWidth / 40) {
                    scrollBarX += scrollBarWidth;
                    scrollBarWidth = game.screenWidth / 40;
                    scrollBarX -= scrollBarWidth;
                } else if (game.screenWidth <= 240 && scrollBarWidth < 2) {
                    scrollBarWidth = 2;
                    scrollBarX--;
                }
            }
        }
    }

    /**
     * A positive alpha is set on every sprite present and turns blending on. Zero or a negative
     * alpha turns blending off on all of them.
     */
    private void applyAlpha(int alpha) {
        boolean blend = false;
        if (alpha > 0) {
            if (font != null) {
                font.setAlpha(alpha);
            }
            if (frameCorners != null) {
                frameCorners.setAlpha(alpha);
            }
            if (horizontalBar != null) {
                horizontalBar.setAlpha(alpha);
            }
            if (verticalBar != null) {
                verticalBar.setAlpha(alpha);
            }
            if (cursorSprite != null) {
                cursorSprite.setAlpha(alpha);
            }
            if (buttonSprite != null) {
                buttonSprite.setAlpha(alpha);
            }
            if (backgroundTile != null) {
                backgroundTile.setAlpha(alpha);
            }
            if (fillerTile != null) {
                fillerTile.setAlpha(alpha);
            }
            if (rowHighlight != null) {
                rowHighlight.setAlpha(alpha);
            }
            blend = true;
        }
        if (font != null) {
            font.setBlended(blend);
        }
        if (frameCorners != null) {
            frameCorners.setBlended(blend);
        }
        if (horizontalBar != null) {
            horizontalBar.setBlended(blend);
        }
        if (verticalBar != null) {
            verticalBar.setBlended(blend);
        }
        if (cursorSprite != null) {
            cursorSprite.setBlended(blend);
        }
        if (buttonSprite != null) {
            buttonSprite.setBlended(blend);
        }
        if (backgroundTile != null) {
            backgroundTile.setBlended(blend);
        }
        if (fillerTile != null) {
            fillerTile.setBlended(blend);
        }
        if (rowHighlight != null) {
            rowHighlight.setBlended(blend);
        }
    }

    /**
     * When a bar sprite's last index is 1, each edge must be a whole number of tiles, so the panel
     * grows to the next tile count and moves by half the difference. A free width of 100 with
     * 16-wide tiles needs 7 tiles, so the panel grows by 12, left moves 6 to the left and hPad
     * becomes 6. The content rectangle then stays where it was while the frame grows around it.
     */
    private void computeContentBounds() {
        int hPad = 0;
        int vPad = 0;

        if (horizontalBar != null && horizontalBar.getLastIndex() == 1) {
            int freeWidth = width
                    - (frameCorners.frameWidth
                            - Math.abs(frameCorners.getAttribute(100, 0)) + Math.abs(frameCorners
                                .getAttribute(100, 1)) + metrics[3]);
            if (freeWidth % horizontalBar.frameWidth != 0) {
                horizontalBarCount = freeWidth / horizontalBar.frameWidth + 1;
                int barSpan = horizontalBar.frameWidth
                        * horizontalBarCount
                        + (frameCorners.frameWidth - Math.abs(frameCorners.getAttribute(100, 0)))
                        + metrics[3]
                        + Math.abs(frameCorners.getAttribute(100, 1));
                int halfGap = width - barSpan >> 1;
                left += halfGap;
                hPad = Math.abs(halfGap);
                width = barSpan;
            } else {
                horizontalBarCount = freeWidth / horizontalBar.frameWidth;
            }
        }

        if (verticalBar != null && verticalBar.getLastIndex() == 1) {
            int freeHeight = height
                    - (frameCorners.frameHeight
                            - Math.abs(frameCorners.getAttribute(101, 0)) + Math.abs(frameCorners
                                .getAttribute(101, 3)) + metrics[4]);
            if (freeHeight % verticalBar.frameHeight != 0) {
                verticalBarCount = freeHeight / verticalBar.frameHeight + 1;
                int barSpan = verticalBar.frameHeight
                        * verticalBarCount
                        + (frameCorners.frameHeight - Math.abs(frameCorners.getAttribute(101, 0)))
                        + metrics[4]
                        + Math.abs(frameCorners.getAttribute(101, 3));
                int halfGap = height - barSpan >> 1;
                top += halfGap;
                vPad = Math.abs(halfGap);
                height = barSpan;
            } else {
                verticalBarCount = freeHeight / verticalBar.frameHeight;
            }
        }

        // hPad and vPad add the centring gap back, so the text area excludes the added tile space.
        contentLeft = left + hPad + (metrics[3] + metrics[5]);
        contentWidth = width - (metrics[3] + metrics[5] + hPad) * 2;
        contentTop = top + vPad + (metrics[4] + metrics[6]);
        contentHeight = height - (metrics[4] + metrics[6] + vPad) * 2;
    }

    /**
     * Runs once per frame. Pointer handling (scroll bar, wheel, swipe, list rows and soft buttons)
     * happens only when game.interactive, while key bits in renderer.heldBits are checked in every
     * mode. Handled pointer events set the coordinates to -999999 and handled keys clear heldBits,
     * so later checks in the same frame do not act on them again.
     */
    public void handleInput() {
        if (!active) {
            pressed = false;
            return;
        }

        if (game.interactive) {

            // The scroll bar's hit zone reaches two thumb widths left of the bar. A held touch, or
            // a pointer at the thumb's height, starts or keeps a drag; a released pointer further
            // left ends it.
            if (scrollable) {
                if (!game.touchHeld && game.pointerX <= scrollBarX - scrollBarWidth * 2) {
                    dragging = false;
                } else if (game.touchHeld
                        || (game.pointerY > scrollBarY && game.pointerY < scrollBarY
                                    + scrollBarHeight)) {
                    dragging = true;
                    if (game.wheelDelta != 0) {
                        if (!game.touchHeld) {
                            game.touchHeld = true;
                            dragStartY = scrollBarY;
                        }
                        // The expression reduces to the thumb's offset from contentTop plus
                        // wheelDelta, taken as a percentage of the track and mapped to a target
                        // row. A thumb 30 below contentTop, a delta of 24 and a 180 track give 30
                        // percent, which is row 6 of 20. scrollPos then steps there one row at a
                        // time and stops early at either limit.
                        int percent = ((game.pointerDownY - contentTop + game.wheelDelta) - (game.pointerDownY - dragStartY))
                                * 100 / contentHeight;
                        int target = totalRows * percent / 100;
                        if (target < scrollPos) {
                            for (int step = 0; step < scrollPos - target; step ++) {
                                if (!scrollUp(true)) {
                                    break;
                                }
                            }
                        } else if (target > scrollPos) {
                            for (int step = 0; step < target - scrollPos; step ++) {
                                if (!scrollDown(true)) {
                                    break;
                                }
                            }
                        }
                        updateScrollBar();
                    }
                } else if (game.pointerY > contentTop
                        && game.pointerY < contentTop + contentHeight) {
                    // A tap on the track outside the thumb pages one full view towards the tap.
                    for (int step = 0; step < visibleRows; step ++) {
                        if (game.pointerY < scrollBarY) {
                            scrollUp(true);
                        } else {
                            scrollDown(true);
                        }
                    }
                    updateScrollBar();
                    game.pointerX = game.pointerY = -999999;
                    dragging = false;
                }
            }

            if (layoutMode != 2) {
                // A wheel turn over the text scrolls one row, upwards for positive values, without
                // moving the list cursor.
                if (game.pointerX > contentLeft
                        && game.pointerX < contentLeft + contentWidth
                        && game.pointerY > contentTop
                        && game.pointerY < contentTop + contentHeight
                        && game.wheelDelta != 0) {
                    if (game.wheelDelta > 0) {
                        scrollUp(true);
                    }
                    if (game.wheelDelta < 0) {
                        scrollDown(true);
                    }
                    updateScrollBar();
                }

                // An upward swipe that starts inside the text confirms the panel, except in a
                // list, whose rows take their own taps. The swipe state is cleared afterwards.
                if (layoutMode != 3
                        && game.swipeDirection == GameCore.DIR_UP
                        && game.swipeStartX > contentLeft
                        && game.swipeStartX < contentLeft + contentWidth
                        && game.swipeStartY > contentTop
                        && game.swipeStartY < contentTop + contentHeight) {
                    game.onAction(actionId, actionArg, 0);
                    game.swipeStartX = game.swipeStartY = -999999;
                    game.swipeDirection = GameCore.DIR_NONE;
                    game.swipeStartTime = -999999L;
                }
            }

            if (layoutMode == 3) {
                // In a selectable list each row is hit-tested against a box centred on the widest
                // tagged row, plus the highlight end caps. Its height is the row's own height, which
                // includes lineGap for tagged rows.
                int rowTop = contentTop
                        + ((rowHighlight != null) ? lineHeight - rowHighlight.frameHeight >> 1 : 0);
                int endRow = scrollPos + visibleRows;
                if (endRow >= totalRows) {
                    endRow = totalRows;
                }
                int row = scrollPos;
                while (row < endRow) {
                    int itemWidth = maxLineWidth;
                    if (rowHighlight != null) {
                        itemWidth += rowHighlight.getAttribute(6, 0) * 2;
                    }
                    int itemLeft = contentLeft + (contentWidth - itemWidth >> 1);
                    int itemHeight = lineHeight + (activateTag(row, 0, true) ? lineGap : 0);
                    if (game.pointerX > itemLeft
                            && game.pointerX < itemLeft + itemWidth
                            && game.pointerY > rowTop
                                    + ((rowHighlight != null) ? rowHighlight.frameHeight : lineHeight) / 2
                                            - itemHeight / 2
                            && game.pointerY < rowTop
                                    + ((rowHighlight != null) ? rowHighlight.frameHeight : lineHeight) / 2
                                    + itemHeight / 2) {
                        // A hit on a row returns 2 for the arrow icon at the row's start and 1 for
                        // the one at its end. It returns 0 when the row has no arrows and -1 when
                        // arrows exist but were missed. activateTag then steps the option back,
                        // steps it forward or runs the row's tag; -1 does nothing.
                        int hitIndex = getOptionArrowAt(row, rowTop);
                        if (hitIndex != -1 && activateTag(row, hitIndex, false)) {
                            game.pointerX = game.pointerY = -999999;
                            break;
                        }
                    }
                    rowTop += itemHeight;
                    row ++;
                }
            }
        }

        // Key bits 1 or 0x40 move up and 2 or 0x1000 move down; in list mode they move the cursor.
        if (layoutMode != 2) {
            if ((game.renderer.heldBits & 1) == 1
                    || (game.renderer.heldBits & 0x40) == 0x40) {
                scrollUp(false);
                updateScrollBar();
            }
            if ((game.renderer.heldBits & 2) == 2
                    || (game.renderer.heldBits & 0x1000) == 0x1000) {
                scrollDown(false);
                updateScrollBar();
            }
            scrollDelta = cursor - firstSelectableRow;
        }

        // Bits 0x10000 or 0x200 confirm the panel with its own action, and all held bits are
        // cleared afterwards.
        if ((game.renderer.heldBits & 0x10000) == 0x10000
                || (game.renderer.heldBits & 0x200) == 0x200) {
            game.onAction(actionId, actionArg, 0);
            game.renderer.heldBits = 0;
        }
        if (pressed) {
            game.onAction(actionId, actionArg, 0);
            pressed = false;
        }

        // In a list, bit 8 (or 0x400 in any mode) steps the cursor row's option forward and bit 4
        // (or 0x100) steps it back. On an A row, activateTag does nothing for these modes.
        if (layoutMode == 3
                && (game.renderer.heldBits & 8) == 8) {
            activateTag(cursor, 1, false);
            game.renderer.heldBits = 0;
        } else if ((game.renderer.heldBits & 0x400) == 0x400) {
            activateTag(cursor, 1, false);
            game.renderer.heldBits = 0;
        }
        if (layoutMode == 3
                && (game.renderer.heldBits & 4) == 4) {
            activateTag(cursor, 2, false);
            game.renderer.heldBits = 0;
        } else if ((game.renderer.heldBits & 0x100) == 0x100) {
            activateTag(cursor, 2, false);
            game.renderer.heldBits = 0;
        }

        // A pointer hit, or bits 0x20000 or 0x4000 for the left button and 0x40000 or 0x8000 for
        // the right, picks that button's action and argument. The right button is checked last, so
        // it wins when both match.
        int button = -1;
        int buttonArg = 0;

        if (game.interactive) {
            // The left hit box spans from half a sprite width before leftButtonX to two widths
            // after it, and from half a height above buttonY to one and a half below. With a 40x20
            // sprite at -12, 302 that is x -32 to 68 and y 292 to 332.
            if (leftButtonIndex != -1
                    && leftButtonEnabled
                    && game.pointerX > leftButtonX - buttonSprite.frameWidth / 2
                    && game.pointerX < leftButtonX + buttonSprite.frameWidth + buttonSprite.frameWidth
                    && game.pointerY > buttonY - buttonSprite.frameHeight / 2
                    && game.pointerY < buttonY + buttonSprite.frameHeight + buttonSprite.frameHeight / 2) {
                button = game.buttons[leftButtonIndex][1];
                buttonArg = game.buttons[leftButtonIndex][2];
                game.pointerX = game.pointerY = -999999;
            }
            if (rightButtonIndex != -1
                    && rightButtonEnabled
                    && game.pointerX > rightButtonX - buttonSprite.frameWidth / 2
                    && game.pointerX < rightButtonX + buttonSprite.frameWidth + buttonSprite.frameWidth
                    && game.pointerY > buttonY - buttonSprite.frameHeight / 2
                    && game.pointerY < buttonY + buttonSprite.frameHeight + buttonSprite.frameHeight / 2) {
                button = game.buttons[rightButtonIndex][1];
                buttonArg = game.buttons[rightButtonIndex][2];
                game.pointerX = game.pointerY = -999999;
            }
        }

        if (leftButtonIndex != -1 && leftButtonEnabled) {
            if (pressed && (game.buttons[leftButtonIndex][0] == 2 || game.buttons[leftButtonIndex][0] == 1)) {
                button = game.buttons[leftButtonIndex][1];
                buttonArg = game.buttons[leftButtonIndex][2];
                pressed = false;
            } else if ((game.renderer.heldBits & 0x20000) == 0x20000) {
                button = game.buttons[leftButtonIndex][1];
                buttonArg = game.buttons[leftButtonIndex][2];
                pressed = false;
            } else if ((game.renderer.heldBits & 0x4000) == 0x4000) {
                button = game.buttons[leftButtonIndex][1];
                buttonArg = game.buttons[leftButtonIndex][2];
                pressed = false;
            }
        }

        if (rightButtonIndex != -1 && rightButtonEnabled) {
            if (pressed && (game.buttons[rightButtonIndex][0] == 2 || game.buttons[rightButtonIndex][0] == 1)) {
                button = game.buttons[rightButtonIndex][1];
                buttonArg = game.buttons[rightButtonIndex][2];
            } else if ((game.renderer.heldBits & 0x40000) == 0x40000) {
                button = game.buttons[rightButtonIndex][1];
                buttonArg = game.buttons[rightButtonIndex][2];
            } else if ((game.renderer.heldBits & 0x8000) == 0x8000) {
                button = game.buttons[rightButtonIndex][1];
                buttonArg = game.buttons[rightButtonIndex][2];
            }
        }

        // Action 99 in a list runs the cursor row's tag and action 9 in a dialog sends the
        // dialog's own action. Any other action goes to onAction with the button's argument.
        if (button != -1) {
            if (layoutMode == 3 && button == 99) {
                activateTag(cursor, 0, false);
            } else if (layoutMode == 1 && (button == 9)) {
                game.onAction(actionId, actionArg, 0);
            } else {
                game.onAction(button, buttonArg, 0);
            }
            game.renderer.heldBits = 0;
        }

        // A list clears the held bits every frame, so each key acts once.
        if (layoutMode == 3) {
            game.renderer.heldBits = 0;
        }
    }

    /**
     * Returns whether the cursor or view moved. With scrollOnly, or outside a list, only scrollPos
     * moves. Otherwise the cursor moves to the previous tagged row, wrapping from the first to the
     * last selectable row with the view at scrollMax. The view follows by one row only when the
     * cursor leaves its top. Fewer than four visible rows clears the held keys, so a held key
     * moves once per press.
     */
    public boolean scrollUp(boolean scrollOnly) {
        if (visibleRows < 4) {
            game.renderer.heldBits = 0;
        }
        if (layoutMode == 3 && !scrollOnly) {
            if (cursor <= firstSelectableRow) {
                cursor = lastSelectableRow;
                scrollPos = scrollMax;
                return true;
            }
            // Skips untagged rows. With tags on rows 3, 5 and 6 and the cursor on 5, the loop
            // stops at 4 because row 3 is tagged, and the decrement lands on 3.
            while (cursor > firstSelectableRow && !activateTag(cursor - 1, 0, true))
                cursor --;
            cursor -- ;
            if (cursor >= scrollPos) {
                return true;
            }
        }
        if (scrollPos == 0) {
            return false;
        }
        scrollPos -- ;
        return true;
    }

    /**
     * Mirror of scrollUp. The cursor moves to the next tagged row, or wraps to the first with the
     * view at scrollMin, and the view moves one row once the cursor passes its bottom.
     */
    public boolean scrollDown(boolean scrollOnly) {
        if (visibleRows < 4) {
            game.renderer.heldBits = 0;
        }
        if (layoutMode == 3 && !scrollOnly) {
            if (cursor >= lastSelectableRow) {
                cursor = firstSelectableRow;
                scrollPos = scrollMin;
                return true;
            }
            while (cursor < lastSelectableRow && !activateTag(cursor + 1, 0, true))
                cursor ++;
            cursor ++;
            if (cursor < scrollPos + visibleRows) {
                return true;
            }
        }
        if (scrollPos == scrollMax) {
            return false;
        }
        scrollPos ++;
        return true;
    }

    private boolean activateTag(int lineIndex, int mode, boolean probeOnly) {
        scrollDelta = cursor - firstSelectableRow;
        // Unpacks the row the same way paintLines does: start from the low 15 bits and length from
        // the top 7, with the scan ending one before start + length.
        int start = lineTable[lineIndex] & 32767;
        int length = lineTable[lineIndex] >> 25 & 127;
        int end = (lineTable[lineIndex] & 32767) + length - 1;
        for (int pos = start; pos < end; pos ++)
            if (text.charAt(pos) == '#' && pos + 11 < textLength) {
                char ch = text.charAt(pos + 1);
                int tagId = game.renderer.readNumber(text, pos + 2, 3);
                int paramA = game.renderer.readNumber(text, pos + 5, 2);
                int paramB = game.renderer.readNumber(text, pos + 7, 2);
                if (ch == 'A') {
                    if (mode == 0 && !probeOnly) {
                        game.onAction(tagId, paramA, paramB);
                    }
                    return true;
                }
                if (ch == 'O' || ch == 'I') {
                    if (probeOnly) {
                        return true;
                    }
                    int choiceId = game.renderer.readNumber(text, pos + 2, 3);
                    // choices[id][0] is the selected index and entries 1..length-1 hold the options,
                    // so the index wraps within 0..length-2. With length 4, stepping back from 0
                    // gives 2 and stepping forward from 2 gives 0.
                    int choice = game.choices[choiceId][0];
                    int oldChoice = choice;
                    if (mode == 2) {
                        if (--choice == -1) {
                            choice = game.choices[choiceId].length - 2;
                        }
                    } else if (++choice == game.choices[choiceId].length - 1) {
                        choice = 0;
                    }
                    game.choices[choiceId][0] = choice;
                    // The row width is re-measured from the row start and written into bits 15–24
                    // of the entry; start and length stay as they were.
                    int newWidth = game.renderer.measureWidth(font, text, start, metrics[8] == 1);
                    lineTable[lineIndex] = (lineTable[lineIndex] & 0xfe007fff | (newWidth << 15 & 0x1ff8000));
                    int optionAction = game.renderer.readNumber(text, pos + 5, 2);
                    // The option action gets the step mode in the high 16 bits and the tag's +7
                    // field in the low bits. If onAction returns false, the old choice is
                    // restored.
                    int actionParam = mode << 16 & ~65535 | game.renderer.readNumber(text, pos + 7, 2);
                    if (optionAction != 0 && !game.onAction(optionAction, actionParam, 0)) {
                        game.choices[choiceId][0] = oldChoice;
                    }
                    return true;
                }
            }
        return false;
    }

    private int getOptionArrowAt(int lineIndex, int rowY) {
        int result = 0;
        int start = lineTable[lineIndex] & 32767;
        int length = lineTable[lineIndex] >> 25 & 127;
        int rowWidth = lineTable[lineIndex] >> 15 & 1023;
        int end = (lineTable[lineIndex] & 32767) + length - 1;
        int tagState = 0;
        for (int pos = start; pos < end; pos ++)
            if (text.charAt(pos) == '#') {
                char ch = text.charAt(pos + 1);
                if (ch == 'O' || ch == 'I') {
                    tagState = 2;
                    break;
                }
            }
        if (tagState == 2)
            for (int pos = start; pos < end; pos ++)
                if (text.charAt(pos) == '#' && pos + 11 < textLength
                        && text.charAt(pos + 1) == 'P') {
                    result = -1;
                    int iconIndex = game.renderer.readNumber(text, pos + 2, 3);
                    int iconWidth = game.sprites[iconIndex].frameWidth;
                    // The row is centred in the content area by its packed width, as the highlight
                    // box is.
                    int iconX = contentLeft + (contentWidth - rowWidth >> 1);
                    if (tagState == 1) {
                        iconX += rowWidth - iconWidth;
                    }
                    if (game.pointerX > iconX
                            && game.pointerX < iconX + iconWidth
                            && game.pointerY > rowY
                            && game.pointerY < rowY + lineHeight) {
                        return tagState;
                    }
                    if (tagState == 2) {
                        tagState = 1;
                    }
                }
        return result;
    }

    public int layoutLines() {
        boolean atLineStart = true;
        int lineCount = 0;
        int tagLine = 0;
        firstSelectableRow = lastSelectableRow = -1;
        int widest = 0;
        int textStart = textPos;
        // Text must leave room for the header icon: attribute 6 of its current frame plus half of
        // metrics[5].
        int lineLimit = contentWidth - (iconSprite != null ? iconSprite
                .getAttribute(6, iconSprite.getCursor()) + metrics[5] / 2 : 0);
        // A local font lets F tags change measurement for this pass without touching the panel
        // font.
        Sprite font = this.font;
        int pos = textPos;
        while (pos < textLength) {
            int lineLen = 0;
            int lineWidth = 0;
            int widthAtBreak = 0;
            atLineStart = true;
            // breakPos and widthAtBreak remember the position after the last space and the width
            // before it; midWord stays true until a space or tag offers a break.
            int breakPos = pos;
            boolean midWord = true;
            boolean hasWrapTag = false;
            boolean hasLayoutTag = false;
            StringBuffer tagBuf = null;
            boolean numerical = false;
            int scan = pos;
            while (scan < textLength) {
                char ch = text.charAt(scan);
                // Spaces at a row start are skipped by moving pos past them, so no row begins with
                // a space.
                if (ch == ' ') {
                    if (atLineStart) {
                        pos ++;
                        scan ++;
                        continue;
                    }
                    breakPos = scan + 1;
                    widthAtBreak = lineWidth;
                    midWord = false;
                } else {
                    atLineStart = false;
                }
                // A newline ends the row and is counted in its length, which keeps the length one
                // more than the characters painted.
                if (ch == '\n') {
                    lineLen ++;
                    break;
                }
                if (ch == '#') {
                    char tagCode = text.charAt(scan + 1);
                    // A hidden tag drops the rest of its source line and anything already gathered
                    // for this row; the row restarts after the newline with zero width. F tags on
                    // the dropped line still switch the font used for later rows.
                    if (!isVisibleTag(text, scan)) {
                        for (scan += 12; scan < textLength; scan ++) {
                            char innerChar = text.charAt(scan);
                            if (innerChar == '#' && scan + 12 < textLength
                                    && text.charAt(scan + 1) == 'F') {
                                int tagIndex = game.renderer.readNumber(text, scan + 2, 3);
                                if (tagIndex == 999) {
                                    font = this.font;
                                } else {
                                    font = game.fonts[tagIndex];
                                }
                            }
                            if (innerChar == '\n') {
                                break;
                            }
                        }
                        atLineStart = true;
                        midWord = false;
                        lineWidth = 0;
                        lineLen = 0;
                        breakPos = scan + 1;
                        pos = scan + 1;
                        scan ++;
                        continue;
                    }
                    // A W tag ends this page. textLength drops to one before the tag so
                    // loadItem(-1) resumes on it, and the row in progress is not stored.
                    if (tagCode == 'W') {
                        textLength = scan - 1;
                        lastSelectableRow = lineCount - 1;
                        return lineCount;
                    }
                    if (tagCode == 'A' || tagCode == 'O' || tagCode == 'I') {
                        tagLine = lineCount;
                        hasLayoutTag = true;
                        if (firstSelectableRow == -1) {
                            layoutMode = 3;
                            alignment = 4;
                            firstSelectableRow = cursor = lineCount;
                        }
                    }
                    if (tagCode == 'P') {
                        int tagIndex = game.renderer.readNumber(text, scan + 2, 3);
                        Sprite icon = game.sprites[tagIndex];
                        if (icon != null) {
                            lineWidth += icon.frameWidth;
                        }
                    } else if (tagCode == 'O' || tagCode == 'I') {
                        int tagIndex = game.renderer.readNumber(text, scan + 2, 3);
                        int maxExtra = 0;
                        int selectedExtra = 0;
                        int selectedSlot = game.choices[tagIndex][0] + 1;
                        for (int slot = 1; slot < game.choices[tagIndex].length; slot ++) {
                            int partWidth = 0;
                            if (tagCode == 'O') {
                                StringBuffer buffer = game.texts[game.choices[tagIndex][slot]];
                                partWidth = game.renderer.measureWidth(font, buffer, 0, metrics[8] == 1);
                            } else {
                                int iconNo = (game.choices[tagIndex][slot] >> 16 & 65535);
                                Sprite icon = game.sprites[iconNo];
                                if (icon != null) {
                                    partWidth = icon.frameWidth;
                                }
                            }
                            if (slot == selectedSlot) {
                                selectedExtra = partWidth;
                            }
                            if (partWidth > maxExtra) {
                                maxExtra = partWidth;
                            }
                        }
                        if (lineWidth + maxExtra > maxLineWidth) {
                            maxLineWidth = lineWidth + maxExtra;
                        }
                        lineWidth += selectedExtra;
                    } else if (tagCode == 'R') {
                        int tagIndex = game.renderer.readNumber(text, scan + 2, 3);
                        StringBuffer buffer = game.texts[tagIndex];
                        lineWidth += game.renderer.measureWidth(font, buffer, 0, metrics[8] == 1);
                        hasLayoutTag = true;
                    } else if (tagCode == 'F') {
                        int tagIndex = game.renderer.readNumber(text, scan + 2, 3);
                        if (tagIndex == 999) {
                            font = this.font;
                        } else
                            font = game.fonts[tagIndex];
                    }
                    // A tag consumes 12 characters, allows a break after it and stops this row
                    // from wrapping.
                    scan += 11;
                    breakPos = scan + 1;
                    atLineStart = false;
                    midWord = false;
                    lineLen += 12;
                    hasWrapTag = true;
                    scan ++;
                    continue;
                }
                lineWidth += charWidth(ch, font);
                // On overflow the row wraps only when no tag lies in it or ahead of it before the
                // next newline; otherwise it keeps growing past lineLimit.
                if (lineWidth >= lineLimit) {
                    if (!hasWrapTag) {
                        int aheadPos = scan;
                        while (aheadPos < textLength) {
                            char aheadChar = text.charAt(aheadPos);
                            if (aheadChar == '\n') {
                                break;
                            }
                            if (aheadChar == '#') {
                                hasWrapTag = true;
                                break;
                            }
                            aheadPos ++;
                        }
                    }
                    if (!hasWrapTag) {
                        // With no space seen yet, the row ends before the current character, which
                        // then starts the next row. The length is bumped to keep the one-extra
                        // convention.
                        if (midWord) {
                            scan --;
                            lineLen ++;
                            lineWidth -= charWidth(ch, font);
                            break;
                        }
                        // At a space break, 'ab cd' overflowing on 'd' gives breakPos 3 and a
                        // length of 3 that paints 'ab'. The next row starts at 'c', after the
                        // space.
                        lineLen = breakPos - pos;
                        lineWidth = widthAtBreak;
                        break;
                    }
                }
                // The text's last character adds the extra count itself, since no newline follows
                // it to fill that slot.
                if (scan == textLength - 1) {
                    lineLen ++;
                }
                lineLen ++;
                scan ++;
            }
            // Stops once 299 rows are stored, leaving the table's last entry unused.
            if (lineCount == lineTable.length - 1) {
                break;
            }
            // Rows with tags set maxLineWidth. If it outgrows the content area, the panel widens
            // to fit, up to the screen width, is re-placed by its left spec and has its bounds
            // recomputed.
            if (hasLayoutTag && lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            if (lineWidth > widest) {
                widest = lineWidth;
            }
            if (hasLayoutTag && maxLineWidth > contentWidth) {
                width = maxLineWidth + (metrics[3] + metrics[5]) * 2;
                if (width > game.screenWidth) {
                    width = game.screenWidth;
                }
                int leftSpec = game.itemData[itemIndex][1];
                if (leftSpec == -1) {
                    left = game.screenWidth - width >> 1;
                } else {
                    left = game.offsets[leftSpec * -1 - 2];
                }
                computeContentBounds();
            }
            // Rows of zero length, such as one left when the text ends right after a hidden-tag
            // line, are not stored.
            if (lineLen != 0) {
                lineTable[lineCount] = lineLen << 25 & 0xfe000000
                        | lineWidth << 15 & 0x1ff8000
                        | pos & 32767;
                lineCount ++;
            }
            // After a mid-word break the next row starts at the character that overflowed;
            // otherwise it starts after the row's last stored slot.
            if (midWord) {
                pos = scan;
            } else {
                pos += lineLen - 1;
            }
            lineHeightSum += lineHeight + (hasLayoutTag ? lineGap : 0);
            pos ++;
        }
        // A list's last stop is its last tagged row; plain text uses the last row.
        if (lastSelectableRow == -1) {
            if (layoutMode == 3) {
                lastSelectableRow = tagLine;
            } else {
                lastSelectableRow = lineCount - 1;
            }
        }
        // Panels with a negative width spec shrink to the widest row plus four times border and
        // padding, so a widest row of 100 with metrics 6 and 4 gives 140.
        if (layoutMode != 1 && game.itemData[itemIndex][3] < 0 && widest < contentWidth) {
            width = widest + (metrics[3] + metrics[5]) * 4;
            if (width > game.screenWidth) {
                width = game.screenWidth;
            }
            int leftSpec = game.itemData[itemIndex][1];
            if (leftSpec == -1) {
                left = game.screenWidth - width >> 1;
            } else {
                left = game.offsets[leftSpec * -1 - 2];
            }
            computeContentBounds();
        }
        return lineCount;
    }

    /**
     * Draws the rows from scrollPos to the end of the view and returns the y below the last one.
     * Each row is aligned by its packed width and gets the list cursor or a tagged-row highlight
     * behind it. Characters are then painted glyph by glyph, while tags switch fonts, draw icons
     * or insert option and referenced text.
     */
    public int paintLines(GraphicsWrapper graphics) {
        Sprite font = this.font;
        int iconSpace = iconSprite != null ? iconSprite
                .getAttribute(6, iconSprite.getCursor()) + metrics[5] / 2 : 0;
        int rowY = contentTop;
        // With the header icon on the left the text starts after it; availableWidth leaves the
        // icon's room on either side.
        int lineX = contentLeft
                + (iconSprite != null && iconAlignment == 1 ? iconSpace : 0);
        int availableWidth = contentWidth - (iconSprite != null ? iconSprite
                .getAttribute(6, iconSprite.getCursor()) + metrics[5] / 2 : 0);
        cursorY = -100;
        int endIndex = scrollPos + visibleRows;
        if (endIndex >= totalRows) {
            endIndex = totalRows;
        }
        int extra = 0;
        int row = scrollPos;
        while (row < endIndex) {
            int start = lineTable[row] & 32767;
            int rowWidth = lineTable[row] >> 15 & 1023;
            int length = lineTable[row] >> 25 & 127;
            int end = (lineTable[row] & 32767) + length - 1;
            if (layoutMode == 3 && row == cursor) {
                cursorY = rowY;
            }
            // The cursor highlight is drawn only in non-pointer mode. It is a round rect in
            // colors[2] (skipped when that is -1), or cursorSprite frames tiled outwards from the
            // centre with end frames cursorLeftFrame and cursorRightFrame.
            if (!game.interactive && layoutMode == 3 && row == cursor) {
                if (cursorSprite == null) {
                    if (colors[2] != -1) {
                        Sprite.setRect(5, contentLeft - metrics[0], top, contentWidth
                                + metrics[0] * 2, height);
                        Sprite.clipTo(graphics, 5);
                        graphics.setColor(colors[2]);
                        graphics.fillRoundRect(contentLeft, rowY, contentWidth, lineHeight, lineHeight / 3,
                                lineHeight / 3);
                    }
                } else {
                    Sprite.setRect(5, contentLeft + metrics[0], top, contentWidth
                            - metrics[0] * 2, height);
                    // With a 10-wide frame centred at 95, the pairs land at 85 and 105, then at 75
                    // and 115, until the left one passes contentLeft. Clip rectangle 5 trims the
                    // overflow.
                    int cursorX = contentLeft + (contentWidth >> 1) - (cursorSprite.frameWidth >> 1);
                    cursorSprite.paintFrame(graphics, cursorX, cursorY - metrics[1], 1,
                            5);
                    int pair = 0;
                    while (cursorX > contentLeft) {
                        cursorX -= cursorSprite.frameWidth;
                        cursorSprite.paintFrame(graphics, cursorX, cursorY - metrics[1], 1, 5);
                        cursorSprite.paintFrame(graphics, cursorX
                                + cursorSprite.frameWidth * (pair * 2 + 2), cursorY - metrics[1], 1, 5);
                        pair ++;
                    }
                    cursorSprite.paintFrame(graphics,
                            contentLeft - cursorSprite.frameWidth + metrics[0], cursorY - metrics[1],
                            cursorLeftFrame, -1);
                    cursorSprite.paintFrame(graphics,
                            contentLeft + contentWidth - metrics[0], cursorY - metrics[1],
                            cursorRightFrame, -1);
                }
            } else if (layoutMode == 3 && activateTag(row, 0, true)) {
                // Other tagged rows get a centred highlight maxLineWidth wide: end frames 0 and 2
                // sit outside it and frame 1 repeats inside under clip 5. Without a highlight
                // sprite a plain colors[2] bar is drawn.
                if (rowHighlight != null) {
                    int highlightX = contentLeft + (contentWidth - maxLineWidth >> 1);
                    int highlightY = rowY + (lineHeight - rowHighlight.frameHeight >> 1);
                    rowHighlight.paintFrame(graphics, highlightX - rowHighlight.frameWidth, highlightY,
                            0, -1);
                    rowHighlight.paintFrame(graphics, highlightX + maxLineWidth, highlightY, 2, -1);
                    Sprite.setRect(
                            4,
                            highlightX - rowHighlight.frameWidth,
                            top,
                            maxLineWidth + rowHighlight.frameWidth * 2,
                            height);
                    Sprite.setRect(5, highlightX, highlightY, maxLineWidth, rowHighlight.frameHeight);
                    int highlightSteps = maxLineWidth / rowHighlight.frameWidth + maxLineWidth;
                    for (int step = 0; step < highlightSteps; step ++) {
                        rowHighlight.paintFrame(graphics, highlightX, highlightY, 1, 5);
                        highlightX += rowHighlight.frameWidth;
                    }
                } else if (colors[2] != -1) {
                    Sprite.clipTo(graphics, 4);
                    graphics.setColor(colors[2]);
                    graphics.fillRect(contentLeft + (contentWidth - maxLineWidth >> 1), rowY,
                            maxLineWidth, lineHeight);
                }
            }
            int iconX = -100;
            int penX;
            // Alignment uses the packed row width: with 200 available and a 120-wide row, right
            // alignment starts 80 in and centring starts 40 in.
            switch (alignment) {
                case 1:
                default:
                    penX = lineX;
                    break;

                case 2:
                    penX = lineX + (availableWidth - rowWidth);
                    break;

                case 4:
                    penX = lineX + (availableWidth - rowWidth >> 1);
                    break;
            }
            textX = penX;
            int textY = rowY;
            for (int pos = start; pos < end; pos ++) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    char tagCode = text.charAt(pos + 1);
                    // F with 999 returns to the panel font and the row baseline. Otherwise the +5
                    // field places the new font. 0 shifts textY by the difference in attribute 5
                    // of glyph 34 plus half the difference in attribute 7. 1 shifts it by the
                    // difference of their sums. Any other value leaves the font unchanged.
                    if (tagCode == 'F') {
                        int fontIndex = game.renderer.readNumber(text, pos + 2, 3);
                        if (fontIndex == 999) {
                            textY = rowY;
                            font = this.font;
                        } else {
                            int align = game.renderer.readNumber(text, pos + 5, 2);
                            int fontWidth;
                            switch (align) {
                                case 0:
                                    fontWidth = font.getAttribute(7, 34);
                                    int adjusted = rowY + font.getAttribute(5, 34);
                                    font = game.fonts[fontIndex];
                                    textY = adjusted - font.getAttribute(5, 34)
                                            + (fontWidth - font.getAttribute(7, 34) >> 1);
                                    break;

                                case 1:
                                    int adjusted2 = font.getAttribute(7, 34) + font.getAttribute(5, 34);
                                    font = game.fonts[fontIndex];
                                    textY += adjusted2
                                            - (font.getAttribute(7, 34) + font.getAttribute(5, 34));
                                    break;
                            }
                        }
                    } else if (tagCode == 'P') {
                        int iconIndex = game.renderer.readNumber(text, pos + 2, 3);
                        int iconAlign = game.renderer.readNumber(text, pos + 5, 2);
                        int iconFrame = game.renderer.readNumber(text, pos + 7, 2);
                        Sprite icon = game.sprites[iconIndex];
                        if (icon != null) {
                            // Bit 1 of the alignment puts the icon at the line start, 4 centres it
                            // and 2 puts it at the right. With none of these it is drawn at the
                            // pen and the pen moves past it.
                            if ((iconAlign & 1) == 1) {
                                iconX = lineX;
                            } else if ((iconAlign & 4) == 4) {
                                iconX = lineX + (availableWidth - icon.frameWidth >> 1);
                            } else if ((iconAlign & 2) == 2) {
                                iconX = lineX + (availableWidth - icon.frameWidth);
                            }
                            // Bit 8 animates the icon: the next frame is written back into the
                            // text's +7 field, so the frame carries over between paints.
                            if ((iconAlign & 8) == 8) {
                                iconFrame = icon.advance(iconFrame, 1);
                                game.renderer.writeNumber(text, iconFrame, pos + 7, 2);
                            }
                            icon.paintAt(graphics, iconX != -100 ? iconX : penX, rowY
                                    - (icon.frameHeight - lineHeight) / 2, iconFrame, 0, 4);
                            if (iconX == -100) {
                                penX += icon.frameWidth;
                            }
                        }
                    } else if (tagCode == 'I') {
                        int choiceIndex = game.renderer.readNumber(text, pos + 2, 3);
                        int slot = game.choices[choiceIndex][0] + 1;
                        int iconNo = game.choices[choiceIndex][slot] >> 16 & 65535;
                        int choiceFrame = game.choices[choiceIndex][slot] & 65535;
                        Sprite choiceIcon = game.sprites[iconNo];
                        if (choiceIcon != null) {
                            choiceIcon.paintAt(graphics, penX, rowY - (choiceIcon.frameHeight - lineHeight)
                                    / 2, choiceFrame, 0, 4);
                            penX += choiceIcon.frameWidth;
                        }
                    } else if (tagCode == 'O' || tagCode == 'R') {
                        StringBuffer buffer;
                        if (tagCode != 'R') {
                            int choiceIndex = game.renderer.readNumber(text, pos + 2, 3);
                            int slot = game.choices[choiceIndex][0] + 1;
                            buffer = game.texts[game.choices[choiceIndex][slot]];
                        } else {
                            int textIndex = game.renderer.readNumber(text, pos + 2, 3);
                            buffer = game.texts[textIndex];
                        }
                        // Inserted text is drawn with the current font, advancing by attribute 6
                        // of each glyph.
                        for (int index = 0; index < buffer.length(); index ++) {
                            int glyph = (buffer.charAt(index) & 255) - 32;
                            font.paintFrame(graphics, penX - font.getAttribute(3, glyph), textY,
                                    glyph, 4);
                            penX += font.getAttribute(6, glyph);
                        }
                    }
                    // Together with the loop's increment this skips the whole 12-character tag.
                    pos += 11;
                } else {
                    // Glyph frames start at the space character: the low byte minus 32, so 'A'
                    // (65) is frame 33.
                    int glyph = (ch & 255) - 32;
                    font.paintFrame(graphics, penX - font.getAttribute(3, glyph), textY,
                            glyph, 4);
                    penX += charWidth(ch, font);
                }
            }
            rowY += lineHeight + (activateTag(row, 0, true) ? lineGap : 0);
            row ++;
        }
        return rowY;
    }

    /**
     * renderState 0 clears the whole screen first. 2 paints once and becomes 10. 10 paints only
     * while game.ready is set. 3 skips the panel body and draws only the buttons and the
     * game's paint hooks.
     */
    public void paint(GraphicsWrapper graphics) {
        if (!active) {
            return;
        }
        if (renderState == 2 || renderState == 10) {
            if (!game.ready && renderState != 2) {
                return;
            }
            renderState = 10;
        }
        // Mode 0 clears the screen first, tiling fillerTile when present and filling black
        // otherwise.
        if (renderState == 0) {
            if (fillerTile != null) {
                for (int row = 0; row < tilesDown; row ++) {
                    for (int col = 0; col < tilesAcross; col ++) {
                        fillerTile.paint(graphics, col * fillerTile.frameWidth, row
                                * fillerTile.frameHeight, 0);
                    }
                }
            } else {
                Sprite.clipTo(graphics, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
        }
        // The game's paint hooks run after the background and again after the buttons.
        game.paintUnderPanel(this, graphics);
        if (renderState != 3) {
            Sprite.setRect(4, left, top, width, height);
            // The body inside the border is tiled under clip 5, or filled with colors[0].
            if (backgroundTile != null) {
                Sprite.setRect(5, left + metrics[3], top + metrics[4], width
                        - metrics[3] * 2, height - metrics[4] * 2);
                for (int row = 0; row < fillRows; row ++) {
                    for (int col = 0; col < fillCols; col ++) {
                        backgroundTile.paint(graphics, left + metrics[3]
                                + col * backgroundTile.frameWidth, top + metrics[4]
                                + row * backgroundTile.frameHeight, 5);
                    }
                }
            } else if (colors[0] != -1) {
                Sprite.clipTo(graphics, 4);
                graphics.setColor(colors[0]);
                graphics.fillRect(left + metrics[3], top + metrics[4], width - metrics[3]
                        * 2, height - metrics[4] * 2);
            }
            if (iconSprite != null) {
                Sprite.setRect(4, left, top, width, height);
                // The header icon sits at the content's left for side 1 and otherwise at its right
                // edge, pulled in by half of metrics[5] when a scroll bar shows; it is centred
                // vertically.
                int iconX = (iconAlignment == 1 ? contentLeft
                        : contentLeft + contentWidth
                                - iconSprite.getAttribute(6, iconSprite.getCursor())
                                - (scrollable ? metrics[5] / 2 : 0))
                        - iconSprite.getAttribute(3, iconSprite.getCursor());
                int iconY = contentTop + (contentHeight - iconSprite.frameHeight >> 1);
                iconSprite.paint(graphics, iconX, iconY, 4);
                if (iconAnimated) {
                    iconSprite.stepFrame(1);
                }
            }
            if (horizontalBar != null) {
                Sprite.setRect(4, left + metrics[3], 0, width - metrics[3] * 2,
                        game.screenHeight);
                // Bar sprites whose last index is above 2 are tiled from the middle outwards.
                // Frames 1 and 4 go in the centre, 0 and 2 to its left and right along the top,
                // and 3 and 5 along the bottom. Otherwise horizontalBarCount tiles start after the
                // corner, frame 0 on top and 1 below.
                if (horizontalBar.getLastIndex() > 2) {
                    int barX = left + (width >> 1) - (horizontalBar.frameWidth >> 1);
                    horizontalBar.paintFrame(graphics, barX, top, 1, 4);
                    horizontalBar.paintFrame(graphics, barX, top + height - metrics[4], 4, 4);
                    int barStep = 0;
                    while (barX > left) {
                        barX -= horizontalBar.frameWidth;
                        horizontalBar.paintFrame(graphics, barX, top, 0, 4);
                        horizontalBar.paintFrame(graphics, barX + horizontalBar.frameWidth * (barStep * 2 + 2), top,
                                2, 4);
                        horizontalBar.paintFrame(graphics, barX, top + height - metrics[4], 3, 4);
                        horizontalBar.paintFrame(graphics, barX + horizontalBar.frameWidth * (barStep * 2 + 2), top
                                + height - metrics[4], 5, 4);
                        barStep ++;
                    }
                } else {
                    int barX = left + (frameCorners.frameWidth - frameCorners.getAttribute(100, 0));
                    for (int barStep = 0; barStep < horizontalBarCount; barStep ++) {
                        horizontalBar.paintFrame(graphics, barX, top, 0, 4);
                        horizontalBar.paintFrame(graphics, barX, top + height - metrics[4], 1, 4);
                        barX += horizontalBar.frameWidth;
                    }
                }
            }
            if (verticalBar != null) {
                Sprite.setRect(4, 0, top + metrics[4], game.screenWidth, height
                        - metrics[4] * 2);
                // The side bars follow the same scheme vertically: frames 1 and 4 in the middle, 0
                // and 2 above and below on the left, and 3 and 5 on the right.
                if (verticalBar.getLastIndex() > 2) {
                    int barY = top + (height >> 1) - (verticalBar.frameHeight >> 1);
                    verticalBar.paintFrame(graphics, left, barY, 1, 4);
                    verticalBar.paintFrame(graphics, left + width - metrics[3], barY, 4, 4);
                    int barStep = 0;
                    while (barY > top) {
                        barY -= verticalBar.frameHeight;
                        verticalBar.paintFrame(graphics, left, barY, 0, 4);
                        verticalBar.paintFrame(graphics, left, barY + verticalBar.frameHeight
                                * (barStep * 2 + 2), 2, 4);
                        verticalBar.paintFrame(graphics, left + width - metrics[3], barY, 3, 4);
                        verticalBar.paintFrame(graphics, left + width - metrics[3], barY
                                + verticalBar.frameHeight * (barStep * 2 + 2), 5, 4);
                        barStep ++;
                    }
                } else {
                    int barY = top + (frameCorners.frameHeight - frameCorners.getAttribute(101, 0));
                    for (int barStep = 0; barStep < verticalBarCount; barStep ++) {
                        verticalBar.paintFrame(graphics, left, barY, 0, 4);
                        verticalBar.paintFrame(graphics, left + width - metrics[3], barY, 1, 4);
                        barY += verticalBar.frameHeight;
                    }
                }
            }
            if (frameCorners != null) {
                // Corners are drawn last, over the bars: 0 top left, 1 top right, 2 bottom left, 3
                // bottom right.
                frameCorners.paintFrame(graphics, left, top, 0, 0);
                frameCorners.paintFrame(graphics, left + width - metrics[3], top, 1,
                        0);
                frameCorners.paintFrame(graphics, left, top + height - metrics[4], 2,
                        0);
                frameCorners.paintFrame(graphics, left + width - metrics[3], top
                        + height - metrics[4], 3, 0);
            }
            // The scroll bar is drawn without clipping, with an outline in colors[3] and the thumb
            // in colors[3], or in colors[4] while held or dragged.
            if (layoutMode != 2 && scrollable) {
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                graphics.setColor(colors[3]);
                graphics.drawRect(scrollBarX, contentTop, scrollBarWidth, contentHeight - 1);
                if (game.touchHeld || dragging) {
                    graphics.setColor(colors[4]);
                }
                graphics.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            }
            // Rows are clipped to the content rectangle.
            Sprite.setRect(4, contentLeft, contentTop, contentWidth, contentHeight);
            if (layoutMode != 2) {
                paintLines(graphics);
            }
        }
        // Buttons are painted even in mode 3, using the frame from index 0 of the button row.
        if (leftButtonIndex >= 0 && leftButtonEnabled) {
            buttonSprite.paintFrame(graphics, leftButtonX, buttonY,
                    game.buttons[leftButtonIndex][0], -1);
        }
        if (rightButtonIndex >= 0 && rightButtonEnabled) {
            buttonSprite.paintFrame(graphics, rightButtonX, buttonY,
                    game.buttons[rightButtonIndex][0], -1);
        }
        game.paintOverPanel(this, graphics);
    }

    /**
     * With scaleMode 1 every character is the font's frameWidth wide. Otherwise it is the width of
     * glyph (ch & 255) - 32.
     */
    private int charWidth(char ch, Sprite fontSprite) {
        if (metrics[8] == 1) {
            return fontSprite.frameWidth;
        }
        return fontSprite.getAttribute(6, (ch & 255) - 32);
    }

    /**
     * Decides from the tag's +9 code whether it is shown, and 'V' always is. Otherwise the
     * two-digit index at +10 selects a game.flagValues entry: a 'G' tag shows when that flag is
     * non-zero, and any other code when it is zero.
     */
    private boolean isVisibleTag(StringBuffer buffer, int index) {
        char ch = buffer.charAt(index + 9);
        if (ch != 'V') {
            int flagIndex = game.renderer.readNumber(buffer, index + 10, 2);
            int flag = game.flagValues[flagIndex];
            if (flag == 0) {
                return ch != 'G';
            } else {
                return ch == 'G';
            }
        } else {
            return true;
        }
    }
}
