/*
 * Drives three menu screens chosen by state: 0 lists intel entries, 1 shows the selected entry's
 * preview animation above body text that can be scrolled, and 2 shows one achievement at a time.
 * update and drawPage both branch on state and share the selection in Ui.selectedIndex and
 * Ui.firstItem. Whether an entry is locked comes from unlockedItemMask. Touch handlers mostly set
 * GameMain.inputFlags bits, which update reads and then clears. The log and spoil methods count
 * gameplay events and set achievement bits, from bit 16 upward, in both GameMain.progressFlags and
 * World.achievementsCurrent.
 */
package unnamed;

public final class GameMenu implements AiTask
{
  private static Bitmap titleText;
  private static Bitmap bodyText;
  private static int lineCount;
  private static int bodyHeight;
  private static int bodyTextId;
  private static boolean scrolling = false;
  public static short state;
  private static int itemCount;
  private static int achievementCount;
  private static int scrollX;
  private static int maxScrollX;
  /**
   * Frames since the last input on the achievement list. Negative values count down a pause after
   * a long name has finished scrolling.
   */
  private static int idleTime;
  /**
   * Top y of the detail body text. 162 is its highest value, and scrolling to read further lowers
   * it.
   */
  private static int menuY = 162;
  /**
   * Every wrapText call in this class writes into this one array, and entry 0 receives the line
   * count. Each call therefore replaces the previous layout.
   */
  private static short[] wrapLines = new short[128];
  /**
   * Bit 0x20 marks that the preview animation has just wrapped back to frame 0. The low three bits
   * are passed to drawAnimation as draw flags.
   */
  private static int animFlags = 0;
  public static int scrollTime;
  public static int frame;
  public static int scrollY;
  /**
   * Counters and flags for the achievements. Each log method stops counting once its own
   * achievement bit is set. The boolean flags start true and are only cleared by the spoil
   * methods.
   */
  public static int buildingsBuilt = 0;
  public static int enemyUnitsDestroyed = 0;
  public static int enemyBuildingsDestroyed = 0;
  public static int buildingsRepaired = 0;
  public static int skirmishesWon = 0;
  public static boolean tactician = true;
  public static int buildingsCaptured = 0;
  public static boolean mapExplored = false;
  public static int towerKills = 0;
  public static int unitsLost = 0;
  public static boolean flawless = true;
  public static boolean blitz = true;
  public static boolean fortress = true;
  /**
   * Index into Assets.sprites for the intel preview. selectSprite picks it from the selected title
   * id.
   */
  private static int spriteIndex = 18;
  private static int animId = 13;
  private static int animFrame = 0;
  private static int frameTicks;
  private static boolean dragging = false;
  /**
   * Reference y for drags on the achievement list. It moves by 20 with each step, so one long drag
   * can produce several steps.
   */
  private static int dragStartY;
  /**
   * Last y of a drag on the detail text, or -1 when no such drag is active.
   */
  private static int dragPrevY = -1;

  /**
   * The default body text is the first unlocked entry's index plus 449. For example, mask 0b100
   * gives 451, and -1 means nothing is unlocked.
   */
  public static void init()
  {
    GameMenu.itemCount = Ui.intelTitleIds.length;
    GameMenu.achievementCount = Ui.badgeIds.length;
    Ui.selectedIndex = 0;
    Ui.firstItem = 0;
    GameMenu.idleTime = 0;
    if (GameMenu.state == 0) {
      int unlocked = unlockedItemMask();
      boolean found = false;
      for (int index = 0; index < GameMenu.itemCount; index++) {
        if ((unlocked & 1 << index) != 0) {
          GameMenu.bodyTextId = index + 449;
          found = true;
          break;
        }
      }
      if (!found) {
        GameMenu.bodyTextId = -1;
      }
    }
  }

  /**
   * Runs each time GameMain enters the menu state: the idle count, any drag and the scroll
   * positions start over, and the achievement list measures its selected name for scrolling.
   */
  public static void enter()
  {
    GameMenu.idleTime = 0;
    GameMenu.dragging = false;
    GameMenu.dragPrevY = -1;
    GameMenu.scrolling = false;
    GameMenu.scrollX = 0;
    GameMenu.maxScrollX = 0;
    GameMenu.menuY = 162;
    if (GameMenu.state == 2 && Ui.selectedIndex != -1) {
      resetScroll();
    }
  }

