/*
 * Runs the game's startup sequence and frame loop. The run method waits for the canvas size and
 * calls setupDefaults, then starts at mode 0 when resourceIndex is 0. Mode 0 moves through the
 * splash images and the title image, mode 1 decodes each resource in turn, and the last resource
 * calls initLevel. initLevel lays out sprites, the letter grid and the touch buttons, then opens a
 * panel in mode 2. Panel actions come back through onAction, which can change mode, open panels or
 * stop the loop. The GameCore fields are shared by these steps, and the hook methods are left
 * empty here.
 */
package unnamed;

import com.trantorgames.JewelTowersDeluxe;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine and main loop thread: setState picks a mode by number, updateState advances
 * the current mode once per frame, and run drives frames at about 50 ms each until running is
 * cleared.
 */
public class GameScreen extends GameCore implements Runnable {

    /**
     * Sound starts out enabled and some modes turn it off. Whatever the mode, the new number is
     * stored and the held and pressed key bits and pointer fields are cleared afterwards, so input
     * from the previous mode does not reach the new one.
     */
    public void setState(int newState) {
        soundOn = true;
        switch (newState) {
            case 3:
                onEnter();
                break;
            case 4:
                // The preselected item follows choice 16: a stored 1 selects item 1, and any other
                // value selects item 0.
                if (choices[16][0] == 1) {
                    selected = 1;
                } else {
                    selected = 0;
                }
                break;
            case 2:
                soundOn = false;
                panel.active = true;
                break;
            case 1:
                // Starts loading the first resource entry; updateLoading then steps resourceIndex
                // through the rest.
                renderer.openResource(resourcePaths[resourceIndex], resourceSizes[resourceIndex]);
                soundOn = false;
                break;
            case 0:
                // The previous splash is dropped and collected before the next one loads, so only
                // one splash image is in memory at a time.
                try {
                    splash = null;
                    System.gc();
                    splash = Bitmap.loadImage(pathPrefix + imagePaths[imageIndex]);
                    imageShownAt = System.currentTimeMillis();
                    soundOn = false;
                } catch (Exception e) {
                    splash = null;
                    // On a failed load the timestamp is set 1.5 s back, so the next updateState
                    // check treats the wait as already over and moves on.
                    imageShownAt = System.currentTimeMillis() - 1500L;
                }

                break;
            case 6:
                // Mode 6 restores text 104 to codeTemplate, empties text 117, zeroes both counters
                // and loads panel item 22.
                texts[104] = codeTemplate;
                texts[117].setLength(0);
                missCount = 0;
                tickCount = 0;
                panel.loadItem(22);
                break;
            case 5:
                panel.loadItem(19);
                break;
            case 7:
                netStatus = -1;
                // The timeout is counted in frames, not milliseconds; at the 50 ms pace of run,
                // 3000 frames is about 150 seconds.
                timeoutFrames = 3000L;
                break;
            default:
                break;
        }
        currentState = newState;
        renderer.heldBits = 0;
        renderer.pressedBits = 0;
        resetInput();
    }

