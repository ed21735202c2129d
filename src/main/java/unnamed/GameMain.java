/*
 * Runs the game's top-level state machine: update advances one tick of the current gameState and
 * paint draws that same state, while the key and pointer handlers either forward input to other
 * screens or set bits in inputFlags that update consumes later. setState runs leave actions for
 * the old state and entry actions for the new one before storing it, so state changes should go
 * through it. State 0 loads fonts, assets and saved progress, and the loading states 2, 8 and 9
 * advance levelStep while a runner animation slides along a progress bar. Progress and settings
 * are packed into one byte record by writeSave and read back in the same field order at startup.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * All state is held in static fields. The constructor only stores the canvas, and it must run
 * before update because updateScreenSize reads the canvas size on every tick.
 */
public final class GameMain implements AiTask {

    private static String versionText;
    /**
     * Starting size of 240 by 320 pixels. updateScreenSize replaces it with the real canvas size
     * on the first tick.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int topBarHeight = 28;
    static int playWidth = screenWidth;
    static int playHeight = screenHeight - topBarHeight;
    /**
     * Tiles are 24 px. The count rounds up and adds one more column: with a play width of 240 this
     * gives (240 + 23) / 24 + 1 = 11 columns and a board 264 px wide.
     */
    static int columnCount = (playWidth + 24 - 1) / 24 + 1;
    /**
     * With a play height of 320 - 28 = 292 this gives (292 + 23) / 24 + 1 = 14 rows and a board
     * 336 px high.
     */
    static int rowCount = (playHeight + 24 - 1) / 24 + 1;
    static int boardWidthPx = columnCount * 24;
    static int boardHeightPx = rowCount * 24;
    static int panelX;
    /**
     * panelX is assigned inside this initializer (210 at width 240), so this line must stay before
     * tabStripX and groupPickerX, which read panelX during static initialisation.
     */
    static int scrollArrowX = (panelX = screenWidth - 30) + 24;
    static int tabStripX = panelX - 64;
    static int cardX = screenWidth - 25;
    static int selectedCardX = screenWidth - 38;
    /**
     * The item area starts at y 150 and leaves 59 px below it, in 39 px rows. At a height of 320:
     * (320 - 150 - 59) / 39 = 2 rows, 78 px of rows, and a bottom y of 150 + 78 - 39 + 18 = 207.
     */
    static int itemRowCount = (screenHeight - 150 - 59) / 39;
    static int itemRowsPx = 39 * itemRowCount;
    static int itemAreaBottomY = 150 + itemRowsPx - 39 + 18;
    static int groupPickerX = panelX - 14 - 10 - 23;
    private static int markerHeight = 35;
    /**
     * These two rows are computed once from the starting height (290 and 285 at 320 px), and
     * recomputeLayout does not touch them.
     */
    private static int loadingTextY = screenHeight + 5 - markerHeight;
    private static int progressRowY = screenHeight - markerHeight;
    static int playAreaRightX = playWidth + 64;
    static int columnWidth = playHeight / 3;
    static int boardOffsetY = 64 - topBarHeight;
    /**
     * At a height of 320 the menu top is 160 - 80 = 80, and the score bar x positions become 90
     * and 155 at a width of 240.
     */
    static short menuTopY = (short) ((screenHeight >> 1) - 80);
    static int scoreBarX = (screenWidth >> 1) - 30;
    static int scoreNumberX = (screenWidth >> 1) + 30 + 5;

    protected static AsyncLoader musicPlayer;

    private static GameCanvas canvas;
    public static Object[] fonts;
    /**
     * Shared scratch text reused by most drawing calls. GfxUtil.getText fills it and returns it,
     * so text is drawn immediately after each fill.
     */
    public static Bitmap textBuffer = new Bitmap("");
    public static int gameState;
    public static boolean lastBattleWon;
    private static int canvasWidth;
    private static int canvasHeight;
    static int levelStep;
    private static int levelStepLimit;
    private static int stepTimer;
    static int frameCount = 0;
    private static long lastTickTime;
    private static int slideOffset;
    private static boolean busy = false;
    /**
     * Highest missions reached in each campaign. secondCampaignReached starts at -1, meaning none
     * reached. update raises these values when a mission finishes loading.
     */
    static int firstCampaignReached = 0;
    static int secondCampaignReached = -1;
    static int skirmishReached = 0;
    /**
     * -1 means there is no mission to continue. hitMenuItem then treats the first entry of menu 0
     * as hidden.
     */
    static int continueLevel = -1;
    public static boolean vibrationEnabled = true;
    static boolean soundOn = false;
    static boolean loopingBattleMusic = false;
    static boolean hintReady = false;
    static int hintCount = 0;
    static int hintIndex = 0;
    /**
     * The title screen sets this to 0 when it is confirmed with sound on. update then requests
     * looping track 28 once and sets it to -1. The starting value of 120 only serves to be
     * nonzero.
     */
    private static int menuMusicState = 120;
    static boolean vibrationOn = true;
    static boolean tipsOn = true;
    private static boolean exitRequested = false;
    static int languageIndex = -1;
    private static int introFrame = 0;
    private static boolean transitionStarted = false;
    private static int transitionOffset = 0;
    private static int saveSlot = 1;
    /**
     * 80-byte save image. writeSave fills 76 bytes of it: 17 four-byte ints and 8 one-byte
     * booleans.
     */
    private static byte[] saveBuffer = new byte[80];
    private static int saveOffset = 0;
    public static int progressFlags;
    /**
     * Bits set by pointer handlers for update to consume: 1 for the left soft key area, 2 for the
     * right one, and 64 for confirming an already selected item. onPointerUp clears them all.
     */
    public static int inputFlags = 0;
    /**
     * Runner animation used on the loading screens. animFlags bit 32 marks that the sequence has
     * just wrapped to frame 0, and its low 3 bits are passed as draw flags.
     */
    private static int runnerSpriteIndex = 18;
    private static int animSequence = 11;
    private static int animFrame = 0;
    private static int animDelay;
    private static int animFlags = 0;
    /**
     * Digit strings matched against the most recent keypad digits. A match of entry i toggles bit
     * i of cheatFlags, and cheatNames supplies the label drawn for the same index.
     */
    private static Bitmap[] cheatCodes = {new Bitmap("1234"), new Bitmap("2345"), new Bitmap("3456"), new Bitmap("1337"), new Bitmap("4567"), new Bitmap("4321")};
    private static Bitmap[] cheatNames = {new Bitmap("UNLOCK_ALL_LEVELS"), new Bitmap("INSTANT_WIN"), new Bitmap("INSTANT_LOOSE"),
            new Bitmap("GOD_MODE"), new Bitmap("REVEAL_MAP"), new Bitmap("SHOW ALL ACHIVEMENTS")};
    private static boolean cheatsEnabled = false;
    /**
     * Ring buffer of the last 10 digits typed, stored as the characters '0' to '9'.
     * keyHistoryIndex is the slot the next digit is written to.
     */
    private static char[] keyHistory = new char[10];
    private static int keyHistoryIndex;
    /**
     * Number of ticks the cheat list stays on screen after a code matches. It is set to 20 and
     * counts down once per update.
     */
    private static int cheatWindowTimer;
    private static int cheatFlags;

