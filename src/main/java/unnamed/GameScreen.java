package unnamed;

import com.trantorgames.JewelTowersDeluxe;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine and main loop thread: setState picks a mode by number, updateState advances
 * the current mode once per frame, and run drives frames at about 50 ms each until paused is
 * cleared.
 */
public class GameScreen extends GameScreen2 implements Runnable {

    public void setState(int i) {
        soundOn = true;
        switch (i) {
            case 3:
                onEnter();
                break;
            case 4:
                if (tileCodes[16][0] == 1) {
                    selected = 1;
                } else {
                    selected = 0;
                }
                break;
            case 2:
                soundOn = false;
                renderer.resultReady = true;
                break;
            case 1:
                // Starts loading the first resource entry; updateLoading then steps state forward
                // through the rest.
                timer.load(resourcePaths[state], resourceSizes[state]);
                soundOn = false;
                break;
            case 0:
                try {
                    menu = null;
                    System.gc();
                    menu = Bitmap.loadImage(message + imagePaths[imageIndex]);
                    frameDelayMs = System.currentTimeMillis();
                    soundOn = false;
                } catch (Exception e) {
                    menu = null;
                    // Backdated by 1.5 seconds so the next updateState call moves straight past an
                    // image that failed to load.
                    frameDelayMs = System.currentTimeMillis() - 1500L;
                }

                break;
            case 6:
                hints[104] = codeTemplate;
                hints[117].setLength(0);
                missCount = 0;
                tickCount = 0;
                renderer.setState(22);
                break;
            case 5:
                renderer.setState(19);
                break;
            case 7:
                netStatus = -1;
                startTime = 3000L;
                break;
            default:
                break;
        }
        // Recorded after the switch, so a nested setState call made inside a case, such as the one
        // in case 6 via the renderer, is overwritten by this value.
        selectedIndex = i;
        // Every state change drops pending keys and pointer input so a press from the old mode is
        // not handled by the new one.
        timer.keys = 0;
        timer.pointer = 0;
        resetInput();
    }

