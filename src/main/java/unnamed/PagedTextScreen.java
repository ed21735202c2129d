/*
 * Shows queued text in one of two modes that share the same static slot arrays, picked by the
 * interactive flag that each enqueue() call sets. In interactive mode start() resets the queue and
 * runs a text script, enqueue() fills slots in order, and update() steps between pages or scrolls
 * while render() draws panels, icons and a clipped, scrolling body. In popup mode enqueue() treats
 * the arrays as an eight-slot ring, advance() takes the next message, wraps it and splits it into
 * pages, render() grows a box around it, and update() lets a key release turn pages once the
 * display time has run out. pointerPressed() and dragScroll() turn touches into the same input
 * flags that keys set, or into a direct scroll.
 */
package unnamed;

public final class PagedTextScreen implements AiTask {
   /**
    * head is the slot on show and tail the next free slot. Interactive pages fill slots 0 to 7
    * without wrapping, while popup messages wrap modulo 8, and a count (tail - head + 8) % 8 of 1
    * means only the shown message is left.
    */
   private static int head = -1;
   private static int tail = 0;
   /**
    * Parallel per-slot arrays, all indexed by head and tail. A negative text id makes loadCurrent
    * skip that text, and -1 makes render draw nothing for it.
    */
   private static short[] leftIds = new short[8];
   private static short[] rightIds = new short[8];
   private static short[] titleIds = new short[8];
   private static short[] modes = new short[8];
   private static short[] boxLineCounts = new short[8];
   private static short[] messageFlags = new short[8];
   private static Bitmap titleText = new Bitmap();

   static {
      new Bitmap();
   }

   private static int linesPerPage;
   private static int pageIndex;
   private static int pageCount;
   private static int currentMode = 0;
   private static int currentBoxLines = 0;
   private static int currentFlags = 0;
   /**
    * Element 0 holds the number of lines that GfxUtil.wrapText produced, and the later elements
    * are read from index 1 on, which is why drawing starts at 1 + pageIndex * linesPerPage.
    */
   private static short[] lineBuffer = new short[128];
   private static boolean modeActive = false;
   private static int portraitFrame = 0;
   private static int lineCount;
   private static int[] bounds;
   private static short[] centerIds = new short[8];
   private static short[] topIds = new short[8];
   private static short[] bottomIds = new short[8];
   private static short[] showTicks = new short[8];
   private static short[] selections = new short[8];
   private static Bitmap leftText = new Bitmap();
   private static Bitmap rightText = new Bitmap();
   private static Bitmap centerText = new Bitmap();
   private static int topItem = -1;
   private static int bottomItem = -1;
   private static int contentHeight = 0;
   /**
    * Y of the first text line in the interactive body. 89 is the top of the clipped text area and
    * the largest value it takes, and smaller values move the text up.
    */
   private static int scrollY = 89;
   /**
    * Ticks a popup must stay up before a key release is accepted. update() counts it down only
    * after boxFull is set.
    */
   private static int idleTicks = 28;
   private static int lineHeight = 0;
   /**
    * Box animation state. The box first widens by boxStep (+4 per frame) to half the screen width,
    * then grows in height by boxStep (+2 per frame) until it reaches its bottom, and then sets
    * boxFull.
    */
   private static int boxCenterY;
   private static int boxHalfWidth;
   private static int boxHalfHeight;
   private static int boxStep;
   private static boolean growingHeight;
   private static boolean boxFull;
   private static boolean interactive = true;
   private static int selectedItem = 0;
   private static boolean backToMenu = false;
   /**
    * Y of the last touch inside the text area, or -1 when no drag is in progress.
    */
   private static int touchY = -1;

   /**
    * Resets the queue to empty (head = tail = 0) and the scroll state, then runs the text script
    * to the end by calling step until it returns zero or less. A negative textId runs no script
    * and only switches to state 8.
    */
   static void start(int textId, boolean backToMenu) {
      TextLines.clear();
      TextLines.init(World.currentLevel);
      TextLines.release(World.currentLevel);
      head = 0;
      tail = 0;
      topItem = -1;
      bottomItem = -1;
      contentHeight = 0;
      scrollY = 89;
      idleTicks = 28;
      lineHeight = 0;
      PagedTextScreen.backToMenu = backToMenu;
      if (textId >= 0) {
         int handle;
         int status = 1;
         if ((handle = TextLines.load(textId, 0, 0, 0, 0)) >= 0) {
            while (status > 0) {
               status = TextLines.step(handle);
            }

            TextLines.clear();
         }
      } else {
         GameMain.setState(8);
      }

   }

