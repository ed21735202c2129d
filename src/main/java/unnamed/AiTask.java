package unnamed;

/**
 * The touch zones of the card screen's right column (GameState.onPress). The values are read
 * from GameMain's layout the first time a zone is tested, after the layout is set up.
 */
public interface AiTask {
    /** Left edge of the previous-tab button (the tab GameState draws at tabStripX). */
    int tabButtonX = GameMain.tabStripX;
    /** Left edge of the scroll-up arrow (frame 110 drawn at scrollArrowX, y 86). */
    int upButtonX = GameMain.scrollArrowX;
    /** Left edge of the scroll-down arrow (frame 109 drawn at scrollArrowX, itemAreaBottomY). */
    int downButtonX = GameMain.scrollArrowX;
    /** Top of the scroll-down arrow. */
    int downButtonY = GameMain.itemAreaBottomY;
}