  /**
   * Steps 0 through 8 only set levelStep. Later steps do the selection setup only while levelStep
   * is 9 and then increment it, so the setup runs once per load.
   */
  static void load(int step)
  {
    GameMenu.dragPrevY = -1;
    if (step == 0) {
      GameMain.levelStep = 1;
      return;
    }
    if (step <= 8) {
      GameMain.levelStep = 9;
      return;
    }
    if (GameMain.levelStep == 9) {
      switch (GameMenu.state) {
      case 0:
        {
          boolean found = false;
          Ui.selectedIndex = 0;
          // The selection starts on the first unlocked entry and loads its preview, or is -1 when
          // nothing is unlocked.
          int unlocked = unlockedItemMask();
          for (int index = 0; index < GameMenu.itemCount; index++) {
            if ((unlocked & 1 << index) != 0) {
              Ui.selectedIndex = index;
              selectSprite();
              found = true;
              break;
            }
          }
          if (!found) {
            Ui.selectedIndex = -1;
          }
          break;
        }
      case 2:
        Ui.selectedIndex = 0;
        GameMenu.idleTime = 0;
        break;
      default:
        break;
      }
      GameMain.levelStep++;
    }
  }

  private static void selectSprite()
  {
    // A locked entry keeps the previous sprite and animation.
    if ((unlockedItemMask() & 1 << Ui.selectedIndex) == 0) {
      return;
    }
    switch (Ui.intelTitleIds[Ui.selectedIndex]) {
    case 437:
      GameMenu.spriteIndex = 18;
      break;
    case 438:
      GameMenu.spriteIndex = 9;
      break;
    case 441:
      GameMenu.spriteIndex = 17;
      break;
    case 442:
      GameMenu.spriteIndex = 20;
      break;
    case 444:
      GameMenu.spriteIndex = 31;
      break;
    case 445:
      GameMenu.spriteIndex = 19;
      break;
    case 447:
      GameMenu.spriteIndex = 28;
      break;
    case 448:
      GameMenu.spriteIndex = 34;
      break;
    default:
      break;
    }
    // Every preview starts with animation 13; title 447 then switches to animation 11, which also
    // restarts its frame timer.
    startAnim(13);
    if (Ui.intelTitleIds[Ui.selectedIndex] == 447) {
      startAnim(11);
    }
  }

