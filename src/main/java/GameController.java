/*
 * Runs the front end of the game as a state machine over int screen states. Each frame, update
 * reads the keys and picks a next state, setState leaves the old screen and builds the new one,
 * and paint draws whatever screenState names. States 100 and above are handed to GameProgress for
 * setup, update and paint, while lower states cover loading, the intro animation, menus, dialogs
 * and text screens. Menus are built through GameEngine.menuCommand, which gets its labels back
 * from resolveStrings, and the current menu array in menuData is shared by update, paint and
 * pushState. A small stack of packed state and row pairs lets back return to a pushed screen with
 * its highlighted row restored.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Manages the game's main flow and its screen states.
 */
public final class GameController {
    /**
     * Array from the last menuCommand build: slot 0 holds the row text ids, and slot 1 is an int
     * array whose index 2 is the menu type read by resolveStrings and whose index 3 is the
     * highlighted row. Each new build replaces it, and update, paint and pushState all read it.
     */
    private static Object[] menuData;
    /**
     * Dialog texts: index 0 is set before entering state 30, and indexes 1 and 2 receive its title
     * and body after the split. Menu rows reach them through negative ids, which resolveStrings
     * turns into array indexes, so -1 reads index 1.
     */
    private static String[] menuTexts = new String[4];
    /**
     * Starts at 2, so the first update moves on to the loading state 3. Values from 100 up belong
     * to GameProgress.
     */
    public static int screenState = 2;
    private static BitmapFont mainFont;
    private static BitmapFont titleFont;
    /**
     * Set when the state 30 dialog ends on the row whose id is 570360229; states 7 and 8 copy it
     * into soundEnabled.
     */
    private static boolean confirmed;
    /**
     * Target of the dialog row with id 570360229; set back to 0 whenever a dialog is left.
     */
    private static int returnState;
    /**
     * Target of the other dialog row. It is reset to 1 on leaving a dialog, so that row pops the
     * stack unless the caller set another target.
     */
    private static int nextState = 1;
    /**
     * Holds up to ten pushed entries, each with screenState in the low 16 bits and the highlighted
     * row in the high 16 bits. stackDepth counts the entries, and a pop needs a prior push.
     */
    private static int[] stateStack = new int[10];
    private static int stackDepth = 0;
    /**
     * Milliseconds gathered toward the next 500 ms step of GameEngine.cooldown while GameProgress
     * runs.
     */
    private static int tickAccumulator;
    /**
     * Position where the intro sprite is drawn. Update resets both values to startX and startY
     * every frame, and only state 9 moves them.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Half of the screen width plus the sprite width: the distance state 9 slides the sprite over
     * 1500 ms.
     */
    private static int centerOffset;
    /**
     * Gap above a vertically centred sprite, used both as the start Y and as the bounce height in
     * state 9.
     */
    private static int slideSpan;
    /**
     * Milliseconds in states 9 and 13, but a frame index in state 10.
     */
    private static int elapsed;
    private static int startX;
    private static int startY;
    /**
     * Full intro image. State 9 builds the stepped sprites from it, and it is dropped when state
     * 13 or 44 ends.
     */
    private static GameEngine mainSprite;
    private static GameEngine subSprite;
    private static GameEngine currentSprite;
    /**
     * Loaded in state 3 from the first entry of the 622264645 list. State 14 shows it through
     * setPicture while it is non-null, and it is cleared when the slideshow ends.
     */
    private static GameEngine overlaySprite;
    /**
     * Shared by three users: the intro (three entries built in state 9), loadSprites, and the
     * state 14 slideshow, which walks it with spriteIndex.
     */
    private static GameEngine[] sprites;
    private static int spriteCount;
    private static int spriteIndex;
    /**
     * hintText and titleText are what state 27 paints; defaultTitle is read once in state 3.
     */
    private static String hintText;
    private static String titleText;
    private static String defaultTitle;
    private static String creditText;
    /**
     * Flipped by the hidden key sequence on state 26. While it is set, the about text gets one
     * more text appended.
     */
    public static boolean extraEnabled = false;

