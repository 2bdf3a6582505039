import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The static sound driver over MMAPI: three channels, each with at most one Player, and the sound
 * data of every slot. Every Player call is guarded, so a machine without an audio device stays
 * silent instead of failing; a failed call counts as not playing.
 */
public final class Driver
{
    private static final int CHANNELS = 3;

    /**
     * One Player per channel; play closes the old one before it starts a new one.
     */
    private static Player[] players = new Player[CHANNELS];
    private static byte[][] sounds = new byte[0][];
    private static String[] types = new String[0];

    /** Master volume in percent, applied to sounds started afterwards. */
    private static int masterVolume = 100;

    /** Drops every loaded sound and stops the channels; slotCount sounds can be loaded after it. */
    public static synchronized void init(int slotCount)
    {
        resetAll();
        // Slots at or past slotCount are refused by load and isLoaded. Before the first init no
        // slot exists, so every load is ignored.
        sounds = new byte[slotCount][];
        types = new String[slotCount];
    }

    public static synchronized void setVolume(int percent)
    {
        // Clamped to 0..100: 150 gives 100 and -5 gives 0.
        masterVolume = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    /** Nothing to pump: every call acts at once. */
    public static void update()
    {
    }

    public static synchronized boolean isLoaded(int soundId)
    {
        return soundId >= 0 && soundId < sounds.length && sounds[soundId] != null;
    }

    /**
     * Reads entry soundId of the pack and keeps it in slot soundId. The MIME type comes from the
     * data ("RIFF" wave, "MThd" MIDI); data of any other kind, or a failed read, leaves the slot
     * empty. cache and type are not needed for that.
     */
    public static synchronized void load(String pack, int soundId, boolean cache, int type)
    {
        // An id outside the slots given to init is ignored, not an error.
        if (soundId < 0 || soundId >= sounds.length) {
            return;
        }
        try {
            GameScreen.openResource(pack);
            byte[] data = GameScreen.readBytesAt(soundId);
            // An entry past the end of the pack comes back empty, and mimeOf turns it into null,
            // so the slot stays unloaded.
            String mime = mimeOf(data);
            if (mime != null) {
                sounds[soundId] = data;
                types[soundId] = mime;
            }
        } catch (Throwable t) {
            GameScreen.logMessage("sound " + soundId + " not loaded: " + t);
        } finally {
            // Closing is guarded too, so load never throws to the caller.
            try {
                GameScreen.closeResource();
            } catch (Throwable t) {
            }
        }
    }

    private static String mimeOf(byte[] data)
    {
        // At least four bytes are needed to compare the signature.
        if (data == null || data.length < 4) {
            return null;
        }
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return "audio/x-wav";
        }
        if (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            return "audio/midi";
        }
        return null;
    }

    /**
     * Plays sound soundId on the channel in place of what it played before. loops 0 repeats
     * forever, n plays n times; volume is in percent of the master volume. priority is decided by
     * SlotScheduler and not used here.
     */
    public static synchronized void play(int channel, int soundId, int loops, int volume, int priority)
    {
        if (channel < 0 || channel >= CHANNELS || !isLoaded(soundId)) {
            return;
        }
        // The old sound stops first, so a failed start leaves the channel silent rather than still
        // playing the old sound.
        close(channel);

        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), types[soundId]);
            if (player == null) {
                return;
            }
            player.realize();
            player.prefetch();
            // One pass is the default; MicroEmulator's wave player would start an extra pass on
            // setLoopCount(1).
            if (loops != 1) {
                // MMAPI takes -1 for endless repeats, so loops 0 becomes -1; 3 plays three passes.
                player.setLoopCount(loops == 0 ? -1 : loops);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // The two percentages multiply: volume 80 at master 50 gives level 40.
                control.setLevel(volume * masterVolume / 100);
            }
            player.start();
            // The channel keeps the Player only once start succeeded. On any failure it is closed
            // and the channel stays empty.
            players[channel] = player;
        } catch (Throwable t) {
            if (player != null) {
                try {
                    player.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The channel's Player state (400 = STARTED), or 0 when it has none. */
    public static synchronized int getState(int channel)
    {
        if (channel < 0 || channel >= CHANNELS || players[channel] == null) {
            return 0;
        }
        try {
            // A Player that fails here is dropped, so later calls on this channel return 0.
            return players[channel].getState();
        } catch (Throwable t) {
            close(channel);
            return 0;
        }
    }

    public static synchronized void stop(int channel)
    {
        if (channel < 0 || channel >= CHANNELS || players[channel] == null) {
            return;
        }
        try {
            // stop leaves the Player in its channel; only close and the next play drop it.
            players[channel].stop();
        } catch (Throwable t) {
            close(channel);
        }
    }

    /** Stops and closes the players of all channels. */
    public static synchronized void resetAll()
    {
        for (int i = 0; i < CHANNELS; i++) {
            close(i);
        }
    }

    /** Sets the media time (microseconds) of the channel's player. */
    public static synchronized void setDriverTime(int channel, long t)
    {
        if (channel < 0 || channel >= CHANNELS || players[channel] == null) {
            return;
        }
        try {
            players[channel].setMediaTime(t);
        } catch (Throwable e) {
            close(channel);
        }
    }

    private static void close(int channel)
    {
        Player player = players[channel];
        // The slot is cleared before stop and close, so the channel counts as empty even if both
        // throw.
        players[channel] = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {
            }
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
    }
}
