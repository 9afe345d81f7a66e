/*
 * Plays MIDI tracks through the MMAPI on a low-priority background thread. play, stop and resume
 * never touch players directly. They only set the static request flags and requestedIndex, and run
 * polls these every 10 ms to call stopPlayer or startPlayer. Tracks must be put into slots by
 * loadSequence, in the array sized by the constructor, before play can use them. playerUpdate
 * counts loopCount down at each end of media and requests a restart while repeats remain or the
 * count is -1. All state is static, so every instance shares it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements Runnable, PlayerListener
{
    private static Player[] players;
    private static Player current;
    private static int currentIndex;
    /**
     * -1 repeats without end. Any other value is the number of plays left, lowered at each end of
     * media.
     */
    private static int loopCount;
    public static boolean enabled;
    /**
     * Set by stop(true). The player keeps its media time and stays current, so resume can continue
     * it.
     */
    public static boolean pausedInPlace;
    private static Thread thread;
    public static boolean running;
    private static boolean playRequested;
    private static boolean stopRequested;
    private static boolean startRequested;
    private static int requestedIndex;

    private MidiPlayer() {
    }

    public MidiPlayer(final int soundCount) {
        MidiPlayer.players = new Player[soundCount];
        MidiPlayer.currentIndex = -1;
        MidiPlayer.loopCount = -1;
        MidiPlayer.enabled = true;
        MidiPlayer.pausedInPlace = false;
        // set before the worker starts so its loop does not exit at once
        MidiPlayer.running = true;
        MidiPlayer.thread = new Thread(this);
        MidiPlayer.thread.setPriority(Thread.MIN_PRIORITY);
        MidiPlayer.thread.start();
        MidiPlayer.playRequested = false;
        MidiPlayer.stopRequested = false;
        MidiPlayer.startRequested = false;
    }

    /**
     * The player is realized here so a later start only needs prefetch. Any failure is swallowed
     * and leaves the slot null, which play then skips; this covers bad data, an unsupported type
     * or an index out of range.
     */
    public void loadSequence(final int index, final byte[] file) {
        try {
            Player player = null;
            player = Manager.createPlayer(new ByteArrayInputStream(file), "audio/midi");
            player.realize();
            MidiPlayer.players[index] = player;
        }
        catch (Exception e) {}
    }

    public void run() {
        while (MidiPlayer.running) {
            // A stop is handled before a start in the same pass. When play switches tracks it sets
            // both flags: this pass stops the old player, and playRequested stays true while
            // startRequested is set, so the next pass starts the new one.
            if (MidiPlayer.playRequested) {
                if (MidiPlayer.stopRequested) {
                    this.stopPlayer();
                    if (!MidiPlayer.startRequested) {
                        MidiPlayer.playRequested = false;
                    }
                    MidiPlayer.stopRequested = false;
                }
                else if (MidiPlayer.startRequested && MidiPlayer.requestedIndex < MidiPlayer.players.length) {
                    // Cleared first, so a request made while the player starts waits for the next pass.
                    MidiPlayer.playRequested = false;
                    MidiPlayer.startRequested = false;
                    MidiPlayer.current = MidiPlayer.players[MidiPlayer.requestedIndex];
                    this.startPlayer();
                }
            }
            Thread.yield();
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException ex) {}
        }
    }

    private void startPlayer() {
        try {
            // A player that is already started is not restarted.
            if (MidiPlayer.current == null || MidiPlayer.current.getState() == Player.STARTED) {
                return;
            }
            MidiPlayer.current.prefetch();
            MidiPlayer.current.addPlayerListener(this);
            // The player is given the count too: a player whose own count has run out may close at
            // the end of media, and a closed player cannot be started again.
            MidiPlayer.current.setLoopCount(MidiPlayer.loopCount);
            MidiPlayer.current.start();
        }
        catch (Exception e) {
            // Clearing current makes stopPlayer, resume and the next start treat nothing as
            // playing.
            MidiPlayer.current = null;
        }
    }

    /**
     * Restarts the track only if stop(true) paused it in place.
     */
    public void resume() {
        if (MidiPlayer.enabled && MidiPlayer.current != null && MidiPlayer.pausedInPlace) {
            MidiPlayer.playRequested = true;
            MidiPlayer.startRequested = true;
            MidiPlayer.pausedInPlace = false;
        }
    }

    /**
     * This returns with no change when music is disabled, the slot is past the array or empty, or
     * the track is already started. Only a different track asks for a stop. Asking for the current
     * track while it is paused in place keeps pausedInPlace set, so it continues from its
     * position. A negative index throws inside the try and clears current.
     */
    public void play(int index, final int loopCount) {
        try {
            if (!MidiPlayer.enabled || index >= MidiPlayer.players.length || MidiPlayer.players[index] == null) {
                return;
            }
            if (MidiPlayer.players[index] == MidiPlayer.current && MidiPlayer.current.getState() == Player.STARTED) {
                return;
            }
            if (MidiPlayer.players[index] != MidiPlayer.current) {
                MidiPlayer.pausedInPlace = false;
                MidiPlayer.stopRequested = true;
            }
            MidiPlayer.loopCount = loopCount;
            MidiPlayer.playRequested = true;
            MidiPlayer.startRequested = true;
            MidiPlayer.requestedIndex = index;
        }
        catch (Exception e) {
            MidiPlayer.current = null;
        }
    }

    /**
     * inPlace true pauses and keeps the position for resume. false rewinds, deallocates and
     * forgets the player. The worker thread does the actual work on its next pass.
     */
    public void stop(final boolean inPlace) {
        MidiPlayer.pausedInPlace = inPlace;
        MidiPlayer.playRequested = true;
        MidiPlayer.stopRequested = true;
    }

    public void stopPlayer() {
        try {
            if (MidiPlayer.current == null) {
                return;
            }
            if (MidiPlayer.current.getState() == Player.STARTED) {
                MidiPlayer.current.stop();
                if (!MidiPlayer.pausedInPlace) {
                    MidiPlayer.current.setMediaTime(0L);
                }
            }
            if (!MidiPlayer.pausedInPlace) {
                // A stop on the way to another track keeps the count that play asked for.
                if (!MidiPlayer.startRequested) {
                    MidiPlayer.loopCount = 1;
                }
                // After stop() a player is PREFETCHED, and deallocate returns it to REALIZED. That
                // leaves it ready for the prefetch in the next startPlayer.
                if (MidiPlayer.current.getState() == Player.PREFETCHED) {
                    MidiPlayer.current.deallocate();
                }
                MidiPlayer.current = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Example with loopCount 3: the first end of media lowers it to 2 and requests a restart, the
     * second lowers it to 1 and requests another, and the third reaches 0 and returns without a
     * request. With -1 no counting is done, and every end of media requests a restart of
     * requestedIndex.
     */
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            if (MidiPlayer.loopCount != -1) {
                if (--MidiPlayer.loopCount <= 0) {
                    return;
                }
            }
            MidiPlayer.playRequested = true;
            MidiPlayer.startRequested = true;
        }
    }
}
