import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/* The game's music and sounds on real players of MicroEmulator (an audio line is needed: see README). */
public class SoundTest {

    @Test
    public void musicLoopsASoundPlaysOnceAndStopMusicStopsTheMusic() throws Exception {
        Phone.start();
        SoundManager sound = MainCanvas.soundManager;
        sound.playMusic(6);
        sound.playSound(10);
        Player music = sound.music;
        Player once = sound.sound;
        assertEquals(Player.STARTED, music.getState());
        assertEquals(Player.STARTED, once.getState());
        Thread.sleep(1800);                             // the tracks last a second
        assertEquals(Player.STARTED, music.getState());
        assertEquals(Player.CLOSED, once.getState());
        sound.stopMusic();
        assertEquals(Player.CLOSED, music.getState());
        assertNull(sound.music);
    }
}
