/*
 * MIDlet entry point that creates one Speaker on first start, forwards screen commands to it, and
 * stops it when the app is destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Time_Speaker extends MIDlet implements CommandListener 
{
	public Speaker speaker = null;

    public void startApp() {
    	// Creating it only when null keeps a resumed app from starting a second speaking thread.
    	if (speaker == null) speaker = new Speaker(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) 
    {
    	if(speaker!=null)
    	{
    		speaker.Quit();
    		speaker = null;
    	}
    	
    	System.gc();
    	notifyDestroyed();
    }

	public void commandAction(Command command, Displayable displayable) 
	{
		if (command == speaker.btnMute) speaker.Stoped = true;
		if (command == speaker.btnSettings) speaker.Setting();
		if (command == speaker.btnOk) speaker.Save();
		else if (command == speaker.btnTest) speaker.Test();
	}
}
