/*
 * Stand-in for the phone's audio player, in place of MicroEmulator 2.0.4's own Manager, which gives no
 * VolumeControl, reports a duration of 0 and fails where the machine has no audio line. Its Player reads
 * the WAV with javax.sound.sampled, reports the clip's real length, keeps the volume level set and plays
 * the clip through Java Sound at that level; with no audio line, start() throws MediaException.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		try {
			return new WavPlayer(AudioSystem.getAudioInputStream(new BufferedInputStream(stream)), type);
		} catch (UnsupportedAudioFileException ex) {
			throw new MediaException(ex.toString());
		}
	}

	static class WavPlayer extends BasicPlayer implements VolumeControl {
		AudioInputStream audio;
		String type;
		int level = 100;
		Clip clip;

		WavPlayer(AudioInputStream audio, String type) {
			this.audio = audio;
			this.type = type;
		}

		public long getDuration() {
			return (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
		}

		public void start() throws MediaException {
			try {
				clip = AudioSystem.getClip();
				clip.open(audio);
				FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
				// level 0..100 as decibels, 100 being full volume
				gain.setValue(Math.max(gain.getMinimum(), (float) (20 * Math.log10(level / 100.0))));
				clip.start();
			} catch (Exception ex) {
				// LineUnavailableException, or IllegalArgumentException where the machine has no audio line
				throw new MediaException(ex.toString());
			}
			setState(STARTED);
		}

		public void close() {
			if (clip != null) clip.close();
			setState(CLOSED);
		}

		public String getContentType() {
			return type;
		}

		public Control getControl(String name) {
			return name.endsWith("VolumeControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}

		// Muting is not used by the MIDlet.
		public void setMute(boolean mute) {
		}

		public boolean isMuted() {
			return false;
		}
	}
}
