/*
 * Runs the menu, setup, result and message screens as a state machine keyed by screenState.
 * setScreen prepares the fields a screen reads and makes it current, while leaveScreen undoes
 * screen-specific changes and sets screenState to -1; transitions call leaveScreen first and
 * setScreen second. handleKey runs one tick of input for the current screen, reading GameCanvas
 * key masks together with GameMain.inputFlags bits that the pointer handlers set, and paintScreen
 * draws the same screen from the same shared fields. selectedIndex, the scroll offsets and
 * contentHeight are shared: paint measures contentHeight and the key and drag handlers use it to
 * bound scrolling. scratchText is one text buffer reused by almost every draw.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Every member is static, so the class holds a single global copy of the menu state and is used
 * without instances.
 */
public final class Ui implements AiTask {
   /**
    * Current screen id, 0 to 21, or -1 after leaveScreen. handleKey, paintScreen and both pointer
    * handlers switch on it, and a value with no case makes each of them do nothing.
    */
   public static int screenState;
   /**
    * Row highlighted in the current list. Its meaning changes per screen: on screen 1 it is a
    * language index, on screens 9 and 16 the row of the active setup step, and on screen 15 one of
    * the three mode tiles.
    */
   public static int selectedIndex;
   /**
    * Index that drawItemList starts drawing from. drawItemList sets it to 0 whenever it is called
    * with maxItems 16, so those lists always start at their first item.
    */
   public static int firstItem = 0;
   /**
    * Grows by one per drawStatsBars call until it reaches 60, the full bar width, and caps every
    * bar's width, so the bars grow in over the first 60 paints.
    */
   public static int barFrame = 0;
   /**
    * Number of languages, counted from archive entry 16 in initialize. It bounds the wrap on
    * screen 1 and sizes that screen's centred list and its hit test.
    */
   public static int languageCount;
   private static int mainMenuSize;
   private static int pauseMenuSize;
   private static int optionMenuSize;
   /**
    * Wrap bound for the setup screens 9 and 16. It changes with the step: the level row count at
    * step 0 and teamNameIds.length in the team steps, so it has to be restored when stepping back.
    */
   private static int rowCount;
   private static int extrasMenuSize;
   /**
    * Scroll for the message boxes on screens 14 and 17; setScreen(14) and setScreen(17) reset it
    * to 0 on entry.
    */
   private static int panelScroll = 40;
   /**
    * Scroll for the award and badge list on screen 12, bounded by the contentHeight that screen's
    * paint stores.
    */
   private static int listScroll = 0;
   /**
    * Scroll for the result screens 4 and 5; drawStatsBars subtracts it from every row's y.
    */
   static int scrollOffset = 0;
   /**
    * Bit i enables Extras item i in extrasItems: bit 0 for 401, bit 1 for 402. -4 starts with both
    * bits clear. Main-menu item 355 sets bit 0, and sets bit 1 only when the low 16 bits of
    * progressFlags are non-zero. The progress reset clears it to 0.
    */
   private static int extrasItemFlags = -4;
   /**
    * Step-0 row of the setup screens. Screen 9 reads it as an index into customLevelNameIds and
    * screen 16 into versusLevelNameIds, and it is put back into selectedIndex when backing out of
    * step 1.
    */
   private static int savedLevelChoice;
   /**
    * Team rows, indices into teamNameIds and teamBadgeFrames. They are kept so that backing up a
    * step restores the earlier choice and so paint can show every step's choice at once.
    */
   private static int savedTeamAChoice;
   private static int savedTeamBChoice;
   /**
    * Current step on the setup screens: 0 picks the level, 1 team A, 2 team B. Screen 16 only uses
    * steps 0 and 1 and derives team B from team A.
    */
   private static int setupStep = 0;
   /**
    * updateTimer ticks Background only while this is true.
    */
   private static boolean isRunning = true;
   /**
    * Mode tile chosen on screen 15: 0 and 1 pick the two campaign level lists of screen 6, and 2
    * is stored when the custom setup screen 9 is opened.
    */
   private static short menuVariant = 0;
   /**
    * Height of the scrollable content, written by the paint of screens 4, 5, 12, 14 and 17 and
    * read by handleKey and handlePointerDragged to stop scrolling. Those readers therefore use the
    * height from the most recent paint.
    */
   private static int contentHeight = 0;
   /**
    * Frames of the four arrow icons on screens 9 and 16: entries 0 and 1 sit beside the level row,
    * entries 2 and 3 beside a team badge. setHighlightIcons and resetHighlightIcons rewrite all
    * four before each group is drawn.
    */
   public static int[] arrowFrames = new int[4];
   /**
    * Index 0 (351) is treated as hidden while continueLevel < 0, and index 2 (349) while
    * mediaController is unavailable. The key handling, the paint mask and the pointer hit test all
    * assume these positions.
    */
   private static final int[] mainMenuItems = {351, 347, 349, 352, 355, 353, 354, 5};
   /**
    * Tiles of screen 15 in drawing order: 385 opens campaign list 0, 386 campaign list 1, and 350
    * the custom setup screen 9.
    */
   private static final int[] modeMenuItems = {385, 386, 350};
   /**
    * Rows of campaign list 0, menuItemTable[11]; the row index is the level number, so 362 starts
    * level 0 and 369 level 7.
    */
   private static final int[] firstCampaignLevels = {362, 363, 364, 365, 366, 367, 368, 369};
   /**
    * Rows of campaign list 1, menuItemTable[12]; row i starts level i + 8, covering levels 8 to
    * 14.
    */
   private static final int[] secondCampaignLevels = {370, 371, 372, 373, 374, 375, 376};
   /**
    * Options of screen 7 in drawing order. Entries 0 and 1 are toggles whose label is the id while
    * the setting is on and id + 1 while it is off; entries 2 and 3 are not drawn while gameState
    * is 6.
    */
   private static final int[] optionItems = {393, 391, 348, 399};
   private static final int[] extrasItems = {401, 402};
   /**
    * Items of pause screen 3. The entry at hiddenPauseIndex is not measured, not drawn and skipped
    * by the selection keys.
    */
   private static final int[] pauseMenuItems = {356, 359, 352, 353, 357, 358};
   /**
    * Index into pauseMenuItems that screen 3 skips; with the value 1 that is item 359.
    */
   public static int hiddenPauseIndex = 1;
   /**
    * Team choices of the setup screens; the chosen row index is stored into World.teamA and
    * World.teamB.
    */
   private static final int[] teamNameIds = {385, 386, 387};
   /**
    * Level names of the custom setup rows; row i names level i + 15.
    */
   private static final int[] customLevelNameIds = {378, 379, 380, 381};
   /**
    * The two level rows of screen 16: row 0 starts level 20 and row 1 level 19.
    */
   private static final int[] versusLevelNameIds = {481, 482};
   /**
    * Label bitmaps drawn by the pause screen. setScreen(3) first writes the option labels into the
    * low indices to measure them, then overwrites each drawn pause index with its own label, so
    * paint finds pause labels at every index it draws.
    */
   private static Bitmap[] itemLabels;
   /**
    * Width of the centred boxes drawn while gameState is 6 on screens 1, 3 and 7: the widest
    * option or pause label plus 32.
    */
   private static int contentMaxWidth;
   /**
    * Row labels of drawStatsBars; stat i compares World.scores[2i] with World.scores[2i + 1].
    */
   private static final int[] statLabelIds = {406, 407, 408, 409, 410};
   public static final int[] intelTitleIds = {437, 438, 441, 442, 444, 445, 447, 448};
   private static int[] intelTextIds = {449, 450, 453, 454, 456, 457, 459, 460};
   /**
    * Name and description ids of the badges on screen 12; entry i belongs to bit i + 16 of
    * World.unlockedMask().
    */
   public static final int[] badgeIds = {413, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424};
   public static final int[] badgeLabelIds = {425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436};
   /**
    * Indexed by savedTeamAChoice and savedTeamBChoice, which range over teamNameIds. Both arrays
    * have 3 entries, so they have to stay the same length.
    */
   private static final int[] teamBadgeFrames = {1, 8, 31};
   /**
    * Widget run by screen 2. While isAvailable() is false, main-menu item 349 is masked out of the
    * paint and skipped by the selection keys.
    */
   public static MenuWidget mediaController;
   public static boolean isLoading;
   /**
    * Shared text buffer. Most getText calls fill it and store the result back here, so any draw
    * can replace its contents; code that needs the same text on a later tick fetches it again.
    */
   private static Bitmap scratchText;
   /**
    * Camera fields copied by setScreen(10) and written back by leaveScreen when screen 10 is left.
    */
   private static int savedCameraPosX;
   private static int savedCameraPosY;
   private static int savedCameraTargetX;
   private static int savedCameraTargetY;
   private static int savedCameraMode;
   private static int savedCameraSpeed;
   private static int savedCameraOffsetX;
   private static int savedCameraOffsetY;
   private static int savedCameraFollowId;
   /**
    * Award and badge headings with their counts, built once in setScreen(12) and drawn by that
    * screen's paint.
    */
   private static Bitmap awardCountLabel;
   private static Bitmap badgeCountLabel;
   /**
    * Line-break buffer filled by wrapText: entry 0 is the line count and the later entries are the
    * break offsets drawWrapped reads. Some calls store wrapText's result back here.
    */
   public static short[] wrapBuffer = new short[128];
   /**
    * Text id shown on screen 18, or -1 when there is none; every setScreen call clears it first.
    */
   private static int endTextId;
   /**
    * Break offsets of the whole end text, filled by wrapText in setScreen(18); entry 0 is the line
    * count.
    */
   static short[] lineOffsets = new short[20];
   /**
    * The part of lineOffsets the reveal has reached, rebuilt each tick in handleKey case 18 and
    * drawn by paintScreen case 18.
    */
   private static short[] displayLineOffsets = new short[20];
   /**
    * Number of characters of the end text revealed so far.
    */
   private static short revealPosition;
   /**
    * Set by setScreen(12) when any unlocked badge name is wider than its clip; it switches on the
    * marquee countdown in handleKey case 12.
    */
   private static boolean hasOverflow;
   /**
    * Marquee position for long badge names. It starts at the largest excess width, counts down one
    * per tick to -14 and then restarts at 30; paint treats negative values as a shift of 0.
    */
   private static int overflowAmount;
   /**
    * Lists indexed by the menuId argument of drawItemList. Index 0 is the main menu, 2 the Extras
    * list, and 11 and 12 the campaign lists, which drawItemList recognises by index, so the
    * entries must keep their positions.
    */
   public static final int[][] menuItemTable = {mainMenuItems, optionItems, extrasItems, pauseMenuItems, teamNameIds,
         customLevelNameIds, statLabelIds, intelTitleIds, intelTextIds, badgeIds, badgeLabelIds, firstCampaignLevels,
         secondCampaignLevels};
   /**
    * Wrapped line count of each item drawItemList draws, stored at the item's index.
    */
   public static int[] itemLineCounts = new int[20];
   /**
    * Pointer y of the last press or drag step, or -1 when no drag is active. Moving into the top
    * or bottom scroll band sets it to -1 so those touches do not drag.
    */
   private static int lastDragY;

   /**
    * Caches the menu sizes that the wrap arithmetic in handleKey uses. itemLabels is sized to
    * pauseMenuItems, which has at least as many entries as optionItems, so setScreen(3) can measure
    * both lists in it.
    */
   public static void initialize() {
      mainMenuSize = mainMenuItems.length;
      itemLabels = new Bitmap[pauseMenuSize = pauseMenuItems.length];
      optionMenuSize = optionItems.length;
      extrasMenuSize = extrasItems.length;
      rowCount = customLevelNameIds.length;
      // Buffer that later getText calls fill in place.
      scratchText = new Bitmap("");
      isLoading = false;
      // Archive entry 16 holds the language list; only its entry count is kept.
      byte[] languageData = Archive.readBytes(16);
      languageCount = GfxUtil.countEntries(languageData);
      // The widget covers the whole screen. Its data from archive entry 17 is loaded here, once,
      // while setScreen(2) only opens it.
      mediaController = new SizedMenuWidget(GameMain.screenWidth, GameMain.screenHeight);
      mediaController.loadData(Archive.readBytes(17));
      // Slot 2 gets fonts[5] and the other four slots get fonts[4].
      Object[] fonts = new Object[5];
      fonts[0] = GameMain.fonts[4];
      fonts[2] = GameMain.fonts[5];
      fonts[3] = GameMain.fonts[4];
      fonts[4] = GameMain.fonts[4];
      fonts[1] = GameMain.fonts[4];
      mediaController.setFonts(fonts);
   }