   /**
    * Adds one entry at tail. Interactive entries are refused once 8 are stored, and an icon or
    * selection id of 2 is stored as 4. Popup entries are always written, since the ring wraps.
    */
   static void enqueue(int titleId, int leftId, int rightId, int pageTitleId, int topIconId, int bottomIconId, int selectionId, int ticks, int mode, int boxLines, int flags, boolean interactive) {
      PagedTextScreen.interactive = interactive;
      if (!interactive || tail < 8) {
         // With head == tail, slot head is kept as the placeholder for the "current" message, so
         // the new one goes into the next slot and advance() can move head onto it.
         if (!interactive && head == tail) {
            tail = (head + 1) % 8;
         }

         titleIds[tail] = (short)titleId;
         leftIds[tail] = (short)leftId;
         rightIds[tail] = (short)rightId;
         if (!interactive) {
            modes[tail] = (short)mode;
            boxLineCounts[tail] = (short)boxLines;
            messageFlags[tail] = (short)flags;
            // Popups stay up for at least 14 ticks, so a ticks value of 5 becomes 14.
            if (ticks < 14) {
               ticks = 14;
            }

            showTicks[tail] = (short)ticks;
            tail = (tail + 1) % 8;
            // Screen mode 4 is the popup screen. If it is already showing, the message only waits
            // in the ring until advance() reaches it.
            if (GameState.screenMode != 4) {
               advance();
               GameState.savedScreenMode = GameState.screenMode;
               GameState.savedSubMode = GameState.subMode;
               // A message with a soft-key mode keeps the phase 2 that advance() has just forced.
               if (GameState.phase != 4 && !modeActive) {
                  GameState.phase = 0;
                  GameState.stepCounter = 0;
               }

               GameState.setScreenMode(4, true);
               World.paused = 1;
            }
         } else {
            centerIds[tail] = (short)pageTitleId;
            if ((short)topIconId != 2) {
               topIds[tail] = (short)topIconId;
            } else {
               topIds[tail] = 4;
            }

            if ((short)selectionId != 2) {
               selections[tail] = (short)selectionId;
            } else {
               selections[tail] = 4;
            }

            if ((short)bottomIconId != 2) {
               bottomIds[tail] = (short)bottomIconId;
            } else {
               bottomIds[tail] = 4;
            }

            showTicks[tail] = (short)ticks;
            // The first page after start() (head 0, tail 0) is loaded at once, and later pages are
            // loaded when update() moves head onto them.
            if (head == tail) {
               loadCurrent();
            }

            ++tail;
         }

      }
   }

   /**
    * Copies the texts, icons and selection of slot head into the fields that render reads, then
    * wraps the title text to screenWidth - 48 pixels, e.g. 192 for a 240-pixel screen, and sets
    * scrolling back to the top.
    */
   private static void loadCurrent() {
      short titleId = titleIds[head];
      short leftId = leftIds[head];
      short rightId = rightIds[head];
      short centerId = centerIds[head];
      if (titleId >= 0) {
         titleText = GfxUtil.getText(titleId, titleText);
      }

      if (leftId >= 0) {
         leftText = GfxUtil.getText(leftId, leftText);
      }

      if (rightId >= 0) {
         rightText = GfxUtil.getText(rightId, rightText);
      }

      if (centerId >= 0) {
         centerText = GfxUtil.getText(centerId, centerText);
      }

      topItem = topIds[head];
      bottomItem = bottomIds[head];
      selectedItem = selections[head];
      GfxUtil.setLineSpacing(-3);
      int maxWidth = GameMain.screenWidth - 18 - 20 - 10;

      // Clears the entries left by the previous wrap. lineBuffer[0] still holds the old count
      // here, so only the used entries are zeroed.
      for(int i = 1; i <= lineBuffer[0]; ++i) {
         lineBuffer[i] = 0;
      }

      lineBuffer[0] = 0;
      GfxUtil.setFont(GameMain.fonts[4]);
      GfxUtil.wrapText(titleText, lineBuffer, maxWidth, (short)124);
      lineCount = lineBuffer[0];
      GfxUtil.setFont(GameMain.fonts[4]);
      lineHeight = GfxUtil.fontHeight();
      GfxUtil.setFont(GameMain.fonts[0]);
      // Total height of the wrapped text in pixels. Scrolling uses it to find the last scroll
      // position, so it must be measured with the same font that drawWrapped uses.
      contentHeight = lineCount * lineHeight;
      scrollY = 89;
      GfxUtil.setLineSpacing(0);
      idleTicks = 28;
   }

