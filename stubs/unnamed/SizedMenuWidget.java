// Stand-in for an outside ad widget: the maker's "more games" screen, an ad service that is not
// part of this game. It reports itself unavailable, so the main menu hides its entry.
package unnamed;

/**
 * The "more games" widget made for a screen size. This stand-in keeps nothing.
 */
public class SizedMenuWidget extends MenuWidget {
    public SizedMenuWidget(int screenWidth, int screenHeight) {
    }
}