    public GameMain(GameCanvas parent) {
        canvas = parent;
    }

    /**
     * Returns to state 0 through setState, so the current state's leave actions run, and the next
     * update reloads everything.
     */
    public static void reset() {
        setState(0);
    }

    public static byte[] loadBytes(int index) {
        return Archive.readBytes(index);
    }

    /**
     * Layout is only recomputed when the canvas size differs from the stored size or when dirty is
     * passed, so calling this on every tick costs little.
     */
    public static void updateScreenSize(boolean dirty) {
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        if (screenWidth != canvasWidth || screenHeight != canvasHeight || dirty) {
            screenWidth = canvasWidth;
            screenHeight = canvasHeight;
            topBarHeight = 28;
            playWidth = screenWidth;
            playHeight = screenHeight - topBarHeight;
            recomputeLayout();
        }

    }

    /**
     * Everything here is derived from screenWidth, screenHeight, playWidth and playHeight, so
     * those must be set before the call, as updateScreenSize does.
     */
    public static void recomputeLayout() {
        columnCount = (playWidth + 24 - 1) / 24 + 1;
        rowCount = (playHeight + 24 - 1) / 24 + 1;
        boardWidthPx = columnCount * 24;
        boardHeightPx = rowCount * 24;
        scrollArrowX = (panelX = screenWidth - 30) - 24;
        cardX = screenWidth - 25;
        selectedCardX = screenWidth - 25 - 13;
        groupPickerX = panelX - 14 - 10 - 23;
        playAreaRightX = playWidth + 64;
        boardOffsetY = 64 - topBarHeight;
        itemRowCount = (screenHeight - 150 - 59) / 39;
        itemRowsPx = itemRowCount * 39;
        itemAreaBottomY = 150 + itemRowsPx - 39 + 18;
        menuTopY = (short) ((screenHeight >> 1) - 80);
        scoreBarX = (screenWidth >> 1) - 30;
        scoreNumberX = (screenWidth >> 1) + 30 + 5;
    }

