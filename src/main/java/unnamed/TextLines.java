package unnamed;

/**
 * The level script runner: the story pages and briefing scripts of a level. Its behaviour is
 * written in a later issue; until then no level has a script.
 */
public final class TextLines {
    /** Resets the runner. */
    public static void clear() {
    }

    /** Sets the runner up for a level. */
    public static void init(int level) {
    }

    /** Arms the level's script. */
    public static void release(int level) {
    }

    /** Starts script scriptId and returns its handle, or -1 when there is no such script. */
    public static int load(int scriptId, int a, int b, int c, int d) {
        return -1;
    }

    /** Runs a script on; above 0 means it goes on, 0 or less that it has ended. */
    public static int step(int handle) {
        return 0;
    }
}