   private static void reset() {
      head = -1;
      tail = 0;
   }

   /**
    * Interactive mode moves head forward and loads that page, up to slot 7. Popup mode resets the
    * box animation, restores any saved phase and then either shows the next message or, when the
    * shown message is the last in the ring, restores the saved screen mode and unpauses the world.
    */
   private static void advance() {
      if (interactive) {
         if (head < 7) {
            ++head;
            loadCurrent();
         }

      } else {
         boxStep = 1;
         boxHalfWidth = 1;
         boxHalfHeight = 1;
         growingHeight = false;
         boxFull = false;
         if (GameState.savedPhase != -1) {
            GameState.phase = GameState.savedPhase;
            GameState.savedPhase = -1;
         }

         modeActive = false;
         if ((tail - head + 8) % 8 == 1) {
            GameState.setScreenMode(GameState.savedScreenMode, true);
            GameState.setSubMode(GameState.savedSubMode);
            GameState.resetSelection(GameState.selectedSlot);
            World.paused = 0;
            GameCanvas.resetKeys(1);
         } else {
            head = (head + 1) % 8;
            short titleId = titleIds[head];
            currentFlags = messageFlags[head];
            currentMode = modes[head];
            currentBoxLines = boxLineCounts[head];
            idleTicks = showTicks[head];
            // Only modes 2, 4, 8 and 16 pick a portrait frame. Any other value from 1 to 31 still
            // sets modeActive and keeps the previous portraitFrame.
            if (currentMode > 0 && currentMode < 32) {
               modeActive = true;
               switch(currentMode) {
               case 2:
                  portraitFrame = 0;
                  break;
               case 4:
                  portraitFrame = 3;
                  break;
               case 8:
                  portraitFrame = 2;
                  break;
               case 16:
                  portraitFrame = 1;
               }
            }

            if (modeActive) {
               // Saves the battle phase and forces phase 2 while the popup shows. The next
               // advance() restores it through savedPhase.
               GameState.savedPhase = GameState.phase;
               GameState.phase = 2;
            }

            titleText = GfxUtil.getText(titleId, titleText);
            GfxUtil.setFont(GameMain.fonts[4]);
            GfxUtil.setLineSpacing(-3);
            // The popup text wraps to screenWidth - 25 pixels, e.g. 215 for a 240-pixel screen.
            int maxWidth = GameMain.screenWidth - 10 - 5 - 10;

            for(int i = 1; i <= lineBuffer[0]; ++i) {
               lineBuffer[i] = 0;
            }

            lineBuffer[0] = 0;
            GfxUtil.wrapText(titleText, lineBuffer, maxWidth, (short)124);
            short totalLines = lineBuffer[0];
            // linesPerPage is the line count capped at currentBoxLines - 2. If currentBoxLines is 2
            // or less, or the text has no lines, linesPerPage is 0 or negative and the next
            // division breaks.
            linesPerPage = Math.min(totalLines, currentBoxLines - 2);
            // Ceiling division. For 7 lines and 4 lines per page it gives (7 + 3) / 4 = 2 pages.
            pageCount = (totalLines + linesPerPage - 1) / linesPerPage;
            pageIndex = 0;
            if (pageCount > 1) {
               new Bitmap(Integer.toString(pageIndex + 1) + "/" + Integer.toString(pageCount));
            }

            GfxUtil.setLineSpacing(0);
            if ((currentFlags & 4) == 0) {
               GameCanvas.resetKeys(2);
            }
         }

      }
   }

