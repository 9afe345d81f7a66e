package unnamed;

import com.trantorgames.JewelTowersDeluxe;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine and main loop thread: setState picks a mode by number, updateState advances
 * the current mode once per frame, and run drives frames at about 50 ms each until paused is
 * cleared.
 */
public class GameScreen extends GameCore implements Runnable {

    public void setState(int i) {
        soundOn = true;
        switch (i) {
            case 3:
                onEnter();
                break;
            case 4:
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
                // Starts loading the first resource entry; updateLoading then steps state forward
                // through the rest.
                renderer.openResource(resourcePaths[state], resourceSizes[state]);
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
        renderer.heldBits = 0;
        renderer.pressedBits = 0;
        resetInput();
    }

    protected void updateState() {
        this.renderer.updateKeyState();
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
        this.loadStepDone = this.renderer.decodeChunk();
        if (this.loadStepDone) {
            this.state++;
            if (this.state < this.resourcePaths.length) {
                this.renderer.openResource(this.resourcePaths[this.state], this.resourceSizes[this.state]);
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
        this.packedData = this.resourceData[0];
        this.unpackedData = this.resourceData[1];
        System.gc();

        this.spriteSets = new Sprite[][]{{this.sprites[ 80], this.sprites[ 81], this.sprites[ 82], this.sprites[ 83],  this.sprites[84], 
        this.sprites[ 88], this.sprites[ 90], null}, {this.sprites[80], this.sprites[ 81], this.sprites[ 82], this.sprites[ 83],  this.sprites[84], 
        this.sprites[ 88], null, null}, {this.sprites[71], this.sprites[ 72], this.sprites[ 73], null,  this.sprites[84], 
        this.sprites[ 88], this.sprites[ 90], null}, {null, null, null, null,  this.sprites[84], 
        null, this.sprites[ 90], this.sprites[93]}};

        this.sprites[86].setAttribute(6, 0, this.sprites[86].getAttribute(6, 0) / 2);
        this.sprites[87].setAttribute(6, 0, this.sprites[87].getAttribute(6, 0) / 2);

        this.fonts = new Sprite[]{this.sprites[86], this.sprites[87], this.sprites[60], this.sprites[94]};
        for (int i = 0; i < this.choices.length; i++) {
            this.tileStates[i][0] = this.choices[i][0];
        }

        this.visible = this.audio.init(null);
        // Rows needed for upperAlphabet in groups of six, rounded up: 13 characters give 2 + 1 =
        // 3.
        this.timeLeft = this.upperAlphabet.length() / 6 + (this.upperAlphabet.length() % 6 != 0 ? 1 : 0);
        this.scoreC = this.fonts[0].getAttribute(6, 45) * 3 + this.fonts[0].getAttribute(6, 46) / 2;
        this.levelIndex = this.fonts[0].getAttribute(7, 45) * 3 + this.fonts[0].getAttribute(7, 46) / 2;
        // Grid spans five column steps plus one sprite width; with scoreC 20 and c 30 that is 130
        // pixels.
        gridWidth = 5 * this.scoreC + this.fonts[0].frameWidth;
        gridHeight = (this.timeLeft - 1) * this.levelIndex + this.fonts[0].frameHeight;
        // Centers the grid; the shift binds after the subtraction, so (240 - 130) >> 1 = 55.
        this.scoreA = this.screenWidth - gridWidth >> 1;
        this.scoreB = this.screenHeight - gridHeight >> 1;
        super.offsets[6] = this.scoreA - this.scoreC;
        // The frame starts one and a half row steps above the grid top.
        super.offsets[7] = this.scoreB - this.levelIndex - this.levelIndex / 2;
        super.offsets[8] = gridWidth + this.scoreC * 2;
        super.offsets[9] = gridHeight + this.levelIndex * 2;
        this.shotCount = this.scoreB - (this.levelIndex + this.levelIndex / 2) / 2;
        // The loop runs over page 0 only, so just labels[0] is filled.
        for (int page = 0; page < 1; page++) {
            for (int level = 0; level < super.lives.length; level++) {
                this.labels[page][114] = new StringBuffer(this.scoreSubmitter.userName);
                this.labels[page][115] = new StringBuffer(this.scoreSubmitter.password);
                this.renderer.writeNumber(this.labels[page][20 + level], super.lives[level] + 1, 0, 0);
            }

        }

        if (!this.scoreSubmitter.userName.endsWith("DEFAULTUSER")) {
            this.scoreSubmitter.enabled = true;
            flagValues[6] = 0;
        }

        // Center of the left half of the screen, corrected for half the sprite width.
        leftCenterX = (this.screenWidth / 2 - this.sprites[65].frameWidth) / 2 + this.sprites[65].frameWidth / 2;
        rightCenterX = this.screenWidth / 2 + (this.screenWidth / 2 - this.sprites[64].frameWidth) / 2 + this.sprites[64].frameWidth / 2;
        middleY = originY / 2;
        lowerCenterY = super.bottom + (this.screenHeight - super.bottom) / 2;
        super.slotValues[0] = rightCenterX - this.sprites[64].frameWidth / 2;
        super.slotValues[1] = lowerCenterY - this.sprites[64].frameHeight / 2;
        // The hit rectangle follows the position of slot 64 just computed, so these lines must
        // stay after slotValues[0] and [1].
        Sprite.setRect(3, this.slotValues[0] + this.sprites[64].getAttribute(3, 3), this.slotValues[1] + this.sprites[64].getAttribute(5, 3), this.sprites[64].getAttribute(6, 3), this.sprites[64].getAttribute(7, 3));
        super.slotValues[2] = leftCenterX - this.sprites[65].frameWidth / 2;
        super.slotValues[3] = lowerCenterY - this.sprites[65].frameHeight / 2;
        super.slotValues[4] = this.slotValues[2];
        super.slotValues[5] = middleY - this.sprites[66].frameHeight / 2;
        super.slotValues[6] = this.slotValues[4] + this.sprites[66].frameWidth / 2 - 11;
        super.slotValues[7] = this.slotValues[5] + this.sprites[66].frameHeight / 2 - 11;
        super.slotValues[8] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[67].frameWidth;
        super.slotValues[9] = middleY - this.sprites[67].frameHeight / 2;
        super.slotValues[10] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[68].frameWidth;
        super.slotValues[11] = middleY - this.sprites[68].getAttribute(7, 0) / 2;
        super.slotValues[16] = this.slotValues[10] + (this.sprites[68].frameWidth >> 1);
        super.slotValues[17] = this.slotValues[11] + (this.sprites[68].frameHeight >> 1);
        super.slotValues[12] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[68].frameWidth;
        super.slotValues[13] = middleY - this.sprites[68].getAttribute(7, 0) / 2;
        super.slotValues[14] = rightCenterX + this.sprites[64].frameWidth / 2 - this.sprites[69].frameWidth;
        super.slotValues[15] = lowerCenterY - this.sprites[69].getAttribute(7, 0) / 2;
        super.slotValues[18] = this.slotValues[12] + (this.sprites[68].frameWidth >> 1) + (this.sprites[68].frameWidth >> 3);
        super.slotValues[19] = this.slotValues[13] + (this.sprites[68].frameHeight >> 1);
        super.slotValues[20] = this.slotValues[14] + (this.sprites[69].frameWidth >> 1) + (this.sprites[69].frameWidth >> 3);
        super.slotValues[21] = this.slotValues[15] + (this.sprites[69].frameHeight >> 1);
        super.slotValues[22] = this.screenWidth >> 1;
        super.slotValues[23] = middleY;
        // Off-screen buffer the size of the screen; textBuffer draws into it.
        this.overlay = Bitmap.createBlank(this.screenWidth, this.screenHeight);
        this.textBuffer = this.overlay.getGraphics();
        this.headerHeight = this.sprites[89].frameHeight + this.sprites[89].frameHeight / 6;
        // Must run after slotValues[8] and [9] are set, since button 10 is placed from them.
        layoutButtons();
        super.scoreTable = new int[][]{{22, 23, 28, 4, 4, 6, 6, 17, 0, 14}, {22, 23, 28, 4, 4, 6, 6, 17, 0, 0}, {43, 16, 28, 4, 4, 6, 14, 6, 1, 0}};
        this.sprites[92].setBlended(true);
        this.sprites[91].setBlended(true);
        // Goes from the last row back to the first, and inserts at the later offset first, so each
        // insert leaves the offsets still to be used unchanged.
        for (int row = 9; row >= 0; row--) {
            for (int page = 0; page < 1; page++) {
                this.labels[page][55].insert(row * 15 + 14, "#P0910000V00");
                this.labels[page][55].insert(row * 15, "#P0920000V00");
            }

        }

        super.itemData[19][3] += this.sprites[92].getAttribute(6, 0) * 2;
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
            this.panel = new Menu(1, this);
        } else {
            this.audio.init(0, -1);
            this.panel = new Menu(2, this);
            super.itemData[25][6] = 1;
            super.itemData[25][7] = 3;
        }
        // The keys and pointer reset below repeats the reset that setState already does.
        setState(2);
        this.renderer.heldBits = 0;
        this.renderer.pressedBits = 0;
    }

    /**
     * Fills dialog unit 23 with a type and position; when flag is set, level entry 26 gets the
     * same position and is linked to it.
     */
    public void showDialog(int i, int j, int k, boolean flag) {
        itemData[23][0] = i;
        itemData[23][6] = j;
        itemData[23][7] = k;
        if (flag) {
            itemData[23][10] = 26;
            buttons[26][1] = j;
            buttons[26][2] = k;
        } else {
            itemData[23][10] = -1;
        }
        panel.loadItem(23);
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
        itemTable[10][1] = slotValues[8] + sprites[67].frameWidth / 2;
        itemTable[10][2] = slotValues[9] + sprites[67].frameHeight / 2;
        positions[10][0] = sprites[67].frameWidth;
        positions[10][1] = sprites[67].frameHeight;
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
        super.swipeDirection = DIR_NONE;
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
                    super.renderer.updateKeyState();
                    if ((super.renderer.heldBits & 0x40000) == 0x40000) {
                        super.paused = false;
                    } else {
                        if ((super.renderer.heldBits & 0x8000) == 0x8000) {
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

    /**
     * Carries out a panel action: 1 opens panel x, 2 shows the next page of a '#W' window, 3 sets
     * state x, 4 ends the run loop with buy mode x (0 closes the MIDlet) and 5 shows text x as a
     * dialog that returns to panel y.
     */
    public boolean onKeyPressed(int i, int x, int y) {
        switch (i) {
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
                frameCounter = x;
                paused = false;
                break;
            case 5:
                showDialog(x, 1, y, true);
                break;
            default:
                break;
        }
        return true;
    }

}
