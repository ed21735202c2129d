package unnamed;

/**
 * The touch zones of the card screen's right column (GameState.onPress). The values are read
 * from GameMain's layout the first time a zone is tested, after the layout is set up.
 */
public interface AiTask {
    /** Left edge of the previous-tab button (the tab GameState draws at buttonY). */
    int tabButtonX = GameMain.buttonY;
    /** Left edge of the scroll-up arrow (frame 110 drawn at panelY, y 86). */
    int upButtonX = GameMain.panelY;
    /** Left edge of the scroll-down arrow (frame 109 drawn at panelY, itemAreaBottomY). */
    int downButtonX = GameMain.panelY;
    /** Top of the scroll-down arrow. */
    int downButtonY = GameMain.itemAreaBottomY;
}