    protected void updateState() {
        // Key state is sampled once per frame, before any mode reads it.
        this.renderer.updateKeyState();
        switch (currentState) {
            case 3:
                onRefresh();
                break;
            case 1:
                updateLoading();
                break;
            case 7:
                soundOn = true;
                // The post-decrement tests the old value, so starting from 3000 the timeout fires
                // on the 3001st frame, when the stored value is 0. It then forces a result of 1
                // with resultCode 0.
                if (timeoutFrames-- <= 0L) {
                    netStatus = 1;
                    scoreSubmitter.resultCode = 0;
                }
                // Statuses 1 and 0 both return to returnState and call onFrameEnd; while netStatus
                // stays -1 the mode keeps waiting.
                if (netStatus == 1) {
                    setState(returnState);
                    onFrameEnd();
                }
                if (netStatus == 0) {
                    setState(returnState);
                    onFrameEnd();
                }
                break;
            case 2:
            case 5:
                this.panel.handleInput();
                break;
            case 4:
                onFinish();
                break;
            case 6:
                onTick();
                this.panel.handleInput();
                break;
            case 0:
                // show each splash image for 1.5 seconds, then the title image, then start loading
                if (System.currentTimeMillis() - imageShownAt > 1500L) {
                    // With two splash images, indices 0 and 1 show in turn. Index 2 loads the
                    // title, with its timestamp set back so the next check passes at once. Index 3
                    // exceeds the length and starts mode 1.
                    if (++imageIndex == imagePaths.length) {
                        splash = null;
                        System.gc();
                        soundOn = true;
                        imageShownAt = System.currentTimeMillis() - 1500L;
                        try {
                            splash = Bitmap.loadImage(pathPrefix + "/t.png");
                        } catch (Exception e) {
                            splash = null;
                        }
                    } else if (imageIndex > imagePaths.length) {
                        setState(1);
                        break;
                    } else {
                        // Re-entering mode 0 loads imagePaths at the new index and restarts the
                        // 1.5 s timer.
                        setState(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * decodeChunk advances the open resource and returns true once it is complete. Only then does
     * resourceIndex move on. After the last resource, the text set for pageIndex is chosen before
     * initLevel, because initLevel writes into labels.
     */
    protected void updateLoading() {
        this.loadStepDone = this.renderer.decodeChunk();
        if (this.loadStepDone) {
            this.resourceIndex++;
            if (this.resourceIndex < this.resourcePaths.length) {
                this.renderer.openResource(this.resourcePaths[this.resourceIndex], this.resourceSizes[this.resourceIndex]);
            } else {
                this.texts = this.labels[this.pageIndex];
                initLevel();
                // The pack's music is its first chunk; it repeats until paused.
                this.midi.play(0, -1);
            }
        }
    }

    private void initLevel() {
        int gridWidth;
        int gridHeight;
        int leftCenterX;
        int rightCenterX;
        int middleY;
        int lowerCenterY;
        // Resource 0 and resource 1 become the packed and unpacked data for the level.
        this.packedData = this.resourceData[0];
        this.unpackedData = this.resourceData[1];
        System.gc();

        // Four sprite sets of eight slots each; null marks a slot that set lacks.
        this.spriteSets = new Sprite[][]{{this.sprites[ 80], this.sprites[ 81], this.sprites[ 82], this.sprites[ 83],  this.sprites[84], 
        this.sprites[ 88], this.sprites[ 90], null}, {this.sprites[80], this.sprites[ 81], this.sprites[ 82], this.sprites[ 83],  this.sprites[84], 
        this.sprites[ 88], null, null}, {this.sprites[71], this.sprites[ 72], this.sprites[ 73], null,  this.sprites[84], 
        this.sprites[ 88], this.sprites[ 90], null}, {null, null, null, null,  this.sprites[84], 
        null, this.sprites[ 90], this.sprites[93]}};

        // Attribute (6,0) of sprites 86 and 87 is halved in place, so running this twice would
        // halve it again.
        this.sprites[86].setAttribute(6, 0, this.sprites[86].getAttribute(6, 0) / 2);
        this.sprites[87].setAttribute(6, 0, this.sprites[87].getAttribute(6, 0) / 2);

        this.fonts = new Sprite[]{this.sprites[86], this.sprites[87], this.sprites[60], this.sprites[94]};
        // Column 0 of every choice is copied into initialChoices, so initialChoices needs at least
        // as many rows as choices.
        for (int i = 0; i < this.choices.length; i++) {
            this.initialChoices[i][0] = this.choices[i][0];
        }

        this.startedBefore = this.startRecord.hasRecord(null);
        // Six letters per row, rounded up: 26 letters give 4 full rows plus 1, so 5 rows.
        this.gridRows = this.upperAlphabet.length() / 6 + (this.upperAlphabet.length() % 6 != 0 ? 1 : 0);
        this.gridColumnStep = this.fonts[0].getAttribute(6, 45) * 3 + this.fonts[0].getAttribute(6, 46) / 2;
        this.gridRowStep = this.fonts[0].getAttribute(7, 45) * 3 + this.fonts[0].getAttribute(7, 46) / 2;
        // Grid spans five column steps plus one glyph width; a step of 20 and a width of 30 give
        // 130 pixels.
        gridWidth = 5 * this.gridColumnStep + this.fonts[0].frameWidth;
        gridHeight = (this.gridRows - 1) * this.gridRowStep + this.fonts[0].frameHeight;
        // Subtraction binds before the shift, so this centres the grid; a 240-pixel screen and a
        // 130-pixel grid give (240 - 130) >> 1 = 55.
        this.gridLeft = this.screenWidth - gridWidth >> 1;
        this.gridTop = this.screenHeight - gridHeight >> 1;
        // The frame box reaches one column step beyond the grid on each side and starts one and a
        // half row steps above it.
        super.offsets[6] = this.gridLeft - this.gridColumnStep;
        super.offsets[7] = this.gridTop - this.gridRowStep - this.gridRowStep / 2;
        super.offsets[8] = gridWidth + this.gridColumnStep * 2;
        super.offsets[9] = gridHeight + this.gridRowStep * 2;
        // The title sits halfway into the 1.5-step band above the grid; a row step of 20 puts it
        // 15 pixels above gridTop.
        this.gridTitleY = this.gridTop - (this.gridRowStep + this.gridRowStep / 2) / 2;
        // Only page 0 is filled. Texts 20 onward get each lives entry plus one, and texts 114 and
        // 115 get copies of the submitter's user name and password.
        for (int page = 0; page < 1; page++) {
            for (int level = 0; level < super.lives.length; level++) {
                this.labels[page][114] = new StringBuffer(this.scoreSubmitter.userName);
                this.labels[page][115] = new StringBuffer(this.scoreSubmitter.password);
                this.renderer.writeNumber(this.labels[page][20 + level], super.lives[level] + 1, 0, 0);
            }

        }

        // Any user name not ending in DEFAULTUSER turns score submission on and clears flag 6.
        if (!this.scoreSubmitter.userName.endsWith("DEFAULTUSER")) {
            this.scoreSubmitter.enabled = true;
            flagValues[6] = 0;
        }

        // Both centre terms reduce to a quarter and three quarters of the screen width; with a
        // width of 240 and a 40-pixel frame, (120 - 40) / 2 + 20 = 60.
        leftCenterX = (this.screenWidth / 2 - this.sprites[65].frameWidth) / 2 + this.sprites[65].frameWidth / 2;
        rightCenterX = this.screenWidth / 2 + (this.screenWidth / 2 - this.sprites[64].frameWidth) / 2 + this.sprites[64].frameWidth / 2;
        middleY = topAreaHeight / 2;
        lowerCenterY = super.bottomAreaTop + (this.screenHeight - super.bottomAreaTop) / 2;
        // Positions are stored as x,y pairs: slot 64 is centred on the right-hand lower point and
        // slot 65 on the left-hand one.
        super.spritePositions[0] = rightCenterX - this.sprites[64].frameWidth / 2;
        super.spritePositions[1] = lowerCenterY - this.sprites[64].frameHeight / 2;
        // The hit rectangle follows the position of slot 64 just computed, so these lines must
        // stay after spritePositions[0] and [1].
        Sprite.setRect(3, this.spritePositions[0] + this.sprites[64].getAttribute(3, 3), this.spritePositions[1] + this.sprites[64].getAttribute(5, 3), this.sprites[64].getAttribute(6, 3), this.sprites[64].getAttribute(7, 3));
        super.spritePositions[2] = leftCenterX - this.sprites[65].frameWidth / 2;
        super.spritePositions[3] = lowerCenterY - this.sprites[65].frameHeight / 2;
        super.spritePositions[4] = this.spritePositions[2];
        super.spritePositions[5] = middleY - this.sprites[66].frameHeight / 2;
        // This point is 11 pixels up and left of the centre of sprite 66.
        super.spritePositions[6] = this.spritePositions[4] + this.sprites[66].frameWidth / 2 - 11;
        super.spritePositions[7] = this.spritePositions[5] + this.sprites[66].frameHeight / 2 - 11;
        // Sprites 67, 68 and 69 are right-aligned to the right edge of sprite 64.
        super.spritePositions[8] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[67].frameWidth;
        super.spritePositions[9] = middleY - this.sprites[67].frameHeight / 2;
        super.spritePositions[10] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[68].frameWidth;
        // The vertical centring here uses attribute (7,0) of the sprite instead of its frame
        // height.
        super.spritePositions[11] = middleY - this.sprites[68].getAttribute(7, 0) / 2;
        super.spritePositions[16] = this.spritePositions[10] + (this.sprites[68].frameWidth >> 1);
        super.spritePositions[17] = this.spritePositions[11] + (this.sprites[68].frameHeight >> 1);
        super.spritePositions[12] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[68].frameWidth;
        super.spritePositions[13] = middleY - this.sprites[68].getAttribute(7, 0) / 2;
        super.spritePositions[14] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[69].frameWidth;
        super.spritePositions[15] = lowerCenterY - this.sprites[69].getAttribute(7, 0) / 2;
        // This point is the centre plus one eighth of the width; a 64-pixel frame gives 32 + 8 =
        // 40 to the right of the left edge.
        super.spritePositions[18] = this.spritePositions[12] + (this.sprites[68].frameWidth >> 1) + (this.sprites[68].frameWidth >> 3);
        super.spritePositions[19] = this.spritePositions[13] + (this.sprites[68].frameHeight >> 1);
        super.spritePositions[20] = this.spritePositions[14] + (this.sprites[69].frameWidth >> 1) + (this.sprites[69].frameWidth >> 3);
        super.spritePositions[21] = this.spritePositions[15] + (this.sprites[69].frameHeight >> 1);
        super.spritePositions[22] = this.screenWidth >> 1;
        super.spritePositions[23] = middleY;
        // Off-screen buffer the size of the screen; overlayGraphics draws into it.
        this.overlay = Bitmap.createBlank(this.screenWidth, this.screenHeight);
        this.overlayGraphics = this.overlay.getGraphics();
        // The header is the frame height of sprite 89 plus a sixth of it; 36 pixels give 42.
        this.headerHeight = this.sprites[89].frameHeight + this.sprites[89].frameHeight / 6;
        // Must run after spritePositions[8] and [9] are set, since button 10 is placed from them.
        layoutButtons();
        super.scoreTable = new int[][]{{22, 23, 28, 4, 4, 6, 6, 17, 0, 14}, {22, 23, 28, 4, 4, 6, 6, 17, 0, 0}, {43, 16, 28, 4, 4, 6, 14, 6, 1, 0}};
        this.sprites[92].setBlended(true);
        this.sprites[91].setBlended(true);
        // Rows are processed from last to first, and within a row the later offset comes first, so
        // each insert leaves the earlier offsets still valid. Text 55 must therefore hold at least
        // 149 characters, which is 15 per row.
        for (int row = 9; row >= 0; row--) {
            for (int page = 0; page < 1; page++) {
                this.labels[page][55].insert(row * 15 + 14, "#P0910000V00");
                this.labels[page][55].insert(row * 15, "#P0920000V00");
            }

        }

        // Item 19's column 3 grows by twice attribute (6,0) of sprite 92.
        super.itemData[19][3] += this.sprites[92].getAttribute(6, 0) * 2;
        String appVersion;
        try {
            // MIDlet-Version comes from the MIDlet's application properties; any failure appends
            // "0.0.0" to text 6 instead.
            appVersion = JewelTowersDeluxe.getInstance().getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            appVersion = "0.0.0";
        }
        for (int page = 0; page < 1; page++) {
            this.labels[page][6].append(appVersion);
        }

        // A later start opens panel 1. The first start is recorded, opens panel 2, and panel 25 of
        // its chain goes on to panel 3.
        if (this.startedBefore) {
            this.panel = new Menu(1, this);
        } else {
            // The record is written only on the first start, so startedBefore is true on every
            // later run.
            this.startRecord.addRecord(0, -1);
            this.panel = new Menu(2, this);
            super.itemData[25][6] = 1;
            super.itemData[25][7] = 3;
        }
        setState(2);
        this.renderer.heldBits = 0;
        this.renderer.pressedBits = 0;
    }

    /**
     * Opens dialog panel 23 on text textIndex with an action and its argument; withButton gives
     * it soft button 26, which carries out the same action.
     */
    public void showDialog(int textIndex, int action, int arg, boolean withButton) {
        // Column 10 names the soft button of item 23, and -1 leaves it without one.
        itemData[23][0] = textIndex;
        itemData[23][6] = action;
        itemData[23][7] = arg;
        if (withButton) {
            itemData[23][10] = 26;
            buttons[26][1] = action;
            buttons[26][2] = arg;
        } else {
            itemData[23][10] = -1;
        }
        panel.loadItem(23);
        setState(2);
    }

    private void layoutButtons() {
        // Three size tiers by screen width: above 400 uses 90, 320 to 400 uses 70, and below 320
        // uses 50.
        if (screenWidth > 400) {
            buttonSize = 90;
            slotY = 90;
            slotW = 90;
            slotH = 140;
            defaultButtonSize = 90;
        } else {
            if (screenWidth >= 320) {
                buttonSize = 70;
                slotY = 30;
                slotW = 70;
                slotH = 40;
                defaultButtonSize = 70;
            } else {
                buttonSize = 50;
                slotY = 30;
                slotW = 50;
                slotH = 40;
                defaultButtonSize = 50;
            }
        }
        // Columns 1 and 2 hold centre points. With a 240x320 screen and size 50, button 1 sits at
        // (120,295), button 0 above it at (120,245), and buttons 2 and 3 beside it at (70,295) and
        // (170,295).
        touchButtons[0][1] = screenWidth / 2;
        touchButtons[0][2] = screenHeight - (buttonSize / 2 + buttonSize);
        touchButtons[1][1] = screenWidth / 2;
        touchButtons[1][2] = screenHeight - buttonSize / 2;
        touchButtons[2][1] = screenWidth / 2 - buttonSize;
        touchButtons[2][2] = screenHeight - buttonSize / 2;
        touchButtons[3][1] = screenWidth / 2 + buttonSize;
        touchButtons[3][2] = screenHeight - buttonSize / 2;
        touchButtons[4][1] = screenWidth - 17;
        touchButtons[4][2] = screenHeight - buttonSize * 2;
        touchButtons[5][1] = 17;
        touchButtons[5][2] = screenHeight - 17;
        touchButtons[6][1] = screenWidth - 17;
        touchButtons[6][2] = screenHeight - 17;
        touchButtons[7][1] = screenWidth / 2;
        touchButtons[7][2] = 0;
        touchButtons[8][1] = 0;
        touchButtons[8][2] = screenHeight;
        touchButtons[9][1] = screenWidth;
        touchButtons[9][2] = screenHeight;
        touchButtons[10][1] = spritePositions[8] + sprites[67].frameWidth / 2;
        touchButtons[10][2] = spritePositions[9] + sprites[67].frameHeight / 2;
        buttonSizes[10][0] = sprites[67].frameWidth;
        buttonSizes[10][1] = sprites[67].frameHeight;
        // Only the first 11 entries have images. Pressed images go to index i + 11, so
        // buttonImages needs 22 slots.
        for (int i = 0; i < 11; i++) {
            // Only entries with a zero in column 9 load images; if loading fails, the size falls
            // back to defaultButtonSize.
            if (touchButtons[i][9] == 0) {
                int w = defaultButtonSize;
                int h = defaultButtonSize;
                try {
                    buttonImages[i] = Bitmap.loadImage(pathPrefix + "/bn" + i + ".png");
                    buttonImages[i + 11] = Bitmap.loadImage(pathPrefix + "/bp" + i + ".png");

                    // The width is read only after both images load, so if the pressed image
                    // fails, the default size is kept even when the normal image loaded.
                    w = buttonImages[i].getWidth();
                    h = buttonImages[i].getHeight();

                } catch (Exception ex) {
                }
                buttonSizes[i][0] = w;
                buttonSizes[i][1] = h;
            }
        }
        for (int i = 0; i < touchButtons.length; i++) {
            // Column 0 picks which entry in buttonSizes gives the size, so several buttons can
            // share one image size.
            int h = buttonSizes[touchButtons[i][0]][1];
            int w = buttonSizes[touchButtons[i][0]][0];
            // Column 4 holds the squared half-width, 625 for a 50-pixel button. Columns 5 to 8
            // hold the top, bottom, left and right edges of the button's box.
            touchButtons[i][4] = (w / 2) * (w / 2);
            touchButtons[i][5] = touchButtons[i][2] - (h >> 1);
            touchButtons[i][6] = touchButtons[i][2] + (h >> 1);
            touchButtons[i][7] = touchButtons[i][1] - (w >> 1);
            touchButtons[i][8] = touchButtons[i][1] + (w >> 1);
        }
    }

    public void resetInput() {
        super.swipeDirection = DIR_NONE;
        // The pointer and swipe fields are set far outside any screen, so no button box or swipe
        // start can match them.
        super.pointerX = -999999;
        super.pointerY = -999999;
        super.swipeStartX = -999999;
        super.swipeStartY = -999999;
        super.pointerDownX = -999999;
        super.pointerDownY = -999999;
        super.touchHeld = false;
        super.swipeStartTime = -999999L;
    }

    public void run() {
        // wait until the GameCanvas reports its size, forcing it after a while
        for (int i = 10000; !super.sizeKnown; i--) {
            Thread.yield();
            if (i < 0) {
                super.sizeKnown = true;
                super.gameCanvas.sizeChanged(-1, -1);
            }
        }

        setupDefaults();
        // A nonzero resourceIndex skips the splash sequence; setting painted lets the first frame
        // run.
        if (super.resourceIndex == 0) {
            setState(0);
        } else {
            super.painted = true;
        }
        long frameStart = 0L;
        super.running = true;
        while (super.running) {
            frameStart = System.currentTimeMillis();
            // A frame runs only while painted is set. The loop clears it for the update and sets
            // it again before requesting a repaint.
            if (super.painted) {
                super.painted = false;
                // While the GameCanvas shows its paused state, only keys 0x40000 or 0x8000 are checked,
                // and either one ends the loop.
                if (super.gameCanvas.state == 0) {
                    updateState();
                } else {
                    super.renderer.updateKeyState();
                    if ((super.renderer.heldBits & 0x40000) == 0x40000) {
                        super.running = false;
                    } else {
                        if ((super.renderer.heldBits & 0x8000) == 0x8000) {
                            super.running = false;
                        }
                    }
                }
                super.painted = true;
                super.gameCanvas.repaint();
                // Each frame is padded to 50 ms: 30 ms of work sleeps for 20, and a frame over 50
                // ms only yields.
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 50L) {
                    try {
                        Thread.sleep(50L - elapsed);
                    } catch (Exception exception) { }
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        }
        // A nonzero buyMode opens the buy screen in that mode instead of closing the app.
        if (super.buyMode != 0) {
            super.painted = false;
            new BuyScreen(JewelTowersDeluxe.getInstance()).showMode(super.buyMode);
        } else {
            JewelTowersDeluxe.getInstance().destroyApp(false);
        }
    }

    /**
     * Painting, the mode hooks and the panel paint callbacks are empty here. onEnter runs on
     * entering mode 3, onRefresh, onFinish and onTick run each frame in modes 3, 4 and 6, and
     * onFrameEnd runs after mode 7 returns.
     */
    public void paint(Graphics graphics) { }

    public void setupDefaults() {
        super.setupDefaults();
    }

    protected void onEnter() { }

    protected void onTick() { }

    protected void onRefresh() { }

    protected void onFinish() { }

    protected void onPause() { }

    public void paintUnderPanel(Menu panel, GraphicsWrapper graphics) { }

    public void paintOverPanel(Menu panel, GraphicsWrapper graphics) { }

    public void onFrameEnd() { }

    /**
     * Carries out a panel action: 1 opens panel x, 2 shows the next page of a '#W' window, 3 sets
     * state x, 4 ends the run loop with buy mode x (0 closes the MIDlet) and 5 shows text x as a
     * dialog that returns to panel y.
     */
    public boolean onAction(int action, int x, int y) {
        // Every action, including unknown numbers, reports true. Action 4 stops the loop only
        // after the current frame, and run then picks the buy screen or closes the app.
        switch (action) {
            case 1:
                panel.loadItem(x);
                setState(2);
                break;
            case 2:
                panel.loadItem(-1);
                break;
            case 3:
                setState(x);
                break;
            case 4:
                buyMode = x;
                running = false;
                break;
            case 5:
                // The dialog uses action 1 with y as its argument, so both closing it and its soft
                // button open panel y.
                showDialog(x, 1, y, true);
                break;
            default:
                break;
        }
        return true;
    }

}