    /**
     * Runs one tick. It sleeps 5 ms, refreshes the layout, handles cheat input and the menu music
     * start, then handles the current gameState. Many cases return early so that at most one step
     * of work happens per tick.
     */
    public static void update(long currentMs) {
        try {
            Thread.sleep(5L);
        } catch (Exception ex) {
        }

        updateScreenSize(false);
        if (cheatsEnabled) {
            if (cheatWindowTimer > 0) {
                --cheatWindowTimer;
            }

            // Digits typed on the keypad are kept in a ring buffer and compared with each cheat code.
            if (GameCanvas.wasPressed(130944)) {
                // The enclosing test on 130944 (128 × 1023) is the union of the ten bits 128 << 0
                // through 128 << 9 that this loop checks one by one. Digit d is stored as the
                // character 48 + d.
                for (int digit = 0; digit < 10; ++digit) {
                    if (GameCanvas.wasPressed(128 << digit)) {
                        keyHistory[keyHistoryIndex++] = (char) (48 + digit);
                        if (keyHistoryIndex >= 10) {
                            keyHistoryIndex = 0;
                        }
                    }
                }

                for (int cheat = 0; cheat < 6; ++cheat) {
                    Bitmap code = cheatCodes[cheat];
                    int codeLength = code.length();
                    int pos;
                    // Compares a code from its last character backwards against the newest digits.
                    // For "1337" with digits 1, 3, 3, 7 just typed, pos 3 reads slot index - 1
                    // ('7'), and pos 0 reads slot index - 4 ('1'). Adding 10 keeps the slot index
                    // non-negative after a wrap, and pos ends at -1 only on a full match.
                    for (pos = codeLength - 1; pos >= 0 && code.charAt(pos) == keyHistory[(keyHistoryIndex - (codeLength - pos) + 10) % 10]; --pos) {
                    }

                    // A match toggles the code's bit, so typing the same code again switches it
                    // off. The checks below test the current bits on every match, so an active
                    // cheat's effect is applied again whenever any code matches.
                    if (pos == -1) {
                        cheatWindowTimer = 20;
                        cheatFlags ^= 1 << cheat;
                        if (isCheatEnabled(0)) {
                            firstCampaignReached = 7;
                            secondCampaignReached = 14;
                            skirmishReached = 18;
                        }

                        // The instant win and loss cheats only act during battle (state 5). Keys
                        // are reset first so the held input does not carry over into the result
                        // screen.
                        if (isCheatEnabled(1) && gameState == 5) {
                            GameCanvas.resetKeys(2);
                            World.endBattle(0);
                        }

                        if (isCheatEnabled(2) && gameState == 5) {
                            GameCanvas.resetKeys(2);
                            World.endBattle(1);
                        }

                        if (isCheatEnabled(4)) {
                            World.revealArea(0, 0, Level.mapWidth, Level.mapHeight);
                        }
                    }
                }
            }
        }

        // menuMusicState is set to 0 only when the title screen is confirmed with autoplay. The
        // looping track 28 starts once, and -1 stops it from restarting.
        if (soundOn && menuMusicState == 0) {
            musicPlayer.setLoopCount(-1);
            musicPlayer.requestLoad(28);
            menuMusicState = -1;
        }

        switch (gameState) {
            case 0:
                // State 0 initialises everything once and then moves straight to the splash screen
                // (state 1) within the same tick.
                System.gc();
                Assets.init();
                versionText = "VERSION: " + SDKMIDlet.readProperty("MIDlet-Version");
                new Bitmap(versionText);
                // Fonts come from three archive entries, each holding shared data for a group: 9
                // for slots 0–3, 10 for slots 4–6 and 11 for slots 7–8. Each group starts with
                // getFirstEntry and continues with getNextEntry in slot order.
                fonts = new Object[9];
                byte[] menuFontData = Archive.readBytes(9);
                fonts[0] = GfxUtil.createFont(Archive.getFirstEntry(0), menuFontData);
                fonts[1] = GfxUtil.createFont(Archive.getNextEntry(0, 1), menuFontData);
                fonts[2] = GfxUtil.createFont(Archive.getNextEntry(0, 2), menuFontData);
                fonts[3] = GfxUtil.createFont(Archive.getNextEntry(0, 3), menuFontData);
                byte[] largeFontData = Archive.readBytes(11);
                fonts[7] = GfxUtil.createFont(Archive.getFirstEntry(7), largeFontData);
                fonts[8] = GfxUtil.createFont(Archive.getNextEntry(7, 8), largeFontData);
                byte[] smallFontData = Archive.readBytes(10);
                fonts[4] = GfxUtil.createFont(Archive.getFirstEntry(4), smallFontData);
                fonts[5] = GfxUtil.createFont(Archive.getNextEntry(4, 5), smallFontData);
                fonts[6] = GfxUtil.createFont(Archive.getNextEntry(4, 6), smallFontData);
                musicPlayer = AsyncLoader.getInstance();
                Ui.initialize();
                GameMenu.init();
                Assets.loadCommon();
                Assets.loadSounds();
                // Setting -1 before calling setState(1) means the leave switch in setState matches
                // no case, so no leave action from an earlier state runs.
                gameState = -1;
                setState(1);
                // Defaults used when there is no save record. The reads below overwrite them in
                // the same order writeSave writes them.
                levelStep = 0;
                levelStepLimit = 11;
                stepTimer = 0;
                firstCampaignReached = 0;
                secondCampaignReached = -1;
                skirmishReached = 15;
                continueLevel = -1;
                // Field order must match writeSave().
                if (!GfxUtil.isRecordEmpty(saveSlot)) {
                    // The loaded record replaces the buffer, so its length bounds the reads. Past
                    // the end, readInt returns 0 and readBool returns false.
                    saveBuffer = GfxUtil.loadRecord(saveSlot);
                    saveOffset = 0;
                    firstCampaignReached = readInt();
                    secondCampaignReached = readInt();
                    skirmishReached = readInt();
                    continueLevel = readInt();
                    progressFlags = readInt();
                    GameMenu.scrollTime = readInt();
                    GameMenu.frame = readInt();
                    GameMenu.scrollY = readInt();
                    GameMenu.buildingsBuilt = readInt();
                    GameMenu.enemyUnitsDestroyed = readInt();
                    GameMenu.enemyBuildingsDestroyed = readInt();
                    GameMenu.buildingsRepaired = readInt();
                    GameMenu.skirmishesWon = readInt();
                    GameMenu.tactician = readBool();
                    GameMenu.buildingsCaptured = readInt();
                    GameMenu.mapExplored = readBool();
                    GameMenu.towerKills = readInt();
                    GameMenu.unitsLost = readInt();
                    GameMenu.flawless = readBool();
                    GameMenu.blitz = readBool();
                    GameMenu.fortress = readBool();
                    vibrationOn = readBool();
                    tipsOn = readBool();
                    vibrationEnabled = readBool();
                    languageIndex = readInt();
                }

                // Runs after the save is read, so cheat bits and key history start clear on every
                // launch.
                loadCheatSettings();
                // Starts the 3-second splash timer that state 1 checks.
                lastTickTime = System.currentTimeMillis();
                recomputeLayout();
                runnerSpriteIndex = 18;
                setAnimation(18);
                Ui.updateTimer();
                return;
            case 1:
                // After 3 s on the splash screen, a language not found by findLanguage (negative
                // result) opens the picker in state 13 with entry 0 selected as a preview.
                // Otherwise the language is applied and loading (state 2) begins.
                if (currentMs - lastTickTime > 3000L) {
                    int language;
                    if ((language = GfxUtil.findLanguage(languageIndex)) < 0) {
                        Ui.selectedIndex = 0;
                        setState(13);
                        lastTickTime = currentMs;
                        GfxUtil.setLanguage(Ui.selectedIndex);
                    } else {
                        GfxUtil.setLanguage(language);
                        languageIndex = language;
                        setState(gameState + 1);
                        lastTickTime = currentMs;
                    }
                }

                // The splash image is dropped only when going on to loading. The picker path
                // reaches state 2 later through state 13.
                if (gameState == 2) {
                    Assets.splashImage = null;
                    System.gc();
                    return;
                }
                break;
            case 2:
                updateAnimation();
                // levelStepLimit is 11, so steps 0 to 10 each run once. After that, stepTimer
                // holds the finished bar for 40 ticks before the title screen (state 3).
                if (levelStep == levelStepLimit) {
                    if (++stepTimer == 40) {
                        setState(gameState + 1);
                        return;
                    }
                    break;
                } else if (!busy && animSequence != 18 || levelStep % 3 != 0 && levelStep % 5 != 0) {
                    System.gc();
                    switch (levelStep) {
                        case 0:
                            World.resetUnits();
                            World.resetMap();
                            World.resetEffects();
                            // Off-screen board image sized from the layout (264 by 336 at 240 by
                            // 320), with a Graphics wrapper attached for later drawing into it.
                            ImageBuffer buffer = Level.bufferImage = GfxUtil.createImageBuffer(boardWidthPx, boardHeightPx);
                            Graphics bufferGraphics = new Graphics();
                            bufferGraphics.attach(buffer.image.getGraphics());
                            Level.bufferGraphics = bufferGraphics;
                            World.currentLevel = -1;
                            World.battleActive = false;
                            World.turnPhase = 2;
                            World.nextPhase = 2;
                            Assets.sprites[40].flags |= 1027;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // Steps 1 through 8 each call Assets.loadNext once, so eight calls in
                            // total.
                            Assets.loadNext();
                            break;
                        case 9:
                            Effects.reset(-1);
                            Effects.resetOverlay(-1);
                            Particles.particleCount = 0;
                            Particles.particleData = new int[288];
                            Particles.trailCount = 0;
                            Particles.trailData = new short[480];
                            Particles.sparkCount = 0;
                            Particles.sparkData = new short[160];
                            break;
                        case 10:
                            Pathing.nodes = new int[64][4];
                            Pathing.openList = new int[6];
                            Pathing.init();
                            TaskScheduler.initSlots();
                            Background.seed(System.currentTimeMillis());
                            GfxUtil.playSound(2);
                    }

                    // Each tick performs exactly one step. It then frees the archive cache and
                    // collects garbage before returning, which spreads the memory peaks over many
                    // frames.
                    ++levelStep;
                    Archive.releaseCache();
                    System.gc();
                    return;
                }
                break;
            case 3:
                if (!transitionStarted) {
                    // The right soft key (key 64 or flag 2) continues with soundOn off. The
                    // left key (32 or flag 1) continues with it on. Both start a 20-step fade.
                    if (!GameCanvas.wasPressed(64) && (inputFlags & 2) == 0) {
                        if (GameCanvas.wasPressed(32) || (inputFlags & 1) != 0) {
                            inputFlags = 0;
                            menuMusicState = 0;
                            soundOn = true;
                            transitionStarted = true;
                            Background.startFade(false, 20);
                        }
                    } else {
                        inputFlags = 0;
                        soundOn = false;
                        transitionStarted = true;
                        Background.startFade(false, 20);
                    }
                } else {
                    Background.update();
                    // Once the fade has started, key mask 4112 or a touch (flag 64) requests
                    // leaving the title screen.
                    if (GameCanvas.wasPressed(4112) || (inputFlags & 64) != 0) {
                        inputFlags = 0;
                        exitRequested = true;
                    }
                }

                if (exitRequested) {
                    // transitionOffset grows by 18 per tick until it reaches at least 130. From 0
                    // that takes 8 ticks (ending at 144), and setState(4) follows on the next
                    // tick.
                    if (transitionOffset < 130) {
                        transitionOffset += 18;
                        return;
                    }

                    setState(gameState + 1);
                }

                return;
            case 4:
                Ui.handleKey();
                // onKey sets Ui.isLoading when the media controller reports 1. This tick consumes
                // the flag and skips the rest of the case.
                if (Ui.isLoading) {
                    Ui.isLoading = false;
                    return;
                }
                break;
            case 5:
                // frameCount counts battle ticks only, because it is incremented nowhere else in
                // this class.
                ++frameCount;
                World.update();
                return;
            case 6:
                Ui.handleKey();
                return;
            case 7:
                Ui.handleKey();
                return;
            case 8:
                updateAnimation();
                // Same pacing gate as state 2. This case never increments levelStep itself; it
                // only waits for levelStep to equal 10.
                if (!busy && animSequence != 18 || levelStep % 3 != 0 && levelStep % 5 != 0) {
                    World.loadStep(World.currentLevel, levelStep);
                }

                // A mission load finishes at step 10. Missions below 14 record the last played
                // mission in continueLevel. Missions up to 7 raise firstCampaignReached, and 8 to
                // 13 raise secondCampaignReached, and the result is saved before battle starts.
                if (levelStep == 10) {
                    if (World.currentLevel < 14) {
                        continueLevel = World.currentLevel;
                        if (World.currentLevel <= 7) {
                            if (firstCampaignReached < continueLevel) {
                                firstCampaignReached = continueLevel;
                            }
                        } else if (World.currentLevel <= 14 && secondCampaignReached < continueLevel) {
                            secondCampaignReached = continueLevel;
                        }

                        writeSave();
                    }

                    // Entering battle resets the hint counters and marks the menu music as
                    // handled. When sound is on, a pending music load is cancelled.
                    setState(5);
                    loopingBattleMusic = false;
                    hintReady = true;
                    hintCount = 0;
                    hintIndex = 0;
                    menuMusicState = -1;
                    if (soundOn) {
                        musicPlayer.cancelLoad();
                        return;
                    }
                }
                break;
            case 9:
                updateAnimation();
                if (!busy && animSequence != 18 || levelStep % 3 != 0 && levelStep % 5 != 0) {
                    // setState(9) has already loaded step 0, and later steps follow through the
                    // same pacing gate as state 2.
                    GameMenu.load(levelStep);
                }

                if (levelStep == 10) {
                    setState(10);
                    return;
                }
                break;
            case 10:
                GameMenu.update();
                return;
            case 11:
                Ui.handleKey();
                return;
            case 13:
                // Mask 65 is flags 1 and 64, so the left soft key area or a second tap on the
                // highlighted row confirms. The language is applied and loading starts at state 2,
                // without returning to the splash.
                if (GameCanvas.wasPressed(4144) || (inputFlags & 65) != 0) {
                    inputFlags = 0;
                    GfxUtil.setLanguage(Ui.selectedIndex);
                    languageIndex = Ui.selectedIndex;
                    setState(2);
                    return;
                }

                // Moving up from entry 0 wraps to the last language, and moving down wraps through
                // the modulo, so the selection stays within 0 to languageCount - 1.
                if (GameCanvas.wasPressed(513)) {
                    --Ui.selectedIndex;
                    if (Ui.selectedIndex < 0) {
                        Ui.selectedIndex = Ui.languageCount - 1;
                        return;
                    }
                } else if (GameCanvas.wasPressed(32770)) {
                    Ui.selectedIndex = (Ui.selectedIndex + 1) % Ui.languageCount;
                    return;
                }
        }

    }

