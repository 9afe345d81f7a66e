/*
 * Checks music through MidiPlayer's private static fields, read by reflection. The current player
 * must start after loading. Hiding the canvas pauses it in place, and a key resumes it. The
 * looping sequence must start over at its end. A second sequence, read straight from the resource
 * pack, is then loaded into slot 1, and it must loop as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    /**
     * The owner is null because current is a static field of MidiPlayer.
     */
    private static Player current() throws Exception {
        return (Player) Emulator.field(MidiPlayer.class, null, "current");
    }

    @Test
    public void musicPlaysAfterLoadingPausesInPlaceAndResumes() throws Exception {
        GameScreen game = Emulator.start();
        Emulator.waitFor("the music", () -> {
            try {
                // A failed reflective read or a failing getState counts as not started yet, so the
                // wait keeps polling until its timeout.
                return current() != null && current().getState() == Player.STARTED;
            } catch (Exception e) {
                return false;
            }
        });
        Player player = current();
        // Lets the player run on, so the media time saved at the pause is above zero.
        Emulator.sleep(300);

        Emulator.onEventThread(game.gameCanvas::hideNotify);
        Emulator.waitFor("the pause", () -> player.getState() != Player.STARTED);
        long pausedAt = player.getMediaTime();
        assertTrue("kept its place", pausedAt > 0);
        assertEquals(player, current());

        // Any key clears the paused canvas state back to 0 and restarts the same player object.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the music again", () -> player.getState() == Player.STARTED);
        assertEquals(0, game.gameCanvas.state);
        assertTrue(player.getMediaTime() >= pausedAt);
        // The two-second sequence starts over at its end.
        Emulator.waitFor("the sequence's end", () -> player.getMediaTime() < pausedAt);
        assertEquals(Player.STARTED, player.getState());

        // Another track, the pack's sequence loaded again, takes over and repeats as well.
        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/r.pak"));
        // After the first int, one byte and the length int (9 bytes), skipping table - 5 bytes
        // leaves the stream at offset table + 4. For example, a table value of 20 skips 15 bytes
        // and stops at offset 24.
        int table = pack.readInt();
        pack.readByte();
        byte[] sequence = new byte[pack.readInt()];
        pack.readFully(new byte[table - 5]);
        pack.readFully(sequence);
        game.midi.loadSequence(1, sequence);
        Player second = ((Player[]) Emulator.field(MidiPlayer.class, null, "players"))[1];
        game.midi.play(1, -1);
        Emulator.waitFor("the second track", () -> second.getState() == Player.STARTED);
        Emulator.sleep(300);
        long playedTo = second.getMediaTime();
        // A repeat shows as the media time falling below the value sampled just before.
        Emulator.waitFor("the second track's end", () -> second.getMediaTime() < playedTo);
        assertEquals(Player.STARTED, second.getState());
    }
}