   /**
    * Interactive keys are checked in a fixed order: next page (4112 or flag 64), previous page (64
    * or flag 2), exit (32 or flag 1), leave to screen 6 (524288), and otherwise held scroll keys.
    * Each branch that uses input sets inputFlags back to 0, so a tap acts once, while a held key
    * scrolls 5 pixels on every call.
    */
   public static void update() {
      if (interactive) {
         if (!GameCanvas.wasPressed(4112) && (GameMain.inputFlags & 64) == 0) {
            if (!GameCanvas.wasPressed(64) && (GameMain.inputFlags & 2) == 0) {
               if (!GameCanvas.wasPressed(32) && (GameMain.inputFlags & 1) == 0) {
                  if (GameCanvas.wasPressed(524288)) {
                     Ui.leaveScreen();
                     Ui.setScreen(6);
                     reset();
                     return;
                  }

                  GfxUtil.setFont(GameMain.fonts[0]);
                  int lineH = GfxUtil.fontHeight();
                  // The scroll limit is screenHeight - (15 - lineH - 2) - 65, e.g. 254 for a
                  // 320-pixel screen and a 12-pixel line. With contentHeight 300 the text scrolls
                  // down while scrollY + 300 > 254, which stops at scrollY = -46.
                  if (scrollY + contentHeight > GameMain.screenHeight - (15 - lineH - 2) - 65 && (GameCanvas.isHeld(32770) || (GameMain.inputFlags & 8) != 0)) {
                     GameMain.inputFlags = 0;
                     scrollY -= 5;
                  }

                  if (scrollY < 89 && (GameCanvas.isHeld(513) || (GameMain.inputFlags & 4) != 0)) {
                     GameMain.inputFlags = 0;
                     scrollY += 5;
                  }

                  return;
               }

               GameMain.inputFlags = 0;
               GameMain.setState(8);
               interactive = false;
               reset();
               return;
            }

            GameMain.inputFlags = 0;
            // On the first page, going back leaves the screen instead, to screen 0 when start()
            // was called with backToMenu and to screen 6 otherwise.
            if (head > 0) {
               if (head > 0) {
                  --head;
                  loadCurrent();
               }

               return;
            }

            Ui.leaveScreen();
            if (backToMenu) {
               Ui.setScreen(0);
            } else {
               Ui.setScreen(6);
            }

            reset();
            return;
         }

         GameMain.inputFlags = 0;
         // On the last stored page, the next-page input closes the screen the same way as the exit
         // input.
         if (head < tail - 1) {
            advance();
            return;
         }

         GameMain.setState(8);
         interactive = false;
         reset();
         return;
      }

      // Popup mode: once the display time is used up, a release of 4112 or 32, or flag 1, turns to
      // the next page or, on the last page, hands over to advance().
      if (idleTicks <= 0) {
         if (GameCanvas.isReleased(4112) || GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
            GameMain.inputFlags = 0;
            if (pageIndex < pageCount - 1) {
               ++pageIndex;
            } else if (pageIndex == pageCount - 1) {
               advance();
            }

            GameCanvas.resetKeys(1);
            return;
         }
      } else if (boxFull) {
         --idleTicks;
      }

   }

