/*
 * Loads the saved volume, night mode and alarm time on its own thread, shows the main screen,
 * speaks the current time by playing a chain of WAV clips, then registers the next push launch and
 * ends the MIDlet. The hour and minute word clips are chosen by number. Opening the settings
 * screen sets Stoped to cut speech short and suppresses the automatic exit in run. The settings
 * Exit command saves three records and then goes through the same RegAndExit path. Stoped is
 * shared between the command handler and the speaking thread, which checks it before each clip.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Speaker implements Runnable {

	/**
	 * Checked by run before each clip; btnMute, opening Settings and Quit all set it, which halts
	 * speech after the current clip.
	 */
	public boolean 	Stoped 				= false;
	public Time_Speaker 		m		= null;
	
	public Command btnMute     		= new Command("Стоп", 		Command.BACK, 	2);
	public Command btnSettings 		= new Command("Настройки", 	Command.SCREEN, 1);
	public Command btnOk       		= new Command("Выход", 		Command.BACK, 	2);
	public Command btnTest       	= new Command("Тест", 		Command.SCREEN, 4);
	
	public Vector Words				= null;
	
	public Form		Settings		= null;
	public Gauge	Volume	  		= null;
	public ChoiceGroup NightMode	= null;
	public DateField DateBox		= null;
	
	public int vol					= 80;
	/**
	 * Defaults to the moment of creation, which is already past when RegAndExit compares it, so it
	 * only takes effect once it is loaded or saved.
	 */
	public long AlarmTime			= System.currentTimeMillis();
	public boolean SilentMode		= true;

	public Vector WordsDuration		= null;
	
	public Speaker(Time_Speaker mid) {
		
		m = mid;
		// The whole load, speak and exit sequence runs on this thread, so startApp returns at
		// once.
		Thread t = new Thread(this);
		t.start();
		
	}
	
	public void Quit() {
		Stoped = true;
		if (Words != null) Words = null;
		if (WordsDuration != null) WordsDuration = null;
	}
	
	@SuppressWarnings("unchecked")
	public void Add(String Name) {
		Words.addElement(new EQPlayer(Name));
	}
    
	public void Setting() {
		Settings = new Form("Настройки");
		Settings.setCommandListener(m);
		// Stops any announcement in progress; because Settings is now non-null, run will not call
		// RegAndExit, leaving the exit to the btnOk command.
		Stoped = true;
		Settings.addCommand(btnOk);
		Settings.addCommand(btnTest);
		Volume = new Gauge("Громкость:", true, 100, vol);
		Settings.append(Volume);
		NightMode = new ChoiceGroup(null, Choice.MULTIPLE);
		NightMode.append("Ночью в 2 раза тише", null);
		boolean[] bln = new boolean[1];
		bln[0] = SilentMode;
		NightMode.setSelectedFlags(bln);
		bln = null;
		Settings.append(NightMode);
		DateBox = new DateField("Будильник:", DateField.DATE_TIME);
		Date dt = new Date();
		dt.setTime(AlarmTime);
		DateBox.setDate(dt);
		Settings.append(DateBox);
		Display.getDisplay(m).setCurrent(Settings);
	}
	
	// Schedules the next launch at the next full hour, or at the alarm time if it is still ahead and before that hour
	public void RegAndExit() {
		// Example: at 14:37 the minute and second are set to zero, giving 14:00, so tm becomes
		// 15:00; an alarm at 14:50 replaces it, while one at 16:00 or in the past does not.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long tm = (cal.getTime()).getTime() + 3600000;
        cal = null;
        if (AlarmTime < tm && AlarmTime > System.currentTimeMillis()) tm = AlarmTime;
        
		try {
			PushRegistry.registerAlarm("Time_Speaker", tm);
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex)  {
			ex.printStackTrace();
		}
		
		// Ends the MIDlet after the registration attempt; registration failures are only printed,
		// so the app exits either way.
		m.destroyApp(false);
		
	}
	
	public void SaveRecordStore(RecordStore rs, int N, String str) {
		// Each char is stored as its low byte, which is enough for the digit string of AlarmTime;
		// LoadRecordStore widens the bytes back into chars.
		byte[] bt = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			bt[i] = (byte)str.charAt(i);
		}
		try {
			rs.setRecord(N, bt, 0, str.length());
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	public String LoadRecordStore(RecordStore rs, int N) {
		StringBuffer STR = new StringBuffer();
		try {
			byte[] bt = rs.getRecord(N);
			for (int i = 0; i < bt.length; i++) {
				STR.append((char)bt[i]);
			}
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		// On any record store error the text read so far is returned, which is an empty string if
		// getRecord failed.
		return STR.toString();
	}
	
	public void Save() {
		RecordStore rs = null;
		
		try {
			// Deleting and recreating the store makes the three addRecord calls below receive
			// record IDs 1, 2 and 3, the IDs that run reads.
			RecordStore.deleteRecordStore("eqtimespeakervolume");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		try {
			rs = RecordStore.openRecordStore("eqtimespeakervolume", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} 
		
		byte[] bt = new byte[1];
		bt[0] = (byte)Volume.getValue();
		try {
			rs.addRecord(bt, 0, 1);
			boolean[] bln = new boolean[1];
			NightMode.getSelectedFlags(bln);
			SilentMode = bln[0];
			bln = null;
			if (SilentMode) bt[0] = 1; else bt[0] = 0;
			rs.addRecord(bt, 0, 1);
			AlarmTime = DateBox.getDate().getTime();
			// Adds record 3 with a one-byte filler so that SaveRecordStore can overwrite it with
			// the alarm time text.
			rs.addRecord(bt, 0, 1);
			SaveRecordStore(rs, 3, String.valueOf(AlarmTime));
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		rs = null;
		
		RegAndExit();
	}
	
	public int CheckVolume(int vlm) {
		if (SilentMode) {
			Calendar cal = Calendar.getInstance();
			// Hours 23 and 0 to 7 count as night, so a level of 80 plays at 40.
			if (cal.get(Calendar.HOUR_OF_DAY) > 22 | cal.get(Calendar.HOUR_OF_DAY) < 8) vlm = vlm / 2;
			cal = null;
		}
		return vlm;
	}
	
	public void Test() {
		EQPlayer plr = null;
		
		boolean[] bln = new boolean[1];
		NightMode.getSelectedFlags(bln);
		SilentMode = bln[0];
		bln = null;
		
		// Plays one sample clip using the gauge value and the current checkbox state, blocking
		// until that clip's duration has passed.
		plr = new EQPlayer("/Voice/0.wav");
		plr.Play(CheckVolume(Volume.getValue()));
		plr.Close();
		plr = null;
		
	}
	
	public void run() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("eqtimespeakervolume", true);
			if (rs.getNumRecords() != 0) {
				try {
					// Records 1 and 2 each hold a single byte; the volume comes from a gauge with
					// a maximum of 100, so it fits in a byte without turning negative.
					vol = rs.getRecord(1)[0];
					if (rs.getRecord(2)[0] == 1) SilentMode = true; else SilentMode = false;
				} catch (RecordStoreNotOpenException ex) {
					ex.printStackTrace();
				} catch (InvalidRecordIDException ex) {
					ex.printStackTrace();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
				
				AlarmTime = Long.parseLong(LoadRecordStore(rs, 3));
			}
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		} 
		
		try {
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		rs = null;
		
		Form frm = new Form("Acme Time Speaker");
		frm.setCommandListener(m);
		frm.addCommand(btnMute);
		frm.addCommand(btnSettings);
        frm.append("Чтобы остановить проговаривание, нажмите Стоп");
        frm.append("\nДля настройки громкости нажмите Настройки\n");
        frm.append("\nby Acme");
		Display.getDisplay(m).setCurrent(frm);

		Words			= new Vector();
		
		Calendar cal 	= Calendar.getInstance();
		int Hour 		= cal.get(Calendar.HOUR_OF_DAY);
		int Minute 		= cal.get(Calendar.MINUTE);
		cal				= null;
		int H10 		= 0;
		int M10 		= 0;
		// Hours above 20 are spoken as 20 plus the remainder. For example, 23 gives clips 20 and 3
		// followed by Chasa, while hours 0 to 20 use their own clips.
		if (Hour > 20) {
			H10 = 20;
			Hour = Hour - H10;
		}
		if (Minute >= 20) {
			// Takes the first digit of the minute as the tens. For example, 47 gives M10 of 40 and
			// Minute of 7, spoken as 40, 7, Minut; minutes 10 to 19 keep their own clips.
			M10 = (Integer.parseInt(String.valueOf(String.valueOf(Minute).charAt(0)))) * 10;
			Minute = Minute - M10;
		}
		
		Add("/Voice/Beep.wav");
		
		if (H10 != 0) Add("/Voice/" + String.valueOf(H10) + ".wav");
		Add("/Voice/" + String.valueOf(Hour) + ".wav");
		if (Hour == 1) Add("/Voice/Chas.wav");
		if (Hour >= 2 && Hour <= 4) Add("/Voice/Chasa.wav");
		// Chooses the word after the hour: 1 takes Chas, 2 to 4 take Chasa, and 0 and 5 to 20 take
		// Chasov.
		if ((Hour >= 5 && Hour <= 20) | Hour == 0) Add("/Voice/Chasov.wav");
		
		// A whole hour plays only the 00 clip, with no minute word. A round ten such as 30 leaves
		// Minute at 0, which selects Minut.
		if (Minute == 0 && M10 == 0) Add("/Voice/00.wav"); else {
			if (M10 != 0) Add("/Voice/" + String.valueOf(M10) + ".wav");
			if (Minute != 0) {
				if (Minute == 1 | Minute == 2) Add("/Voice/0" + String.valueOf(Minute) + ".wav"); else
				Add("/Voice/" + String.valueOf(Minute) + ".wav");
			}
			if (Minute == 1)Add("/Voice/Minuta.wav");
			if (Minute >= 2 && Minute <= 4) Add("/Voice/Minuti.wav");
			if (Minute >= 5 | Minute == 0) Add("/Voice/Minut.wav");
		}
		
		EQPlayer Plr = (EQPlayer)Words.elementAt(0);
		int level = CheckVolume(vol);
		// Plr always points at the clip for index i; when Stoped is set, i jumps to the last index
		// so the loop ends without playing more.
		for (int i = 0; i <= Words.size() - 1; i++) {
			if (!Stoped) {
				Plr.Play(level);
				if (i != Words.size() - 1) Plr = (EQPlayer)Words.elementAt(i + 1);
			} else i = Words.size() - 1;
		}
		
		// Closes every player before dropping the list, whether or not speech was stopped.
		while (Words.size() > 0) {
			((EQPlayer)Words.elementAt(0)).Close();
			Words.removeElementAt(0);
		}
		Words = null;
		// Exits automatically only when the settings screen was never opened.
		if (Settings == null) RegAndExit();
		
	}
	
}
