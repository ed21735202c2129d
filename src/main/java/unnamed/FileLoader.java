package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music entries (28, 30, 31) for AsyncLoader: the loaded bytes become a Player that
 * starts with the loop count stored by setLoopCount (-1 loops for ever). Where the device has
 * no audio the music is silent and the game carries on.
 */
final class FileLoader extends AsyncLoader {
    // No field initialisers: AsyncLoader's constructor starts the thread before they would run.
    private Player player;
    /** Set once a Player comes back unusable: the device has no audio, so no more are made. */
    static boolean noAudio;

    FileLoader() {
    }

    /** A realized, prefetched Player for MIDI, WAV or MP3 data; null when none can be made. */
    protected Object decode(byte[] data) {
        if (noAudio || data == null || data.length < 4) {
            return null;
        }
        String type = "audio/midi";
        // The type comes from the header: "RIFF" means WAV, and "ID3" or a leading 0xFF byte means
        // MPEG. Anything else is treated as MIDI.
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            type = "audio/x-wav";
        } else if (data[0] == 'I' && data[1] == 'D' && data[2] == '3' || (data[0] & 0xFF) == 0xFF) {
            type = "audio/mpeg";
        }
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), type);
            // A missing or closed Player sets noAudio, so every later decode returns null at once.
            if (p == null || p.getState() == Player.CLOSED) {
                noAudio = true;
                return null;
            }
            // Realizing and prefetching here leaves start in onLoaded with less to do.
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable e) {
            // A failed Player is closed to free it. noAudio stays unset, so the next track tries
            // again.
            if (p != null) {
                p.close();
            }
            return null;
        }
    }

    protected void onLoaded(int id) {
        currentId = id;
        player = (Player) getResult();
        // result is cleared once its Player is taken into player.
        result = null;
        if (player != null) {
            try {
                // MMAPI rejects a loop count of 0, so 0 plays the track once.
                player.setLoopCount(loopCount == 0 ? 1 : loopCount);
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    /** Stops and closes the track in use; called with -1 before every load, when there is none. */
    protected void onRelease(int id) {
        // A release for any other id leaves the playing track alone.
        if (id == -1 || id != currentId) {
            return;
        }
        if (player != null) {
            try {
                // A failed stop is ignored, so close still runs.
                player.stop();
            } catch (Throwable e) {
            }
            player.close();
            player = null;
        }
        currentId = -1;
    }
}