   /**
    * Interactive mode draws the frame rows, the icons with the selected one in palette 0 and the
    * others in palette 1, the labels, and the body clipped to the text area with up and down
    * arrows. Popup mode sizes the box from the current page, grows it one step per call and draws
    * the page inside its clip.
    */
   static void render(Graphics g) {
      if (interactive) {
         Sprite arrowSprite = Assets.sprites[11];
         int textWidth = GameMain.screenWidth - 18 - 20;
         int panelStyle;
         // Levels below 8 use panel style 2 with arrow palette 0, and later levels use style 7
         // with palette 1.
         if (World.currentLevel < 8) {
            panelStyle = 2;
         } else {
            panelStyle = 7;
         }

         if (panelStyle == 2) {
            arrowSprite.setPalette(0);
         } else {
            arrowSprite.setPalette(1);
         }

         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.setLineSpacing(-3);
         Background.fill(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         GfxUtil.setFont(GameMain.fonts[0]);
         int lineH = GfxUtil.fontHeight();
         Ui.drawRow(GameMain.screenWidth - 20, 16, 20, 74 - lineH - 2, panelStyle);
         Ui.drawRow(GameMain.screenWidth, 16, 0, 74, panelStyle);
         if (bottomItem >= 0) {
            Ui.drawRow(GameMain.screenWidth - 20, 16, 0, GameMain.screenHeight - 15 - lineH - 2, panelStyle);
         } else {
            Ui.drawRow(GameMain.screenWidth, 16, 0, GameMain.screenHeight - 15 - lineH - 2, panelStyle);
         }

         Ui.drawRow(GameMain.screenWidth, 16, 0, GameMain.screenHeight - 15, panelStyle);
         Sprite iconSprite = Assets.sprites[40];
         if (bottomItem >= 0) {
            if (selectedItem != bottomItem) {
               iconSprite.setPalette(1);
            } else {
               iconSprite.setPalette(0);
            }

            bounds = iconSprite.getFrameBounds(bottomItem, 0, 0, 0);
            iconSprite.drawFrame(bottomItem, GameMain.screenWidth - bounds[2], GameMain.screenHeight - 15 - bounds[3], 0);
            iconSprite.setPalette(0);
            short rightId = rightIds[head];
            if (rightId != -1) {
               if (selectedItem == bottomItem) {
                  GfxUtil.setFont(GameMain.fonts[0]);
               } else {
                  GfxUtil.setFont(GameMain.fonts[3]);
               }

               GfxUtil.drawText(rightText, GameMain.screenWidth - bounds[2] - 10, GameMain.screenHeight - 15 - lineH - 1, 8);
            }
         }

         if (topItem >= 0) {
            if (selectedItem != topItem) {
               iconSprite.setPalette(1);
            } else {
               iconSprite.setPalette(0);
            }

            bounds = iconSprite.getFrameBounds(topItem, 0, 0, 0);
            iconSprite.drawFrame(topItem, -10, 74 - bounds[3], 0);
            iconSprite.setPalette(0);
         }

         short leftId = leftIds[head];
         if (leftId != -1) {
            if (selectedItem == topItem) {
               GfxUtil.setFont(GameMain.fonts[0]);
            } else {
               GfxUtil.setFont(GameMain.fonts[3]);
            }

            // The x position uses bounds from the latest getFrameBounds call, which is the top
            // icon when one is shown and otherwise the bottom icon or an earlier frame.
            GfxUtil.drawText(leftText, bounds[2] - 10, 74 - lineH - 1, 4);
         }

         if (centerIds[head] != -1) {
            GfxUtil.setFont(GameMain.fonts[0]);
            GfxUtil.drawText(centerText, GameMain.screenWidth >> 1, 32, 1);
         }

         Bitmap label = GfxUtil.getText(14, GameMain.textBuffer);
         GameState.drawSoftKey(label, true, 4, false);
         label = GfxUtil.getText(6, GameMain.textBuffer);
         GameState.drawSoftKey(label, false, 4, false);
         label = GfxUtil.getText(7, GameMain.textBuffer);
         GfxUtil.drawText(label, GameMain.screenWidth >> 1, GameMain.screenHeight - 6, 33);
         // The clip height is chosen so that its bottom edge, 89 plus the height, equals the
         // scroll limit used in update(), e.g. 89 + 165 = 254 for a 320-pixel screen and a
         // 12-pixel line.
         g.setClip(18, 89, textWidth, GameMain.screenHeight - 74 - 15 - (15 - lineH - 2) - 65);
         GfxUtil.drawWrapped(titleText, lineBuffer, 1, lineCount, 23, scrollY, 4);
         g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         GfxUtil.setLineSpacing(0);
         int arrowFrame;
         // Each arrow appears only while scrolling that way is still possible. Frames 93 and 92
         // are used while the key or touch flag is held, and frames 14 and 13 otherwise.
         if (scrollY + contentHeight > GameMain.screenHeight - (15 - lineH - 2) - 65) {
            if (!GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0) {
               arrowFrame = 14;
            } else {
               arrowFrame = 93;
            }

            arrowSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - (15 - lineH - 2) - 65 + 15, 0);
         }

         if (scrollY < 89) {
            if (!GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0) {
               arrowFrame = 13;
            } else {
               arrowFrame = 92;
            }

            arrowSprite.drawFrame(arrowFrame, GameMain.screenWidth >> 1, 82, 0);
            return;
         }
      } else {
         GfxUtil.setFont(GameMain.fonts[4]);
         GfxUtil.setLineSpacing(-3);
         int panelStyle;
         if (World.faction == 0) {
            panelStyle = 2;
         } else {
            panelStyle = 7;
         }

         int linesToDraw;
         // With flags equal to 1 the box keeps the height of a full page on a short last page.
         // Otherwise it shrinks to fit, e.g. 7 lines at 4 per page give 3 lines on page 2 and a
         // box 3 lines tall.
         if (currentFlags == 1) {
            lineCount = linesPerPage;
            linesToDraw = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
         } else {
            linesToDraw = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
            lineCount = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
         }

         int top = 64;
         int pageX = GameMain.screenWidth - 5 - 10;
         int bottom;
         Sprite iconSprite = Assets.sprites[40];
         if (modeActive && portraitFrame >= 0) {
            iconSprite.setPalette(0);
            bounds = iconSprite.getFrameBounds(portraitFrame, 0, 0, 0);
            bottom = (top += bounds[3]) + (lineCount + 2) * GfxUtil.fontHeight();
            // The shift binds after the addition, so boxCenterY is the midpoint between bottom and
            // top - 24, the centre the box grows from.
            boxCenterY = bottom + (top - 24) >> 1;
         } else {
            // Without a portrait, top becomes 118 and the box grows from the midpoint of 118 and
            // bottom. For 3 lines and a 14-pixel font, bottom is 118 + 5 * 14 = 188 and the centre
            // is 153.
            top += 54;
            bottom = 118 + (lineCount + 2) * GfxUtil.fontHeight();
            boxCenterY = bottom + 118 >> 1;
         }

         if (growingHeight) {
            if (boxHalfHeight + boxStep + boxCenterY < bottom) {
               boxHalfHeight += boxStep;
               boxStep += 2;
            } else {
               boxHalfHeight = bottom - boxCenterY;
               boxFull = true;
            }
         } else if (boxHalfWidth + boxStep < GameMain.screenWidth >> 1) {
            boxHalfWidth += boxStep;
            boxStep += 4;
         } else {
            boxHalfWidth = GameMain.screenWidth >> 1;
            growingHeight = true;
            boxStep = 1;
         }

         // The first clip, 2 * boxHalfHeight tall, bounds the clear, and the second clip is 2
         // pixels taller, so the drawing below it can reach 2 pixels past the cleared area.
         g.setClip((GameMain.screenWidth >> 1) - boxHalfWidth, boxCenterY - boxHalfHeight, boxHalfWidth * 2, boxHalfHeight * 2 + 4 - 4);
         Ui.clearCanvas(g);
         g.setClip((GameMain.screenWidth >> 1) - boxHalfWidth, boxCenterY - boxHalfHeight, boxHalfWidth * 2, boxHalfHeight * 2 + 4 - 2);
         Ui.drawRow(GameMain.screenWidth, 16, 0, top, panelStyle);
         short leftId;
         if ((leftId = leftIds[head]) != -1) {
            Bitmap label;
            switch(currentMode) {
            case 2:
            case 4:
            case 8:
            case 16:
               GfxUtil.setFont(GameMain.fonts[0]);
               label = GfxUtil.getText(leftId, GameMain.textBuffer);
               GfxUtil.drawText(label, GameMain.screenWidth - 48, top - 12 - (GfxUtil.fontHeight() >> 1), 24);
               break;
            default:
               GfxUtil.setFont(GameMain.fonts[0]);
               label = GfxUtil.getText(leftId, GameMain.textBuffer);
               GfxUtil.drawText(label, GameMain.screenWidth >> 1, top - 12, 3);
            }

            GfxUtil.setFont(GameMain.fonts[4]);
         }

         int textTop = top + GfxUtil.fontHeight();
         if (pageCount > 1) {
            // The page counter appears only when the message has more than one page.
            Background.drawPair(pageIndex + 1, pageCount, "/", pageX + 5 - 20, top - 2, 1, 0);
         }

         GfxUtil.setFont(GameMain.fonts[4]);
         // Modes 128 and 256 draw the text from the screen's horizontal middle with anchor 1. All
         // other modes draw it from x 15 with anchor 4.
         if (currentMode != 128 && currentMode != 256) {
            GfxUtil.drawWrapped(titleText, lineBuffer, 1 + pageIndex * linesPerPage, linesToDraw, 15, textTop, 4);
         } else {
            GfxUtil.drawWrapped(titleText, lineBuffer, 1 + pageIndex * linesPerPage, linesToDraw, GameMain.screenWidth >> 1, textTop, 1);
         }

         Ui.drawRow(GameMain.screenWidth, 16, 0, boxCenterY - boxHalfHeight, panelStyle);
         Ui.drawRow(GameMain.screenWidth, 16, 0, boxCenterY + boxHalfHeight, panelStyle);
         g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
         // The portrait appears only after the box is fully open, with its bottom edge at the
         // original top of 64.
         if (boxFull && modeActive && portraitFrame >= 0) {
            iconSprite.drawFrame(portraitFrame, 10, top - bounds[3], 0);
         }

         GfxUtil.setLineSpacing(0);
         // The prompt appears only on the tick when idleTicks is exactly 0, which is the state
         // update() leaves it in once the countdown ends.
         if (idleTicks == 0) {
            Bitmap prompt = GfxUtil.getText(7, GameMain.textBuffer);
            GameState.drawSoftKey(prompt, true, 4, true);
            return;
         }
      }

   }

