// Stand-in for an outside ad widget: the maker's "more games" screen, an ad service that is not
// part of this game. It reports itself unavailable, so the main menu hides its entry.
package unnamed;

/**
 * The "more games" widget as the menus call it. This stand-in is never available or active and
 * draws nothing.
 */
public class MenuWidget {
    public void loadData(byte[] data) {
    }

    public void setFonts(Object[] fonts) {
    }

    public void open() {
    }

    /** false: the main menu hides the entry. */
    public boolean isAvailable() {
        return false;
    }

    /** false: the widget's screen is not showing. */
    public boolean isActive() {
        return false;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    /** 1 would mean the widget acted on the key; the stand-in never does. */
    public int handleKey(int keyBits) {
        return 0;
    }

    public void pointerPressed(int x, int y) {
    }
}