    /**
     * Clears the whole canvas to black, then draws the current state. The cheat overlay is drawn
     * last, on top of any state.
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        GfxUtil.beginFrame(g);
        Sprite.setGraphics(g);
        switch (gameState) {
            case 1:
                g.drawImage(Assets.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case 2:
                paintLoading(g);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (transitionStarted) {
                    drawLoadingScene(g);
                    // introFrame cycles over 16 frames. The prompt is drawn on frames 0–12, frames
                    // 13 and 14 only count, and frame 15 resets to 0, which makes the prompt
                    // blink.
                    if (introFrame < 13) {
                        ++introFrame;
                        GfxUtil.setFont(fonts[4]);
                        GfxUtil.drawText(textBuffer = GfxUtil.getText(17, textBuffer), screenWidth >> 1, screenHeight - 30, 33);
                    } else if (introFrame < 15) {
                        ++introFrame;
                    } else {
                        introFrame = 0;
                    }

                    Background.paint(g);
                } else if (!transitionStarted) {
                    // Before a choice is made, the title text is centred and the two soft key
                    // labels sit in the bottom corners. Text 15 is on the left key, which turns
                    // sound on in update, and text 16 is on the right key, which leaves it off.
                    GfxUtil.setFont(fonts[0]);
                    GfxUtil.getText(20, textBuffer);
                    GfxUtil.drawText(textBuffer, screenWidth >> 1, screenHeight >> 1, 17);
                    GfxUtil.setFont(fonts[4]);
                    GfxUtil.getText(16, textBuffer);
                    GfxUtil.drawText(textBuffer, screenWidth - 1, screenHeight - 6, 40);
                    GfxUtil.getText(15, textBuffer);
                    GfxUtil.drawText(textBuffer, 1, screenHeight - 6, 36);
                }
                break;
            case 4:
                Ui.paintScreen(g);
                break;
            case 5:
                paintBattle(g);
                break;
            case 6:
                paintBattle(g);
                Ui.paintScreen(g);
                break;
            case 7:
                Ui.paintScreen(g);
                break;
            case 8:
                paintLoading(g);
                break;
            case 9:
                paintLoading(g);
                break;
            case 10:
                GameMenu.drawPage(g);
                break;
            case 11:
                Ui.paintScreen(g);
                break;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                GfxUtil.setFont(fonts[0]);
                int lineHeight = GfxUtil.fontHeight() + 5;
                // Centres the list vertically: with 3 languages and a line height of 20, the first
                // row is at 160 - 30 = 130 on a 320 px screen. The selected row uses fonts[1].
                int lineY = (screenHeight >> 1) - (lineHeight * Ui.languageCount >> 1);

                for (int language = 0; language < Ui.languageCount; ++language) {
                    GfxUtil.loadLanguageText(language, 0, textBuffer);
                    if (language == Ui.selectedIndex) {
                        GfxUtil.setFont(fonts[1]);
                        GfxUtil.drawText(textBuffer, screenWidth >> 1, lineY, 17);
                        GfxUtil.setFont(fonts[0]);
                    } else {
                        GfxUtil.drawText(textBuffer, screenWidth >> 1, lineY, 1);
                    }

                    lineY += lineHeight;
                }

                GameState.drawSoftKey(GfxUtil.loadLanguageText(Ui.selectedIndex, 1, textBuffer), true, 4, false);
        }

        if (cheatsEnabled && cheatWindowTimer > 0) {
            // Lists all six cheat names 20 px apart from y 5. Active ones use fonts[4] and
            // inactive ones use fonts[5].
            int nameY = 5;

            for (int cheat = 0; cheat < 6; ++cheat) {
                if (isCheatEnabled(cheat)) {
                    GfxUtil.setFont(fonts[4]);
                    GfxUtil.drawText(cheatNames[cheat], 3, nameY, 0);
                } else {
                    GfxUtil.setFont(fonts[5]);
                    GfxUtil.drawText(cheatNames[cheat], 3, nameY, 0);
                }

                nameY += 20;
            }
        }

    }

    /**
     * On pause, music loading is cancelled. A battle result still in progress (resultState 1 or 2)
     * is moved to 3 with a 20-step fade out, and a running battle (state 5) goes to the pause
     * state 6.
     */
    public static void onPause() {
        GameState.holdTimer = 0;

        try {
            if (musicPlayer != null) {
                musicPlayer.cancelLoad();
            }
        } catch (Exception ex) {
        }
        if (World.resultState > 0 && World.resultState < 3) {
            Background.fadeActive = true;
            Background.fadeIn = false;
            Background.fadeSteps = 20;
            World.resultState = 3;
            World.resultPending = false;
        }

        if (gameState == 5) {
            setState(6);
        }

    }