    /**
     * Switches to another screen state.
     *
     * @param newState the new state
     */
    public static void setState(int newState) {
        // A reset scheduled elsewhere, for example by update, runs at the start of the next
        // transition, before any new screen is built.
        if (GameProgress.resetPending) {
            GameProgress.reset();
        }

        int menuIndex = 0;

        // Teardown of the screen being left: the options screen closes its state, and a dialog
        // clears its text and restores the default targets 0 and 1.
        switch (screenState) {
            case 23:
                GameEngine.closeOptions();
                break;
            case 30:
                menuTexts[0] = null;
                returnState = 0;
                nextState = 1;
                break;
            default:
                break;
        }

        // Bit set passed to GameEngine.setSoftKeys once the new screen is built.
        int softKeys = 0;

        // Some requested states are pseudo-states, which this switch rewrites into the state
        // actually entered before setup runs.
        switch (newState) {
            case 1: {
                // Pops the previous state (low 16 bits) and the highlighted row (high 16 bits).
                int entry = stateStack[--stackDepth];
                // For example, 196626 pops to state 18 with row 3, since 196626 = 18 + (3 << 16).
                // The row is passed on as menuIndex, so the rebuilt menu highlights it again.
                newState = entry & 0xffff;
                menuIndex = entry >>> 16;
                break;
            }
            // Asks through the dialog whose two rows lead to state 7 or 8. Update runs the same
            // code for both, copying confirmed into soundEnabled.
            case 6:
                returnState = 7;
                nextState = 8;
                menuTexts[0] = GameEngine.getText(570360183);
                newState = 30;
                break;
            // Each entry into 14 shows the next element of sprites. Once all are shown, the fields
            // are cleared and the flow moves on to 17, which update forwards to the main menu.
            case 14:
                if (spriteIndex < sprites.length) {
                    currentSprite = sprites[spriteIndex];
                    spriteIndex++;
                } else {
                    sprites = null;
                    spriteIndex = 0;
                    currentSprite = null;
                    overlaySprite = null;
                    newState = 17;
                }
                break;
            // Wipes the four slots, the records and the progress, then shows the credit text of
            // state 45 in place of a state 24 screen.
            case 24:
                for (int i = 0; i < 4; i++) {
                    GameEngine.clearSlot(i);
                }
                GameEngine.resetRecords();
                GameProgress.levelReached = 0;
                GameEngine.progressFlags = 0;
                newState = 45;
                creditText = GameEngine.getText(570360064);
                break;
            default:
                break;
        }

        // GameProgress owns these states, and the stack is emptied on entering them.
        if (newState >= 100) {
            stackDepth = 0;
            GameProgress.setState(newState);
        } else {
            switch (newState) {
                case 4: {
                    // Language list. Menu type -1 makes resolveStrings take its labels from
                    // languageNames by row, and menuIndex restores the row that was highlighted
                    // before a push.
                    menuData = GameEngine.menuCommand(0, 0,
                            new Object[]{GameEngine.languageIds,
                                    new int[]{GameEngine.firstBitsMask(GameEngine.languageIds.length),
                                            GameEngine.firstBitsMask(GameEngine.languageIds.length), -1, menuIndex},
                                    null},
                            null);
                    // Regions are added after the build because createRegion works on the menuData
                    // just set.
                    createRegion(GameEngine.centerX, GameEngine.centerY, 0, 0, 240);
                    softKeys = 1;
                    break;
                }
                case 9: {
                    // Builds three frames from the full image, with widths 28, 38 and full, which
                    // state 10 later steps through. startX centres the image horizontally and
                    // slideSpan vertically; with screenWidth 240 and a 100-pixel image,
                    // centerOffset is 170 and startX is 70.
                    GameEngine.softKeysShown = false;
                    int spriteHeight = mainSprite.getHeight();

                    sprites = new GameEngine[3];
                    sprites[0] = new GameEngine(mainSprite, 0, 0, 28, spriteHeight);
                    sprites[1] = new GameEngine(mainSprite, 0, 0, 38, spriteHeight);
                    sprites[2] = mainSprite;
                    elapsed = 0;
                    centerOffset = (GameEngine.screenWidth + mainSprite.getWidth()) >> 1;
                    slideSpan = (GameEngine.screenHeight - spriteHeight) / 2;
                    startX = (GameEngine.screenWidth - mainSprite.getWidth()) / 2;
                    startY = slideSpan;
                    GameEngine.playSound(184549813, false);
                    break;
                }
                case 10:
                    // elapsed restarts at 0 because state 10 uses it as the frame index into
                    // sprites.
                    elapsed = 0;
                    drawX = startX;
                    drawY = startY;
                    GameEngine.resetTimers();
                    break;
                case 11:
                    // Holds the full image and restarts timer 1, so update leaves after 800 ms
                    // unless a key comes first.
                    currentSprite = mainSprite;
                    GameEngine.startTimer(1, 800);
                    break;
                case 12:
                    // The caption text sits under the image: its top is startY plus the image
                    // height, one font line and 10 pixels.
                    GameEngine.setCaption(GameEngine.getText(570360231));
                    GameEngine.setTextArea(GameEngine.centerX,
                            startY + mainSprite.getHeight() + mainFont.getHeight() + 10,
                            mainSprite.getWidth(), 10, 16);
                    GameEngine.resetText();
                    break;
                case 13:
                    // elapsed restarts so the band wipe painted in state 13 begins with one line
                    // per band.
                    elapsed = 0;
                    GameEngine.softKeysShown = false;
                    GameEngine.startTimer(1, 1000);
                    break;
                case 14:
                    // The picture is set only while an overlay exists; after the slideshow ends it
                    // is null.
                    if (overlaySprite != null) {
                        GameEngine.setPicture(overlaySprite);
                        GameEngine.setTextArea(GameEngine.centerX, GameEngine.centerY, 0, 0, 240);
                    }
                    break;
                case 18: {
                    // Ten visibility flags, one per row. Row 2 depends on a reached level, and row
                    // 5 on progressFlags being exactly 63, the value state 46 saves.
                    int mask = GameEngine.toMask(new boolean[]{GameEngine.features[2], true,
                            GameProgress.levelReached > 0, GameEngine.features[0], true,
                            GameEngine.progressFlags == 63, true, true, GameEngine.features[1], true});
                    // When features[2] is set, rows 0 and 1 carry id 0, which is also the id
                    // update compares against for the first row.
                    menuData = GameEngine.menuCommand(0, 0,
                            new Object[]{new int[]{GameEngine.features[2] ? 0 : 570360147,
                                    GameEngine.features[2] ? 0 : 570360147, 570360158, 0,
                                    570360189, 570360262, 570360149, 570360223, 0, 570360171},
                                    new int[]{mask, mask, -2, menuIndex},
                                    null},
                            null);
                    GameEngine.onMainMenu();
                    softKeys = 1;
                    // The main menu is the root, so the stack is emptied and back pops nothing
                    // here.
                    stackDepth = 0;
                    break;
                }
                case 20:
                    GameEngine.showCredits(GameEngine.creditsData, GameEngine.creditsCount);
                    GameEngine.setTextArea(GameEngine.centerX, GameEngine.centerY,
                            GameEngine.screenWidth * 3 / 4, 0, 176);
                    // The stack is cleared and softkey bit 1 set only when this state is entered
                    // from state 28.
                    if (screenState == 28) {
                        stackDepth = 0;
                        softKeys = 1;
                    }
                    break;
                case 23:
                    // Rebuilt with menuIndex so a pop returns to the same row.
                    showOptions(-5, menuIndex);
                    softKeys = 4;
                    break;
                case 25:
                    GameEngine.setBodyText(GameEngine.getText(570360170));
                    GameEngine.setTextArea(0, GameEngine.centerY, 0, GameEngine.screenHeight * 3 / 4, 288);
                    break;
                case 26: {
                    // Six fields are formatted into the about text. The fifth field appends one
                    // more text only while extraEnabled is set, which is why the hidden sequence
                    // re-enters this state.
                    String text = GameEngine.format(GameEngine.getText(570360266),
                            new String[]{"Ice Age Dawn of the Dinosaurs", GameEngine.version,
                                    GameEngine.getText(570360232),
                                    GameEngine.getText(570360255),
                                    new StringBuffer().append(GameEngine.getText(570360187))
                                            .append(extraEnabled ? GameEngine.getText(0) : "").toString(),
                                    "$Name: ICE3_20090329-2039_J $"});
                    GameEngine.setBodyText(text);
                    GameEngine.centerText = true;
                    GameEngine.setTextArea(GameEngine.centerX, GameEngine.centerY, GameEngine.screenWidth,
                            GameEngine.screenHeight - GameEngine.screenHeight / 6, 48);
                    break;
                }
                case 27:
                    // Shows the stage title for the current GameProgress.level and clears the
                    // stack before play follows.
                    showStageTitle(GameProgress.level);
                    stackDepth = 0;
                    GameEngine.textScroll = 0;
                    break;
                case 29: {
                    // Five-row menu. 31 has its low five bits set, matching the five rows, and the
                    // third array gives two more text ids.
                    menuData = GameEngine.menuCommand(0, 0,
                            new Object[]{new int[]{570360268, 570360215, 570360189, 570360149, 570360202},
                                    new int[]{31, 31, -3, menuIndex},
                                    new int[]{570360195, 32767}},
                            null);
                    // The region sits one font line above the bottom of the screen.
                    createRegion(GameEngine.centerX, GameEngine.screenHeight - mainFont.getHeight(), 0, 0, 816);
                    softKeys = 1;
                    break;
                }
                case 30: {
                    // The dialog text is split at '|' into title and body.
                    String text = menuTexts[0];
                    // For example, "A|B" gives the title "A" and the body "B". Without a '|', the
                    // whole text is the title and the body is null.
                    String first = text;
                    String second = null;
                    int separator;
                    if (text != null && (separator = text.indexOf('|')) != -1) {
                        first = text.substring(0, separator);
                        second = text.substring(separator + 1);
                    }
                    menuTexts[1] = first;
                    menuTexts[2] = second;
                    // The two rows are text ids, and the pair {-1, -2} makes resolveStrings return
                    // menuTexts[1] and menuTexts[2].
                    menuData = GameEngine.menuCommand(0, 0,
                            new Object[]{new int[]{570360235, 570360229},
                                    new int[]{3, 3, -6, menuIndex},
                                    new int[]{-1, -2}},
                            null);
                    createRegion(GameEngine.centerX, GameEngine.centerY, GameEngine.screenWidth / 3, 0, 176);
                    softKeys = 1;
                    break;
                }
                case 37:
                case 39:
                    GameEngine.softKeysShown = false;
                    // Both states hide the softkeys and drop the stack.
                    stackDepth = 0;
                    break;
                case 41: {
                    // The number of levels offered grows with progress: levelReached 2 gives 3
                    // rows, and anything from 5 up gives the cap of 6.
                    int count = GameProgress.levelReached + 1;
                    if (count > 6) {
                        count = 6;
                    }
                    int mask = GameEngine.firstBitsMask(count);
                    menuData = GameEngine.menuCommand(0, 0,
                            new Object[]{new int[]{570360216, 570360271, 570360168, 570360207, 570360240,
                                    570360244, 0, 0, 0, 0},
                                    new int[]{mask, mask, -8, menuIndex},
                                    null},
                            null);
                    createRegion(GameEngine.centerX, GameEngine.centerY, GameEngine.screenWidth,
                            GameEngine.screenHeight - 24, 48);
                    // Display modes 0 and 1 get a second region.
                    if (GameEngine.displayMode <= 1) {
                        createRegion(0, GameEngine.centerY, 0, 0, 416);
                    }
                    softKeys = 1;
                    break;
                }
                case 42:
                    GameEngine.setBodyText(GameEngine.getText(570360162));
                    GameEngine.setTextArea(GameEngine.centerX, GameEngine.centerY, GameEngine.screenWidth,
                            GameEngine.screenHeight - GameEngine.screenHeight / 6, 48);
                    break;
                case 43:
                    softKeys = 1;
                    GameEngine.setBodyText(GameEngine.getText(570360161));
                    // The text area starts at a sixteenth of the screen width and spans seven
                    // eighths of it.
                    GameEngine.setTextArea(GameEngine.screenWidth >> 4, GameEngine.centerY,
                            GameEngine.screenWidth * 7 / 8, GameEngine.centerY, 288);
                    break;
                case 44:
                    GameEngine.resetText();
                    // State 44 lasts 2500 ms on timer 0 unless a key ends it sooner, and all
                    // sounds stop on entry.
                    GameEngine.startTimer(0, 2500);
                    GameEngine.stopAllSounds();
                    break;
                case 46:
                    GameEngine.setBodyText(GameEngine.getText(570360162));
                    // Marks progress as complete and saves it in the five-byte layout that state 3
                    // reads back: 5, flags high byte, flags low byte, lives, checkpoint. The value
                    // 63 splits into the bytes 0 and 63.
                    GameEngine.progressFlags = 63;
                    GameEngine.writeRecord(1, 1, new byte[]{5, (byte) (GameEngine.progressFlags >> 8),
                            (byte) GameEngine.progressFlags, (byte) GameProgress.lives,
                            (byte) GameProgress.lastCheckpoint});
                    GameEngine.setTextArea(GameEngine.centerX, GameEngine.centerY, GameEngine.screenWidth,
                            GameEngine.screenHeight - GameEngine.screenHeight / 6, 48);
                    // softKeys is 2 here rather than the 1 the menus use.
                    softKeys = 2;
                    break;
                default:
                    break;
            }

            // Any pushed entry adds bit 2, under the same condition in which update treats back as
            // a pop.
            if (stackDepth > 0) {
                softKeys |= 2;
            }

            GameEngine.setSoftKeys(softKeys);
            // Both flags make the engine redraw after a state change.
            GameEngine.stateChanged = true;
            GameEngine.needsRepaint = true;
        }

        // A pop that yields 1 recurses into another pop rather than storing 1 as a state.
        if (newState == 1) {
            setState(newState);
            return;
        }
        // screenState changes only after setup, so the code above still sees the state being left,
        // as state 20 does when it tests for 28.
        screenState = newState;
    }