    protected void updateState() {
        this.timer.update();
        switch (selectedIndex) {
            case 3:
                onRefresh();
                break;
            case 1:
                updateLoading();
                break;
            case 7:
                soundOn = true;
                // Counts down once per frame from the 3000 set on entry, so the timeout is
                // measured in frames, not milliseconds.
                if (startTime-- <= 0L) {
                    netStatus = 1;
                    scoreSubmitter.resultCode = 0;
                }
                // Both result codes return to returnState; the separate checks let either outcome
                // end the wait in the same frame.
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
                this.renderer.update();
                break;
            case 4:
                onFinish();
                break;
            case 6:
                onTick();
                this.renderer.update();
                break;
            case 0:
                // show each splash image for 1.5 seconds, then the title image, then start loading
                if (System.currentTimeMillis() - frameDelayMs > 1500L) {
                    // imageIndex reaching imagePaths.length shows the title image; one step past
                    // that starts loading with setState(1).
                    if (++imageIndex == imagePaths.length) {
                        menu = null;
                        System.gc();
                        soundOn = true;
                        // Backdated so the title image is treated as already shown for 1.5
                        // seconds, going straight to the loading step next frame.
                        frameDelayMs = System.currentTimeMillis() - 1500L;
                        try {
                            menu = Bitmap.loadImage(message + "/t.png");
                        } catch (Exception e) {
                            menu = null;
                        }
                    } else if (imageIndex > imagePaths.length) {
                        setState(1);
                        break;
                    } else {
                        setState(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the next resource when the current one finishes; after the last one, the level is
     * built exactly once.
     */
    protected void updateLoading() {
        this.loadStepDone = this.timer.isDone();
        if (this.loadStepDone) {
            this.state++;
            if (this.state < this.resourcePaths.length) {
                this.timer.load(this.resourcePaths[this.state], this.resourceSizes[this.state]);
            } else {
                this.hints = this.labels[this.pageIndex];
                initLevel();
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
        this.packedData = this.resourceData[0];
        this.unpackedData = this.resourceData[1];
        System.gc();

        this.slotGrid = new Sprite[][]{{this.slots[ 80], this.slots[ 81], this.slots[ 82], this.slots[ 83],  this.slots[84], 
        this.slots[ 88], this.slots[ 90], null}, {this.slots[80], this.slots[ 81], this.slots[ 82], this.slots[ 83],  this.slots[84], 
        this.slots[ 88], null, null}, {this.slots[71], this.slots[ 72], this.slots[ 73], null,  this.slots[84], 
        this.slots[ 88], this.slots[ 90], null}, {null, null, null, null,  this.slots[84], 
        null, this.slots[ 90], this.slots[93]}};

        this.slots[86].setAttribute(6, 0, this.slots[86].getAttribute(6, 0) / 2);
        this.slots[87].setAttribute(6, 0, this.slots[87].getAttribute(6, 0) / 2);

        this.pendingSlots = new Sprite[]{this.slots[86], this.slots[87], this.slots[60], this.slots[94]};
        for (int i = 0; i < this.tileCodes.length; i++) {
            this.tileStates[i][0] = this.tileCodes[i][0];
        }

        this.visible = this.audio.init((String) null);
        // Rows needed for upperAlphabet in groups of six, rounded up: 13 characters give 2 + 1 =
        // 3.
        this.timeLeft = this.upperAlphabet.length() / 6 + (this.upperAlphabet.length() % 6 != 0 ? 1 : 0);
        this.scoreC = this.pendingSlots[0].getAttribute(6, 45) * 3 + this.pendingSlots[0].getAttribute(6, 46) / 2;
        this.levelIndex = this.pendingSlots[0].getAttribute(6, 45) * 3 + this.pendingSlots[0].getAttribute(7, 46) / 2;
        // Grid spans five column steps plus one sprite width; with scoreC 20 and c 30 that is 130
        // pixels.
        gridWidth = 5 * this.scoreC + this.pendingSlots[0].c;
        gridHeight = (this.timeLeft - 1) * this.levelIndex + this.pendingSlots[0].d;
        // Centers the grid; the shift binds after the subtraction, so (240 - 130) >> 1 = 55.
        this.scoreA = this.screenWidth - gridWidth >> 1;
        this.scoreB = this.screenHeight - gridHeight >> 1;
        super.layoutValues[6] = this.scoreA - this.scoreC;
        // The frame starts one and a half row steps above the grid top.
        super.layoutValues[7] = this.scoreB - this.levelIndex - ((this.levelIndex) / 2);
        super.layoutValues[8] = gridWidth + this.scoreC * 2;
        super.layoutValues[9] = gridHeight + this.levelIndex * 2;
        this.shotCount = this.scoreB - ( (this.levelIndex + ((this.levelIndex) / 2)) / 2);
        // The loop runs over page 0 only, so just labels[0] is filled.
        for (int page = 0; page < 1; page++) {
            for (int level = 0; level < super.lives.length; level++) {
                this.labels[page][114] = new StringBuffer(this.scoreSubmitter.userName);
                this.labels[page][115] = new StringBuffer(this.scoreSubmitter.password);
                this.timer.load(this.labels[page][20 + level], super.lives[level] + 1, 0, 0);
            }

        }

        if (!this.scoreSubmitter.userName.endsWith("DEFAULTUSER")) {
            this.scoreSubmitter.enabled = true;
            flags[6] = 0;
        }

        // Center of the left half of the screen, corrected for half the sprite width.
        leftCenterX = (this.screenWidth / 2 - this.slots[65].c) / 2 + this.slots[65].c / 2;
        rightCenterX = this.screenWidth / 2 + (this.screenWidth / 2 - this.slots[64].c) / 2 + this.slots[64].c / 2;
        middleY = originY / 2;
        lowerCenterY = super.bottom + (this.screenHeight - super.bottom) / 2;
        super.slotValues[0] = rightCenterX - this.slots[64].c / 2;
        super.slotValues[1] = lowerCenterY - this.slots[64].d / 2;
        // The hit rectangle follows the position of slot 64 just computed, so these lines must
        // stay after slotValues[0] and [1].
        Sprite.setRect(3, this.slotValues[0] + this.slots[64].getAttribute(3, 3), this.slotValues[1] + this.slots[64].getAttribute(5, 3), this.slots[64].getAttribute(6, 3), this.slots[64].getAttribute(7, 3));
        super.slotValues[2] = leftCenterX - this.slots[65].c / 2;
        super.slotValues[3] = lowerCenterY - this.slots[65].d / 2;
        super.slotValues[4] = this.slotValues[2];
        super.slotValues[5] = middleY - this.slots[66].d / 2;
        super.slotValues[6] = this.slotValues[4] + this.slots[66].c / 2 - 11;
        super.slotValues[7] = this.slotValues[5] + this.slots[66].d / 2 - 11;
        super.slotValues[8] = rightCenterX + this.slots[64].c / 2 - this.slots[67].c;
        super.slotValues[9] = middleY - this.slots[67].d / 2;
        super.slotValues[10] = rightCenterX + this.slots[64].c / 2 - this.slots[68].c;
        super.slotValues[11] = middleY - this.slots[68].getAttribute(7, 0) / 2;
        super.slotValues[16] = this.slotValues[10] + (this.slots[68].c >> 1);
        super.slotValues[17] = this.slotValues[11] + (this.slots[68].d >> 1);
        super.slotValues[12] = rightCenterX + this.slots[64].c / 2 - this.slots[68].c;
        super.slotValues[13] = middleY - this.slots[68].getAttribute(7, 0) / 2;
        super.slotValues[14] = rightCenterX + this.slots[64].c / 2 - this.slots[69].c;
        super.slotValues[15] = lowerCenterY - this.slots[69].getAttribute(7, 0) / 2;
        super.slotValues[18] = this.slotValues[12] + (this.slots[68].c >> 1) + (this.slots[68].c >> 3);
        super.slotValues[19] = this.slotValues[13] + (this.slots[68].d >> 1);
        super.slotValues[20] = this.slotValues[14] + (this.slots[69].c >> 1) + (this.slots[69].c >> 3);
        super.slotValues[21] = this.slotValues[15] + (this.slots[69].d >> 1);
        super.slotValues[22] = this.screenWidth >> 1;
        super.slotValues[23] = middleY;
        // Off-screen buffer the size of the screen; textBuffer draws into it.
        this.overlay = Bitmap.createBlank(this.screenWidth, this.screenHeight);
        this.textBuffer = this.overlay.getGraphics();
        this.headerHeight = this.slots[89].d + this.slots[89].d / 6;
        // Must run after slotValues[8] and [9] are set, since button 10 is placed from them.
        layoutButtons();
        super.scoreTable = new int[][]{{22, 23, 28, 4, 4, 6, 6, 17, 0, 14}, {22, 23, 28, 4, 4, 6, 6, 17, 0, 0}, {43, 16, 28, 4, 4, 6, 14, 6, 1, 0}};
        this.slots[92].setBlended(true);
        this.slots[91].setBlended(true);
        // Goes from the last row back to the first, and inserts at the later offset first, so each
        // insert leaves the offsets still to be used unchanged.
        for (int row = 9; row >= 0; row--) {
            for (int page = 0; page < 1; page++) {
                this.labels[page][55].insert(row * 15 + 14, "#P0910000V00");
                this.labels[page][55].insert(row * 15, "#P0920000V00");
            }

        }

        super.unitStats[19][3] += this.slots[92].getAttribute(6, 0) * 2;
        String s = "1.55.96";
        String appVersion;
        try {
            appVersion = JewelTowersDeluxe.getInstance().getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            // Used when the MIDlet property cannot be read, so the appended label never stays
            // empty from an exception.
            appVersion = "0.0.0";
        }
        for (int page = 0; page < 1; page++) {
            this.labels[page][6].append(appVersion);
        }

        // The audio init result chooses between two renderer modes; without it, input is set up
        // and dialog unit 25 gets extra values.
        if (this.visible) {
            this.renderer = new Menu(1, this);
        } else {
            this.input.init(0, -1);
            this.renderer = new Menu(2, this);
            super.unitStats[25][6] = 1;
            super.unitStats[25][7] = 3;
        }
        // The keys and pointer reset below repeats the reset that setState already does.
        setState(2);
        this.timer.keys = 0;
        this.timer.pointer = 0;
    }

    /**
     * Fills dialog unit 23 with a type and position; when flag is set, level entry 26 gets the
     * same position and is linked to it.
     */
    public void showDialog(int i, int j, int k, boolean flag) {
        unitStats[23][0] = i;
        unitStats[23][6] = j;
        unitStats[23][7] = k;
        if (flag) {
            unitStats[23][10] = 26;
            levelData[26][1] = j;
            levelData[26][2] = k;
        } else {
            unitStats[23][10] = -1;
        }
        renderer.setState(23);
        setState(2);
    }

    /**
     * Button size follows screen width: 90 pixels above 400 wide, 70 from 320, otherwise 50.
     */
    private void layoutButtons() {
        if (screenWidth > 400) {
            slotX = 90;
            slotY = 90;
            slotW = 90;
            slotH = 140;
            slotIndex = 90;
        } else {
            if (screenWidth >= 320) {
                slotX = 70;
                slotY = 30;
                slotW = 70;
                slotH = 40;
                slotIndex = 70;
            } else {
                slotX = 50;
                slotY = 30;
                slotW = 50;
                slotH = 40;
                slotIndex = 50;
            }
        }
        itemTable[0][1] = screenWidth / 2;
        itemTable[0][2] = screenHeight - (slotX / 2 + slotX);
        itemTable[1][1] = screenWidth / 2;
        itemTable[1][2] = screenHeight - slotX / 2;
        itemTable[2][1] = screenWidth / 2 - slotX;
        itemTable[2][2] = screenHeight - slotX / 2;
        itemTable[3][1] = screenWidth / 2 + slotX;
        itemTable[3][2] = screenHeight - slotX / 2;
        itemTable[4][1] = screenWidth - 17;
        itemTable[4][2] = screenHeight - slotX * 2;
        itemTable[5][1] = 17;
        itemTable[5][2] = screenHeight - 17;
        itemTable[6][1] = screenWidth - 17;
        itemTable[6][2] = screenHeight - 17;
        itemTable[7][1] = screenWidth / 2;
        itemTable[7][2] = 0;
        itemTable[8][1] = 0;
        itemTable[8][2] = screenHeight;
        itemTable[9][1] = screenWidth;
        itemTable[9][2] = screenHeight;
        itemTable[10][1] = slotValues[8] + slots[67].c / 2;
        itemTable[10][2] = slotValues[9] + slots[67].d / 2;
        positions[10][0] = slots[67].c;
        positions[10][1] = slots[67].d;
        for (int i1 = 0; i1 < 11; i1++) {
            // Only entries with a zero in column 9 load images; if loading fails, the size falls
            // back to slotIndex.
            if (itemTable[i1][9] == 0) {
                int w = slotIndex;
                int h = slotIndex;
                try {
                    widgets[i1] = Bitmap.loadImage(message + "/bn" + i1 + ".png");
                    widgets[i1 + 11] = Bitmap.loadImage(message + "/bp" + i1 + ".png");

                    w = widgets[i1].getWidth();
                    h = widgets[i1].getHeight();

                } catch (Exception ex) {
                }
                positions[i1][0] = w;
                positions[i1][1] = h;
            }
        }
        for (int j1 = 0; j1 < itemTable.length; j1++) {
            // Column 0 picks which entry in positions gives the size, so several buttons can share
            // one image size.
            int h = positions[itemTable[j1][0]][1];
            int w = positions[itemTable[j1][0]][0];
            // Squared half-width, so a hit test can compare squared distance with no square root.
            itemTable[j1][4] = (w / 2) * (w / 2);
            itemTable[j1][5] = itemTable[j1][2] - (h >> 1);
            itemTable[j1][6] = itemTable[j1][2] + (h >> 1);
            itemTable[j1][7] = itemTable[j1][1] - (w >> 1);
            itemTable[j1][8] = itemTable[j1][1] + (w >> 1);
        }
    }

    public void resetInput() {
        super.DIR_RIGHT = MIN_SCORE;
        super.scoreMin = -999999;
        super.scoreMax = -999999;
        super.timeLimit = -999999;
        super.prevScore = -999999;
        super.highScore = -999999;
        super.prevHigh = -999999;
        super.muted = false;
        super.lastTime = -999999L;
    }

    public void run() {
        // wait until the canvas reports its size, forcing it after a while
        for (int i = 10000; !super.dragging; i--) {
            Thread.yield();
            if (i < 0) {
                super.dragging = true;
                super.loader.sizeChanged(-1, -1);
            }
        }

        setupDefaults();
        if (super.state == 0) {
            setState(0);
        } else {
            super.started = true;
        }
        long l = 0L;
        super.paused = true;
        while (super.paused) {
            l = System.currentTimeMillis();
            if (super.started) {
                super.started = false;
                // While the loader shows something, only keys 0x40000 or 0x8000 are checked, and
                // either one ends the loop.
                if (super.loader.state == 0) {
                    updateState();
                } else {
                    super.timer.update();
                    int keys = super.timer.keys;
                    if ((keys & 0x40000) == 0x40000) {
                        super.paused = false;
                    } else {
                        if ((super.timer.keys & 0x8000) == 0x8000) {
                            super.paused = false;
                        }
                    }
                }
                super.started = true;
                super.loader.repaint();
                long elapsed = System.currentTimeMillis() - l;
                // Sleeps out the rest of a 50 ms frame; slower frames only yield.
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
        // A nonzero frameCounter opens the buy screen in that mode instead of closing the app.
        if (super.frameCounter != 0) {
            super.started = false;
            new BuyScreen(JewelTowersDeluxe.getInstance()).showMode(super.frameCounter);
        } else {
            JewelTowersDeluxe.getInstance().destroyApp(false);
        }
    }

    public void paint(Graphics graphics) { }

    public void setupDefaults() {
        super.setupDefaults();
    }

    protected void onEnter() { }

    protected void onTick() { }

    protected void onRefresh() { }

    protected void onFinish() { }

    protected void onPause() { }

    public void onPointerPressed(Menu menu, GraphicsWrapper graphics) { }

    public void onPointerReleased(Menu menu, GraphicsWrapper graphics) { }

    public void onFrameEnd() { }

    public boolean onKeyPressed(int i, int x, int y) {
        return true;
    }

}