    /**
     * Blocks the caller for 500 ms and ignores any interruption.
     */
    public static void delay() {
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }

    }

    public static void saveGame() {
        writeSave();
    }

    private static void updateAnimation() {
        // Frames only advance while animDelay is nonzero and bits 2048 and 32 are not both set.
        // Bit 32 is cleared on each advancing tick and set again on the tick the sequence wraps,
        // which is what isAnimDone reads.
        if (animDelay != 0 && (animFlags & 2080) != 2080) {
            animFlags &= ~32;
            --animDelay;
            if (animDelay <= 0) {
                Sprite sprite = Assets.sprites[runnerSpriteIndex];
                if (++animFrame >= sprite.frameCount(animSequence)) {
                    animFrame = 0;
                    animFlags |= 32;
                }

                animDelay = sprite.frameDuration(animSequence, animFrame);
            }
        }

        // stepWidth is 240 / 11 = 21 at the default width. At step 0 the runner slides 3 px per
        // tick from 42 until slideOffset - 42 reaches 21, which takes 7 ticks. Then, because 0 is
        // a multiple of 5, sequence 13 plays.
        int stepWidth = screenWidth / levelStepLimit;
        if (slideOffset - 42 < stepWidth * (levelStep + 1) && levelStep < 9) {
            if (animSequence != 18) {
                setAnimation(18);
            }

            slideOffset += 3;
            return;
        } else if (levelStep < 9 && levelStep % 5 == 0) {
            if (animSequence != 13) {
                setAnimation(13);
                animDelay = 1;
            }

            if (!isAnimDone()) {
                busy = true;
                return;
            }
        } else if (levelStep < 9 && levelStep % 3 == 0) {
            if (animSequence != 64) {
                setAnimation(64);
            }

            if (!isAnimDone() && animFrame <= 2) {
                busy = true;
                return;
            }

            busy = false;
            return;
        } else if (levelStep >= 9) {
            if (animSequence != 64) {
                setAnimation(64);
            }

            if (!isAnimDone() && animFrame <= 2) {
                busy = true;
                return;
            }

            busy = false;
            return;
        }

        // Steps that are neither multiples of 3 nor of 5 are never held back by the runner.
        busy = false;
    }

    public static void onKey(int keyBits) {
        // A media controller result of 1 is passed to state 4 through Ui.isLoading. Key codes 64
        // or 524288 pause a running battle.
        if (Ui.mediaController.isActive() && Ui.mediaController.handleKey(keyBits) == 1) {
            Ui.isLoading = true;
        }

        switch (gameState) {
            case 5:
                if (keyBits == 64 || keyBits == 524288) {
                    setState(6);
                }
        }

    }

    public static void onPointerDown(int x, int y, long time) {
        switch (gameState) {
            case 3:
                // Before a choice on the title screen, a touch can only hit the soft key areas.
                // After it, any touch sets flag 64, which update treats as an exit request.
                if (!transitionStarted) {
                    hitSoftKey(x, y, 15, 16);
                    return;
                }

                inputFlags |= 64;
                return;
            case 4:
            case 6:
            case 7:
            case 11:
                Ui.handlePointerPressed(x, y);
                return;
            case 5:
                // The right soft key area (label 9) pauses the battle. Any other touch goes to
                // GameState as a press with its time.
                if (hitSoftKey(x, y, -1, 9)) {
                    inputFlags = 0;
                    setState(6);
                    return;
                }

                GameState.onPress(x, y, time);
                break;
            case 10:
                GameMenu.onPointerPress(x, y);
                return;
            case 13:
                // A touch left of the soft key label's width and within one font height of the
                // bottom confirms (flag 1). Any other touch selects a language row through
                // hitMenuItem.
                textBuffer = GfxUtil.loadLanguageText(Ui.selectedIndex, 1, textBuffer);
                GfxUtil.setFont(fonts[4]);
                int fontHeight = GfxUtil.fontHeight();
                if (x < GfxUtil.textWidth(textBuffer) && y > screenHeight - fontHeight) {
                    inputFlags |= 1;
                    return;
                }

                GfxUtil.setFont(fonts[0]);
                hitMenuItem(y, 0, Ui.languageCount, (screenHeight >> 1) - (GfxUtil.fontHeight() * Ui.languageCount >> 1) - GfxUtil.fontHeight(), 5 + GfxUtil.fontHeight());
                return;
        }

    }

    public static void onPointerUp() {
        // Flags set on press are visible to update only until release, because this clears them
        // first.
        inputFlags = 0;
        switch (gameState) {
            case 5:
                GameState.onRelease();
                return;
            case 10:
                GameMenu.onPointerRelease();
        }

    }

    public static void onPointerDragged(int x, int y) {
        switch (gameState) {
            case 4:
            case 6:
            case 7:
            case 11:
                Ui.handlePointerDragged(x, y);
                return;
            case 5:
                GameState.onDrag(x, y);
                break;
            case 10:
                GameMenu.onPointerDragged(y);
        }

    }

    /**
     * Soft key areas are the bottom 45 px and 54 px in from either edge, so at a width of 240 the
     * right area starts after x 186. A label of -1 disables that side. The left side is tested
     * first and sets bit 1, and the right side sets bit 2.
     */
    public static boolean hitSoftKey(int x, int y, int leftLabel, int rightLabel) {
        if (leftLabel != -1 && x < 54 && y > screenHeight - 45) {
            inputFlags |= 1;
            return true;
        } else if (rightLabel != -1 && x > screenWidth - 54 && y > screenHeight - 45) {
            inputFlags |= 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a touch y to a row and selects it. A second touch on the row that is already selected
     * sets flag 64 to confirm instead. An itemHeight of -1 means one font height per row, so with
     * startY 100 and 20 px rows, y 145 is row 2.
     */
    public static boolean hitMenuItem(int y, int fontIndex, int count, int startY, int itemHeight) {
        GfxUtil.setFont(fonts[fontIndex]);
        int lineHeight = itemHeight == -1 ? GfxUtil.fontHeight() : itemHeight;
        if (gameState != 10) {
            if (y >= startY) {
                int index = (y - startY) / lineHeight;
                // Hidden menu entries shift the touched row to the real item index.
                if (gameState == 4 && Ui.screenState == 0) {
                    // In menu 0 the first entry is hidden while continueLevel is below 0, and entry
                    // 2 is hidden while the popup is disabled. Skipped rows push the touched index
                    // up.
                    if (continueLevel < 0 && index >= 0) {
                        ++index;
                    }

                    if (!Ui.mediaController.isAvailable() && index >= 2) {
                        ++index;
                    }
                }

                if (gameState == 6) {
                    if (Ui.screenState == 3) {
                        // Pause screen 3 hides the entry at Ui.hiddenPauseIndex, and screen 7
                        // hides entry 2, so touched rows at or after the hidden entry move up by
                        // one.
                        if (index >= Ui.hiddenPauseIndex) {
                            ++index;
                        }
                    } else if (Ui.screenState == 7 && index >= 2) {
                        ++index;
                    }
                }

                if (index >= 0 && index < count) {
                    if (index == Ui.selectedIndex) {
                        inputFlags |= 64;
                    } else {
                        Ui.selectedIndex = index;
                    }

                    return true;
                }
            }
        } else if (y >= startY) {
            // The state 10 menu has rows of different heights and skips items missing from
            // unlockedItemMask. The loop walks the visible items, adding each item's height until
            // y falls inside one or count is reached.
            int index = 0;
            int visibleMask = GameMenu.unlockedItemMask();
            // Items span a variable number of lines; entries missing from the mask are skipped.
            while (true) {
                if ((visibleMask & 1 << index) == 0 && index < count) {
                    ++index;
                    continue;
                }

                // An item spans lineHeight plus one font height for each extra line. With 20 px
                // rows, 15 px fonts and 3 lines, that is 20 + 2 × 15 = 50 px.
                if (index >= count || y >= startY && y < startY + lineHeight + (Ui.itemLineCounts[index] - 1) * GfxUtil.fontHeight()) {
                    break;
                }

                startY += lineHeight + (Ui.itemLineCounts[index] - 1) * GfxUtil.fontHeight();
                ++index;
            }

            if (index >= 0 && index < count) {
                if (index == Ui.selectedIndex) {
                    inputFlags |= 64;
                } else {
                    Ui.selectedIndex = index;
                }

                return true;
            }

            return false;
        }

        return false;
    }

    private static void paintBattle(Graphics g) {
        World.paint(g);
        GfxUtil.setFont(fonts[4]);
    }

    /**
     * The loading label is hidden only when levelStep equals levelStepLimit, which happens during
     * the 40-tick hold at the end of state 2.
     */
    private static void paintLoading(Graphics g) {
        drawLoadingScene(g);
        if (levelStep != levelStepLimit) {
            GfxUtil.setFont(fonts[4]);
            GfxUtil.getText(19, textBuffer);
            GfxUtil.drawText(textBuffer, screenWidth >> 1, loadingTextY, 17);
        }

    }

    private static void drawLoadingScene(Graphics g) {
        Sprite scenery = Assets.sprites[45];
        int offsetX = 0;
        int offsetY = 0;
        // Outside mission loading, the title scenery frame depends on languageIndex: 17 for 1, 20
        // for 3, and 0 otherwise.
        if (gameState != 8) {
            if (transitionStarted) {
                Ui.drawHeader(true);
                Ui.drawTitle(false);
            }

            int frame = 0;
            if (languageIndex == 1) {
                frame = 17;
            }

            if (languageIndex == 3) {
                frame = 20;
            }

            if (languageIndex == 2) {
                frame = 0;
            }

            scenery.drawFrame(frame, 58, 12, 0);
        }

        if (gameState == 2 || gameState == 8 || gameState == 9) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int tileX = 42;
            int tileY = progressRowY;
            // Here the step width is one pixel wider than in updateAnimation: 240 / 11 + 1 = 22.
            // The clip width 22 × (levelStep + 1) reveals the 15 px tiles drawn from x 42, for
            // example 242 px at step 10.
            int stepWidth = screenWidth / levelStepLimit + 1;
            // The three tiles left of x 42 are drawn before the clip is applied, so they show at
            // every step.
            scenery.drawFrame(3, 0, tileY, 0);
            scenery.drawFrame(3, 15, tileY, 0);
            scenery.drawFrame(3, 30, tileY, 0);
            // The progress bar is revealed by clipping the tile row to the loaded steps.
            g.setClip(42, 0, stepWidth * (levelStep + 1), screenHeight);

            for (int tile = 0; tile < screenWidth / 15 + 1; ++tile) {
                scenery.drawFrame(3, tileX, tileY, 0);
                tileX += 15;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            int runnerX = slideOffset;
            int runnerY = progressRowY;
            Sprite runner = Assets.sprites[runnerSpriteIndex];
            runner.setPalette(0);
            // Only the low three bits of animFlags reach the draw call, so bit 32 and the higher
            // bits do not affect drawing.
            runner.drawAnimation(animSequence, animFrame, runnerX, runnerY, animFlags & 7);
        }

    }

    /**
     * Leave actions run while gameState still holds the old value, and entry actions can read it
     * too. For example, state 4 restarts the menu music only when it is not entered from the title
     * (3) or from state 10.
     */
    static void setState(int newState) {
        switch (gameState) {
            case 3:
                if (Assets.sprites[47] != null) {
                    Assets.sprites[47].release();
                    Assets.sprites[47] = null;
                }
                break;
            case 4:
                Ui.leaveScreen();
                break;
            case 6:
                Ui.leaveScreen();
                GameCanvas.resetKeys(2);
                break;
            case 11:
                Ui.leaveScreen();
        }

        switch (newState) {
            case 2:
                resetRunner();
                GfxUtil.playSound(1);
                break;
            case 3:
                Background.startFade(true, 1);
                Background.update();
                break;
            case 4:
                GfxUtil.playSound(20);
                if (gameState != 3 && gameState != 10 && soundOn) {
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.requestLoad(28);
                }

                Assets.sprites[11].setPalette(0);
                Ui.setScreen(0);
                break;
            case 6:
                GameState.holdTimer = 0;
                GameCanvas.resetKeys(2);
                Ui.setScreen(3);
                break;
            case 7:
                World.prepareMission();
                Ui.scrollOffset = 0;
                if (lastBattleWon) {
                    Ui.setScreen(18);
                } else {
                    Ui.setScreen(5);
                }
                break;
            case 8:
                // Loading a mission stops the music, puts the camera at 0,0, resets the battle and
                // restarts the step counter and runner.
                musicPlayer.cancelLoad();
                Camera.posX = 0;
                Camera.posY = 0;
                World.resetBattle();
                levelStep = 0;
                World.turnCount = 0;
                GameCanvas.resetKeys(2);
                resetRunner();
                break;
            case 9:
                levelStep = 0;
                resetRunner();
                GameMenu.load(levelStep);
                GameCanvas.resetKeys(2);
                break;
            case 10:
                GameMenu.enter();
                break;
            case 11:
                Ui.setScreen(12);
                break;
            case 12:
                Ui.setScreen(13);
        }

        gameState = newState;
    }

    /**
     * slideOffset 42 puts the runner at the left end of the progress bar, where the clipped tile
     * row starts.
     */
    private static void resetRunner() {
        busy = false;
        slideOffset = 42;
        runnerSpriteIndex = 18;
        setAnimation(18);
    }

    /**
     * Writes four bytes, low byte first: 258 becomes 02 01 00 00. If the buffer has no room, it
     * prints a message and skips the value without moving saveOffset.
     */
    private static void writeInt(int value) {
        if (saveOffset + 4 >= saveBuffer.length) {
            System.out.println(new StringBuffer().append("int BUFFER_SIZE too small!").append(saveOffset).toString());
        } else {
            int count = 0;

            while (count < 4) {
                saveBuffer[saveOffset++] = (byte) value;
                value >>= 8;
                ++count;
            }
        }
    }

    private static void writeBool(boolean value) {
        if (saveOffset >= saveBuffer.length) {
            System.out.println("bool BUFFER_SIZE too small!");
        } else {
            saveBuffer[saveOffset++] = (byte) (value ? 1 : 0);
        }
    }

    /**
     * Rebuilds a little-endian int. Masking with 255 stops sign extension, and bytes FF FF FF FF
     * add up to -1, so a saved continueLevel of -1 reads back correctly.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveBuffer.length) {
            return 0;
        } else {
            int value = 0;

            for (int i = 0; i < 4; ++i) {
                value += (saveBuffer[saveOffset++] & 255) << (i << 3);
            }

            return value;
        }
    }

    private static boolean readBool() {
        if (saveOffset >= saveBuffer.length) {
            return false;
        } else {
            // Only the byte value 1 reads as true.
            return saveBuffer[saveOffset++] == 1;
        }
    }

    /**
     * Writes 17 ints and 8 booleans, 76 bytes in all, starting from offset 0. The order must match
     * the reads in state 0, because the record has no field tags.
     */
    public static void writeSave() {
        saveOffset = 0;
        writeInt(firstCampaignReached);
        writeInt(secondCampaignReached);
        writeInt(skirmishReached);
        writeInt(continueLevel);
        writeInt(progressFlags);
        writeInt(GameMenu.scrollTime);
        writeInt(GameMenu.frame);
        writeInt(GameMenu.scrollY);
        writeInt(GameMenu.buildingsBuilt);
        writeInt(GameMenu.enemyUnitsDestroyed);
        writeInt(GameMenu.enemyBuildingsDestroyed);
        writeInt(GameMenu.buildingsRepaired);
        writeInt(GameMenu.skirmishesWon);
        writeBool(GameMenu.tactician);
        writeInt(GameMenu.buildingsCaptured);
        writeBool(GameMenu.mapExplored);
        writeInt(GameMenu.towerKills);
        writeInt(GameMenu.unitsLost);
        writeBool(GameMenu.flawless);
        writeBool(GameMenu.blitz);
        writeBool(GameMenu.fortress);
        writeBool(vibrationOn);
        writeBool(tipsOn);
        writeBool(vibrationEnabled);
        writeInt(languageIndex);
        GfxUtil.saveRecord(saveSlot, saveBuffer);
    }

    /**
     * Restarts the sequence at frame 0 with that frame's duration and clears the wrap bit.
     * runnerSpriteIndex must already be set, because the duration comes from that sprite.
     */
    private static void setAnimation(int sequence) {
        animSequence = sequence;
        animFrame = 0;
        animDelay = Assets.sprites[runnerSpriteIndex].frameDuration(animSequence, animFrame);
        animFlags &= ~32;
    }

    /**
     * Done when the sequence has no frame delay or has just wrapped.
     */
    private static boolean isAnimDone() {
        return animDelay == 0 || (animFlags & 32) != 0;
    }

    private static void loadCheatSettings() {
        try {
            String setting;
            // Cheats are on only when the property, after trimming and upper-casing, equals "ON".
            // A missing property or any exception leaves them off.
            if ((setting = SDKMIDlet.readProperty("Enable-Cheats")) != null) {
                cheatsEnabled = setting.trim().toUpperCase().equals("ON");
            } else {
                cheatsEnabled = false;
            }
        } catch (Exception ex) {
            cheatsEnabled = false;
        }

        cheatFlags = 0;

        for (int i = 0; i < 10; ++i) {
            keyHistory[i] = 0;
        }

        keyHistoryIndex = 0;
    }

    public static boolean isCheatEnabled(int cheat) {
        if (!cheatsEnabled) {
            return false;
        } else {
            // Tests bit cheat of cheatFlags. It returns false whenever cheats are not enabled,
            // whatever bits are set.
            return (cheatFlags & 1 << cheat) != 0;
        }
    }

    public static void disableCheat(int cheat) {
        if (!cheatsEnabled) {
            return;
        }
        // Clears only this cheat's bit and leaves the others as they are.
        cheatFlags &= ~(1 << cheat);

    }
}
