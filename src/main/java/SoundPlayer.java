/*
 * Plays one MIDI track at a time from five bundled resources. requestTrack only records the wanted
 * track when it is enabled and sound is on; startPlayback, called once per frame by the game loop,
 * stops the current track and starts the requested one. Track 3 is created and prefetched at
 * construction, and the others are created on first play and kept for reuse.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Tables {
    private static final String[] trackPaths = new String[]{"/tankTune1.mid", "/tankTune2.mid", "/tankTune3.mid", "/menu.mid", "/sale.mid"};
    private static final boolean[] trackEnabled = new boolean[]{true, true, true, true, true};
    private int trackCount;
    private int playingTrack;
    private int requestedTrack;
    private boolean requestedLoop;
    private boolean anyTrackDisabled;
    private Player[] players;

    public SoundPlayer() {
        this.trackCount = trackPaths.length;
        this.playingTrack = -1;
        this.requestedTrack = -1;
        this.anyTrackDisabled = false;
        this.players = new Player[this.trackCount];

        for(int i = 0; i < trackPaths.length; ++i) {
            // Set true if any entry in trackEnabled is false; with the current table it stays
            // false.
            this.anyTrackDisabled |= !trackEnabled[i];
        }

        try {
            // Prefetching track 3 here moves its loading into construction; its volume is set to
            // 67.
            this.players[3] = Manager.createPlayer(this.getClass().getResourceAsStream(trackPaths[3]), "audio/midi");
            this.players[3].prefetch();
            ((VolumeControl)this.players[3].getControl("VolumeControl")).setLevel(67);
        } catch (Exception e) {
        }

    }

    private boolean isTrackEnabled(int track) {
        // track must be below trackCount and enabled in the table, and GameSave.soundOn must be
        // set.
        return track < this.trackCount && trackEnabled[track] && GameSave.soundOn;
    }

    public final void stopPlayback(boolean reset) {
        // Also clears any pending request, so a track requested earlier in the frame will not
        // start.
        this.requestedTrack = -1;
        if (this.playingTrack != -1) {
            try {
                this.players[this.playingTrack].stop();
                // Rewinds only a realized player, so the next start begins from the top.
                if (this.players[this.playingTrack].getState() != Player.UNREALIZED) {
                    this.players[this.playingTrack].setMediaTime(0L);
                }
            } catch (Exception e) {
            }

            this.playingTrack = -1;
        }
    }

    public final void requestTrack(int track, boolean loop) {
        if (this.isTrackEnabled(track)) {
            this.requestedTrack = track;
            this.requestedLoop = loop;
        }
    }

    public final void startPlayback() {
        if (this.requestedTrack != -1 && this.requestedTrack != this.playingTrack) {
            int track = this.requestedTrack;
            // stopPlayback clears requestedTrack, so the wanted track is copied first; with
            // requestedTrack left at -1, the track is not restarted on the next frame.
            this.stopPlayback(false);
            this.playingTrack = track;

            try {
                if (this.players[this.playingTrack] == null) {
                    this.players[this.playingTrack] = Manager.createPlayer(this.getClass().getResourceAsStream(trackPaths[this.playingTrack]), "audio/midi");
                }

                ((VolumeControl)this.players[this.playingTrack].getControl("VolumeControl")).setLevel(69);
                // A loop count of -1 repeats without end, and 1 plays the track once.
                this.players[this.playingTrack].setLoopCount(this.requestedLoop ? -1 : 1);
                this.players[this.playingTrack].start();
            } catch (Exception e) {
            }

        }
    }
}
