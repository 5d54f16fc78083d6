/*
 * Wraps one WAV resource in a prefetched media player and plays it synchronously. The constructor
 * loads the clip and works out a duration in milliseconds, Play starts it and then sleeps for that
 * long, and Close releases the player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class EQPlayer {
	public Player player = null;
	
	public long Duration					= 0;
	
	public EQPlayer(String file) {
		try {
			InputStream is = getClass().getResourceAsStream(file);
			// rough length in ms from the WAV data size, used when the player reports none
			Duration = (is.available() - 46) / 16;
			player = Manager.createPlayer(is, "audio/x-wav");
	        player.prefetch();
	        // getDuration reports microseconds, so dividing by 1000 gives the milliseconds that
	        // Play sleeps; -1 means unknown and keeps the size-based estimate.
	        if (player.getDuration() != -1) Duration = player.getDuration() / 1000;
		} catch (IOException ex) {
			ex.printStackTrace();
		} 
		catch (MediaException ex) {
			ex.printStackTrace();
		}
	}
	
    public void Play(int Volume) {
    	if (player == null) return;
    	((VolumeControl) player.getControl("VolumeControl")).setLevel(Volume);
    	try {
			player.start();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
		try {
			Thread.sleep(Duration);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
    }
    
    public void Close() {
    	if (player != null) {
    		player.close();
       	 	player = null;
    	}
    }
    
}