   /**
    * In interactive mode, soft keys are tested first, then a 54-pixel-wide band centred within 45
    * pixels of the bottom (flag 64, next page), then the area above the text (flag 4, up), then
    * the area below the scroll limit (flag 8, down). Only a touch inside the text area starts a
    * drag. In popup mode only the soft key is tested.
    */
   public static void pointerPressed(int x, int y) {
      if (interactive) {
         touchY = -1;
         if (GameMain.hitSoftKey(x, y, 14, 6)) {
            return;
         }

         if (y > GameMain.screenHeight - 45 && x > GameMain.screenWidth - 54 >> 1 && x < GameMain.screenWidth + 54 >> 1) {
            GameMain.inputFlags |= 64;
            return;
         }

         if (y < 89) {
            GameMain.inputFlags |= 4;
            return;
         }

         GfxUtil.setFont(GameMain.fonts[0]);
         int lineH = GfxUtil.fontHeight();
         if (y > GameMain.screenHeight - (15 - lineH - 2) - 65) {
            GameMain.inputFlags |= 8;
            return;
         }

         touchY = y;
      } else if (GameMain.hitSoftKey(x, y, 7, -1)) {
         return;
      }

   }

   /**
    * Moves the text by the distance the touch has moved since the last call, and only when the
    * text is at least as tall as the visible area. scrollY is kept between limit - contentHeight
    * and 89, and a touch leaving the text area ends the drag.
    */
   public static void dragScroll(int y) {
      if (interactive) {
         GfxUtil.setFont(GameMain.fonts[0]);
         int lineH = GfxUtil.fontHeight();
         if (scrollY + contentHeight >= GameMain.screenHeight - (15 - lineH - 2) - 65) {
            if (scrollY <= 89) {
               if (y < 89) {
                  touchY = -1;
               }

               if (y > GameMain.screenHeight - (15 - lineH - 2) - 65) {
                  touchY = -1;
               }

               if (touchY == -1) {
                  return;
               }

               // For example, with touchY 150 and y 140 the text moves up 10 pixels, and storing y
               // as the new touchY means the next call applies only the new movement.
               scrollY += y - touchY;
               if (scrollY > 89) {
                  scrollY = 89;
               }

               if (scrollY + contentHeight < GameMain.screenHeight - (15 - lineH - 2) - 65) {
                  scrollY = GameMain.screenHeight - (15 - lineH - 2) - 65 - contentHeight;
               }

               touchY = y;
            }

         }
      }
   }
}