   /**
    * Makes screen current after preparing what its paint and key code read. An id with no case
    * only clears endTextId and lastDragY and keeps the current screen.
    */
   public static void setScreen(int screen) {
      // Cleared on every call so screen 18 shows text only when setScreen(18) picks one, and so a
      // drag cannot carry over into the new screen.
      endTextId = -1;
      lastDragY = -1;
      switch (screen) {
      case 0:
         Assets.prepareMenu();
         // Starts on index 1 rather than 0 because index 0 is hidden while continueLevel is
         // negative.
         selectedIndex = 1;
         screenState = screen;
         return;
      case 1:
         // Highlights the language currently in use.
         selectedIndex = GfxUtil.getLanguage();
         screenState = screen;
         return;
      case 2:
         // Loads the backdrop sprite and text bank 21 before the widget opens.
         Assets.sprites[46].load();
         GfxUtil.loadTextBank(21);
         mediaController.open();
         selectedIndex = 0;
         screenState = screen;
         return;
      case 3: {
         // Measures the widest label across both optionItems and pauseMenuItems. The in-game box on
         // screen 7 reuses contentMaxWidth, so it must also fit the option labels. The +32 below
         // adds 16 px of padding each side. The highlighted entry is not drawn, so it is not
         // measured.
         contentMaxWidth = 0;
         GfxUtil.setFont(GameMain.fonts[0]);
         for (int index = 0; index < optionItems.length; index++) {
            itemLabels[index] = GfxUtil.getText(optionItems[index], itemLabels[index]);
            int width;
            if ((width = GfxUtil.textWidth(itemLabels[index])) > contentMaxWidth) {
               contentMaxWidth = width;
            }
         }
         for (int index = 0; index < pauseMenuSize; index++) {
            if (index != hiddenPauseIndex) {
               itemLabels[index] = GfxUtil.getText(pauseMenuItems[index], itemLabels[index]);
               int width;
               if ((width = GfxUtil.textWidth(itemLabels[index])) > contentMaxWidth) {
                  contentMaxWidth = width;
               }
            }
         }
         contentMaxWidth += 32;
         selectedIndex = 0;
         screenState = screen;
         return;
      }
      case 4:
         // Sprite 11 supplies the arrow and marker icons; each screen that draws them resets its
         // palette to 0 on entry.
         Assets.sprites[11].setPalette(0);
         selectedIndex = 0;
         screenState = screen;
         // Starts the stats list at its top.
         scrollOffset = 0;
         return;
      case 5:
         Assets.sprites[11].setPalette(0);
         selectedIndex = 0;
         screenState = screen;
         scrollOffset = 0;
         return;
      // Breaks to the shared tail after the switch, which resets the palette and selection and
      // makes screen 6 current.
      case 6:
         break;
      case 7:
         selectedIndex = 0;
         screenState = screen;
         return;
      case 8:
         // Leaves selectedIndex alone, since PagedTextScreen drives this screen.
         screenState = screen;
         return;
      case 9:
         Assets.sprites[11].setPalette(0);
         setupStep = 0;
         // One row per unlocked custom level, starting at level 15, because selecting row i sets
         // currentLevel to i + 15. Example: skirmishReached 17 gives 3 rows for levels 15, 16 and
         // 17. After the progress reset, skirmishReached 15 gives exactly one row.
         rowCount = GameMain.skirmishReached - 15 + 1;
         selectedIndex = 0;
         savedLevelChoice = 0;
         savedTeamAChoice = 0;
         // Team B starts on row 1 so the two teams differ by default.
         savedTeamBChoice = 1;
         screenState = screen;
         return;
      case 10:
         // Saves every camera field so leaveScreen can put the camera back exactly as it was.
         savedCameraPosX = Camera.posX;
         savedCameraPosY = Camera.posY;
         savedCameraTargetX = Camera.targetX;
         savedCameraTargetY = Camera.targetY;
         savedCameraMode = Camera.mode;
         savedCameraSpeed = Camera.speed;
         savedCameraOffsetX = Camera.offsetX;
         savedCameraOffsetY = Camera.offsetY;
         savedCameraFollowId = Camera.followId;
         // Switches the camera and layout for screen 10: mode 0, no top bar and a play height of
         // 200, then recomputes the layout.
         Camera.mode = 0;
         Camera.reset();
         GameMain.topBarHeight = 0;
         GameMain.playHeight = 200;
         GameMain.recomputeLayout();
         selectedIndex = 0;
         screenState = screen;
         return;
      case 11:
         Assets.sprites[11].setPalette(0);
         selectedIndex = 0;
         screenState = screen;
         return;
      case 12: {
         Assets.sprites[11].setPalette(0);
         int unlocked = World.unlockedMask();
         int awardCount = 0;
         int badgeCount = 0;
         // bits 0-14 are awards, bits 16-27 are badges
         if (unlocked != 0) {
            for (int bit = 0; bit < 15; bit++) {
               if ((unlocked & 1 << bit) != 0) {
                  awardCount++;
               }
            }
            for (int bit = 0; bit < 12; bit++) {
               if ((unlocked & 1 << bit + 16) != 0) {
                  badgeCount++;
               }
            }
         } else if (World.customMatch) {
            setScreen(9);
            return;
         }
         // Each heading is its text followed by the count in brackets, for example " (3)" after
         // three awards.
         awardCountLabel = GfxUtil.getText(405, scratchText).append(new StringBuffer().append(" (").append(awardCount).append(")").toString());
         badgeCountLabel = GfxUtil.getText(401, scratchText).append(new StringBuffer().append(" (").append(badgeCount).append(")").toString());
         listScroll = 0;
         selectedIndex = 0;
         screenState = screen;
         hasOverflow = false;
         overflowAmount = 0;
         // Measures the unlocked badge names with the same font and clip widths (150, or 190 in
         // landscape) that paintScreen case 12 uses. Example: a 210 px name in portrait exceeds
         // 150 by 60, so overflowAmount becomes 60 and the marquee starts there.
         for (int bit = 0; bit < 12; bit++) {
            if ((unlocked & 1 << bit + 16) != 0) {
               GfxUtil.setFont(GameMain.fonts[5]);
               int nameWidth = GfxUtil.textWidth(scratchText = GfxUtil.getText(badgeIds[bit], scratchText));
               int maxWidth = 150;
               if (GameMain.screenHeight < GameMain.screenWidth) {
                  maxWidth = 190;
               }
               if (nameWidth > maxWidth) {
                  hasOverflow = true;
                  if (overflowAmount < nameWidth - maxWidth) {
                     overflowAmount = nameWidth - maxWidth;
                  }
               }
            }
         }
         return;
      }
      case 13:
         Assets.sprites[11].setPalette(0);
         screenState = screen;
         selectedIndex = 0;
         return;
      case 14:
         panelScroll = 0;
         screenState = screen;
         return;
      case 15:
         Assets.sprites[11].setPalette(0);
         selectedIndex = 0;
         screenState = screen;
         break;
      case 16:
         Assets.sprites[11].setPalette(0);
         setupStep = 0;
         // Screen 16 has two level rows.
         rowCount = versusLevelNameIds.length;
         selectedIndex = 0;
         savedTeamAChoice = 0;
         savedTeamBChoice = 1;
         screenState = screen;
         return;
      case 17:
         panelScroll = 0;
         screenState = screen;
         return;
      case 18:
         Assets.sprites[11].setPalette(0);
         // Only levels 7 and 14, the last entries of the two campaign lists, have end text; any
         // other level goes straight to result screen 4.
         if (World.currentLevel == 7) {
            endTextId = 121;
            GfxUtil.getText(121, scratchText);
            // Wraps to 200 px; each tick of handleKey case 18 then shows a growing prefix of these
            // lines.
            GfxUtil.wrapText(scratchText, lineOffsets, 200, (short) 124);
            screenState = screen;
            revealPosition = 0;
            return;
         }
         if (World.currentLevel == 14) {
            endTextId = 122;
            GfxUtil.getText(122, scratchText);
            GfxUtil.wrapText(scratchText, lineOffsets, 200, (short) 124);
            screenState = screen;
            revealPosition = 0;
            return;
         }
         setScreen(4);
         return;
      case 19:
         screenState = screen;
         // Pre-wraps text 483 into wrapBuffer; paintScreen case 19 wraps it again on each paint.
         GfxUtil.wrapText(scratchText = GfxUtil.getText(483, scratchText), wrapBuffer, GameMain.screenWidth - 5, (short) 124);
         return;
      case 20:
         screenState = screen;
         return;
      case 21:
         screenState = screen;
         GfxUtil.wrapText(scratchText = GfxUtil.getText(357, scratchText), wrapBuffer, GameMain.screenWidth - 5, (short) 124);
         return;
      default:
         return;
      }
      // Shared tail for case 6, which breaks out of the switch, and for case 15, which reaches it
      // after setting the same fields.
      Assets.sprites[11].setPalette(0);
      selectedIndex = 0;
      screenState = screen;
   }

   /**
    * Undoes what the current screen changed and then leaves no screen current. Transitions call it
    * before setScreen.
    */
   public static void leaveScreen() {
      switch (screenState) {
      case 10:
         // Screen 10 changed the layout and the camera; this restores the screen size and then
         // every camera field setScreen(10) saved.
         GameMain.updateScreenSize(true);
         Camera.posX = savedCameraPosX;
         Camera.posY = savedCameraPosY;
         Camera.targetX = savedCameraTargetX;
         Camera.targetY = savedCameraTargetY;
         Camera.mode = savedCameraMode;
         Camera.speed = savedCameraSpeed;
         Camera.offsetX = savedCameraOffsetX;
         Camera.offsetY = savedCameraOffsetY;
         Camera.followId = savedCameraFollowId;
         break;
      case 18:
         // Zeroes both offset tables, including their line counts in entry 0, so no end text
         // remains.
         for (int index = 0; index < 20; index++) {
            lineOffsets[index] = 0;
            displayLineOffsets[index] = 0;
         }
         break;
      default:
         break;
      }
      // -1 matches no case, so handleKey and paintScreen do nothing until setScreen runs.
      screenState = -1;
      selectedIndex = 0;
   }