  public static void update()
  {
    switch (GameMenu.state) {
    case 0:
      {
        int unlocked = unlockedItemMask();
        if (!GameCanvas.wasPressed(4144) && (GameMain.inputFlags & 0x41) == 0) {
          if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
            if (GameCanvas.wasPressed(513)) {
              if (Ui.selectedIndex == -1) {
                return;
              }
              int previous = Ui.selectedIndex;
              if (unlocked != 0) {
                // Steps toward index 0, skipping locked entries. With mask 0b1001 and index 3, it
                // visits 2 and 1 and stops on 0.
                do {
                  if (Ui.selectedIndex != 0 && --Ui.selectedIndex < Ui.firstItem) {
                    Ui.firstItem--;
                  }
                } while ((unlocked & 1 << Ui.selectedIndex) == 0 && Ui.selectedIndex > 0);
              }
              // If the search ends on a locked index 0, the old selection comes back.
              if (Ui.selectedIndex == 0 && (unlocked & 1 << Ui.selectedIndex) == 0) {
                Ui.selectedIndex = previous;
                return;
              }
              selectSprite();
              return;
            }
            if (GameCanvas.wasPressed(32770)) {
              if (Ui.selectedIndex == -1) {
                return;
              }
              int previous = Ui.selectedIndex;
              int previousTop = Ui.firstItem;
              if (unlocked != 0) {
                // Steps toward the last entry, skipping locked ones. With mask 0b1001 and index 0,
                // it passes 1 and 2 and stops on 3.
                do {
                  if (Ui.selectedIndex < GameMenu.itemCount - 1) {
                    Ui.selectedIndex++;
                  }
                } while ((unlocked & 1 << Ui.selectedIndex) == 0 && Ui.selectedIndex < GameMenu.itemCount - 1);
              }
              // If no unlocked entry lies below, both the selection and the list top are restored.
              if (Ui.selectedIndex == GameMenu.itemCount - 1 && (unlocked & 1 << Ui.selectedIndex) == 0) {
                Ui.selectedIndex = previous;
                Ui.firstItem = previousTop;
                return;
              }
              selectSprite();
            }
            return;
          }
          GameMain.inputFlags = 0;
          GameMain.setState(4);
          Ui.screenState = 11;
          Ui.selectedIndex = 0;
          return;
        }
        GameMain.inputFlags = 0;
        GameMenu.menuY = 162;
        if (Ui.selectedIndex != -1 && (unlocked & 1 << Ui.selectedIndex) != 0) {
          switch (Ui.intelTitleIds[Ui.selectedIndex]) {
          case 437:
            GameMenu.bodyTextId = 449;
            break;
          case 438:
            GameMenu.bodyTextId = 450;
            break;
          case 441:
            GameMenu.bodyTextId = 453;
            break;
          case 442:
            GameMenu.bodyTextId = 454;
            break;
          case 444:
            GameMenu.bodyTextId = 456;
            break;
          case 445:
            GameMenu.bodyTextId = 457;
            break;
          case 447:
            GameMenu.bodyTextId = 459;
            break;
          case 448:
            GameMenu.bodyTextId = 460;
            break;
          default:
            break;
          }
          GameMenu.state = 1;
          // The text width leaves margins of 18, 20 and 10; a 240-pixel screen gives 192.
          int textWidth = GameMain.screenWidth - 18 - 20 - 10;
          GameMenu.bodyText = GfxUtil.getText(GameMenu.bodyTextId, GameMenu.bodyText);
          GfxUtil.setFont(GameMain.fonts[4]);
          GfxUtil.wrapText(GameMenu.bodyText, GameMenu.wrapLines, textWidth, (short)124);
          // The first entry of wrapLines holds the wrapped line count, so bodyHeight is the total
          // body height in pixels used for the scroll limits.
          GameMenu.bodyHeight = (GameMenu.lineCount = GameMenu.wrapLines[0]) * GfxUtil.fontHeight();
          return;
        }
        return;
      }
    case 1:
      // Advance the preview animation unless it has finished a non-looping run
      if (GameMenu.frameTicks != 0 && (GameMenu.animFlags & 0x820) != 2080) {
        // The wrap bit is cleared on each advancing update, so it stays set only until the next
        // one.
        GameMenu.animFlags &= ~0x20;
        if (--GameMenu.frameTicks <= 0) {
          Sprite sprite = Assets.sprites[GameMenu.spriteIndex];
          if (++GameMenu.animFrame >= sprite.frameCount(GameMenu.animId)) {
            GameMenu.animFrame = 0;
            GameMenu.animFlags |= 0x20;
          }
          // The new frame's duration reloads the tick countdown.
          GameMenu.frameTicks = sprite.frameDuration(GameMenu.animId, GameMenu.animFrame);
        }
      }
      if (GameCanvas.wasPressed(524352) || (GameMain.inputFlags & 2) != 0) {
        GameMain.inputFlags = 0;
        selectSprite();
        // The back action runs before the scroll checks below, which may still move menuY in the
        // same update.
        GameMenu.state = 0;
      }
      // The body scrolls up 4 pixels per update while its bottom is below screenHeight - 38. For
      // example, with a height of 320 and a body of 200, menuY goes from 162 down to 82 in 20
      // steps.
      if (GameMenu.menuY + GameMenu.bodyHeight > GameMain.screenHeight - 40 + 2 && (GameCanvas.isHeld(32770) || (GameMain.inputFlags & 8) != 0)) {
        GameMain.inputFlags = 0;
        GameMenu.menuY -= 4;
      }
      if (GameMenu.menuY < 162 && (GameCanvas.isHeld(513) || (GameMain.inputFlags & 4) != 0)) {
        GameMain.inputFlags = 0;
        GameMenu.menuY += 4;
      }
      break;
    case 2:
      if (!GameCanvas.wasPressed(4144)) {
        if (!GameCanvas.wasPressed(524352) && (GameMain.inputFlags & 2) == 0) {
          if (!GameCanvas.wasPressed(513) && (GameMain.inputFlags & 4) == 0) {
            if (!GameCanvas.wasPressed(32770) && (GameMain.inputFlags & 8) == 0) {
              // Scroll a long title after a short idle pause, then pause again before restarting
              if (GameMenu.idleTime >= 14 && GameMenu.scrolling) {
                if (GameMenu.scrollX < GameMenu.maxScrollX) {
                  GameMenu.scrollX += 3;
                } else {
                  GameMenu.idleTime = -14;
                }
              }
              if (++GameMenu.idleTime == 0) {
                resetScroll();
                return;
              }
              break;
            }
            GameMain.inputFlags = 0;
            GameMenu.idleTime = 0;
            if (Ui.selectedIndex == -1) {
              return;
            }
            // Only one row is visible, so firstItem follows the selection. From index 2 with
            // firstItem 2, index becomes 3 and firstItem 3.
            if (Ui.selectedIndex < GameMenu.achievementCount - 1 && ++Ui.selectedIndex - Ui.firstItem >= 1) {
              Ui.firstItem++;
            }
            resetScroll();
            return;
          }
          GameMain.inputFlags = 0;
          GameMenu.idleTime = 0;
          if (Ui.selectedIndex == -1) {
            return;
          }
          if (Ui.selectedIndex != 0 && --Ui.selectedIndex < Ui.firstItem) {
            Ui.firstItem--;
          }
          resetScroll();
          return;
        }
        GameMain.inputFlags = 0;
        GameMenu.idleTime = 0;
        // resetScroll reads Ui.badgeIds at the current selection, so it needs a valid index here.
        resetScroll();
        GameMain.setState(4);
        Ui.screenState = 11;
        Ui.selectedIndex = 0;
        return;
      }
      break;
    default:
      break;
    }
  }

  public static void drawPage(Graphics g)
  {
    Ui.drawHeader(true);
    Assets.sprites[46].drawFrame(0, 0, 0, 0);
    Background.fill(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    Ui.drawRow(GameMain.screenWidth - 120, 16, 60, 15, 2);
    if (GameMenu.state != 1) {
      Ui.drawRow(GameMain.screenWidth - 40, 16, 20, 50, 2);
    }
    Ui.drawRow(GameMain.screenWidth - 40, 16, 20, GameMain.screenHeight - 18, 2);

    Sprite frameSprite = Assets.sprites[42];
    if (GameMenu.state == 0 || GameMenu.state == 1)
    {
      int iconX;
      if (GameMenu.state == 0) {
        iconX = 20;
      } else {
        iconX = (GameMain.screenWidth >> 1) - 20;
      }

      // Portrait screens use a fixed y. In landscape the icon is centred, so a height of 240 gives
      // 80.
      int iconY = (GameMain.screenHeight > GameMain.screenWidth) ? 100 : ((GameMain.screenHeight >> 1) - 35 - 5);

      frameSprite.drawFrame(0, iconX + 6, iconY, 0);

      if (Ui.selectedIndex != -1)
      {
        int previewX;
        if (GameMenu.state == 0) {
          previewX = 40;
        } else {
          previewX = GameMain.screenWidth >> 1;
        }

        int previewY = (GameMain.screenHeight > GameMain.screenWidth) ? 107 : ((GameMain.screenHeight >> 1) - 35 - 5 + 7);

        Sprite preview = Assets.sprites[GameMenu.spriteIndex];
        preview.setPalette(0);
        preview.drawAnimation(GameMenu.animId, GameMenu.animFrame, previewX, previewY, GameMenu.animFlags & 7);
      }
    }

    frameSprite = Assets.sprites[42];
    switch (GameMenu.state)
    {
     case 0:
      {
        GameMenu.titleText = GfxUtil.getText(402, GameMenu.titleText);
        GfxUtil.setFont(GameMain.fonts[1]);
        GfxUtil.drawText(GameMenu.titleText, GameMain.screenWidth >> 1, 20, 1);
        int unlocked = unlockedItemMask();
        Ui.drawItemList(false, false, (byte)17, (short)25, GameMain.menuTopY + 20, 7, unlocked, -1, 1, 0, 0, GameMenu.itemCount);
        GameState.drawSoftKey(GfxUtil.getText(10, GameMenu.titleText), true, 4, false);
        break;
      }
     case 1:
      {
        GameMenu.titleText = GfxUtil.getText(Ui.intelTitleIds[Ui.selectedIndex], GameMenu.titleText);
        GfxUtil.setFont(GameMain.fonts[1]);
        GfxUtil.wrapText(GameMenu.titleText, GameMenu.wrapLines, GameMain.screenWidth, (short)124);
        // The title is wrapped at full width. Each extra title line pushes the divider row down by
        // one font height.
        GameMenu.lineCount = GameMenu.wrapLines[0];
        GfxUtil.drawWrapped(GameMenu.titleText, GameMenu.wrapLines, 1, GameMenu.lineCount, GameMain.screenWidth >> 1, 20, 1);
        Ui.drawRow(GameMain.screenWidth - 40, 16, 20, 50 + GfxUtil.fontHeight() * (GameMenu.lineCount - 1), 2);
        GameMenu.titleText = GfxUtil.getText(Ui.intelTitleIds[Ui.selectedIndex], GameMenu.titleText);
        GfxUtil.setFont(GameMain.fonts[4]);
        int clipWidth = GameMain.screenWidth - 10;
        int textWidth = GameMain.screenWidth - 18 - 20 - 10;
        // The body text is wrapped again every frame, which keeps lineCount and bodyHeight matching
        // what is drawn.
        GfxUtil.wrapText(GameMenu.bodyText = GfxUtil.getText(GameMenu.bodyTextId, GameMenu.bodyText), GameMenu.wrapLines, textWidth, (short)124);
        GameMenu.bodyHeight = (GameMenu.lineCount = GameMenu.wrapLines[0]) * GfxUtil.fontHeight();
        // The clip keeps the scrolled body between y 160 and 40 pixels above the bottom.
        g.setClip(5, 160, clipWidth, GameMain.screenHeight - 160 - 40);
        GfxUtil.drawWrapped(GameMenu.bodyText, GameMenu.wrapLines, 1, GameMenu.lineCount, 20, GameMenu.menuY, 4);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        Sprite arrows = Assets.sprites[11];
        if (GameMenu.menuY + GameMenu.bodyHeight > GameMain.screenHeight - 40 + 2)
        {
          // Each arrow switches to a pressed frame while its scroll direction is held by key or
          // touch.
          int arrowFrame = !GameCanvas.isHeld(32770) && (GameMain.inputFlags & 8) == 0 ? 14 : 93;
          arrows.drawFrame(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - 30 - 2 + 7, 0);
        }

        if (GameMenu.menuY < 162)
        {
          int arrowFrame = !GameCanvas.isHeld(513) && (GameMain.inputFlags & 4) == 0 ? 13 : 92;
          arrows.drawFrame(arrowFrame, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) + 9 - 15 - 7, 0);
        }
        break;
      }
     case 2:
      {
        GameMenu.titleText = GfxUtil.getText(401, GameMenu.titleText);
        GfxUtil.setFont(GameMain.fonts[1]);
        GfxUtil.drawText(GameMenu.titleText, GameMain.screenWidth >> 1, 20, 1);
        int rowY = 85;
        int rowHeight;
        // Portrait rows are eight font heights and landscape rows four plus 10, and the loop adds
        // 5. A font height of 12 in portrait gives 101.
        if (GameMain.screenHeight > GameMain.screenWidth)
        {
          rowHeight = GfxUtil.fontHeight() << 3;
        }
        else
        {
          rowHeight = (GfxUtil.fontHeight() << 2) + 10;
        }

        // The condition index - firstItem < 1 limits the loop to the single row at firstItem.
        for (int index = Ui.firstItem; index < GameMenu.achievementCount && index - Ui.firstItem < 1; ++index) {
          rowHeight += 5;
          if (Ui.selectedIndex == index) {
            drawBox(g, true, rowY - 10, rowHeight);
          } else {
            drawBox(g, false, rowY - 10, rowHeight);
          }

          // Achievement completion flags start at bit 16 of progressFlags, so index 0 checks
          // 0x10000.
          if ((GameMain.progressFlags & 1 << index + 16) != 0 || GameMain.isCheatEnabled(5)) {
            frameSprite.drawFrame(3, 28, rowY + 5, 0);
          } else {
            frameSprite.drawFrame(24, 28, rowY + 5, 0);
          }

          GfxUtil.setFont(GameMain.fonts[0]);
          int nameWidth = GfxUtil.textWidth(GameMenu.titleText = GfxUtil.getText(Ui.badgeIds[index], GameMenu.titleText));
          int maxWidth = 140;
          if (GameMain.screenHeight < GameMain.screenWidth) {
            maxWidth = 190;
          }
          // Names wider than the box (140 portrait, 190 landscape) are clipped. Only the selected
          // one is offset by scrollX.
          if (nameWidth > maxWidth) {
            GameMenu.scrolling = true;
            g.setClip(70, rowY, maxWidth, GfxUtil.fontHeight());
            if (Ui.selectedIndex == index)
            {
              GfxUtil.drawText(GameMenu.titleText, 70 - GameMenu.scrollX, rowY, 20);
            }
            else
            {
              GfxUtil.drawText(GameMenu.titleText, 70, rowY, 20);
            }

            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
          } else {
            // A short name clears the scrolling flag unless a long name set it earlier in this
            // frame for a row after the selection.
            if (!GameMenu.scrolling || Ui.selectedIndex >= index) {
              GameMenu.scrolling = false;
            }
            GfxUtil.drawText(GameMenu.titleText, 70, rowY, 20);
          }

          GfxUtil.setFont(GameMain.fonts[4]);
          int descWidth;
          if (GameMain.screenHeight > GameMain.screenWidth) {
            descWidth = 140;
          } else {
            descWidth = 190;
          }
          GfxUtil.wrapText(GameMenu.bodyText = GfxUtil.getText(Ui.badgeLabelIds[index], GameMenu.bodyText), GameMenu.wrapLines, descWidth, (short)124);
          GameMenu.lineCount = GameMenu.wrapLines[0];
          GfxUtil.drawWrapped(GameMenu.bodyText, GameMenu.wrapLines, 1, GameMenu.lineCount, 70, rowY + GfxUtil.fontHeight(), 20);
          GfxUtil.setFont(GameMain.fonts[0]);
          if (GameMain.screenHeight > GameMain.screenWidth) {
            rowY += rowHeight + 10;
          } else {
            rowY += rowHeight;
          }
        }

        Sprite arrows = Assets.sprites[11];
        Ui.setHighlightIcons();
        if (Ui.selectedIndex > 0) {
          arrows.drawFrame(Ui.arrowFrames[0], GameMain.screenWidth >> 1, 70, 0);
        }

        if (Ui.selectedIndex < GameMenu.achievementCount - 1) {
          arrows.drawFrame(Ui.arrowFrames[1], GameMain.screenWidth >> 1, 284, 0);
        }
        break;
      }
     default:
      break;
    }

    GameState.drawSoftKey(GfxUtil.getText(6, GameMenu.titleText), false, 4, false);
  }

  /**
   * Draws a bordered box from sprite 42 frames: four corners using transforms 0 to 3, with edges
   * tiled every 17 pixels between them. Selected boxes use frames 5 and 4, others 29 and 28.
   */
  public static void drawBox(Graphics g, boolean selected, int y, int height)
  {
    Sprite frame = Assets.sprites[42];
    int lastX = GameMain.screenWidth - 36 - 12;
    int corner;
    int edge;
    if (selected)
    {
      corner = 5;
      edge = 4;
    }
    else
    {
      corner = 29;
      edge = 28;
    }

    frame.drawFrame(corner, 30, y + 12, 3);
    frame.drawFrame(corner, GameMain.screenWidth - 18 - 12, y + 12, 2);
    frame.drawFrame(corner, 30, y + height - 12, 1);
    frame.drawFrame(corner, GameMain.screenWidth - 18 - 12, y + height - 12, 0);

    int edgeX;
    // The top and bottom edges are tiled up to screenWidth - 48. With a width of 240, tiles sit at
    // 30 through 183, and edgeX ends at 200.
    for (edgeX = 30; edgeX <= lastX; edgeX += 17) {
      frame.drawFrame(edge, edgeX, y + 3, 2);
      frame.drawFrame(edge, edgeX, y + height - 3, 0);
    }

    // The last partial tile is clipped to the space left: 240 - 200 - 30 gives 10 pixels wide.
    g.setClip(edgeX, y, GameMain.screenWidth - edgeX - 18 - 12, 3);
    frame.drawFrame(edge, edgeX, y + 3, 2);
    g.setClip(edgeX, y + height - 3, GameMain.screenWidth - edgeX - 18 - 12, 3);
    frame.drawFrame(edge, edgeX, y + height - 3, 0);
    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

    int edgeY;
    // The sides stop one tile short of the lower corner, and the remainder is drawn clipped below.
    for (edgeY = y + 12; edgeY < height + y - 12 - 17; edgeY += 17) {
      frame.drawFrame(edge, 21, edgeY, 4);
      frame.drawFrame(edge, GameMain.screenWidth - 18 - 3, edgeY, 6);
    }

    g.setClip(18, edgeY, 3, height + y - 12 - edgeY);
    frame.drawFrame(edge, 21, edgeY, 4);
    g.setClip(GameMain.screenWidth - 18 - 3, edgeY, 3, height + y - 12 - edgeY);
    frame.drawFrame(edge, GameMain.screenWidth - 18 - 3, edgeY, 6);
    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
  }

  /**
   * Measures the selected achievement name in font 0. Only a name wider than the box sets scrollX
   * to 0 and maxScrollX to the overflow; a width of 220 against 190 gives 30. Shorter names leave
   * both values as they were, which is why enter zeroes them first. The selection must not be -1.
   */
  public static void resetScroll()
  {
    GameMenu.titleText = GfxUtil.getText(Ui.badgeIds[Ui.selectedIndex], GameMenu.titleText);
    GfxUtil.setFont(GameMain.fonts[0]);
    int width = GfxUtil.textWidth(GameMenu.titleText);
    int maxWidth = 140;
    if (GameMain.screenHeight < GameMain.screenWidth) {
      maxWidth = 190;
    }

    if (width > maxWidth) {
      GameMenu.scrollX = 0;
      GameMenu.maxScrollX = width - maxWidth;
    }

    GameMenu.idleTime = 0;
  }

  private static void startAnim(int anim)
  {
    GameMenu.animId = anim;
    GameMenu.animFrame = 0;
    // The first frame's duration loads the tick countdown, and clearing 0x20 means the animation
    // has not wrapped yet.
    GameMenu.frameTicks = Assets.sprites[GameMenu.spriteIndex].frameDuration(GameMenu.animId, GameMenu.animFrame);
    GameMenu.animFlags &= ~0x20;
  }

        public static void logBuildingBuilt() {
                // No progress is recorded while World.noSave is set. Once bit 0x10000 is set, the
                // counter stops.
                if (World.noSave) return;
                if ((GameMain.progressFlags & 0x10000) == 0) {
            if (++GameMenu.buildingsBuilt >= 10) {
              GameMain.progressFlags |= 0x10000;
              World.achievementsCurrent |= 0x10000;
            }
          }
        }

     public static void logEnemyDestroyed(boolean isUnit) {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x20000) != 0) return;
                if (isUnit) GameMenu.enemyUnitsDestroyed += 1 ;
                else GameMenu.enemyBuildingsDestroyed += 1 ;
                // This achievement needs both 25 enemy units and 10 enemy buildings destroyed,
                // counted separately.
                if (GameMenu.enemyUnitsDestroyed >= 25 && GameMenu.enemyBuildingsDestroyed >= 10) {
            GameMain.progressFlags |= 0x20000;
            World.achievementsCurrent |= 0x20000;
          }
        }
   public static void logBuildingRepaired() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x40000) != 0) return;
            ++GameMenu.buildingsRepaired;
                if (GameMenu.buildingsRepaired >= 20) {
            GameMain.progressFlags |= 0x40000;
            World.achievementsCurrent |= 0x40000;
          }
        }
         public static void logSkirmishWon() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x80000) != 0) return;
            ++GameMenu.skirmishesWon;
                if (GameMenu.skirmishesWon >= 3) {
            GameMain.progressFlags |= 0x80000;
            World.achievementsCurrent |= 0x80000;
          }
        }
     public static void spoilTactician() {
            GameMenu.tactician = false;
        }
  public static void logBuildingCaptured() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x200000) != 0) return;
            ++GameMenu.buildingsCaptured;
                if (GameMenu.buildingsCaptured >= 30) {
            GameMain.progressFlags |= 0x200000;
            World.achievementsCurrent |= 0x200000;
          }
        }
     public static void logMapExplored() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x400000) != 0) return;
            GameMenu.mapExplored = true;
            GameMain.progressFlags |= 0x400000;
            World.achievementsCurrent |= 0x400000;
        }
       public static void logTowerKill() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x800000) != 0) return;
            ++GameMenu.towerKills;
                if (GameMenu.towerKills >= 20) {
            GameMain.progressFlags |= 0x800000;
            World.achievementsCurrent |= 0x800000;
          }
        }
    public static void logUnitLost() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x1000000) != 0) return;
            ++GameMenu.unitsLost;
                if (GameMenu.unitsLost >= 30) {
            GameMain.progressFlags |= 0x1000000;
            World.achievementsCurrent |= 0x1000000;
          }
        }
  public static void spoilFlawless() {
        // Once the flawless bit is set, this no longer clears the flag.
        if ((GameMain.progressFlags & 0x2000000) == 0)
            GameMenu.flawless = false;
    }
       public static void spoilBlitz() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x4000000) == 0)
                GameMenu.blitz = false;
        }
           public static void spoilFortress() {
                if (World.noSave) return;
            if ((GameMain.progressFlags & 0x8000000) == 0)
                GameMenu.fortress = false;
        }

    // Packs the progress bits below 15 into a contiguous mask, skipping bits 2, 3, 6, 7, 10, 13 and 14
    public static int unlockedItemMask () {
        int mask = 0 ;
        int packedBit = 0 ;
        for (int i = 0 ; i < 15 ; i += 1 ) {
            if (i == 2
                || i == 3
                || i == 6
                || i == 7
                || i == 10
                || i == 13
                || i == 14
                ) continue ;
            if ((GameMain.progressFlags & (1 << i)) != 0)
                mask |= 1 << packedBit ;
            packedBit += 1 ;
        }
        return mask ;
    }

  public static void onPointerPress( int x, int y )
  {
    switch (GameMenu.state)
    {
    case 0:
      if (GameMain.hitSoftKey(x, y, 10, 6)) {
        return;
      }

      GfxUtil.setFont(GameMain.fonts[0]);
      // Rows start 20 below menuTopY and are one font height plus 5 apart.
      if (GameMain.hitMenuItem(y, 0, Ui.menuItemTable[7].length, GameMain.menuTopY + 20, 5 + GfxUtil.fontHeight())) {
        selectSprite();
        return;
      }
      break;
    case 1:
      if (GameMain.hitSoftKey(x, y, -1, 6)) {
        return;
      }

      // Taps above the text area scroll it, using the same flag bits that update reads for the
      // held keys.
      if (y < 160) {
        GameMain.inputFlags |= 4;
        return;
      }

      if (y > GameMain.screenHeight - 40) {
        GameMain.inputFlags |= 8;
        return;
      }

      // A tap inside the text area starts a drag from this y.
      GameMenu.dragPrevY = y;
      break;
    case 2:
      if (GameMain.hitSoftKey(x, y, -1, 6)) {
        return;
      }

      // Taps above y 85 move the selection up, and taps within 80 pixels of the bottom move it
      // down.
      if (y < 85) {
        GameMain.inputFlags |= 4;
        return;
      }

      if (y > GameMain.screenHeight - 80) {
        GameMain.inputFlags |= 8;
        return;
      }

      GameMenu.dragStartY = y;
      GameMenu.dragging = true;
      return;
    default:
      break;
    }
  }

  public static void onPointerDragged( int y )
  {
    switch (GameMenu.state)
    {
    case 1:
      {
        // Leaving the text area ends the drag, so dragging only resumes after a new press inside
        // it.
        if (y < 160) {
          GameMenu.dragPrevY = -1;
        }

        if (y > GameMain.screenHeight - 40) {
          GameMenu.dragPrevY = -1;
        }

        if (GameMenu.dragPrevY == -1) {
          return;
        }

        int delta = y - GameMenu.dragPrevY;
        // The drag moves the body by delta and clamps it so its bottom stays at or below
        // screenHeight - 40. For example, a height of 320 and a body of 200 give a lowest menuY of
        // 80.
        if ((GameMenu.menuY += delta) + GameMenu.bodyHeight < GameMain.screenHeight - 40) {
          GameMenu.menuY = GameMain.screenHeight - 40 - GameMenu.bodyHeight;
        }

        // The top clamp runs second, so a body shorter than the area stays at 162.
        if (GameMenu.menuY > 162) {
          GameMenu.menuY = 162;
        }

        GameMenu.dragPrevY = y;
        return;
      }
    case 2:
      if (!GameMenu.dragging) {
        return;
      }

      // Each 20 pixels of downward drag moves the selection up one entry, and dragStartY follows,
      // so a longer drag keeps stepping.
      if (GameMenu.dragStartY - y <= -20) {
        GameMain.inputFlags |= 4;
        GameMenu.dragStartY += 20;
        return;
      }

      if (GameMenu.dragStartY - y >= 20) {
        GameMain.inputFlags |= 8;
        GameMenu.dragStartY -= 20;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Only the achievement-list drag ends here. A detail-text drag ends through dragPrevY being
   * reset.
   */
  public static void onPointerRelease()
  {
    GameMenu.dragging = false;
  }
}
