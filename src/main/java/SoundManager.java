import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * SoundManager: plays the tracks /m3.mid .. /m19.mid (one numbering for music and sounds). Music loops
 * until it is stopped or replaced by another track; a sound plays once over it. A device without audio
 * plays nothing and the game goes on. The game sets mode 1 by setMode; no mode changes how a track plays.
 */
final class SoundManager {

    Player music;
    Player sound;
    private int musicTrack = -1;

    final void setMode(int mode) {
    }

    final void playMusic(int track) {
        if (track == musicTrack && music != null && music.getState() == Player.STARTED) {
            return;
        }
        stopMusic();
        music = play(track, -1);
        musicTrack = track;
    }

    final void playSound(int track) {
        stopSound();
        sound = play(track, 1);
    }

    final void stopMusic() {
        stop(music);
        music = null;
        musicTrack = -1;
    }

    final void stopSound() {
        stop(sound);
        sound = null;
    }

    private Player play(int track, int loops) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/m" + track + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {     // no audio on this device
            return null;
        }
    }

    private static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // already stopped
            }
            player.close();
        }
    }
}