   /**
    * Runs one tick of input for the current screen. Each screen tests GameCanvas.wasPressed or
    * isHeld masks together with the matching GameMain.inputFlags bits from the pointer handlers,
    * and clears inputFlags once it acts so one tap acts once. Mask 4144 with bit 1 (and 0x40 on
    * most menus) selects, 524352 with bit 2 goes back, 513 with bit 4 and 32770 with bit 8 move up
    * and down, and 2052 with 0x10 and 8200 with 0x20 move through horizontal choices.
    */
   public static void handleKey() {
      switch (screenState) {
      case 0:
         // Without a select, only movement and the 524288 mask are handled.
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            // Mask 524288 opens the exit confirmation screen 13.
            if (GameCanvas.wasPressed(524288)) {
               leaveScreen();
               setScreen(13);
               return;
            }
            if (GameCanvas.wasPressed(513)) {
               // While continueLevel < 0, index 0 is hidden, so going up wraps at 1 instead of 0.
               // Example with 8 items: up from 1 goes to 7.
               if (GameMain.continueLevel < 0 && --selectedIndex < 1 || GameMain.continueLevel >= 0 && --selectedIndex < 0) {
                  selectedIndex = mainMenuSize - 1;
               }
               // After moving up, a landing on 349 while the widget is unavailable steps once more
               // with the same wrap rule. Example: up from index 3 lands on 2 (349) and moves on
               // to 1.
               if (!mediaController.isAvailable() && mainMenuItems[selectedIndex] == 349 && (GameMain.continueLevel < 0 && --selectedIndex < 1 || GameMain.continueLevel >= 0 && --selectedIndex < 0)) {
                  selectedIndex = mainMenuSize - 1;
                  return;
               }
            } else if (GameCanvas.wasPressed(32770)) {
               // Moving down from the last item wraps past hidden index 0. Example with 8 items:
               // down from 7 gives (7 + 2) % 8 = 1.
               if (GameMain.continueLevel < 0 && selectedIndex + 1 == mainMenuSize) {
                  selectedIndex = (selectedIndex + 2) % mainMenuSize;
               } else {
                  selectedIndex = (selectedIndex + 1) % mainMenuSize;
               }
               // Steps past 349 the same way while the widget is unavailable.
               if (!mediaController.isAvailable() && mainMenuItems[selectedIndex] == 349) {
                  if (GameMain.continueLevel < 0 && selectedIndex + 1 == mainMenuSize) {
                     selectedIndex = (selectedIndex + 2) % mainMenuSize;
                     return;
                  }
                  selectedIndex = (selectedIndex + 1) % mainMenuSize;
               }
            }
            return;
         }
         // Clears the tap bits so the selection cannot repeat on the next tick.
         GameMain.inputFlags = 0;
         switch (mainMenuItems[selectedIndex]) {
         case 5:
            leaveScreen();
            setScreen(13);
            break;
         case 347:
            leaveScreen();
            setScreen(15);
            return;
         case 349:
            // Stops loading music before the media screen opens; case 2 restarts track 28 when it
            // finishes.
            if (GameMain.soundOn) {
               GameMain.musicPlayer.cancelLoad();
            }
            leaveScreen();
            setScreen(2);
            return;
         case 351:
            // Continue only acts when continueLevel holds a level below 15, which is a campaign
            // level rather than a custom one.
            if (GameMain.continueLevel >= 0 && GameMain.continueLevel < 15) {
               leaveScreen();
               World.customMatch = false;
               World.versusMode = false;
               int textBank;
               // Level data field 16 is a text bank id, -1 meaning none, and is loaded before
               // field 10 of the same level is passed to PagedTextScreen.start; screen 8 then runs
               // PagedTextScreen.
               if ((textBank = World.getLevelData(World.currentLevel = GameMain.continueLevel, 16)) != -1) {
                  GfxUtil.loadTextBank(textBank);
               }
               PagedTextScreen.start(World.getLevelData(World.currentLevel, 10), true);
               setScreen(8);
               return;
            }
            break;
         case 352:
            leaveScreen();
            setScreen(7);
            return;
         case 353:
            leaveScreen();
            setScreen(17);
            return;
         case 354:
            leaveScreen();
            setScreen(14);
            return;
         case 355:
            extrasItemFlags |= 1;
            if ((GameMain.progressFlags & 0xffff) != 0) {
               extrasItemFlags |= 2;
            }
            leaveScreen();
            setScreen(11);
            return;
         default:
            break;
         }
         return;
      case 1:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (GameCanvas.wasPressed(513)) {
                  if (--selectedIndex < 0) {
                     selectedIndex = languageCount - 1;
                     return;
                  }
               } else if (GameCanvas.wasPressed(32770)) {
                  selectedIndex = (selectedIndex + 1) % languageCount;
               }
               return;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(7);
            return;
         }
         GameMain.inputFlags = 0;
         // Applies and saves the language at once; the screen stays open until the back mask or
         // bit 2 returns to options. languageIndex is what drawTitle reads to choose its frame.
         GfxUtil.setLanguage(selectedIndex);
         GameState.titleTextKey = -1;
         GameMain.languageIndex = selectedIndex;
         GameMain.writeSave();
         return;
      case 2:
         // Keeps forwarding ticks while the media screen is active. Once it finishes, this returns
         // to the main menu and restarts track 28 if soundOn is set.
         if (mediaController.isActive()) {
            mediaController.update();
            return;
         }
         leaveScreen();
         setScreen(0);
         if (GameMain.soundOn) {
            GameMain.musicPlayer.requestLoad(28);
         }
         return;
      case 3:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (GameCanvas.wasPressed(513)) {
                  // Skips hiddenPauseIndex, which is never drawn, by stepping a second time. Adding
                  // pauseMenuSize - 1 keeps the modulo non-negative. Example with 6 items: up from
                  // 0 gives (0 + 5) % 6 = 5.
                  if ((selectedIndex = (selectedIndex + pauseMenuSize - 1) % pauseMenuSize) == hiddenPauseIndex) {
                     selectedIndex = (selectedIndex + pauseMenuSize - 1) % pauseMenuSize;
                     return;
                  }
               } else if (GameCanvas.wasPressed(32770) && (selectedIndex = (selectedIndex + 1) % pauseMenuSize) == hiddenPauseIndex) {
                  selectedIndex = (selectedIndex + 1) % pauseMenuSize;
               }
               return;
            }
            // Going back resumes the level's music when sound is on, then switches to state 5.
            GameMain.inputFlags = 0;
            if (GameMain.soundOn) {
               World.resumeMusic();
            }
            GameMain.setState(5);
            return;
         }
         GameMain.inputFlags = 0;
         switch (pauseMenuItems[selectedIndex]) {
         case 352:
            leaveScreen();
            setScreen(7);
            return;
         case 353:
            leaveScreen();
            setScreen(17);
            return;
         case 356:
            GameMain.setState(5);
            return;
         // Items 357 and 358 open confirmation screens: confirming screen 21 restarts the level
         // and confirming screen 19 sets state 4.
         case 357:
            leaveScreen();
            setScreen(21);
            return;
         case 358:
            leaveScreen();
            setScreen(19);
            break;
         // Item 359 opens screen 10, which keeps the level updating and draws
         // GameState.renderRadar.
         case 359:
            leaveScreen();
            setScreen(10);
            return;
         default:
            break;
         }
         return;
      case 4: {
         // A non-zero unlocked mask makes the select masks and 524288 lead to state 11 instead of
         // the next level.
         int unlocked = World.unlockedMask();
         if (unlocked != 0) {
            if (GameCanvas.wasPressed(4144) || GameCanvas.wasPressed(524288) || (GameMain.inputFlags & 1) != 0) {
               GameMain.inputFlags = 0;
               GameMain.setState(11);
               return;
            }
            // Scrolling uses isHeld, so it repeats every tick while held, 10 px per tick. Up stops
            // once scrollOffset is not positive; down stops once contentHeight - scrollOffset no
            // longer exceeds the screen height. Example: contentHeight 400 and screenHeight 320
            // allow scrolling to 80, where 400 - 80 = 320.
            if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
               if (GameCanvas.isHeld(513) || (GameMain.inputFlags & 4) != 0) {
                  GameMain.inputFlags = 0;
                  if (scrollOffset > 0) {
                     scrollOffset -= 10;
                     return;
                  }
               }
            } else {
               GameMain.inputFlags = 0;
               if (contentHeight - scrollOffset > GameMain.screenHeight) {
                  scrollOffset += 10;
                  return;
               }
            }
         } else if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
            if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
               if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 1) == 0) {
                  // Back returns to the main menu through state 4 and requests track 28 with loop
                  // count -1 when sound is on.
                  if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
                     GameMain.inputFlags = 0;
                     leaveScreen();
                     GameMain.setState(4);
                     setScreen(0);
                     if (GameMain.soundOn) {
                        GameMain.musicPlayer.setLoopCount(-1);
                        GameMain.musicPlayer.requestLoad(28);
                     }
                  }
               } else {
                  GameMain.inputFlags = 0;
                  // Offers the next level only when continueLevel names a level other than the
                  // current one and this is not a custom match.
                  if (GameMain.continueLevel >= 0 && GameMain.continueLevel != World.currentLevel && !World.customMatch) {
                     leaveScreen();
                     World.customMatch = false;
                     int textBank;
                     if ((textBank = World.getLevelData(World.currentLevel = GameMain.continueLevel, 16)) != -1) {
                        GfxUtil.loadTextBank(textBank);
                     }
                     // Cancels the current load before requesting track 28 with loop count -1.
                     if (GameMain.soundOn) {
                        GameMain.musicPlayer.cancelLoad();
                        GameMain.musicPlayer.setLoopCount(-1);
                        GameMain.musicPlayer.requestLoad(28);
                     }
                     PagedTextScreen.start(World.getLevelData(World.currentLevel, 10), true);
                     GameMain.setState(4);
                     setScreen(8);
                     return;
                  }
               }
            } else {
               GameMain.inputFlags = 0;
               if (scrollOffset > 0) {
                  scrollOffset -= 10;
                  return;
               }
            }
         } else {
            GameMain.inputFlags = 0;
            if (contentHeight - scrollOffset > GameMain.screenHeight) {
               scrollOffset += 10;
               return;
            }
         }
         return;
      }
      // Screen 5 selects with 4144 or bit 1 only and then switches to state 8; back returns to the
      // main menu the same way as screen 4.
      case 5:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 1) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
                  if (GameCanvas.isHeld(513) || (GameMain.inputFlags & 4) != 0) {
                     GameMain.inputFlags = 0;
                     if (scrollOffset > 0) {
                        scrollOffset -= 10;
                     }
                  }
               } else {
                  GameMain.inputFlags = 0;
                  if (contentHeight - scrollOffset > GameMain.screenHeight) {
                     scrollOffset += 10;
                     return;
                  }
               }
            } else {
               GameMain.inputFlags = 0;
               leaveScreen();
               GameMain.setState(4);
               setScreen(0);
               if (GameMain.soundOn) {
                  GameMain.musicPlayer.setLoopCount(-1);
                  GameMain.musicPlayer.requestLoad(28);
                  return;
               }
            }
            return;
         }
         GameMain.inputFlags = 0;
         leaveScreen();
         GameMain.setState(8);
         return;
      case 6: {
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (GameCanvas.wasPressed(513)) {
                  if (--selectedIndex < 0) {
                     if (menuVariant == 0) {
                        // Wraps to the last unlocked entry. Example: firstCampaignReached 3 shows
                        // entries 0 to 3, so up from 0 gives 3.
                        selectedIndex = GameMain.firstCampaignReached;
                        return;
                     }
                     if (menuVariant == 1) {
                        // Variant 1 lists levels 8 and up, so secondCampaignReached - 7 entries are
                        // shown. Example: secondCampaignReached 10 shows 3 entries, and going up
                        // from 0 wraps to index 2.
                        selectedIndex = GameMain.secondCampaignReached - 7 - 1;
                        return;
                     }
                  }
               } else if (GameCanvas.wasPressed(32770)) {
                  if (menuVariant == 0) {
                     // Variant 0 shows firstCampaignReached + 1 entries, matching the count passed
                     // to drawItemList and the hit test.
                     selectedIndex = (selectedIndex + 1) % (GameMain.firstCampaignReached + 1);
                     return;
                  }
                  if (menuVariant == 1) {
                     selectedIndex = (selectedIndex + 1) % (GameMain.secondCampaignReached - 7);
                  }
               }
               return;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(15);
            return;
         }
         GameMain.inputFlags = 0;
         // Campaign levels clear both match-type flags before starting.
         World.customMatch = false;
         World.versusMode = false;
         if (menuVariant == 0) {
            // Row i of list 0 starts level i.
            switch (firstCampaignLevels[selectedIndex]) {
            case 362:
               World.currentLevel = 0;
               // Starting level 0 also resets these GameMenu fields and saves at once.
               GameMenu.scrollTime = 0;
               GameMenu.tactician = true;
               GameMenu.scrollY = 0;
               GameMenu.fortress = true;
               GameMenu.frame = 0;
               GameMenu.blitz = true;
               GameMain.writeSave();
               break;
            case 363:
               World.currentLevel = 1;
               break;
            case 364:
               World.currentLevel = 2;
               break;
            case 365:
               World.currentLevel = 3;
               break;
            case 366:
               World.currentLevel = 4;
               break;
            case 367:
               World.currentLevel = 5;
               break;
            case 368:
               World.currentLevel = 6;
               break;
            case 369:
               World.currentLevel = 7;
               break;
            default:
               break;
            }
         } else if (menuVariant == 1) {
            // Row i of list 1 starts level i + 8.
            switch (secondCampaignLevels[selectedIndex]) {
            case 370:
               World.currentLevel = 8;
               break;
            case 371:
               World.currentLevel = 9;
               break;
            case 372:
               World.currentLevel = 10;
               break;
            case 373:
               World.currentLevel = 11;
               break;
            case 374:
               World.currentLevel = 12;
               break;
            case 375:
               World.currentLevel = 13;
               break;
            case 376:
               World.currentLevel = 14;
               break;
            default:
               break;
            }
         }
         int textBank;
         if ((textBank = World.getLevelData(World.currentLevel, 16)) != -1) {
            GfxUtil.loadTextBank(textBank);
         }
         // Starts the level's text with false, where the Continue paths pass true.
         PagedTextScreen.start(World.getLevelData(World.currentLevel, 10), false);
         setScreen(8);
         return;
      }
      case 7:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (GameCanvas.wasPressed(513)) {
                  if (--selectedIndex < 0) {
                     selectedIndex = optionMenuSize - 1;
                  }
                  // Items 348 and 399 are not drawn while gameState is 6. This steps past both
                  // of them.
                  while (GameMain.gameState == 6 && (optionItems[selectedIndex] == 348 || optionItems[selectedIndex] == 399)) {
                     if (--selectedIndex < 0) {
                        selectedIndex = optionMenuSize - 1;
                     }
                  }
               } else if (GameCanvas.wasPressed(32770)) {
                  selectedIndex = (selectedIndex + 1) % optionMenuSize;
                  while (GameMain.gameState == 6 && (optionItems[selectedIndex] == 348 || optionItems[selectedIndex] == 399)) {
                     selectedIndex = (selectedIndex + 1) % optionMenuSize;
                  }
               }
               return;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            // Back returns to the pause screen during a game and to the main menu otherwise.
            if (GameMain.gameState == 6) {
               setScreen(3);
               return;
            }
            setScreen(0);
            return;
         }
         GameMain.inputFlags = 0;
         switch (optionItems[selectedIndex]) {
         case 348:
            leaveScreen();
            setScreen(1);
            return;
         case 391:
            // Saves the new vibration setting and calls vibrate(100) when it is switched on, so
            // the change is felt at once.
            GameMain.vibrationOn = !GameMain.vibrationOn;
            GameMain.writeSave();
            if (GameMain.vibrationOn) {
               GameMain.musicPlayer.vibrate(100);
            }
            GameCanvas.resetKeys(3);
            return;
         case 393:
            // The assignment toggles the flag. The track chosen afterwards depends on whether a
            // game is in progress (gameState 6) and on loopingBattleMusic.
            if (GameMain.soundOn = !GameMain.soundOn) {
               GameMain.musicPlayer.setEnabled(GameMain.soundOn);
               if (GameMain.gameState == 6) {
                  if (GameMain.loopingBattleMusic) {
                     GameMain.musicPlayer.setLoopCount(-1);
                     GameMain.musicPlayer.requestLoad(30);
                  } else {
                     GameMain.musicPlayer.setLoopCount(1);
                     GameMain.musicPlayer.requestLoad(31);
                  }
               } else {
                  GameMain.musicPlayer.setLoopCount(-1);
                  GameMain.musicPlayer.requestLoad(28);
               }
            } else {
               // Switching sound off cancels the pending load.
               GameMain.musicPlayer.cancelLoad();
            }
            GameCanvas.resetKeys(3);
            return;
         case 395:
            GameMain.tipsOn = !GameMain.tipsOn;
            GameMain.writeSave();
            for (int slot = 0; slot < 8; slot++) {
               if (TaskScheduler.slots[slot][TaskScheduler.SLOT_ACTIVE] == 1) {
                  TaskScheduler.slots[slot][TaskScheduler.SLOT_ACTIVE] = 0;
                  TaskScheduler.slots[slot][TaskScheduler.SLOT_OWNER] = 0;
                  switch (TaskScheduler.slots[slot][TaskScheduler.SLOT_TYPE]) {
                  case 1:
                  case 2:
                     if (TaskScheduler.slots[slot][TaskScheduler.SLOT_AUXVAL] != -1) {
                        World.removeEntity(World.getEntity(TaskScheduler.slots[slot][TaskScheduler.SLOT_AUXVAL]));
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
            return;
         case 397:
            GameMain.vibrationEnabled = !GameMain.vibrationEnabled;
            GameMain.writeSave();
            return;
         case 399:
            // Screen 20 asks before resetting all progress; during a game the item does nothing.
            if (GameMain.gameState != 6) {
               leaveScreen();
               setScreen(20);
            }
            break;
         default:
            break;
         }
         return;
      case 8:
         // Screen 8 is run entirely by PagedTextScreen.
         PagedTextScreen.update();
         return;
      case 9:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 1) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               // In step 0 the up and down masks (513, 32770, bits 4 and 8) move through the level
               // rows; in the team steps the horizontal masks (2052, 8200, bits 0x10 and 0x20)
               // move through the teams. Each wraps with rowCount.
               if (!GameCanvas.wasPressed(513) && (GameMain.inputFlags & 4) == 0) {
                  if (!GameCanvas.wasPressed(32770) && (GameMain.inputFlags & 8) == 0) {
                     if (!GameCanvas.wasPressed(2052) && (GameMain.inputFlags & 0x10) == 0) {
                        if (GameCanvas.wasPressed(8200) || (GameMain.inputFlags & 0x20) != 0) {
                           GameMain.inputFlags = 0;
                           if (setupStep != 0) {
                              selectedIndex = (selectedIndex + 1) % rowCount;
                           }
                        }
                     } else {
                        GameMain.inputFlags = 0;
                        if (setupStep != 0 && --selectedIndex < 0) {
                           selectedIndex = rowCount - 1;
                        }
                     }
                  } else {
                     GameMain.inputFlags = 0;
                     if (setupStep == 0) {
                        selectedIndex = (selectedIndex + 1) % rowCount;
                     }
                  }
               } else {
                  GameMain.inputFlags = 0;
                  if (setupStep == 0 && --selectedIndex < 0) {
                     selectedIndex = rowCount - 1;
                  }
               }
            } else {
               // Back leaves for the mode screen from step 0; from a later step it restores the
               // earlier step's index, and at step 1 also the level row count.
               GameMain.inputFlags = 0;
               switch (setupStep) {
               case 0:
                  leaveScreen();
                  setScreen(15);
                  break;
               case 1:
                  selectedIndex = savedLevelChoice;
                  rowCount = GameMain.skirmishReached - 15 + 1;
                  setupStep--;
                  break;
               case 2:
                  selectedIndex = savedTeamAChoice;
                  setupStep--;
                  break;
               default:
                  break;
               }
            }
         } else {
            GameMain.inputFlags = 0;
            switch (setupStep) {
            case 0:
               World.currentLevel = selectedIndex + 15;
               // The team steps choose among teamNameIds, so rowCount becomes 3 and indices stay
               // inside teamBadgeFrames.
               rowCount = teamNameIds.length;
               setupStep++;
               selectedIndex = savedTeamAChoice;
               break;
            case 1:
               // The row index into teamNameIds becomes the team id, team A here and team B in
               // step 2.
               World.teamA = selectedIndex;
               setupStep++;
               selectedIndex = savedTeamBChoice;
               break;
            case 2:
               World.teamB = selectedIndex;
               // Step 2 starts the custom match: customMatch on, versusMode off, GameMenu.flawless
               // set, then state 8.
               World.customMatch = true;
               World.versusMode = false;
               GameMenu.flawless = true;
               GameMain.setState(8);
               break;
            default:
               break;
            }
         }
         // Stores the current step's index every tick. The paint step draws all three choices from
         // savedLevelChoice, savedTeamAChoice and savedTeamBChoice whichever step is active.
         switch (setupStep) {
         case 0:
            savedLevelChoice = selectedIndex;
            return;
         case 1:
            savedTeamAChoice = selectedIndex;
            return;
         case 2:
            savedTeamBChoice = selectedIndex;
            break;
         default:
            break;
         }
         return;
      case 10:
         // Only the back mask leaves, returning to the pause screen; the level keeps updating
         // every tick this screen is open, including the tick it is left.
         if (!GameCanvas.wasPressed(4144) && GameCanvas.wasPressed(524352)) {
            leaveScreen();
            setScreen(3);
         }
         Camera.update();
         Level.updateObjects();
         Level.updateAnimations();
         GameState.tick();
         return;
      case 11:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               if (GameCanvas.wasPressed(513)) {
                  if (--selectedIndex < 0) {
                     selectedIndex = extrasMenuSize - 1;
                     return;
                  }
               } else if (GameCanvas.wasPressed(32770)) {
                  selectedIndex = (selectedIndex + 1) % extrasMenuSize;
               }
               return;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(0);
            return;
         }
         GameMain.inputFlags = 0;
         switch (extrasItems[selectedIndex]) {
         case 401:
            // Extras items act only while their bit in extrasItemFlags is set; a locked item
            // ignores select.
            if ((extrasItemFlags & 1) != 0) {
               // GameMenu.init runs before state 9 is set, and GameMenu.state is written after it:
               // 2 for item 401, 0 for item 402.
               GameMenu.init();
               GameMain.setState(9);
               GameMenu.state = 2;
               return;
            }
            break;
         case 402:
            if ((extrasItemFlags & 2) != 0) {
               GameMenu.init();
               GameMain.setState(9);
               GameMenu.state = 0;
               return;
            }
            break;
         case 403:
            leaveScreen();
            setScreen(16);
            break;
         default:
            break;
         }
         return;
      case 12:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
               if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
                  if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
                     GameMain.inputFlags = 0;
                     leaveScreen();
                     GameMain.setState(4);
                     setScreen(0);
                     if (GameMain.soundOn) {
                        GameMain.musicPlayer.setLoopCount(-1);
                        GameMain.musicPlayer.requestLoad(28);
                     }
                  }
               } else {
                  GameMain.inputFlags = 0;
                  if (listScroll > 0) {
                     listScroll -= 10;
                  }
               }
            } else {
               GameMain.inputFlags = 0;
               // listScroll grows by 10 while the bottom of the list is below the screen.
               if (contentHeight - listScroll > GameMain.screenHeight) {
                  listScroll += 10;
               }
            }
         } else {
            GameMain.inputFlags = 0;
            // Same next-level check and start sequence as result screen 4.
            if (GameMain.continueLevel >= 0 && GameMain.continueLevel != World.currentLevel && !World.customMatch) {
               leaveScreen();
               World.customMatch = false;
               int textBank;
               if ((textBank = World.getLevelData(World.currentLevel = GameMain.continueLevel, 16)) != -1) {
                  GfxUtil.loadTextBank(textBank);
               }
               if (GameMain.soundOn) {
                  GameMain.musicPlayer.cancelLoad();
                  GameMain.musicPlayer.setLoopCount(-1);
                  GameMain.musicPlayer.requestLoad(28);
               }
               PagedTextScreen.start(World.getLevelData(World.currentLevel, 10), true);
               GameMain.setState(4);
               setScreen(8);
            }
         }
         // scrolls long badge names back and forth
         if (hasOverflow) {
            // Example: from 60 it drops by one per tick to -14, then restarts at 30. The values 0
            // to -14 all draw with shift 0, so each pass ends with a 15-tick pause.
            if (overflowAmount > -14) {
               overflowAmount--;
               return;
            }
            overflowAmount = 30;
         }
         return;
      case 13:
         // The select mask here is 32 rather than 4144. Confirming cancels music, saves and ends
         // the MIDlet; back returns to the main menu.
         if (!GameCanvas.wasPressed(32) && (GameMain.inputFlags & 1) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               break;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(0);
            return;
         }
         GameMain.musicPlayer.cancelLoad();
         GameMain.inputFlags = 0;
         GameMain.writeSave();
         SDKMIDlet.stopRunning();
         return;
      case 14:
      case 17:
         if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
            if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
               // Back uses isHeld rather than wasPressed and returns to the pause screen during a
               // game, to the main menu otherwise.
               if (GameCanvas.isHeld(524352) || (GameMain.inputFlags & 2) != 0) {
                  GameMain.inputFlags = 0;
                  leaveScreen();
                  if (GameMain.gameState == 6) {
                     setScreen(3);
                     return;
                  }
                  setScreen(0);
               }
            } else {
               GameMain.inputFlags = 0;
               if (panelScroll > 0) {
                  panelScroll -= 10;
                  return;
               }
            }
         } else {
            GameMain.inputFlags = 0;
            // Scrolls down while the content bottom lies below the visible band, screen height
            // minus 55. Example: contentHeight 300 and screenHeight 320 give a band of 265, so
            // scrolling stops at 40, where 300 - 40 = 260.
            if (contentHeight - panelScroll > GameMain.screenHeight - 40 - 15) {
               panelScroll += 10;
               return;
            }
         }
         return;
      case 15:
         if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
            // Screen 15 moves between tiles with the horizontal masks 2052 and 8200 only.
            if (GameCanvas.wasPressed(2052)) {
               if (--selectedIndex < 0) {
                  selectedIndex = modeMenuItems.length - 1;
               }
               // Mode 386 stays locked while secondCampaignReached < 0. This steps one place past
               // it.
               if (GameMain.secondCampaignReached < 0 && modeMenuItems[selectedIndex] == 386 && --selectedIndex < 0) {
                  selectedIndex = modeMenuItems.length - 1;
                  return;
               }
            } else if (GameCanvas.wasPressed(8200)) {
               selectedIndex = (selectedIndex + 1) % modeMenuItems.length;
               if (GameMain.secondCampaignReached < 0 && modeMenuItems[selectedIndex] == 386) {
                  selectedIndex = (selectedIndex + 1) % modeMenuItems.length;
                  return;
               }
            } else if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
               // Back sets state 4 and writes screenState 0 directly, without calling leaveScreen
               // or setScreen.
               GameMain.inputFlags = 0;
               GameMain.setState(4);
               screenState = 0;
            }
            return;
         }
         GameMain.inputFlags = 0;
         switch (modeMenuItems[selectedIndex]) {
         case 350:
            // Stores the chosen mode; screen 6's paint, keys and hit test read it.
            menuVariant = 2;
            leaveScreen();
            setScreen(9);
            break;
         case 385:
            menuVariant = 0;
            leaveScreen();
            setScreen(6);
            return;
         case 386:
            menuVariant = 1;
            leaveScreen();
            setScreen(6);
            return;
         default:
            break;
         }
         return;
      case 16:
         // Screen 16 reads key masks only, not inputFlags.
         if (GameCanvas.wasPressed(4144)) {
            switch (setupStep) {
            case 0:
               // Row 0 starts level 20 and row 1 level 19.
               World.currentLevel = 20;
               if (selectedIndex == 0) {
                  World.currentLevel = 20;
               }
               if (selectedIndex == 1) {
                  World.currentLevel = 19;
               }
               rowCount = teamNameIds.length;
               setupStep++;
               selectedIndex = savedTeamAChoice;
               break;
            case 1: {
               // Team B is the other of teams 0 and 1: team A 0 gives team B 1, and team A 1 or 2
               // gives 0.
               World.teamB = (World.teamA = selectedIndex) == 0 ? 1 : 0;
               World.customMatch = true;
               // Starts a versus match: both flags set, the level's text bank loaded, its
               // TextLines cleared, initialised and released, then state 8.
               World.versusMode = true;
               int textBank;
               if ((textBank = World.getLevelData(World.currentLevel, 16)) != -1) {
                  GfxUtil.loadTextBank(textBank);
               }
               TextLines.clear();
               TextLines.init(World.currentLevel);
               TextLines.release(World.currentLevel);
               GameMain.setState(8);
               break;
            }
            default:
               break;
            }
         } else if (GameCanvas.wasPressed(524352)) {
            switch (setupStep) {
            case 0:
               leaveScreen();
               setScreen(11);
               break;
            case 1:
               selectedIndex = savedLevelChoice;
               rowCount = versusLevelNameIds.length;
               setupStep--;
               break;
            default:
               break;
            }
         } else if (GameCanvas.wasPressed(513)) {
            if (setupStep == 0 && --selectedIndex < 0) {
               selectedIndex = rowCount - 1;
            }
         } else if (GameCanvas.wasPressed(32770)) {
            if (setupStep == 0) {
               selectedIndex = (selectedIndex + 1) % rowCount;
            }
         } else if (GameCanvas.wasPressed(2052)) {
            if (setupStep != 0 && --selectedIndex < 0) {
               selectedIndex = rowCount - 1;
            }
         } else if (GameCanvas.wasPressed(8200) && setupStep != 0) {
            selectedIndex = (selectedIndex + 1) % rowCount;
         }
         switch (setupStep) {
         case 0:
            savedLevelChoice = selectedIndex;
            return;
         case 1:
            savedTeamAChoice = selectedIndex;
            break;
         default:
            break;
         }
         return;
      case 18: {
         // endTextId -1 means no end text was set up, so the screen leaves at once. Skipping
         // also clears continueLevel, which hides Continue.
         if (endTextId == -1 || GameCanvas.wasPressed(4144) || (GameMain.inputFlags & 1) != 0) {
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(4);
            GameMain.continueLevel = -1;
            return;
         }
         // Refetches the text each tick because scratchText may have been replaced by other
         // screens' drawing.
         GfxUtil.getText(endTextId, scratchText);
         // reveal the text one character at a time, skipping spaces
         if (revealPosition < scratchText.length()) {
            revealPosition++;
            while (scratchText.charAt(revealPosition) == ' ') {
               revealPosition++;
            }
         }
         displayLineOffsets[0] = 0;
         int line;
         // Copies the break offsets the reveal has passed and puts the current position after them
         // as the end of the partial last line. Example: with lineOffsets {3, 10, 22, 35} and
         // revealPosition 15, this gives displayLineOffsets[0] = 1, [1] = 10 and [2] = 15.
         // lineOffsets[0] is the total line count and bounds the loop.
         for (line = 1; revealPosition > lineOffsets[line] && line < lineOffsets[0] + 1; line++) {
            displayLineOffsets[0] = (short) line;
            displayLineOffsets[line] = lineOffsets[line];
         }
         displayLineOffsets[line] = revealPosition;
         return;
      }
      case 19:
         if (!GameCanvas.wasPressed(32) && (GameMain.inputFlags & 1) == 0) {
            if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
               GameMain.inputFlags = 0;
               leaveScreen();
               setScreen(3);
            }
            return;
         }
         GameMain.inputFlags = 0;
         // Confirming sets state 4; back returns to the pause screen.
         GameMain.setState(4);
         return;
      case 20:
         if (!GameCanvas.wasPressed(32) && (GameMain.inputFlags & 1) == 0) {
            if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
               break;
            }
            GameMain.inputFlags = 0;
            leaveScreen();
            setScreen(7);
            return;
         }
         GameMain.inputFlags = 0;
         // Resets progress to its starting values. firstCampaignReached 0 shows one variant-0
         // level. secondCampaignReached -1 locks mode 386. skirmishReached 15 gives one
         // custom-level row. continueLevel -1 hides Continue. extrasItemFlags 0 disables both
         // Extras items.
         GameMain.firstCampaignReached = 0;
         GameMain.secondCampaignReached = -1;
         GameMain.skirmishReached = 15;
         GameMain.continueLevel = -1;
         GameMain.progressFlags = 0;
         extrasItemFlags = 0;
         GameMenu.scrollTime = 0;
         GameMenu.frame = 0;
         GameMenu.scrollY = 0;
         GameMenu.buildingsBuilt = 0;
         GameMenu.enemyUnitsDestroyed = 0;
         GameMenu.enemyBuildingsDestroyed = 0;
         GameMenu.buildingsRepaired = 0;
         GameMenu.skirmishesWon = 0;
         GameMenu.tactician = true;
         GameMenu.buildingsCaptured = 0;
         GameMenu.mapExplored = false;
         GameMenu.towerKills = 0;
         GameMenu.unitsLost = 0;
         GameMenu.flawless = true;
         GameMenu.blitz = true;
         GameMenu.fortress = true;
         GameMain.writeSave();
         leaveScreen();
         setScreen(7);
         return;
      case 21:
         if (!GameCanvas.wasPressed(32) && (GameMain.inputFlags & 1) == 0) {
            if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
               GameMain.inputFlags = 0;
               leaveScreen();
               setScreen(3);
            }
            return;
         }
         GameMain.inputFlags = 0;
         // Confirming restarts the current level and switches to state 8; back returns to the
         // pause screen.
         World.restartLevel();
         GameMain.setState(8);
         return;
      default:
         return;
      }
   }

   /**
    * Draws the current screen. It keeps no state of its own except contentHeight and the
    * scratchText buffer it reuses.
    */
   public static void paintScreen(Graphics g) {
      switch (screenState) {
      case 0: {
         // Bit i of the mask enables main-menu item i: -1 enables all, -2 clears bit 0 to hide
         // item 351, and clearing bit 2 hides item 349.
         int enabledMask = -1;
         if (GameMain.continueLevel < 0) {
            enabledMask = -2;
         }
         if (!mediaController.isAvailable()) {
            enabledMask &= ~4;
         }
         // Centred list of menuItemTable[0] from menuTopY; maxItems 16 restarts it at the first
         // item, and disabled items leave no gap.
         drawItemList(true, true, (byte) 17, (short) 0, GameMain.menuTopY, 0, -1, enabledMask, 8, 7, 7, 16);
         GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         World.playerSide = 0;
         return;
      }
      case 1: {
         if (GameMain.gameState != 6) {
            drawHeader(true);
            drawTitle(true);
         } else {
            Background.fill(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            int itemCount = optionItems.length;
            // In game the box holds 2n + 1 font lines for the 4 option items, 9 lines, and uses
            // contentMaxWidth from setScreen(3).
            int boxHeight = ((itemCount << 1) + 1) * GfxUtil.fontHeight();
            int boxX = GameMain.screenWidth - contentMaxWidth >> 1;
            int boxY = GameMain.screenHeight - boxHeight >> 1;
            g.setColor(2097152);
            g.fillRect(boxX, boxY, contentMaxWidth, boxHeight);
            g.setColor(10485760);
            g.drawRect(boxX, boxY, contentMaxWidth, boxHeight);
         }
         GfxUtil.setFont(GameMain.fonts[0]);
         int lineHeight = GfxUtil.fontHeight() + 5;
         // Centres languageCount rows vertically. handlePointerPressed case 1 uses the same formula
         // for its hit test.
         int y = (GameMain.screenHeight >> 1) - (lineHeight * languageCount >> 1);
         for (int index = 0; index < languageCount; index++) {
            GfxUtil.loadLanguageText(index, 0, scratchText);
            if (index == selectedIndex) {
               GfxUtil.setFont(GameMain.fonts[1]);
               GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, y, 17);
               GfxUtil.setFont(GameMain.fonts[0]);
            } else {
               GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, y, 1);
            }
            y += lineHeight;
         }
         if (GameMain.gameState != 6) {
            GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
            GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
            return;
         }
         // During a game the soft keys use GameMain.textBuffer and pass true as the last argument,
         // as on the other in-game screens.
         GameState.drawSoftKey(GfxUtil.getText(8, GameMain.textBuffer), true, 4, true);
         GameState.drawSoftKey(GfxUtil.getText(6, GameMain.textBuffer), false, 4, true);
         return;
      }
      case 2:
         mediaController.paint(g);
         return;
      case 3: {
         clearCanvas(g);
         // One row fewer than pauseMenuSize because hiddenPauseIndex is not drawn.
         // handlePointerPressed case 3 repeats this formula, and the two must stay in step.
         int boxHeight = 15 + (pauseMenuSize - 1) * (GfxUtil.fontHeight() + 15);
         int boxX = GameMain.screenWidth - contentMaxWidth >> 1;
         // Example: screenHeight 320, font height 15 and 6 items give boxHeight 15 + 5 × 30 = 165,
         // so the box starts at (320 - 165) / 2 = 77 and the first label at 92.
         int y = GameMain.screenHeight - boxHeight >> 1;
         g.setColor(2097152);
         g.fillRect(boxX, y, contentMaxWidth, boxHeight);
         g.setColor(10485760);
         g.drawRect(boxX, y, contentMaxWidth, boxHeight);
         int centerX = GameMain.screenWidth >> 1;
         y += 15;
         for (int index = 0; index < pauseMenuSize; index++) {
            if (index != hiddenPauseIndex) {
               if (index == selectedIndex) {
                  GfxUtil.setFont(GameMain.fonts[1]);
               } else {
                  GfxUtil.setFont(GameMain.fonts[0]);
               }
               GfxUtil.drawText(itemLabels[index], centerX, y, 1);
               y += GfxUtil.fontHeight() + 15;
            }
         }
         GameState.drawSoftKey(GfxUtil.getText(8, GameMain.textBuffer), true, 4, true);
         GameState.drawSoftKey(GfxUtil.getText(6, GameMain.textBuffer), false, 4, true);
         scratchText = GfxUtil.getText(484, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         // Title 484 sits at one eighth of the screen height, above the box.
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, GameMain.screenHeight >> 3, 1);
         return;
      }
      case 4: {
         drawStatsBars(g);
         GfxUtil.drawText(scratchText = GfxUtil.getText(360, scratchText), GameMain.screenWidth >> 1, 27, 1);
         int unlocked = World.unlockedMask();
         // The soft keys mirror handleKey case 4: with something unlocked only key 7, otherwise
         // 351 when the next level can start, and key 5 on the other side.
         if (unlocked != 0) {
            GameState.drawSoftKey(GfxUtil.getText(7, scratchText), true, 4, false);
            return;
         }
         if (GameMain.continueLevel >= 0 && GameMain.continueLevel != World.currentLevel && !World.customMatch) {
            GameState.drawSoftKey(GfxUtil.getText(351, scratchText), true, 4, false);
         }
         GameState.drawSoftKey(GfxUtil.getText(5, scratchText), false, 4, false);
         return;
      }
      case 5: {
         drawStatsBars(g);
         GfxUtil.drawText(scratchText = GfxUtil.getText(361, scratchText), GameMain.screenWidth >> 1, 27, 1);
         GameState.drawSoftKey(GfxUtil.getText(357, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(5, scratchText), false, 4, false);
         return;
      }
      case 6: {
         int titleId = 385;
         int portraitFrame = 0;
         int badgeFrame = 1;
         int rowFrame = 2;
         Sprite badgeSprite = Assets.sprites[42];
         Sprite portraitSprite = Assets.sprites[40];
         Sprite frameSprite = Assets.sprites[43];
         drawHeader(false);
         Background.fill(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         // The variant picks the portrait, badge and row frames and the frame palette; variant 1
         // uses the second set.
         if (menuVariant == 0) {
            portraitFrame = 0;
            titleId = 385;
            badgeFrame = 1;
            rowFrame = 2;
            frameSprite.setPalette(0);
         } else if (menuVariant == 1) {
            portraitFrame = 4;
            titleId = 386;
            badgeFrame = 8;
            rowFrame = 7;
            frameSprite.setPalette(2);
         }
         scratchText = GfxUtil.getText(titleId, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth - 20, GameMain.menuTopY - 5, 8);
         portraitSprite.setPalette(0);
         // Index 2 of getFrameBounds is used as a width and index 3 as a height throughout this
         // class.
         int[] portraitBounds = portraitSprite.getFrameBounds(portraitFrame, 0, 0, 0);
         portraitSprite.drawFrame(portraitFrame, 7, GameMain.screenHeight - 30 - portraitBounds[3], 0);
         drawRow(65, 16, 0, GameMain.screenHeight - 30, rowFrame);
         int[] frameBounds = frameSprite.getFrameBounds(0, 0, 0, 0);
         frameSprite.drawFrame(0, GameMain.screenWidth - 20 - frameBounds[2], GameMain.menuTopY - 25 - frameBounds[3], 0);
         badgeSprite.drawFrame(badgeFrame, GameMain.screenWidth - 20 - (frameBounds[2] >> 1), GameMain.menuTopY - 25 - (frameBounds[3] >> 1), 0);
         drawRow(40 + frameBounds[2], 16, GameMain.screenWidth - 40 - frameBounds[2], GameMain.menuTopY - 10, rowFrame);
         if (menuVariant == 0) {
            // Passes firstCampaignReached + 1 as the unlocked limit. drawItemList draws entries
            // below it in the normal font and the rest in the nearFont font.
            drawItemList(false, false, (byte) 20, (short) 100, GameMain.menuTopY + 10 + 15, 11, -1, -1, 1, 3, 0, GameMain.firstCampaignReached + 1);
         } else if (menuVariant == 1) {
            // secondCampaignReached - 7 entries count as unlocked, matching handleKey case 6.
            drawItemList(false, false, (byte) 20, (short) 100, GameMain.menuTopY + 10 + 15, 12, -1, -1, 2, 3, 0, GameMain.secondCampaignReached - 7);
         }
         GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
         return;
      }
      case 7: {
         int y = GameMain.screenHeight >> 1;
         int x = GameMain.screenWidth - 15;
         int anchor = 24;
         if (GameMain.gameState != 6) {
            drawHeader(true);
            drawTitle(true);
         } else {
            clearCanvas(g);
            // In game two option items are hidden, so the box has room for optionItems.length - 2
            // rows.
            int boxHeight = 15 + (optionItems.length - 2) * (GfxUtil.fontHeight() + 15);
            int boxX = GameMain.screenWidth - contentMaxWidth >> 1;
            y = GameMain.screenHeight - boxHeight >> 1;
            anchor = 1;
            g.setColor(2097152);
            g.fillRect(boxX, y, contentMaxWidth, boxHeight);
            g.setColor(10485760);
            g.drawRect(boxX, y, contentMaxWidth, boxHeight);
            x = GameMain.screenWidth >> 1;
            y += 15;
         }
         if (selectedIndex == 0) {
            GfxUtil.setFont(GameMain.fonts[1]);
         } else {
            GfxUtil.setFont(GameMain.fonts[0]);
         }
         // The first two options show their id or id + 1 depending on the setting.
         if (GameMain.soundOn) {
            GfxUtil.getText(optionItems[0], scratchText);
         } else {
            GfxUtil.getText(optionItems[0] + 1, scratchText);
         }
         GfxUtil.drawText(scratchText, x, y, anchor);
         // Rows are 15 px apart during a game and 5 px apart otherwise.
         if (GameMain.gameState == 6) {
            y += 15 + GfxUtil.fontHeight();
         } else {
            y += 5 + GfxUtil.fontHeight();
         }
         if (selectedIndex == 1) {
            GfxUtil.setFont(GameMain.fonts[1]);
         } else {
            GfxUtil.setFont(GameMain.fonts[0]);
         }
         if (GameMain.vibrationOn) {
            GfxUtil.getText(optionItems[1], scratchText);
         } else {
            GfxUtil.getText(optionItems[1] + 1, scratchText);
         }
         GfxUtil.drawText(scratchText, x, y, anchor);
         if (GameMain.gameState == 6) {
            y += 15 + GfxUtil.fontHeight();
         } else {
            y += 5 + GfxUtil.fontHeight();
         }
         // Options 2 and 3 are drawn only outside a game.
         if (GameMain.gameState != 6) {
            if (selectedIndex == 2) {
               GfxUtil.setFont(GameMain.fonts[1]);
            } else {
               GfxUtil.setFont(GameMain.fonts[0]);
            }
            GfxUtil.getText(optionItems[2], scratchText);
            GfxUtil.drawText(scratchText, x, y, anchor);
            if (GameMain.gameState == 6) {
               y += 15 + GfxUtil.fontHeight();
            } else {
               y += 5 + GfxUtil.fontHeight();
            }
         }
         if (GameMain.gameState != 6) {
            if (selectedIndex == 3) {
               GfxUtil.setFont(GameMain.fonts[1]);
            } else {
               GfxUtil.setFont(GameMain.fonts[0]);
            }
            GfxUtil.getText(optionItems[3], scratchText);
            GfxUtil.drawText(scratchText, x, y, anchor);
         }
         if (GameMain.gameState != 6) {
            GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
            GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
         } else {
            // During a game the select soft key is hidden while index 3 is highlighted.
            if (selectedIndex != 3) {
               GameState.drawSoftKey(GfxUtil.getText(8, GameMain.textBuffer), true, 4, true);
            }
            GameState.drawSoftKey(GfxUtil.getText(6, GameMain.textBuffer), false, 4, true);
         }
         if (GameMain.gameState != 6) {
            scratchText = GfxUtil.getText(352, scratchText);
            GfxUtil.setFont(GameMain.fonts[7]);
            GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, GameMain.screenHeight >> 2, 1);
            return;
         }
         scratchText = GfxUtil.getText(352, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, GameMain.screenHeight >> 3, 1);
         return;
      }
      case 8: {
         Sprite backdrop = Assets.sprites[46];
         backdrop.drawFrame(0, 0, 0, 0);
         PagedTextScreen.render(g);
         return;
      }
      case 9: {
         Sprite frameSprite = Assets.sprites[43];
         Sprite badgeSprite = Assets.sprites[42];
         Sprite backdrop = Assets.sprites[46];
         Sprite iconSprite = Assets.sprites[11];
         resetHighlightIcons();
         backdrop.drawFrame(0, 0, 0, 0);
         GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
         frameSprite.setPalette(4);
         frameSprite.drawFrame(0, 15, 15, 0);
         badgeSprite.drawFrame(31, 37, 37, 0);
         scratchText = GfxUtil.getText(350, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, (GameMain.screenWidth >> 1) + 22, 30, 17);
         int areaX = 0;
         int areaY = 0;
         int areaWidth = 0;
         int areaHeight = 0;
         // The active step's area is refilled with Background inside a clip, marking which step is
         // being edited.
         switch (setupStep) {
         case 0:
            areaX = GameMain.screenWidth >> 1;
            areaY = (GameMain.screenHeight >> 1) - 80;
            areaWidth = GameMain.screenWidth >> 1;
            areaHeight = 80;
            break;
         case 1:
            areaX = 0;
            areaY = GameMain.screenHeight >> 1;
            areaWidth = GameMain.screenWidth >> 1;
            areaHeight = 77;
            break;
         case 2:
            areaX = GameMain.screenWidth >> 1;
            areaY = GameMain.screenHeight >> 1;
            areaWidth = GameMain.screenWidth >> 1;
            areaHeight = 77;
            break;
         default:
            break;
         }
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         Background.fill(areaX, areaY, areaWidth, areaHeight);
         g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         // Divider rows above the level area, across the middle and below the team area.
         drawRow((GameMain.screenWidth >> 1) + 40, 16, (GameMain.screenWidth >> 1) - 40, (GameMain.screenHeight >> 1) - 80, 2);
         drawRow(GameMain.screenWidth, 16, 0, GameMain.screenHeight >> 1, 2);
         drawRow(GameMain.screenWidth, 16, 0, (GameMain.screenHeight >> 1) + 80 - 4, 2);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(390, scratchText), (GameMain.screenWidth >> 1) - 20, (GameMain.screenHeight >> 1) - 55 + 10, 8);
         // Only the active step's arrows go through setHighlightIcons, so only they show held
         // frames.
         if (setupStep == 0) {
            setHighlightIcons();
         } else {
            resetHighlightIcons();
         }
         iconSprite.drawFrame(arrowFrames[0], (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 55, 0);
         iconSprite.drawFrame(arrowFrames[1], (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 18, 0);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(customLevelNameIds[savedLevelChoice], scratchText), (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 55 + 10, 1);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(388, scratchText), (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 5, 1);
         // savedTeamAChoice and savedTeamBChoice index teamBadgeFrames and teamNameIds, both of
         // length 3.
         badgeSprite.drawFrame(teamBadgeFrames[savedTeamAChoice], (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 50 - 10, 0);
         if (setupStep == 1) {
            setHighlightIcons();
         } else {
            resetHighlightIcons();
         }
         iconSprite.drawFrame(arrowFrames[2], (GameMain.screenWidth >> 1) - 55 - 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         iconSprite.drawFrame(arrowFrames[3], (GameMain.screenWidth >> 1) - 55 + 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(teamNameIds[savedTeamAChoice], scratchText), (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 75, 33);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(389, scratchText), (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) + 5, 1);
         badgeSprite.drawFrame(teamBadgeFrames[savedTeamBChoice], (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) + 50 - 10, 0);
         if (setupStep == 2) {
            setHighlightIcons();
         } else {
            resetHighlightIcons();
         }
         iconSprite.drawFrame(arrowFrames[2], (GameMain.screenWidth >> 1) + 55 - 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         iconSprite.drawFrame(arrowFrames[3], (GameMain.screenWidth >> 1) + 55 + 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(teamNameIds[savedTeamBChoice], scratchText), (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) + 75, 33);
         return;
      }
      case 10: {
         Sprite badgeSprite = Assets.sprites[42];
         Sprite iconSprite = Assets.sprites[11];
         int width = GameMain.screenWidth;
         int top = GameMain.screenHeight - 140;
         // Tiles frame 83 in 18 by 44 px steps over the bottom 140 px, starting 23 px below its
         // top.
         for (int x = 0; x < GameMain.screenWidth; x += 18) {
            for (int y = top + 23; y < GameMain.screenHeight; y += 44) {
               iconSprite.drawFrame(83, x, y, 0);
            }
         }
         // Frames 33 to 36 go in the four corners of the bottom panel; the edges are tiled from
         // frames 37 and 38 under clips so the tiles stay between the corners.
         badgeSprite.drawFrame(33, 0, GameMain.screenHeight - 12, 0);
         badgeSprite.drawFrame(34, 0, top, 0);
         badgeSprite.drawFrame(35, GameMain.screenWidth - 10, top, 0);
         badgeSprite.drawFrame(36, GameMain.screenWidth - 10, GameMain.screenHeight - 12, 0);
         g.setClip(0, top + 11, 10, GameMain.screenHeight - 12 - top - 11);
         for (int y = top + 11; y < GameMain.screenHeight - 10; y += 8) {
            badgeSprite.drawFrame(38, 0, y, 0);
         }
         g.setClip(width - 10, top + 11, 10, GameMain.screenHeight - 12 - top - 11);
         for (int y = top + 11; y < GameMain.screenHeight - 10; y += 8) {
            badgeSprite.drawFrame(38, GameMain.screenWidth - 1, y, 1);
         }
         g.setClip(11, top, width - 22, 8);
         for (int x = 11; x < GameMain.screenWidth - 10; x += 8) {
            badgeSprite.drawFrame(37, x, top + 4, 2);
         }
         g.setClip(11, GameMain.screenHeight - 8, width - 22, 8);
         for (int x = 11; x < GameMain.screenWidth - 10; x += 8) {
            badgeSprite.drawFrame(37, x, GameMain.screenHeight - 7, 0);
         }
         g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         // Draws only the back soft key, then GameState.renderRadar on top.
         GameState.drawSoftKey(scratchText = GfxUtil.getText(6, scratchText), false, 4, true);
         GameState.renderRadar(g);
         return;
      }
      case 11: {
         drawHeader(true);
         drawTitle(true);
         GfxUtil.setFont(GameMain.fonts[7]);
         Sprite iconSprite = Assets.sprites[45];
         // Rows start one font height below mid-screen and advance by font height + 5, the spacing
         // drawItemList uses for one-line items and that handlePointerPressed case 11 tests.
         int y = (GameMain.screenHeight >> 1) + GfxUtil.fontHeight();
         for (int index = 0; index < menuItemTable[2].length; index++) {
            int x = GameMain.screenWidth - 40 + 8;
            if (index == selectedIndex) {
               if (index != menuItemTable[2].length - 1) {
                  GfxUtil.setFont(GameMain.fonts[7]);
               }
               // The selected item gets frame 15 only while it is enabled; every item then gets
               // frame 14.
               if ((extrasItemFlags & 1 << index) != 0) {
                  iconSprite.drawFrame(15, x, y + (GfxUtil.fontHeight() >> 1), 0);
               }
            } else {
               GfxUtil.setFont(GameMain.fonts[7]);
            }
            iconSprite.drawFrame(14, x, y + (GfxUtil.fontHeight() >> 1), 0);
            y += GfxUtil.fontHeight() + 5;
         }
         // Right-aligned 40 px from the right edge with extrasItemFlags as enable bits, so locked
         // items get marker frame 13 beside them.
         drawItemList(false, false, (byte) 24, (short) 40, (GameMain.screenHeight >> 1) + GfxUtil.fontHeight(), 2, -1, extrasItemFlags, 8, 7, 7, 16);
         // The select soft key is shown only when the highlighted Extras item is enabled.
         if ((extrasItemFlags & 1 << selectedIndex) != 0) {
            GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         }
         GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
         GfxUtil.setFont(GameMain.fonts[7]);
         drawRow((GameMain.screenWidth >> 1) - 20, 16, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) + GfxUtil.fontHeight() - 5, 2);
         drawRow((GameMain.screenWidth >> 1) - 20, 16, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) + (GfxUtil.fontHeight() + 5) * (menuItemTable[2].length + 1), 2);
         scratchText = GfxUtil.getText(355, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, GameMain.screenHeight >> 2, 1);
         return;
      }
      case 12: {
         Sprite badgeSprite = Assets.sprites[42];
         Sprite iconSprite = Assets.sprites[11];
         int unlocked = World.unlockedMask();
         if (unlocked != 0) {
            GfxUtil.setFont(GameMain.fonts[1]);
            int y;
            // The heading may wrap; y then sits below however many lines it took.
            if ((wrapBuffer = GfxUtil.wrapText(awardCountLabel, wrapBuffer, GameMain.screenWidth, (short) 124))[0] > 0) {
               GfxUtil.drawWrapped(awardCountLabel, wrapBuffer, 1, wrapBuffer[0], GameMain.screenWidth >> 1, 20 - listScroll, 17);
               y = 20 + GfxUtil.fontHeight() * wrapBuffer[0];
            } else {
               GfxUtil.drawText(awardCountLabel, GameMain.screenWidth >> 1, 20 - listScroll, 17);
               y = 20 + GfxUtil.fontHeight();
            }
            drawRow(GfxUtil.textWidth(awardCountLabel), 16, (GameMain.screenWidth >> 1) - (GfxUtil.textWidth(awardCountLabel) >> 1), y - listScroll, 2);
            y += 10;
            GfxUtil.setFont(GameMain.fonts[4]);
            int textIndex = 0;
            // textIndex advances after every bit except 7, 13 and 14, so bits 7 and 8 both use
            // text 468 and bits 13 and 14 both use 473; each other bit uses 461 plus its bit
            // number minus the skips before it.
            for (int bit = 0; bit < 15; bit++) {
               if ((unlocked & 1 << bit) != 0) {
                  if ((wrapBuffer = GfxUtil.wrapText(scratchText = GfxUtil.getText(textIndex + 461, scratchText), wrapBuffer, GameMain.screenWidth, (short) 124))[0] > 1) {
                     GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], GameMain.screenWidth >> 1, y - listScroll, 17);
                  } else {
                     GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, y - listScroll, 17);
                  }
                  // The icon goes 10 px below the text, and the next award starts 10 px below the
                  // icon.
                  int iconY = y + (GfxUtil.fontHeight() * wrapBuffer[0] + 10);
                  badgeSprite.drawFrame(31, GameMain.screenWidth >> 1, iconY - listScroll, 0);
                  y = iconY + (badgeSprite.getFrameBounds(31, 0, 0, 0)[3] + 10);
               }
               if (bit != 7 && bit != 13 && bit != 14) {
                  textIndex++;
               }
            }
            // The badge section appears only when some bit from 16 up is set.
            if (unlocked >> 16 != 0) {
               GfxUtil.setFont(GameMain.fonts[1]);
               int labelY = y + GfxUtil.fontHeight() + GfxUtil.fontHeight();
               GfxUtil.drawText(badgeCountLabel, GameMain.screenWidth >> 1, labelY - listScroll, 17);
               y = labelY + GfxUtil.fontHeight();
               drawRow(GfxUtil.textWidth(badgeCountLabel), 16, (GameMain.screenWidth >> 1) - (GfxUtil.textWidth(badgeCountLabel) >> 1), y - listScroll, 2);
               y += 30;
               GfxUtil.setFont(GameMain.fonts[4]);
               Bitmap description = new Bitmap();
               short[] descriptionLines = new short[128];
               // Each badge box is eight font lines plus 20 px tall.
               int boxHeight = (GfxUtil.fontHeight() << 3) + 20;
               for (int badge = 0; badge <= 12; badge++) {
                  if ((unlocked & 1 << badge + 16) != 0) {
                     GameMenu.drawBox(g, true, y - listScroll - 10, boxHeight);
                     badgeSprite.drawFrame(3, 28, y - listScroll + 15, 0);
                     GfxUtil.setFont(GameMain.fonts[5]);
                     int nameWidth = GfxUtil.textWidth(scratchText = GfxUtil.getText(badgeIds[badge], scratchText));
                     int maxWidth = 150;
                     if (GameMain.screenHeight < GameMain.screenWidth) {
                        maxWidth = 190;
                     }
                     // Names wider than maxWidth are clipped from x 43 and drawn shifted: with
                     // shift 0 the centre moves left by half the excess, otherwise right by shift.
                     // Example: nameWidth 210 and maxWidth 150 draw at centre - 30 with shift 0
                     // and at centre + 40 with shift 40.
                     if (nameWidth > maxWidth) {
                        g.setClip(43, y - listScroll, maxWidth, GfxUtil.fontHeight());
                        int shift = 0;
                        if (overflowAmount >= 0) {
                           shift = overflowAmount;
                        }
                        if (nameWidth >> 1 > (maxWidth >> 1) + shift) {
                           if (shift == 0) {
                              GfxUtil.drawText(scratchText, (GameMain.screenWidth >> 1) - ((nameWidth >> 1) - (maxWidth >> 1)), y - listScroll, 17);
                           } else {
                              GfxUtil.drawText(scratchText, (GameMain.screenWidth >> 1) + shift, y - listScroll, 17);
                           }
                        } else {
                           GfxUtil.drawText(scratchText, (GameMain.screenWidth >> 1) + shift, y - listScroll, 17);
                        }
                        // Restores the clip to the band between the 15 px bars that are painted at
                        // the top and bottom below.
                        g.setClip(0, 15, GameMain.screenWidth, GameMain.screenHeight - 30);
                     } else {
                        GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, y - listScroll, 17);
                     }
                     GfxUtil.setFont(GameMain.fonts[4]);
                     int wrapWidth;
                     // Descriptions wrap to 140 px in portrait and to the screen width minus 100
                     // otherwise.
                     if (GameMain.screenHeight > GameMain.screenWidth) {
                        wrapWidth = 140;
                     } else {
                        wrapWidth = GameMain.screenWidth - 80 - 20;
                     }
                     GfxUtil.wrapText(description = GfxUtil.getText(badgeLabelIds[badge], description), descriptionLines, wrapWidth, (short) 124);
                     GfxUtil.drawWrapped(description, descriptionLines, 1, descriptionLines[0], 70, y - listScroll + GfxUtil.fontHeight(), 20);
                     GfxUtil.setFont(GameMain.fonts[0]);
                     // y advances after each badge except index 12, with 20 px more in portrait.
                     if (badge != 12) {
                        if (GameMain.screenHeight > GameMain.screenWidth) {
                           y += boxHeight + 20;
                        } else {
                           y += boxHeight;
                        }
                     }
                  }
               }
            }
            // The list's total height is kept for the scroll limits in handleKey and
            // handlePointerDragged.
            contentHeight = y;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(0);
            // Black bars over the top and bottom 15 px cover content scrolled past them and line
            // up with the 15 px touch bands of handlePointerPressed case 12.
            g.fillRect(0, 0, GameMain.screenWidth, 15);
            g.fillRect(0, GameMain.screenHeight - 15, GameMain.screenWidth, 15);
            if (GameMain.continueLevel >= 0 && GameMain.continueLevel != World.currentLevel && !World.customMatch) {
               GameState.drawSoftKey(GfxUtil.getText(351, scratchText), true, 4, false);
            }
            GameState.drawSoftKey(GfxUtil.getText(5, scratchText), false, 4, false);
            // The down arrow shows while content remains below and the up arrow while listScroll
            // is positive; each switches to its held frame while its mask or inputFlags bit is
            // active.
            if (contentHeight - listScroll > GameMain.screenHeight) {
               int arrowFrame;
               if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
                  arrowFrame = 14;
               } else {
                  arrowFrame = 93;
               }
               iconSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - 7, 0);
            }
            if (listScroll > 0) {
               int arrowFrame;
               if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
                  arrowFrame = 13;
               } else {
                  arrowFrame = 92;
               }
               iconSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, 7, 0);
            }
         }
         return;
      }
      case 13:
         drawHeader(true);
         drawTitle(true);
         scratchText = GfxUtil.getText(18, scratchText);
         GfxUtil.setFont(GameMain.fonts[0]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 1);
         GameState.drawSoftKey(GfxUtil.getText(15, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(16, scratchText), false, 4, false);
         return;
      case 14:
         drawMessageBox(g, 346, 354, true);
         return;
      case 15: {
         int titleId = 350;
         drawHeader(false);
         Background.fill(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         GameState.drawSoftKey(GfxUtil.getText(6, GameMain.textBuffer), false, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         Sprite frameSprite = Assets.sprites[43];
         Sprite badgeSprite = Assets.sprites[42];
         Sprite iconSprite = Assets.sprites[45];
         drawRow(80, 16, (GameMain.screenWidth >> 1) - 40, (GameMain.screenHeight >> 1) - 70, 2);
         drawRow(GameMain.screenWidth - 40, 16, 20, (GameMain.screenHeight >> 1) + 20, 2);
         int firstFrame;
         // A tile uses its selected palette and frame only while highlighted, and the title text
         // follows the highlighted tile, 350 for the third.
         if (selectedIndex != 0) {
            frameSprite.setPalette(1);
            firstFrame = 23;
         } else {
            frameSprite.setPalette(0);
            titleId = 385;
            firstFrame = 1;
         }
         frameSprite.drawFrame(0, (GameMain.screenWidth >> 1) - 44 - 22 - 5, (GameMain.screenHeight >> 1) - 50, 0);
         badgeSprite.drawFrame(firstFrame, (GameMain.screenWidth >> 1) - 44 - 5, (GameMain.screenHeight >> 1) - 50 + 22, 0);
         int secondFrame;
         if (selectedIndex != 1) {
            frameSprite.setPalette(3);
            secondFrame = 27;
         } else {
            frameSprite.setPalette(2);
            titleId = 386;
            secondFrame = 8;
         }
         frameSprite.drawFrame(0, (GameMain.screenWidth >> 1) - 22, (GameMain.screenHeight >> 1) - 50, 0);
         badgeSprite.drawFrame(secondFrame, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) - 50 + 22, 0);
         // Frame 13 of sprite 45 is drawn over the middle tile while secondCampaignReached is
         // negative, the same condition that blocks the tile in handleKey and in the hit test.
         if (GameMain.secondCampaignReached < 0) {
            iconSprite.drawFrame(13, (GameMain.screenWidth >> 1) + 22, (GameMain.screenHeight >> 1) - 50 + 44, 0);
         }
         int thirdFrame;
         if (selectedIndex != 2) {
            frameSprite.setPalette(5);
            thirdFrame = 32;
         } else {
            frameSprite.setPalette(4);
            thirdFrame = 31;
         }
         frameSprite.drawFrame(0, (GameMain.screenWidth >> 1) + 22 + 5, (GameMain.screenHeight >> 1) - 50, 0);
         badgeSprite.drawFrame(thirdFrame, (GameMain.screenWidth >> 1) + 44 + 5, (GameMain.screenHeight >> 1) - 50 + 22, 0);
         frameSprite.setPalette(0);
         scratchText = GfxUtil.getText(titleId, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) - 50 - 50, 1);
         scratchText = GfxUtil.getText(347, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, 24, 1);
         return;
      }
      // Same layout as screen 9, with two steps and only team A's badge.
      case 16: {
         Sprite frameSprite = Assets.sprites[43];
         Sprite badgeSprite = Assets.sprites[42];
         Sprite backdrop = Assets.sprites[46];
         Sprite iconSprite = Assets.sprites[11];
         resetHighlightIcons();
         backdrop.drawFrame(0, 0, 0, 0);
         GameState.drawSoftKey(GfxUtil.getText(8, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
         frameSprite.setPalette(4);
         frameSprite.drawFrame(0, 15, 15, 0);
         badgeSprite.drawFrame(31, 37, 37, 0);
         scratchText = GfxUtil.getText(403, scratchText);
         GfxUtil.setFont(GameMain.fonts[0]);
         GfxUtil.drawText(scratchText, (GameMain.screenWidth >> 1) + 22, 30, 17);
         int areaX = 0;
         int areaY = 0;
         int areaWidth = 0;
         int areaHeight = 0;
         switch (setupStep) {
         case 0:
            areaX = GameMain.screenWidth >> 1;
            areaY = (GameMain.screenHeight >> 1) - 80;
            areaWidth = GameMain.screenWidth >> 1;
            areaHeight = 80;
            break;
         case 1:
            areaX = 0;
            areaY = GameMain.screenHeight >> 1;
            areaWidth = GameMain.screenWidth >> 1;
            areaHeight = 65;
            break;
         default:
            break;
         }
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         Background.fill(areaX, areaY, areaWidth, areaHeight);
         g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         drawRow((GameMain.screenWidth >> 1) + 40, 16, (GameMain.screenWidth >> 1) - 40, (GameMain.screenHeight >> 1) - 80, 2);
         drawRow(GameMain.screenWidth, 16, 0, GameMain.screenHeight >> 1, 2);
         drawRow(GameMain.screenWidth, 16, 0, (GameMain.screenHeight >> 1) + 80 - 4, 2);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(390, scratchText), (GameMain.screenWidth >> 1) - 20, (GameMain.screenHeight >> 1) - 55 + 10, 8);
         if (setupStep == 0) {
            setHighlightIcons();
         } else {
            resetHighlightIcons();
         }
         iconSprite.drawFrame(arrowFrames[0], (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 55 + 10, 0);
         iconSprite.drawFrame(arrowFrames[1], (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 18 - 10, 0);
         GfxUtil.setFont(GameMain.fonts[0]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(versusLevelNameIds[savedLevelChoice], scratchText), (GameMain.screenWidth >> 1) + 55, (GameMain.screenHeight >> 1) - 55 + 10, 1);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(388, scratchText), (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 5, 1);
         badgeSprite.drawFrame(teamBadgeFrames[savedTeamAChoice], (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 50 - 10, 0);
         if (setupStep == 1) {
            setHighlightIcons();
         } else {
            resetHighlightIcons();
         }
         iconSprite.drawFrame(arrowFrames[2], (GameMain.screenWidth >> 1) - 55 - 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         iconSprite.drawFrame(arrowFrames[3], (GameMain.screenWidth >> 1) - 55 + 22, (GameMain.screenHeight >> 1) + 50 - 7, 0);
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.drawText(scratchText = GfxUtil.getText(teamNameIds[savedTeamAChoice], scratchText), (GameMain.screenWidth >> 1) - 55, (GameMain.screenHeight >> 1) + 75, 33);
         return;
      }
      case 17:
         drawMessageBox(g, 345, 353, false);
         return;
      case 18:
         drawHeader(true);
         drawTitle(true);
         GfxUtil.getText(endTextId, scratchText);
         // Draws only the revealed part, using displayLineOffsets from handleKey case 18, centred
         // on the screen.
         GfxUtil.drawWrapped(scratchText, displayLineOffsets, 1, displayLineOffsets[0], GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
         GameState.drawSoftKey(GfxUtil.getText(7, scratchText), true, 4, false);
         return;
      case 19:
         clearCanvas(g);
         scratchText = GfxUtil.getText(483, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         // Wraps again on each paint because wrapBuffer is shared with other draws.
         GfxUtil.wrapText(scratchText, wrapBuffer, GameMain.screenWidth - 5, (short) 124);
         GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
         GameState.drawSoftKey(GfxUtil.getText(15, scratchText), true, 4, true);
         GameState.drawSoftKey(GfxUtil.getText(16, scratchText), false, 4, true);
         return;
      case 20:
         drawHeader(true);
         drawTitle(true);
         scratchText = GfxUtil.getText(400, scratchText);
         GfxUtil.setFont(GameMain.fonts[4]);
         wrapBuffer = GfxUtil.wrapText(scratchText, wrapBuffer, GameMain.screenWidth, (short) 124);
         GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
         GameState.drawSoftKey(GfxUtil.getText(15, scratchText), true, 4, false);
         GameState.drawSoftKey(GfxUtil.getText(16, scratchText), false, 4, false);
         return;
      case 21:
         clearCanvas(g);
         scratchText = GfxUtil.getText(357, scratchText);
         GfxUtil.setFont(GameMain.fonts[7]);
         GfxUtil.wrapText(scratchText, wrapBuffer, GameMain.screenWidth - 5, (short) 124);
         GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
         GameState.drawSoftKey(GfxUtil.getText(15, scratchText), true, 4, true);
         GameState.drawSoftKey(GfxUtil.getText(16, scratchText), false, 4, true);
         return;
      default:
         return;
      }
   }

   /**
    * Passes the wall-clock time in milliseconds to Background.tick while isRunning holds.
    */
   public static void updateTimer() {
      if (!isRunning) {
         return;
      }
      Background.tick(System.currentTimeMillis());
   }

   /**
    * Draws the full backdrop frame of sprite 46 and, when withLogo is set, frame 16 of sprite 45
    * at the top left.
    */
   public static void drawHeader(boolean withLogo) {
      Assets.sprites[46].drawFrame(0, 0, 0, 0);
      if (withLogo) {
         Assets.sprites[45].drawFrame(16, 0, 0, 0);
      }
   }

   /**
    * languageIndex mirrors the language index stored in handleKey case 1. Values 1 and 3 pick
    * frames 17 and 20, and anything else picks frame 0.
    */
   public static void drawTitle(boolean visible) {
      Sprite iconSprite = Assets.sprites[45];
      if (visible) {
         int frame = 0;
         if (GameMain.languageIndex == 1) {
            frame = 17;
         }
         if (GameMain.languageIndex == 3) {
            frame = 20;
         }
         if (GameMain.languageIndex == 2) {
            frame = 0;
         }
         iconSprite.drawFrame(frame, 58, 12, 0);
      }
   }

   /**
    * Draws screens 4 and 5: two team badges and win tallies at the top, then for each of five
    * stats a label with a red and a blue bar scaled to the larger score, all shifted by
    * scrollOffset. It also stores contentHeight and draws the scroll arrows.
    */
   private static void drawStatsBars(Graphics g) {
      Sprite badgeSprite = Assets.sprites[42];
      Sprite frameSprite = Assets.sprites[43];
      Sprite iconSprite = Assets.sprites[11];
      int redWins = 0;
      int blueWins = 0;
      GfxUtil.setFont(GameMain.fonts[4]);
      int lineHeight = GfxUtil.fontHeight();
      int headerHeight = lineHeight + 5;
      int[] frameBounds = frameSprite.getFrameBounds(0, 0, 0, 0);
      int y = headerHeight + frameBounds[3];
      // The bars grow by one pixel per paint until they reach 60.
      if (barFrame < 60) {
         barFrame++;
      }
      // Rows are clipped to the area below the 55 px header.
      g.setClip(0, 58, GameMain.screenWidth, GameMain.screenHeight - 55 - 3);
      for (int stat = 0; stat < 5; stat++) {
         int blueIndex;
         int redIndex;
         // playerSide 1 makes the even score of each pair blue, otherwise the odd one is. Example:
         // stat 2 with playerSide 1 uses scores[4] as blue and scores[5] as red.
         if (World.playerSide == 1) {
            blueIndex = stat << 1;
            redIndex = (stat << 1) + 1;
         } else {
            blueIndex = (stat << 1) + 1;
            redIndex = stat << 1;
         }
         GfxUtil.drawText(scratchText = GfxUtil.getText(statLabelIds[stat], scratchText), GameMain.screenWidth >> 1, y - scrollOffset, 17);
         int redRowY = y + lineHeight;
         int maxValue;
         // The larger score sets the scale, and a strict lead counts one win for that colour; ties
         // count for neither. A zero maximum becomes 1 so the division cannot fail.
         if (World.scores[blueIndex] > World.scores[redIndex]) {
            maxValue = World.scores[blueIndex];
            blueWins++;
         } else {
            maxValue = World.scores[redIndex];
            if (World.scores[blueIndex] < World.scores[redIndex]) {
               redWins++;
            }
         }
         if (maxValue == 0) {
            maxValue = 1;
         }
         int redBarY = redRowY + 3 - scrollOffset;
         g.setColor(16711680);
         g.drawRect(GameMain.scoreBarX, redBarY, 60, 7);
         // Width is score * 60 / maxValue, capped by barFrame. Example: scores 30 and 10 give 60
         // and 20 px; on paint 15 both are drawn 15 px wide.
         int redWidth = World.scores[redIndex] * 60 / maxValue;
         if (barFrame < World.scores[redIndex] * 60 / maxValue) {
            redWidth = barFrame;
         }
         g.fillRect(GameMain.scoreBarX, redBarY, redWidth, 7);
         // Frame 76 marks the leading bar, on its left or right depending on playerSide.
         if (World.scores[blueIndex] < World.scores[redIndex]) {
            if (World.playerSide == 0) {
               iconSprite.drawFrame(76, GameMain.scoreBarX - 10, redBarY + 4, 0);
            } else {
               iconSprite.drawFrame(76, GameMain.scoreNumberX + 25, redBarY + 4, 0);
            }
         }
         Background.drawNumber(World.scores[redIndex], GameMain.scoreNumberX, redRowY - scrollOffset, 0);
         int blueRowY = redRowY + lineHeight;
         int blueBarY = blueRowY + 3 - scrollOffset;
         g.setColor(255);
         g.drawRect(GameMain.scoreBarX, blueBarY, 60, 7);
         int blueWidth = World.scores[blueIndex] * 60 / maxValue;
         if (barFrame < World.scores[blueIndex] * 60 / maxValue) {
            blueWidth = barFrame;
         }
         g.fillRect(GameMain.scoreBarX, blueBarY, blueWidth, 7);
         if (World.scores[blueIndex] > World.scores[redIndex]) {
            if (World.playerSide == 0) {
               iconSprite.drawFrame(76, GameMain.scoreNumberX + 25, blueBarY + 4, 0);
            } else {
               iconSprite.drawFrame(76, GameMain.scoreBarX - 10, blueBarY + 4, 0);
            }
         }
         Background.drawNumber(World.scores[blueIndex], GameMain.scoreNumberX, blueRowY - scrollOffset, 0);
         y = blueRowY + lineHeight;
      }
      g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
      // contentHeight ends after the last blue row, before scrollOffset is subtracted.
      contentHeight = y;
      drawRow(GameMain.screenWidth, 16, 0, 55, 2);
      if (World.playerSide == 0) {
         frameSprite.setPalette(0);
      } else {
         frameSprite.setPalette(2);
      }
      frameSprite.drawFrame(0, 10, 5, 0);
      if (World.playerSide == 0) {
         badgeSprite.drawFrame(1, 10 + (frameBounds[2] >> 1), 5 + (frameBounds[3] >> 1), 0);
      } else {
         badgeSprite.drawFrame(8, 10 + (frameBounds[2] >> 1), 5 + (frameBounds[3] >> 1), 0);
      }
      if (World.opponentSide == 0) {
         frameSprite.setPalette(0);
      } else {
         frameSprite.setPalette(2);
      }
      frameSprite.drawFrame(0, GameMain.screenWidth - 10 - frameBounds[2], 5, 0);
      if (World.opponentSide == 1) {
         badgeSprite.drawFrame(8, GameMain.screenWidth - 10 - (frameBounds[2] >> 1), 5 + (frameBounds[3] >> 1), 0);
      } else {
         badgeSprite.drawFrame(1, GameMain.screenWidth - 10 - (frameBounds[2] >> 1), 5 + (frameBounds[3] >> 1), 0);
      }
      // Each win adds one frame 76 icon, 12 px apart, counted from an edge; which edge each colour
      // uses depends on playerSide and opponentSide.
      for (int win = 0; win < redWins; win++) {
         if (World.playerSide != 0 && (World.playerSide != World.opponentSide || World.opponentSide != 0)) {
            iconSprite.drawFrame(76, GameMain.screenWidth - ((win + 1) * 12 + 10), frameBounds[3], 0);
         } else {
            iconSprite.drawFrame(76, (win + 1) * 12 + 10, frameBounds[3], 0);
         }
      }
      for (int win = 0; win < blueWins; win++) {
         if (World.opponentSide == 1 && World.playerSide == 0 || World.playerSide == World.opponentSide && World.playerSide == 0) {
            iconSprite.drawFrame(76, GameMain.screenWidth - ((win + 1) * 12 + 10), frameBounds[3], 0);
         } else {
            iconSprite.drawFrame(76, (win + 1) * 12 + 10, frameBounds[3], 0);
         }
      }
      // Same scroll arrows as screen 12, with the up arrow at y 50 below the header.
      if (contentHeight - scrollOffset > GameMain.screenHeight) {
         int arrowFrame;
         if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
            arrowFrame = 14;
         } else {
            arrowFrame = 93;
         }
         iconSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - 10, 0);
      }
      if (scrollOffset > 0) {
         int arrowFrame;
         if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
            arrowFrame = 13;
         } else {
            arrowFrame = 92;
         }
         iconSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, 50, 0);
      }
   }

   /**
    * Draws a scrolling text panel for screens 14 and 17: the title at the top, the text wrapped
    * between y 40 and 18 px from the bottom, and scroll arrows beside the title. It allocates its
    * text and line buffers on each call and stores contentHeight.
    */
   private static void drawMessageBox(Graphics g, int textId, int titleId, boolean appendVersion) {
      Bitmap text = new Bitmap();
      Sprite iconSprite = Assets.sprites[11];
      short[] lines = new short[128];
      int wrapWidth;
      // Wraps to 200 px in portrait and 300 px in landscape.
      if (GameMain.screenHeight > GameMain.screenWidth) {
         wrapWidth = 200;
      } else {
         wrapWidth = 300;
      }
      // During a game the screen is cleared and a filled band is drawn behind the text.
      if (GameMain.gameState == 6) {
         g.setColor(0);
         g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         g.setColor(2097152);
         g.fillRect(0, 40, GameMain.screenWidth, GameMain.screenHeight - 40 - 18);
      }
      GfxUtil.setFont(GameMain.fonts[4]);
      Bitmap body = GfxUtil.getText(textId, text);
      if (appendVersion) {
         String version;
         try {
            // Appends the MIDlet-Version application property; any exception falls back to an
            // empty version string.
            version = SDKMIDlet.readProperty("MIDlet-Version").trim();
         } catch (Exception e) {
            version = "";
         }
         body = body.append(version);
      }
      GfxUtil.wrapText(body, lines, wrapWidth, (short) 124);
      short lineCount = lines[0];
      g.setClip(0, 40, GameMain.screenWidth, GameMain.screenHeight - 40 - 18);
      // The text starts at y 40 - panelScroll and is clipped to the band between the top and
      // bottom rows.
      GfxUtil.drawWrapped(body, lines, 1, lineCount, 10, 40 - panelScroll, 20);
      g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
      // Height is the line count times the font height, read by handleKey and
      // handlePointerDragged.
      contentHeight = lineCount * GfxUtil.fontHeight();
      scratchText = GfxUtil.getText(titleId, scratchText);
      GfxUtil.setFont(GameMain.fonts[7]);
      GfxUtil.drawText(scratchText, GameMain.screenWidth >> 1, 8, 17);
      if (GameMain.gameState != 6) {
         drawRow(GameMain.screenWidth, 16, 0, 40, 2);
         drawRow(GameMain.screenWidth, 16, 0, GameMain.screenHeight - 18, 2);
      } else {
         g.setColor(10485760);
         g.drawLine(0, 40, GameMain.screenWidth, 40);
         g.drawLine(0, GameMain.screenHeight - 18, GameMain.screenWidth, GameMain.screenHeight - 18);
      }
      // Down arrow while the text extends past the band, placed 20 px left of the title; up arrow
      // while panelScroll is positive.
      if (contentHeight - panelScroll > GameMain.screenHeight - 15 - 18) {
         int arrowFrame;
         if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
            arrowFrame = 14;
         } else {
            arrowFrame = 93;
         }
         iconSprite.drawFrame(arrowFrame, (GameMain.screenWidth >> 1) - (GfxUtil.textWidth(scratchText) >> 1) - 20, GameMain.screenHeight - 18 + 4, 0);
      }
      if (panelScroll > 0) {
         int arrowFrame;
         if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
            arrowFrame = 13;
         } else {
            arrowFrame = 92;
         }
         scratchText = GfxUtil.getText(titleId, scratchText);
         iconSprite.drawFrame(arrowFrame, (GameMain.screenWidth >> 1) - (GfxUtil.textWidth(scratchText) >> 1) - 20, 36, 0);
      }
      GameState.drawSoftKey(GfxUtil.getText(6, scratchText), false, 4, false);
   }

   /**
    * Sets the default arrow frames 13 to 16 and swaps each for its held frame, 92 to 95, while its
    * mask or inputFlags bit is active: 513 or 4, 32770 or 8, 2052 or 0x10, 8200 or 0x20.
    */
   public static void setHighlightIcons() {
      arrowFrames[0] = 13;
      arrowFrames[1] = 14;
      arrowFrames[2] = 15;
      arrowFrames[3] = 16;
      if (GameCanvas.isHeld(513) || (GameMain.inputFlags & 4) != 0) {
         arrowFrames[0] = 92;
      }
      if (GameCanvas.isHeld(32770) || (GameMain.inputFlags & 8) != 0) {
         arrowFrames[1] = 93;
      }
      if (GameCanvas.isHeld(2052) || (GameMain.inputFlags & 0x10) != 0) {
         arrowFrames[2] = 94;
      }
      if (GameCanvas.isHeld(8200) || (GameMain.inputFlags & 0x20) != 0) {
         arrowFrames[3] = 95;
      }
   }

   /**
    * Restores the four default frames for the arrows of steps that are not active.
    */
   private static void resetHighlightIcons() {
      arrowFrames[0] = 13;
      arrowFrames[1] = 14;
      arrowFrames[2] = 15;
      arrowFrames[3] = 16;
   }

   /**
    * Draws up to maxItems items from menuItemTable[menuId] and returns the height used.
    * visibleFlags and enabledFlags hold one bit per item. The selected item uses font selectedFont,
    * its neighbours nearFont and the rest normalFont.
    */
   public static int drawItemList(boolean showHeader, boolean showTitle, byte alignMode, short labelOffset, int startY,
         int menuId, int visibleFlags, int enabledFlags, int selectedFont, int nearFont, int normalFont,
         int maxItems) {
      int itemCount = menuItemTable[menuId].length;
      int y = startY;
      int labelX = labelOffset;
      int markerX = labelOffset - 8;
      // The caller's maxItems becomes the unlocked limit for the campaign lists, which then draw
      // all 8 or 7 rows.
      int unlockedLimit = maxItems;
      if (menuId == 11) {
         maxItems = 8;
      } else if (menuId == 12) {
         maxItems = 7;
      }
      // alignMode 24 places labels labelOffset px from the right edge, 17 centres them shifted by
      // labelOffset, and other values use labelOffset as the x.
      if (alignMode == 24) {
         labelX = GameMain.screenWidth - labelOffset;
      } else if (alignMode == 17) {
         labelX = (GameMain.screenWidth >> 1) + labelOffset;
      }
      if (showHeader) {
         drawHeader(true);
      }
      if (showTitle) {
         drawTitle(true);
      }
      if (maxItems == 16) {
         firstItem = 0;
      }
      Sprite iconSprite = Assets.sprites[45];
      int item = firstItem;
      int drawn = 0;
      for (; item < itemCount && drawn < maxItems; item++) {
         // Only items whose visibleFlags bit is set are drawn or counted towards maxItems.
         if ((visibleFlags & 1 << item) != 0) {
            drawn++;
            // The selected item uses selectedFont, the items directly above and below it nearFont,
            // and the rest normalFont.
            if (item == selectedIndex) {
               GfxUtil.setFont(GameMain.fonts[selectedFont]);
            } else if (item != selectedIndex - 1 && item != selectedIndex + 1) {
               GfxUtil.setFont(GameMain.fonts[normalFont]);
            } else {
               GfxUtil.setFont(GameMain.fonts[nearFont]);
            }
            GfxUtil.getText(menuItemTable[menuId][item], scratchText);
            // Centred labels wrap to twice the distance to the right edge. Example: screenWidth
            // 240 and labelX 120 wrap to 240 px.
            int wrapWidth = GameMain.screenWidth - labelOffset;
            if (alignMode == 17) {
               wrapWidth = (GameMain.screenWidth - labelX) << 1;
            }
            wrapBuffer = GfxUtil.wrapText(scratchText, wrapBuffer, wrapWidth, (short) 124);
            // Each item takes its line count times the font height plus 5.
            int itemHeight = GfxUtil.fontHeight() * wrapBuffer[0] + 5;
            itemLineCounts[item] = wrapBuffer[0];
            if (screenState == 0) {
               if ((enabledFlags & 1 << item) == 0) {
                  // On the main menu, items with a clear enabledFlags bit are skipped before y
                  // advances, so hidden items leave no gap.
                  continue;
               }
               if (wrapBuffer[0] > 1) {
                  GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], labelX, y, alignMode);
               } else {
                  GfxUtil.drawText(scratchText, labelX, y, alignMode);
               }
            } else {
               // Campaign rows other than the selected one are always drawn on one line, in
               // normalFont below unlockedLimit and in nearFont from there on. Example:
               // unlockedLimit 3 draws rows 3 to 7 in nearFont.
               if (menuId == 11 || menuId == 12) {
                  if (item == selectedIndex) {
                     if (wrapBuffer[0] > 1) {
                        GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], labelX, y, alignMode);
                     } else {
                        GfxUtil.drawText(scratchText, labelX, y, alignMode);
                     }
                  } else {
                     if (item < unlockedLimit) {
                        GfxUtil.setFont(GameMain.fonts[normalFont]);
                     } else {
                        GfxUtil.setFont(GameMain.fonts[nearFont]);
                     }
                     GfxUtil.drawText(scratchText, labelX, y, alignMode);
                  }
                  y += itemHeight;
                  continue;
               }
               if (wrapBuffer[0] > 1) {
                  GfxUtil.drawWrapped(scratchText, wrapBuffer, 1, wrapBuffer[0], labelX, y, alignMode);
               } else {
                  GfxUtil.drawText(scratchText, labelX, y, alignMode);
               }
               if ((enabledFlags & 1 << item) == 0) {
                  if (alignMode == 20) {
                     markerX = labelX - 8;
                  } else if (alignMode == 24) {
                     markerX = labelX + 8;
                  } else if (alignMode == 17) {
                     // On other screens, items with a clear enabledFlags bit get marker frame 13,
                     // placed beside the label according to alignMode.
                     markerX = labelX + (GfxUtil.textWidth(scratchText) >> 1) + 16;
                  }
                  iconSprite.drawFrame(13, markerX, y + (GfxUtil.fontHeight() >> 1), 0);
               }
            }
            y += itemHeight;
         }
      }
      return y - startY;
   }

   /**
    * Tiles frame every 16 px from x, then draws one last tile ending exactly at x + width.
    * Example: width 40 at x 0 draws at 0 and 16, then at 24.
    */
   public static void drawRow(int width, int tileSize, int x, int y, int frame) {
      Sprite badgeSprite = Assets.sprites[42];
      for (int tileX = x; tileX + 16 < width + x; tileX += 16) {
         badgeSprite.drawFrame(frame, tileX, y, 0);
      }
      badgeSprite.drawFrame(frame, width + x - 16, y, 0);
   }

   /**
    * Fills the whole screen with colour 0.
    */
   public static void clearCanvas(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
   }

   /**
    * Turns a tap into what handleKey reads: soft keys through hitSoftKey with the ids paintScreen
    * drew on that screen, -1 where a side has none; list rows through hitMenuItem with the top and
    * row height paint uses; scroll areas by setting inputFlags bits 4 and 8 or by starting a drag.
    */
   public static void handlePointerPressed(int x, int y) {
      switch (screenState) {
      case 0:
         if (GameMain.hitSoftKey(x, y, 8, -1)) {
            return;
         }
         GfxUtil.setFont(GameMain.fonts[7]);
         // Rows start at menuTopY and are font height + 5 apart, as drawItemList lays out one-line
         // items.
         GameMain.hitMenuItem(y, 7, menuItemTable[0].length, GameMain.menuTopY, GfxUtil.fontHeight() + 5);
         return;
      case 1: {
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         GfxUtil.setFont(GameMain.fonts[0]);
         int lineHeight = GfxUtil.fontHeight() + 5;
         // Same centring formula as paintScreen case 1.
         GameMain.hitMenuItem(y, 0, languageCount, (GameMain.screenHeight >> 1) - (lineHeight * languageCount >> 1), GfxUtil.fontHeight() + 5);
         return;
      }
      case 2:
         mediaController.pointerPressed(x, y);
         break;
      case 3:
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         GfxUtil.setFont(GameMain.fonts[7]);
         // The top passed is the first label's y. Example: screenHeight 320, font height 15 and 6
         // items give ((320 - 15 - 150) >> 1) + 15 = 92, as in paint.
         GameMain.hitMenuItem(y, 7, pauseMenuSize, ((GameMain.screenHeight - 15 - (pauseMenuSize - 1) * (GfxUtil.fontHeight() + 15)) >> 1) + 15, GfxUtil.fontHeight() + 15);
         return;
      case 4:
         if (GameMain.hitSoftKey(x, y, 351, 5)) {
            return;
         }
         // The top 50 px scroll up through bit 4 and the bottom 10 px scroll down through bit 8; a
         // press anywhere else starts a drag.
         if (y < 50) {
            GameMain.inputFlags |= 4;
            return;
         }
         if (y > GameMain.screenHeight - 10) {
            GameMain.inputFlags |= 8;
            return;
         }
         lastDragY = y;
         return;
      case 5:
         if (GameMain.hitSoftKey(x, y, 357, 5)) {
            return;
         }
         if (y < 50) {
            GameMain.inputFlags |= 4;
         }
         if (y > GameMain.screenHeight - 10) {
            GameMain.inputFlags |= 8;
            return;
         }
         lastDragY = y;
         break;
      case 6:
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         GfxUtil.setFont(GameMain.fonts[0]);
         if (menuVariant == 0) {
            // The row count follows the unlocked count of the chosen list.
            GameMain.hitMenuItem(y, 0, GameMain.firstCampaignReached + 1, GameMain.menuTopY + 10, 5 + GfxUtil.fontHeight());
            return;
         }
         if (menuVariant == 1) {
            GameMain.hitMenuItem(y, 0, GameMain.secondCampaignReached - 7, GameMain.menuTopY + 10, 5 + GfxUtil.fontHeight());
            return;
         }
         break;
      case 7: {
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         // During a game the hit test uses the centred box of paintScreen case 7.
         if (GameMain.gameState == 6) {
            GfxUtil.setFont(GameMain.fonts[0]);
            int shownItems = optionItems.length - 2;
            GameMain.hitMenuItem(y, 0, menuItemTable[1].length - 1, ((GameMain.screenHeight - (15 + shownItems * (GfxUtil.fontHeight() + 15))) >> 1) + 15, 15 + GfxUtil.fontHeight());
            return;
         }
         GfxUtil.setFont(GameMain.fonts[0]);
         GameMain.hitMenuItem(y, 0, menuItemTable[1].length, GameMain.screenHeight >> 1, 5 + GfxUtil.fontHeight());
         return;
      }
      case 8:
         PagedTextScreen.pointerPressed(x, y);
         return;
      case 9:
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         // Taps inside the active step's area set direction bits: in step 0 the right half's upper
         // part, above 40 px over mid-screen, sets bit 4 and its lower part bit 8.
         if (setupStep == 0) {
            if (x > GameMain.screenWidth >> 1 && y > (GameMain.screenHeight >> 1) - 80 && y < GameMain.screenHeight >> 1) {
               if (y < (GameMain.screenHeight - 80) >> 1) {
                  GameMain.inputFlags |= 4;
                  return;
               }
               GameMain.inputFlags |= 8;
               return;
            }
            break;
         }
         if (setupStep == 1) {
            // Step 1 uses the left half split at a quarter of the width and step 2 the right half
            // split at three quarters: left of the split sets 0x10, right of it 0x20.
            if (x < GameMain.screenWidth >> 1 && y > GameMain.screenHeight >> 1 && y < (GameMain.screenHeight >> 1) + 80 - 4) {
               if (x < GameMain.screenWidth >> 2) {
                  GameMain.inputFlags |= 0x10;
                  return;
               }
               GameMain.inputFlags |= 0x20;
               return;
            }
            break;
         }
         if (setupStep == 2 && x >= GameMain.screenWidth >> 1 && y > GameMain.screenHeight >> 1 && y < (GameMain.screenHeight >> 1) + 80 - 4) {
            if (x < GameMain.screenWidth * 3 >> 2) {
               GameMain.inputFlags |= 0x10;
               return;
            }
            GameMain.inputFlags |= 0x20;
            return;
         }
         break;
      case 11:
         // The select soft key only counts when the highlighted Extras item is enabled, matching
         // what paintScreen shows.
         if ((extrasItemFlags & 1 << selectedIndex) != 0) {
            if (GameMain.hitSoftKey(x, y, 8, 6)) {
               return;
            }
         } else if (GameMain.hitSoftKey(x, y, -1, 6)) {
            return;
         }
         GfxUtil.setFont(GameMain.fonts[7]);
         GameMain.hitMenuItem(y, 7, menuItemTable[2].length, (GameMain.screenHeight >> 1) + GfxUtil.fontHeight(), GfxUtil.fontHeight() + 5);
         return;
      case 12:
         if (GameMain.hitSoftKey(x, y, 351, 5)) {
            return;
         }
         // The 15 px bands at the top and bottom line up with the black bars paintScreen case 12
         // draws.
         if (y < 15) {
            GameMain.inputFlags |= 4;
            return;
         }
         if (y > GameMain.screenHeight - 15) {
            GameMain.inputFlags |= 8;
            return;
         }
         lastDragY = y;
         return;
      case 13:
      case 19:
      case 20:
      case 21:
         // Confirmation screens only have soft keys 15 and 16.
         GameMain.hitSoftKey(x, y, 15, 16);
         return;
      case 14:
      case 17:
         // Cleared first so a tap in a band cannot continue an earlier drag.
         lastDragY = -1;
         if (GameMain.hitSoftKey(x, y, -1, 6)) {
            return;
         }
         // A 40 px band at the top and 18 px at the bottom, matching the rows drawMessageBox
         // draws.
         if (y < 40) {
            GameMain.inputFlags |= 4;
            return;
         }
         if (y > GameMain.screenHeight - 18) {
            GameMain.inputFlags |= 8;
            return;
         }
         lastDragY = y;
         return;
      case 15:
         if (GameMain.hitSoftKey(x, y, 8, 6)) {
            return;
         }
         // Tile x ranges match where paintScreen case 15 draws the three tiles. A first tap
         // selects a tile and a second tap sets 0x40, which handleKey treats as confirm. The
         // middle tile ignores taps while secondCampaignReached < 0.
         if (y > (GameMain.screenHeight >> 1) - 50) {
            if (x > (GameMain.screenWidth >> 1) - 44 - 22 - 5 && x < (GameMain.screenWidth >> 1) - 22 - 5) {
               if (selectedIndex == 0) {
                  GameMain.inputFlags |= 0x40;
                  return;
               }
               selectedIndex = 0;
               return;
            }
            if (x > (GameMain.screenWidth >> 1) - 22 && x < (GameMain.screenWidth >> 1) + 22) {
               if (GameMain.secondCampaignReached >= 0) {
                  if (selectedIndex == 1) {
                     GameMain.inputFlags |= 0x40;
                     return;
                  }
                  selectedIndex = 1;
                  return;
               }
               break;
            }
            if (x > (GameMain.screenWidth >> 1) + 22 + 5 && x < (GameMain.screenWidth >> 1) + 22 + 5 + 44) {
               if (selectedIndex == 2) {
                  GameMain.inputFlags |= 0x40;
                  return;
               }
               selectedIndex = 2;
               return;
            }
         }
         break;
      case 18:
         if (GameMain.hitSoftKey(x, y, 7, -1)) {
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Scrolls the list screens by the pointer's movement; dragging down lowers the offset so the
    * content follows the pointer. Entering a top or bottom band ends the drag.
    */
   public static void handlePointerDragged(int x, int y) {
      switch (screenState) {
      case 4:
      case 5: {
         if (y < 50) {
            lastDragY = -1;
         }
         if (y > GameMain.screenHeight - 10) {
            lastDragY = -1;
         }
         if (lastDragY == -1) {
            return;
         }
         int delta = y - lastDragY;
         scrollOffset -= delta;
         // Clamps to the content end first and to 0 second, so content shorter than the screen
         // stays at 0. Example: contentHeight 250 and screenHeight 320 clamp to -70, then to 0.
         if (contentHeight - scrollOffset < GameMain.screenHeight) {
            scrollOffset = contentHeight - GameMain.screenHeight;
         }
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }
         lastDragY = y;
         break;
      }
      case 8:
         // Screen 8 passes drags to PagedTextScreen.
         PagedTextScreen.dragScroll(y);
         return;
      case 12: {
         if (y < 15) {
            lastDragY = -1;
         }
         if (y > GameMain.screenHeight - 15) {
            lastDragY = -1;
         }
         if (lastDragY == -1) {
            return;
         }
         int delta = y - lastDragY;
         // Same drag rule as screens 4 and 5, applied to listScroll.
         listScroll -= delta;
         if (contentHeight - listScroll < GameMain.screenHeight) {
            listScroll = contentHeight - GameMain.screenHeight;
         }
         if (listScroll < 0) {
            listScroll = 0;
         }
         lastDragY = y;
         return;
      }
      case 14:
      case 17: {
         if (y < 40) {
            lastDragY = -1;
         }
         if (y > GameMain.screenHeight - 18) {
            lastDragY = -1;
         }
         if (lastDragY == -1) {
            return;
         }
         int delta = y - lastDragY;
         if ((panelScroll -= delta) < 0) {
            panelScroll = 0;
         }
         // Keeps panelScroll below contentHeight - screenHeight + 65. Example: contentHeight 400
         // and screenHeight 320 cap it at 144.
         if (panelScroll >= contentHeight - GameMain.screenHeight + 40 + 15 + 10) {
            panelScroll = contentHeight - GameMain.screenHeight + 40 + 15 + 10 - 1;
         }
         lastDragY = y;
         return;
      }
      default:
         break;
      }
   }
}