    /**
     * Resets progress and starts a new game.
     */
    public static void startGame() {
        // Fresh progress of level 1 and six lives. The save record is overwritten with the
        // matching bytes: levelReached 0, flags 0 and 0, lives 6, checkpoint 0.
        GameProgress.level = 1;
        GameProgress.levelReached = 0;
        GameEngine.progressFlags = 0;
        GameProgress.checkpoint = 0;
        GameProgress.lives = 6;
        GameProgress.savedLives = 6;

        GameEngine.writeRecord(1, 1, new byte[]{0, 0, 0, 6, 0});

        GameEngine.setStatusText("");
        titleText = defaultTitle;
        hintText = GameEngine.getText(570360210);

        // Text area inset by the margins on every side, the same area showStageTitle sets.
        GameEngine.setTextArea(GameEngine.marginX, GameEngine.marginY,
                GameEngine.screenWidth - (GameEngine.marginX << 1),
                GameEngine.screenHeight - (GameEngine.marginY << 1), 5);

        setState(27);
    }

    /**
     * Updates the current screen.
     *
     * @param deltaTime milliseconds since the last update
     */
    public static void update(int deltaTime) {
        // Keys are read once at the top, so every check below sees the same input in this frame.
        boolean anyKey = GameEngine.anyKeyPressed != 0;
        boolean backPress = GameEngine.isKeyPressed(GameEngine.BACK);
        boolean confirmPress = GameEngine.isKeyPressed(GameEngine.CONFIRM);

        // The hidden key sequence on the About screen
        if (screenState == 26 && GameEngine.secretInputEnabled) {
            // Each press of the first key restarts the sequence at step 1. A later key counts only
            // when the step before it was reached, and other keys leave the step as it is. The
            // fourth key sets levelReached to 5, flips extraEnabled and rebuilds the about screen.
            if (GameEngine.isKeyPressed(524288)) {
                GameEngine.secretStep = 1;
            } else if (GameEngine.isKeyPressed(131072) && GameEngine.secretStep == 1) {
                GameEngine.secretStep = 2;
            } else if (GameEngine.isKeyPressed(8192) && GameEngine.secretStep == 2) {
                GameEngine.secretStep = 3;
            } else if (GameEngine.isKeyPressed(2048) && GameEngine.secretStep == 3) {
                GameProgress.levelReached = 5;
                extraEnabled = !extraEnabled;
                setState(26);
            }
        }

        // Next state chosen this frame; 0 means stay. Every path ends in the single setState call
        // near the end.
        int nextStateCheck = 0;
        // With features[2], state 33 waits for input. Confirm moves on to 37 only when variantId
        // is "2". Back wipes the four slots, raises the counters and schedules a reset for the
        // next transition before returning to the main menu.
        if (GameEngine.features[2] && screenState == 33) {
            if (confirmPress) {
                if ("2".equals(GameEngine.variantId)) {
                    nextStateCheck = 37;
                }
            } else if (backPress) {
                for (int i = 0; i < 4; i++) {
                    GameEngine.clearSlot(i);
                }
                GameProgress.resetPending = true;
                GameEngine.playCount++;
                GameEngine.restartCount++;
                GameEngine.resetCount++;
                nextStateCheck = 18;
            }
        }

        // Reset every frame, so states other than 9 draw the intro image at its centred spot.
        drawX = startX;
        drawY = startY;

        if (screenState >= 100) {
            // Cooldown drops one step per 500 ms of gathered time, except in state 100. With 300
            // ms frames the sum goes 300, then 600; at 600 it steps down and keeps 100 toward the
            // next step.
            if (GameEngine.cooldown > 0 && screenState != 100) {
                tickAccumulator += deltaTime;
                if (tickAccumulator > 500) {
                    tickAccumulator -= 500;
                    GameEngine.cooldown--;
                }
            }
            if (nextStateCheck != 33) {
                nextStateCheck = GameProgress.update(deltaTime);
            }
        } else {
            // Back pops to the pushed screen, but the state checks below can override that choice.
            if (backPress && stackDepth > 0) {
                nextStateCheck = 1;
            }

            // The fanfare flag plays its sound once and is then cleared.
            if (screenState == 46 && backPress) {
                if (GameProgress.playFanfare) {
                    GameEngine.playSound(184549810, false);
                    GameProgress.playFanfare = false;
                }
                nextStateCheck = 18;
            }

            if (screenState == 31 && backPress) {
                nextStateCheck = 18;
            }

            // When true, the current state is not pushed
            boolean skipPush = false;
            // Confirm on the main menu only starts the button animation. The highlighted row is
            // acted on in a later frame, once that animation is done.
            if (screenState == 18 && GameEngine.selectButton.isAnimationDone() && menuData != null) {
                int selectedRow = ((int[]) menuData[1])[3];
                int selectedId = ((int[]) menuData[0])[selectedRow];
                GameEngine.lastSelection = GameEngine.selection;

                // The first-row id is 0 under features[2] and 570360147 otherwise, matching how
                // the menu was built. With saved progress it goes to state 43; otherwise a new
                // game starts at once.
                if (selectedId == (GameEngine.features[2] ? 0 : 570360147)) {
                    if (GameProgress.levelReached != 0) {
                        nextStateCheck = 43;
                    } else {
                        startGame();
                    }
                } else if (selectedId == 570360158) {
                    nextStateCheck = 41;
                } else if (selectedId == 570360189) {
                    nextStateCheck = 23;
                } else if (selectedId == 570360262) {
                    nextStateCheck = 42;
                } else if (selectedId == 570360149) {
                    nextStateCheck = 25;
                } else if (selectedId == 570360223) {
                    nextStateCheck = 26;
                } else {
                    // Any other id opens the dialog. Under features[2], row 0 clears the stack and
                    // is not pushed, so that dialog's targets are 32 and 18 with nothing to pop
                    // back to.
                    menuTexts[0] = GameEngine.getText(570360247);
                    nextStateCheck = 30;
                    if (GameEngine.features[2]) {
                        if (selectedRow == 0) {
                            returnState = 32;
                            nextState = 18;
                            stackDepth = 0;
                            skipPush = true;
                        } else {
                            returnState = 39;
                            nextState = 18;
                        }
                    } else {
                        returnState = 39;
                        nextState = 18;
                    }
                }
                GameEngine.selectButton.setAnimation(2, true, 0);
                // The main menu is pushed with its row only when a target was chosen, so back
                // later returns to the same highlighted row.
                if (!skipPush && nextStateCheck != 0) {
                    pushState();
                }
            }

            // Confirm on any screen with a menu. The first switch chooses targets and pushes the
            // current screen; the second handles screens that are not pushed.
            if (confirmPress && menuData != null) {
                int selectedRow = ((int[]) menuData[1])[3];
                int selectedId = ((int[]) menuData[0])[selectedRow];

                switch (screenState) {
                    case 18:
                        // Starts the press animation only once; the dispatch above runs when it is
                        // done.
                        if (GameEngine.selectButton.animation != 3) {
                            GameEngine.selectButton.setAnimation(3, false, 0);
                        }
                        break;
                    case 23:
                        // A row whose id is 0 asks through the dialog before state 24 wipes the
                        // saved data.
                        if (selectedId == 0) {
                            menuTexts[0] = GameEngine.getText(570360211);
                            returnState = 24;
                            nextStateCheck = 30;
                            break;
                        }
                        // Row 570360205 flips sound, and the menu is rebuilt at the same row so
                        // resolveStrings produces the new on or off label.
                        if (selectedId == 570360205) {
                            toggleAudio(false);
                        }
                        if (selectedId == 0) {
                            toggleAudio(true);
                        }
                        showOptions(-5, selectedRow);
                        break;
                    case 29:
                        if (selectedId == 570360215) {
                            menuTexts[0] = GameEngine.getText(570360169);
                            // Target 27 is handled in the second switch below, which restores the
                            // saved checkpoint and lives before showing the stage title.
                            returnState = 27;
                            nextStateCheck = 30;
                        } else if (selectedId == 570360149) {
                            nextStateCheck = 25;
                        } else if (selectedId == 570360189) {
                            nextStateCheck = 23;
                        } else if (selectedId == 570360202) {
                            menuTexts[0] = GameEngine.getText(570360150);
                            if (!GameEngine.features[2]) {
                                returnState = 18;
                                nextStateCheck = 30;
                            } else {
                                // Under features[2] no dialog is shown: the slots are cleared and
                                // a reset is scheduled before state 33.
                                GameEngine.getText(0);
                                for (int i = 0; i < 4; i++) {
                                    GameEngine.clearSlot(i);
                                }
                                nextStateCheck = 33;
                                GameProgress.resetPending = true;
                            }
                        } else {
                            // Any other row resumes through GameProgress state 101, carrying a
                            // pending start index over when one is set.
                            nextStateCheck = 101;
                            if (GameProgress.pendingStart > 0) {
                                GameProgress.startIndex = GameProgress.pendingStart;
                            }
                        }
                        // Keys are cleared so this confirm is not also seen by the next screen.
                        GameEngine.clearKeys();
                        break;
                    case 35:
                        nextStateCheck = 18;
                        break;
                    case 36:
                        nextStateCheck = 37;
                        break;
                    case 41:
                        // Each id maps to the level of the same row, 1 to 6, and state 27 then
                        // shows that level's title.
                        if (selectedId == 570360216) {
                            showStageTitle(1);
                            titleText = GameEngine.getText(570360216);
                        } else if (selectedId == 570360271) {
                            showStageTitle(2);
                            titleText = GameEngine.getText(570360271);
                        } else if (selectedId == 570360168) {
                            showStageTitle(3);
                            titleText = GameEngine.getText(570360168);
                        } else if (selectedId == 570360207) {
                            showStageTitle(4);
                            titleText = GameEngine.getText(570360207);
                        } else if (selectedId == 570360240) {
                            showStageTitle(5);
                            titleText = GameEngine.getText(570360240);
                        } else if (selectedId == 570360244) {
                            showStageTitle(6);
                            titleText = GameEngine.getText(570360244);
                        } else if (selectedId == 0) {
                            showStageTitle(7);
                            titleText = GameEngine.getText(0);
                        } else if (selectedId == 0) {
                            showStageTitle(8);
                            titleText = GameEngine.getText(0);
                        } else if (selectedId == 0) {
                            showStageTitle(9);
                            titleText = GameEngine.getText(0);
                        } else if (selectedId == 0) {
                            showStageTitle(10);
                            titleText = GameEngine.getText(0);
                        }
                        nextStateCheck = 27;
                        break;
                    default:
                        break;
                }

                // Pushes the screen that chose a target, together with its highlighted row, for
                // the later pop.
                if (nextStateCheck != 0) {
                    pushState();
                }

                switch (screenState) {
                    case 4:
                        // The highlighted row picks the entry of languageCodes, and state 5
                        // follows.
                        GameEngine.setLanguage(GameEngine.languageCodes[((int[]) menuData[1])[3]]);
                        nextStateCheck = 5;
                        break;
                    case 20:
                        nextStateCheck = 18;
                        break;
                    case 30:
                        // For example, with returnState 24 and nextState 1, the row 570360229
                        // gives 24 with confirmed true. The other row gives 1, which pops back to
                        // the pushed options screen.
                        nextStateCheck = selectedId == 570360229 ? returnState : nextState;
                        confirmed = selectedId == 570360229;
                        // Target 18 resets progress, plays a sound, clears keys and schedules a
                        // reset. Target 27 resets, restores the saved checkpoint and lives,
                        // restarts GameProgress at 100 and shows the current level's title.
                        if (selectedId == 570360229 && returnState == 18) {
                            GameProgress.reset();
                            GameEngine.playSound(184549810, false);
                            GameEngine.clearKeys();
                            GameProgress.resetPending = true;
                        } else if (selectedId == 570360229 && returnState == 27) {
                            GameProgress.reset();
                            GameProgress.checkpoint = GameProgress.savedCheckpoint;
                            GameProgress.lives = GameProgress.savedLives;
                            GameProgress.setState(100);
                            showStageTitle(GameProgress.level);
                        }
                        break;
                    default:
                        break;
                }
            }

            switch (screenState) {
                // State 2 moves to 3 without setState, so one frame of the plain loading screen is
                // painted before the loading work of state 3 runs.
                case 2:
                    screenState = 3;
                    break;
                case 3: {
                    // Loads texts, images and fonts, sizes the display from the canvas, then reads
                    // the save.
                    GameEngine.initResources();
                    defaultTitle = GameEngine.getText(570360216);
                    GameEngine.preload(GameEngine.loadIntArray(622264648));
                    mainSprite = new GameEngine(GameEngine.loadResource(33554848));
                    subSprite = new GameEngine(GameEngine.loadResource(33554881));
                    overlaySprite = new GameEngine(GameEngine.loadResource(GameEngine.loadIntArray(622264645)[0]));
                    GameEngine.unloadResource(33554848);
                    GameProgress.frameWidth = 80;
                    GameProgress.frameHeight = 8;
                    GameProgress.barWidth = 79;
                    GameProgress.barHeight = 7;
                    GameEngine.soundEnabled = false;
                    GameEngine.getText(570360254).toCharArray();
                    GameEngine.getText(570360236).toCharArray();
                    GameEngine.getText(570360267).toCharArray();
                    GameEngine.getText(570360176).toCharArray();
                    titleFont = mainFont = new BitmapFont(144117133746373072L);
                    GameEngine.currentFont = titleFont;
                    GameEngine.menuFont = titleFont;
                    GameEngine.cache.clear();
                    GameEngine.initEngine();
                    GameEngine.setScreenSize(GameEngine.canvas.getWidth(),
                            GameEngine.canvas.getHeight());
                    GameEngine.initDisplay();
                    GameEngine.selectFont(0);
                    GameEngine.currentFont = mainFont;
                    // Without a chosen language (index -1), the language list comes first.
                    nextStateCheck = GameEngine.languageIndex == -1 ? 4 : 5;
                    // Save layout: byte 0 is levelReached, bytes 1 and 2 are progressFlags high
                    // and low, byte 3 is lives, byte 4 is checkpoint. A missing record gives the
                    // fresh-game values.
                    byte[] data = GameEngine.readRecord(1, 1);
                    if (data == null) {
                        GameProgress.levelReached = 0;
                        GameEngine.progressFlags = 0;
                        GameProgress.checkpoint = 0;
                        GameProgress.lives = 6;
                        GameProgress.savedLives = 6;
                    } else {
                        GameProgress.levelReached = data[0];
                        // The low byte is masked to undo sign extension. Flags 200 are stored as 0
                        // and (byte) 200 = -56, and -56 & 255 gives back 200.
                        GameEngine.progressFlags = (data[1] << 8) | (data[2] & 255);
                        GameProgress.lives = data[3];
                        GameProgress.savedLives = GameProgress.lives;
                        GameProgress.checkpoint = data[4];
                    }
                    break;
                }
                case 5:
                    nextStateCheck = 6;
                    break;
                case 7:
                case 8:
                    // Trace: the dialog from state 6 ends on row 570360229, so confirmed is true,
                    // sound is turned on and music off.
                    GameEngine.soundEnabled = confirmed;
                    if (confirmed) {
                        GameEngine.musicEnabled = false;
                    }
                    nextStateCheck = 9;
                    break;
                case 9:
                    // Each frame adds at most 200 ms, so a long pause can not skip the slide.
                    elapsed += Math.min(deltaTime, 200);
                    if (anyKey) {
                        nextStateCheck = 12;
                    } else if (elapsed > 1500) {
                        nextStateCheck = 10;
                    } else {
                        // cycleTime runs from -250 to 249 every 500 ms, and since 250 * 250 =
                        // 62500, drawY is slideSpan at each cycle edge and 0 in the middle. drawX
                        // moves from screenWidth at elapsed 0 to screenWidth - centerOffset at
                        // 1500: with width 240 and a 100-pixel sprite, that is 240 down to 70.
                        int cycleTime = elapsed % 500;
                        cycleTime = cycleTime - 250;
                        drawY = (slideSpan * cycleTime * cycleTime) / 62500;
                        drawX = GameEngine.screenWidth - centerOffset +
                                (centerOffset * (1500 - elapsed) / 1500);
                        currentSprite = sprites[0];
                    }
                    break;
                case 10:
                    if (anyKey) {
                        nextStateCheck = 12;
                        break;
                    }
                    // Here elapsed counts frames: each expiry of timer 1 shows the next of the
                    // three sprites, and state 11 follows once they are used up.
                    if (GameEngine.timerExpired(1, deltaTime)) {
                        elapsed += 1;
                    }
                    if (elapsed < sprites.length) {
                        currentSprite = sprites[elapsed];
                    } else {
                        nextStateCheck = 11;
                    }
                    break;
                case 11:
                    if (anyKey || GameEngine.timerExpired(1, deltaTime)) {
                        nextStateCheck = 12;
                    }
                    break;
                case 12:
                    // Waits until engine thread slot 0 is empty before starting the wipe.
                    if (GameEngine.threads[0] == null) {
                        nextStateCheck = 13;
                    }
                    break;
                case 13:
                    // elapsed grows until a key or timer 1 ends the wipe, and then the image is
                    // dropped.
                    if (!anyKey && !GameEngine.timerExpired(1, deltaTime)) {
                        elapsed += deltaTime;
                    } else {
                        mainSprite = null;
                        nextStateCheck = 44;
                    }
                    break;
                case 14:
                    // Each key re-enters 14, which shows the next sprite or ends the slideshow.
                    if (anyKey) {
                        nextStateCheck = 14;
                    }
                    break;
                case 17:
                    nextStateCheck = 18;
                    break;
                case 27:
                    // Until loading is done, GameProgress is set to state 100 each frame while
                    // screenState stays 27. After that, confirm stops all sounds and hands over to
                    // state 100.
                    if (!GameProgress.loadingDone) {
                        GameProgress.setState(100);
                    } else if (confirmPress) {
                        GameEngine.stopAllSounds();
                        nextStateCheck = 100;
                    }
                    break;
                case 37:
                    nextStateCheck = 39;
                    break;
                case 44:
                    // A key or the 2500 ms timer 0 ends this screen, dropping both intro images.
                    if (anyKey || GameEngine.timerExpired(0, deltaTime)) {
                        mainSprite = null;
                        subSprite = null;
                        nextStateCheck = 14;
                        GameEngine.playSound(184549810, false);
                    }
                    break;
                case 45:
                    // Any key pops back to the pushed screen.
                    if (anyKey) {
                        nextStateCheck = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        // The transition happens before the menu update, so a menu just built by setState gets
        // this frame's time.
        if (nextStateCheck != 0) {
            setState(nextStateCheck);
        }

        if (menuData != null) {
            // Advances the current menu by deltaTime, then the engine ticks.
            GameEngine.menuCommand(0, 3, new Object[]{new int[]{deltaTime}}, menuData);
        }

        GameEngine.tick(deltaTime);
    }

    /**
     * Shows a level's title.
     *
     * @param level the level number
     */
    public static void showStageTitle(int level) {
        // Levels 1 to 6 get their own title text and levels 7 to 10 use text id 0; any other level
        // keeps the previous titleText.
        GameProgress.level = level;
        GameEngine.textPage = 0;
        GameEngine.setStatusText("");

        if (level == 1) {
            titleText = GameEngine.getText(570360216);
        } else if (level == 2) {
            titleText = GameEngine.getText(570360271);
        } else if (level == 3) {
            titleText = GameEngine.getText(570360168);
        } else if (level == 4) {
            titleText = GameEngine.getText(570360207);
        } else if (level == 5) {
            titleText = GameEngine.getText(570360240);
        } else if (level == 6) {
            titleText = GameEngine.getText(570360244);
        } else if (level == 7) {
            titleText = GameEngine.getText(0);
        } else if (level == 8) {
            titleText = GameEngine.getText(0);
        } else if (level == 9) {
            titleText = GameEngine.getText(0);
        } else if (level == 10) {
            titleText = GameEngine.getText(0);
        }

        // The hint and the margin-inset text area match what startGame sets.
        hintText = GameEngine.getText(570360210);
        GameEngine.setTextArea(GameEngine.marginX, GameEngine.marginY,
                GameEngine.screenWidth - (GameEngine.marginX << 1),
                GameEngine.screenHeight - (GameEngine.marginY << 1), 5);
    }

    /**
     * Paints the current screen.
     *
     * @param graphics where to paint
     */
    public static void paint(Graphics graphics) {
        // GameProgress paints its own states.
        if (screenState >= 100) {
            GameProgress.paint(graphics);
        } else {
            switch (screenState) {
                // Loading screens draw a "..." in white; anchor 17 is Graphics.TOP |
                // Graphics.HCENTER.
                case 2:
                case 3:
                case 5:
                    GameEngine.clearScreen(graphics);
                    GameEngine.fillBackground(graphics, 13099502);
                    graphics.setColor(16777215);
                    graphics.drawString("...", GameEngine.centerX, GameEngine.screenHeight / 2, 17);
                    break;
                case 9:
                case 10:
                case 11:
                    // A repaint is requested every frame to keep the animation moving; nothing is
                    // drawn until update has chosen currentSprite.
                    GameEngine.needsRepaint = true;
                    if (currentSprite != null) {
                        GameEngine.fillBackground(graphics, 0);
                        currentSprite.draw(graphics, drawX, drawY);
                    }
                    break;
                case 12:
                    GameEngine.needsRepaint = true;
                    GameEngine.fillBackground(graphics, 0);
                    mainSprite.draw(graphics, startX, startY);
                    break;
                case 13: {
                    GameEngine.needsRepaint = true;
                    GameEngine.fillBackground(graphics, 0);
                    mainSprite.draw(graphics, startX, startY);
                    // Each of ten bands starts at a tenth of the image height and gets more lines
                    // as elapsed grows. With height 100 and elapsed 500, heightFactor is 200 and
                    // each band draws 200 / 30 + 1 = 7 lines; at 750 this reaches 11, covering the
                    // 10-pixel bands.
                    int heightFactor = ((mainSprite.getHeight() * elapsed) << 2) / 1000;
                    int linesPerBand = (heightFactor / 10 / 3) + 1;
                    for (int i = 0; i < 10; i++) {
                        int mainSpriteWidth = mainSprite.getWidth();
                        // drawX and drawY equal startX and startY here, because update resets them
                        // each frame.
                        int yPosition = drawY + (mainSprite.getHeight() * i) / 10;
                        for (int j = 0; j < linesPerBand; j++) {
                            graphics.drawLine(drawX, yPosition + j, drawX + mainSpriteWidth, yPosition + j);
                        }
                    }
                    break;
                }
                case 18:
                case 25:
                case 26:
                case 41:
                case 42:
                    // These screens only clear the background here; the menu drawn at the end of
                    // paint lies on top.
                    GameEngine.fillBackground(graphics, 16777215);
                    break;
                case 27:
                    GameEngine.fillBackground(graphics, 13099502);
                    mainFont.drawString(graphics, titleText, GameEngine.centerX, GameEngine.marginY >> 2, 17);
                    if (GameProgress.loadingDone) {
                        // The hint blinks: it is shown during the first half of each second of
                        // currentTime.
                        if (GameEngine.currentTime % 1000 < 500) {
                            titleFont.drawString(graphics, hintText, GameEngine.centerX,
                                    (GameEngine.screenHeight << 2) / 5, 17);
                        }
                    } else {
                        // Until loading is done, a frame and a bar show progress. The bar width
                        // scales with loadPercent, so 50 percent of a 79-pixel bar is 39 pixels.
                        GameProgress.drawFrame(
                                graphics,
                                (GameEngine.screenWidth - GameProgress.frameWidth) / 2,
                                (GameEngine.screenHeight << 2) / 5);
                        GameProgress.drawBar(
                                graphics,
                                (GameProgress.loadPercent * GameProgress.barWidth) / 100,
                                GameProgress.barHeight,
                                (GameEngine.screenWidth - GameProgress.barWidth) / 2,
                                (GameEngine.screenHeight << 2) / 5);
                    }
                    break;
                case 29:
                    GameEngine.fillBackground(graphics, 13099502);
                    break;
                case 44:
                    GameEngine.fillBackground(graphics, 16777215);
                    // The image is drawn at the screen centre.
                    subSprite.drawAnchored(graphics, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3, 0);
                    break;
                case 45:
                    GameEngine.fillBackground(graphics, 13099502);
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the text is centred on
                    // the point.
                    mainFont.drawString(graphics, creditText, GameEngine.centerX, GameEngine.centerY, 3);
                    break;
                case 46:
                    GameEngine.fillBackground(graphics, 16777215);
                    if (GameEngine.logoImage != null) {
                        // Copies the middle third of logoImage, with source x and width both a
                        // third of its width, to the bottom-right corner. Anchor 20 is
                        // Graphics.TOP | Graphics.LEFT.
                        GameEngine.logoImage.drawRegion(
                                graphics,
                                GameEngine.logoImage.getWidth() / 3,
                                0,
                                GameEngine.logoImage.getWidth() / 3,
                                GameEngine.logoImage.getHeight(),
                                0,
                                GameEngine.screenWidth - (GameEngine.logoImage.getWidth() / 3),
                                GameEngine.screenHeight - GameEngine.logoImage.getHeight(),
                                20);
                    }
                    break;
                default:
                    break;
            }
        }

        // The menu is drawn last, so it lies over every screen's background.
        if (menuData != null) {
            GameEngine.menuCommand(0, 2, new Object[]{graphics}, menuData);
        }
    }

    /**
     * Pushes the current state and the highlighted menu row.
     */
    public static void pushState() {
        // Packs screenState into the low 16 bits and menuData's highlighted row into the high 16
        // bits, so state 18 with row 3 gives 196626. It needs menuData to exist and fewer than ten
        // entries on the stack.
        stateStack[stackDepth++] = screenState | (((int[]) menuData[1])[3] << 16);
    }

    /**
     * Switches sound or music on or off.
     *
     * @param music true switches music, false switches sound
     */
    private static void toggleAudio(boolean music) {
        // The old values are kept because the assignments below overwrite the fields before the
        // side effects are chosen.
        boolean isSoundEnabled = GameEngine.soundEnabled;
        boolean isMusicEnabled = GameEngine.musicEnabled;

        // With music false this flips soundEnabled and keeps musicEnabled. With music true it
        // keeps soundEnabled and flips musicEnabled. Only one setting changes per call.
        GameEngine.soundEnabled = !music && !isSoundEnabled || music && isSoundEnabled;
        GameEngine.musicEnabled = music && !isMusicEnabled || !music && isMusicEnabled;

        // Side effects follow the old values. Music starts only when it was off, and turning music
        // off does nothing more. For sound, if it was on, all sounds stop; if it was off, a sound
        // plays.
        if (music && !isMusicEnabled) {
            GameEngine.startMusic();
        } else if (!music) {
            if (isSoundEnabled) {
                GameEngine.stopAllSounds();
            } else {
                GameEngine.playSound(184549813, false);
            }
        }
    }

    /**
     * Loads all sprites.
     */
    public static void loadSprites() {
        // sprites is replaced with one entry per id in the 622264645 list, the same array the
        // state 14 slideshow walks. spriteCount counts the entries made so far while the loading
        // flag is raised.
        GameEngine.delay(20L);

        int[] spriteIds = GameEngine.loadIntArray(622264649);
        int[] animationIds = GameEngine.loadIntArray(622264645);

        spriteCount = 0;

        GameEngine.preload(spriteIds);
        GameEngine.loading = true;
        sprites = new GameEngine[animationIds.length];

        for (int i = 0; i < animationIds.length; i++) {
            sprites[i] = new GameEngine(GameEngine.loadResource(animationIds[i]));
            spriteCount++;
        }

        GameEngine.loading = false;
        GameEngine.statusMessage = GameEngine.getText(570360225);
    }

    /**
     * Label callback for menus. Request 0 returns one label per id in data[0], using the menu type
     * at index 2 of data[1]. Request 1 returns two labels from the int pair in data[5], or null
     * when that slot is null. Any other request returns null.
     */
    public static Object[] resolveStrings(int menuId, int request, Object[] data) {
        if (request == 0) {
            int menuType = ((int[]) data[1])[2];
            int[] indices = (int[]) data[0];
            int length = indices.length;
            String[] result = new String[length];
            for (int i = 0; i < length; i++) {
                String text = null;
                // Type -1 takes the row's language name, and type -5 writes on or off labels for
                // rows 0 and 1 from the current flags. Any row left null falls back to its id.
                if (menuType == -1) {
                    text = GameEngine.languageNames[i];
                } else if (menuType == -5) {
                    if (i == 0) {
                        text = new StringBuffer()
                                .append(GameEngine.getText(570360205))
                                .append(" ")
                                .append(
                                        GameEngine.soundEnabled ? GameEngine.getText(570360227) : GameEngine.getText(570360246))
                                .toString();
                    } else if (i == 1) {
                        text = new StringBuffer()
                                .append(GameEngine.getText(0))
                                .append(" ")
                                .append(
                                        GameEngine.musicEnabled ? GameEngine.getText(570360227) : GameEngine.getText(570360246))
                                .toString();
                    }
                }
                if (text == null) {
                    int index = indices[i];
                    // A negative index refers to a text held in menuTexts
                    text = (index >= 0) ? GameEngine.getText(index) : menuTexts[-index];
                }
                result[i] = text;
            }
            return result;
        } else if (request == 1) {
            Object entry = data[5];
            if (entry == null) {
                return null;
            }
            int[] ids = (int[]) entry;
            int index1 = ids[0];
            int index2 = ids[1];
            // Same rule as for rows: -1 reads menuTexts[1], so the dialog's title and body come
            // through here.
            String text1 = (index1 >= 0) ? GameEngine.getText(index1) : menuTexts[-index1];
            String text2 = (index2 >= 0) ? GameEngine.getText(index2) : menuTexts[-index2];
            return new String[] {text1, text2};
        }
        return null;
    }

    /**
     * Adds a rectangle and flags to the current menuData, so it must follow the menuCommand build
     * that sets menuData; callers ignore the result.
     */
    private static Object[] createRegion(int x, int y, int width, int height, int flags) {
        return GameEngine.menuCommand(0, 1, new Object[] { new int[] { x, y, width, height, flags } }, menuData);
    }

    /**
     * Three-row options menu of type -5, whose row 0 and 1 labels resolveStrings builds from
     * soundEnabled and musicEnabled. selected keeps the highlight when the menu is rebuilt after a
     * toggle.
     */
    private static void showOptions(int menuType, int selected) {
        int mask = GameEngine.toMask(new boolean[] { true, false, false });
        menuData = GameEngine.menuCommand(0, 0, new Object[] {
                new int[] { 570360205, 0, 0 },
                new int[] { mask, mask, menuType, selected },
                null
        }, null);
        createRegion(0, GameEngine.centerY, 0, 0, 416);
    }
}
