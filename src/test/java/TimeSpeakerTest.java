/*
 * Runs the Time_Speaker MIDlet end to end in a headless MicroEmulator and checks the clips it
 * picks, the alarm it registers and the settings it keeps. setUp writes silent WAV clips whose
 * lengths identify them, and at() shifts the default time zone so the clock reads a chosen time.
 * start() launches the MIDlet, and speech() polls until it ends, then maps each chosen player's
 * Duration back to a clip name. The tests share static state (time zone, level, registered alarms,
 * saved settings), so each one lets the speech end before the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class TimeSpeakerTest {

	/**
	 * Clip k lasts 100 + 20k ms, so order here is what speech() decodes: "Chasov" is index 28, so
	 * it lasts 660 ms, and (660 - 100) / 20 gives 28 again.
	 */
	static final String[] CLIPS = ("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 30 40 50 00 01 02"
			+ " Chas Chasa Chasov Minuta Minuti Minut 0 Beep").split(" ");

	/** Volume of the first clip of the last speech, read while it plays. */
	static int level;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Points user.home at a new empty directory for this run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Clip k lasts 100 + 20k ms, so a clip is told by its EQPlayer.Duration: 0.wav 740 ms, Beep 760 ms.
		File voice = new File(new File(TimeSpeakerTest.class.getResource("/").toURI()), "Voice");
		voice.mkdir();
		for (int k = 0; k < CLIPS.length; k++) {
			// At 8000 frames per second there are 8 frames per millisecond, and each mono 16-bit
			// frame takes 2 bytes; the bytes are all zero, so the clips are silent.
			int frames = 8 * (100 + 20 * k);
			AudioInputStream clip = new AudioInputStream(new ByteArrayInputStream(new byte[2 * frames]),
					new AudioFormat(8000, 16, 1, true, false), frames);
			AudioSystem.write(clip, AudioFileFormat.Type.WAVE, new File(voice, CLIPS[k] + ".wav"));
		}
	}

	/** Sets the local time to hour:minute:05, by an offset of whole seconds. */
	static void at(int hour, int minute) {
		// Milliseconds from local midnight to the target time; the 5 seconds leave room before the
		// minute changes.
		long time = ((hour * 60 + minute) * 60 + 5) * 1000L;
		// The offset is the target minus the current UTC time of day, cut to whole seconds. For
		// at(9, 35) at 10:00:00.300 UTC, 34505000 - 36000300 gives -1495000, and the local clock
		// reads 9:35:05.300.
		TimeZone.setDefault(new SimpleTimeZone((int) (time - System.currentTimeMillis() % 86400000L) / 1000 * 1000, "Test"));
	}

	static long nextHour() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// MILLISECOND is not cleared, so the division drops it: 9:35:05.300 becomes 9:00:00.300,
		// then 9:00:00, then 10:00:00.
		return cal.getTime().getTime() / 1000 * 1000 + 3600000;
	}

	/** The next launch the MIDlet registered, to the second. */
	static long registered() throws Exception {
		// PushRegistry here returns the alarm it replaces, so registering 0 reads the MIDlet's
		// last alarm.
		return PushRegistry.registerAlarm("Time_Speaker", 0) / 1000 * 1000;
	}

	/**
	 * Scans every live thread's stack for a frame named class.method.
	 */
	static boolean running(String method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (method.equals(stack[i].getClassName() + "." + stack[i].getMethodName())) return true;
			}
		}
		return false;
	}

	/** Starts the MIDlet as MicroEmulator does, and waits until it has chosen its clips and begun the first. */
	static Time_Speaker start() throws Exception {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Time_Speaker" });
		Time_Speaker m = (Time_Speaker) MIDletBridge.getCurrentMIDlet();
		while (m.speaker.Words == null || m.speaker.Words.size() < 4) Thread.sleep(5);
		return m;
	}

	/** Waits for the display to show a screen of that title: the emulator sets it on its own thread, which may lag. */
	static Displayable shown(Time_Speaker m, String title) throws Exception {
		Display display = Display.getDisplay(m);
		// Gives up after 2000 tries of 5 ms, about 10 s, and returns whatever is current, so
		// callers check the title themselves.
		for (int i = 0; i < 2000 && (display.getCurrent() == null || !title.equals(display.getCurrent().getTitle())); i++) {
			Thread.sleep(5);
		}
		return display.getCurrent();
	}

	/** Waits for the MIDlet to end; returns the clips it chose, in order. */
	static String speech(Time_Speaker m) throws Exception {
		Speaker s = m.speaker;
		Vector words = new Vector();
		// The loop ends once the MIDlet clears its speaker field.
		while (m.speaker != null) {
			Vector w = s.Words;
			// Keeps a copy of the longest list seen, so the clips survive if Words is later
			// cleared.
			if (w != null && w.size() > words.size()) words = (Vector) w.clone();
			Player p = words.isEmpty() ? null : ((EQPlayer) words.elementAt(0)).player;
			if (p != null) level = ((VolumeControl) p.getControl("VolumeControl")).getLevel();
			Thread.sleep(5);
		}
		// Speaker.run ends the MIDlet and hands over to the emulator's launcher before it returns.
		while (running("Speaker.run")) Thread.sleep(5);
		String names = "";
		for (int i = 0; i < words.size(); i++) {
			// A Duration of 660 gives index 28, "Chasov".
			names += " " + CLIPS[(int) (((EQPlayer) words.elementAt(i)).Duration - 100) / 20];
		}
		return names.trim();
	}

	/** Starts the MIDlet at 23:47 and presses Настройки, which ends the speech after the clip that is playing. */
	static Time_Speaker settings() throws Exception {
		at(23, 47);
		Time_Speaker m = start();
		Speaker s = m.speaker;
		long time = System.currentTimeMillis();
		m.commandAction(s.btnSettings, null);
		while (s.Words != null) Thread.sleep(5);
		// The whole speech at 23:47 takes about 3.5 s, so ending within 1.5 s shows it stopped
		// early.
		assertTrue(System.currentTimeMillis() - time < 1500);
		return m;
	}

	@Test
	public void speaksTheTimeAndRegistersTheNextHour() throws Exception {
		at(9, 35);
		Time_Speaker m = start();
		Displayable form = shown(m, "Acme Time Speaker");
		assertEquals("Acme Time Speaker", form.getTitle());
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// getCommands is not public, so it is reached by reflection.
		assertTrue(((Vector) commands.invoke(form)).contains(m.speaker.btnMute));
		assertTrue(((Vector) commands.invoke(form)).contains(m.speaker.btnSettings));
		assertEquals("Beep 9 Chasov 30 5 Minut", speech(m));
		assertEquals(nextHour(), registered());
	}

	@Test
	public void stopEndsTheSpeechAfterThePlayingClip() throws Exception {
		at(23, 47);
		Time_Speaker m = start();
		long time = System.currentTimeMillis();
		m.commandAction(m.speaker.btnMute, null);
		speech(m);
		// the whole speech takes 3.5 s, its first clip 0.76 s
		assertTrue(System.currentTimeMillis() - time < 1500);
		assertEquals(nextHour(), registered());
	}

	@Test
	public void clipsFollowTheWordForms() throws Exception {
		at(23, 47);
		assertEquals("Beep 20 3 Chasa 40 7 Minut", speech(start()));
		at(21, 1);
		assertEquals("Beep 20 1 Chas 01 Minuta", speech(start()));
		at(14, 0);
		assertEquals("Beep 14 Chasov 00", speech(start()));
	}

	@Test
	public void nextLaunchIsTheAlarmOnlyWhileItIsAheadWithinTheHour() throws Exception {
		at(10, 30);
		long ahead = System.currentTimeMillis() / 1000 * 1000 + 600000;
		// An alarm 10 minutes ahead is kept; one 20 minutes past, or one a minute beyond the next
		// hour, gives way to the next hour.
		long[][] cases = { { ahead, ahead }, { ahead - 1200000, nextHour() }, { nextHour() + 60000, nextHour() } };
		for (int i = 0; i < cases.length; i++) {
			Time_Speaker m = start();
			m.speaker.AlarmTime = cases[i][0];
			speech(m);
			assertEquals(cases[i][1], registered());
		}
	}

	@Test
	public void settingsStopTheSpeechAndShowTheSavedValues() throws Exception {
		Time_Speaker m = settings();
		Speaker s = m.speaker;
		assertSame(s.Settings, shown(m, "Настройки"));
		assertEquals(s.vol, s.Volume.getValue());
		assertEquals(s.SilentMode, s.NightMode.isSelected(0));
		assertEquals(s.AlarmTime, s.DateBox.getDate().getTime());
		// Showing the settings must not end the MIDlet, even after a pause.
		Thread.sleep(300);
		assertNotNull(m.speaker);
		m.commandAction(s.btnOk, null);
		speech(m);
	}

	@Test
	public void testPlaysTheZeroClipWithTheBoxState() throws Exception {
		Time_Speaker m = settings();
		Speaker s = m.speaker;
		// Sets the box opposite to the saved mode, so the assertion below shows that the test
		// command copies the box into SilentMode.
		s.NightMode.setSelectedIndex(0, !s.SilentMode);
		boolean box = s.NightMode.isSelected(0);
		long time = System.currentTimeMillis();
		m.commandAction(s.btnTest, null);
		// 740 ms is the length of the 0 clip, so the command returns only after the clip has
		// played.
		assertTrue(System.currentTimeMillis() - time >= 740);
		assertEquals(box, s.SilentMode);
		m.commandAction(s.btnOk, null);
		speech(m);
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		Time_Speaker m = settings();
		Speaker s = m.speaker;
		// The start of the current minute, less an hour, is an alarm already past; the next launch
		// must still fall on the next hour.
		long alarm = System.currentTimeMillis() / 60000 * 60000 - 3600000;
		s.Volume.setValue(30);
		s.NightMode.setSelectedIndex(0, false);
		s.DateBox.setDate(new Date(alarm));
		m.commandAction(s.btnOk, null);
		speech(m);
		assertEquals(nextHour(), registered());

		m = start();
		s = m.speaker;
		assertEquals(30, s.vol);
		assertFalse(s.SilentMode);
		assertEquals(alarm, s.AlarmTime);
		speech(m);
		// Set in speech() from the first clip's player, so the saved volume of 30 reached the
		// player.
		assertEquals(30, level);
	}

	@Test
	public void volumeIsHalvedAtNightWhenTheBoxIsTicked() throws Exception {
		Time_Speaker m = start();
		Speaker s = m.speaker;
		s.SilentMode = true;
		// 23:00 and 7:59 are halved while 8:00 and 22:59 are not, which fixes both edges of the
		// night.
		at(23, 0);
		assertEquals(40, s.CheckVolume(80));
		at(7, 59);
		assertEquals(40, s.CheckVolume(80));
		at(8, 0);
		assertEquals(80, s.CheckVolume(80));
		at(22, 59);
		assertEquals(80, s.CheckVolume(80));
		s.SilentMode = false;
		at(23, 0);
		assertEquals(80, s.CheckVolume(80));
		speech(m);
	}
}
