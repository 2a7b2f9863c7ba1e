/*
 * Reads the MIDI music and AMR effect clips from /sound into byte arrays, then builds one Player
 * per clip. Track and effect ids are indexes into soundSlots, which maps each id to a position in
 * the music or effect arrays. At most one clip plays at a time: currentMode, currentSlot and
 * currentLoops record what is playing, so stopCurrent can stop and deallocate it before anything
 * else starts. loadSounds must run before any play call, and release drops all players and data.
 */
package game.duke2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Class sound
public final class Sound
{
	/**
	 * Values for currentMode, telling stopCurrent which player array currentSlot refers to.
	 */
	public static byte MODE_NONE	= 0;
	public static byte MODE_MUSIC	 = 1;
	public static byte MODE_SFX	 = 2;
	
	public static byte TRACK_INTRO = 0;
	public static byte TRACK_BRIEFING = 1;
	
	/**
	 * Effect ids are soundSlots indexes, not sfxFiles indexes; loadSounds maps each id to its file
	 * position.
	 */
	public static byte SFX_PFIRE = 13;
	public static byte SFX_PFIRE3= 14;
	public static byte SFX_PFIRE4= 15;
	public static byte SFX_ITEM = 16;
	public static byte SFX_PIG_DIE = 20;
	public static byte SFX_DUKE_DIE = 22;
	public static byte SFX_HAIL = 24;
	public static byte SFX_LETGOD = 25;
	public static byte SFX_SUKIT = 26;
	public static byte SFX_WAITIN = 27;
	public static byte SFX_FLAME = 40;
	
       /**
        * These counts must match the lengths of musicFiles and sfxFiles, since the load loops
        * index those arrays directly.
        */
       public static byte MUSIC_COUNT			= 2;
       public static byte SFX_COUNT			= 11;
	
       /**
        * 41 entries cover ids 0 to 40; unmapped ids are set to -1 by loadSounds.
        */
       private static byte[] soundSlots		= new byte[41];
	
	
       private static String[] musicFiles  	= { "intro.mid", "briefing.mid"};
	
	
       private static String[] sfxFiles		= { "pfire.amr", "pfire3.amr", "pfire4.amr","item.amr","pig_dy.amr","ddie1.amr", "flame_thrower.amr", "hail01.amr","waitin03.amr", "letgod01.amr", "sukit01.amr"};
	
	
       private static Player[] musicPlayers	= null;
       private static Player[] sfxPlayers		= null;
	
	
       private static byte[][] musicData		= new byte[MUSIC_COUNT][];
       private static byte[][] sfxData			= new byte[SFX_COUNT][];
	
       static int currentMode				= MODE_NONE;
       static int currentSlot				= -1;
       /**
        * Loop count last passed to playLoop; restartLoop only acts when this is -1.
        */
       static int currentLoops				= 0;
       /**
        * Start time of the last effect, used for the 700 ms repeat guard.
        */
       private static long lastSfxTime			= 0;

	public static boolean loadSounds(){
		boolean ok = true;
		
		for(int i = 0; i < soundSlots.length; i++) {
			soundSlots[i] = -1;
		}
		
		soundSlots[TRACK_INTRO] = 0;
		soundSlots[TRACK_BRIEFING] = 1;
		soundSlots[SFX_PFIRE] = 0;
		soundSlots[SFX_PFIRE3] = 1;
		soundSlots[SFX_PFIRE4] = 2; 
		soundSlots[SFX_ITEM] = 3; 
		soundSlots[SFX_PIG_DIE] = 4; 
		soundSlots[SFX_DUKE_DIE] = 5;
		// The flame maps to position 6, which is flame_thrower.amr in sfxFiles; every mapping here
		// follows the file order.
		soundSlots[SFX_FLAME] = 6;
		soundSlots[SFX_HAIL] = 7;
		soundSlots[SFX_WAITIN] = 8;
		soundSlots[SFX_LETGOD] = 9;
		soundSlots[SFX_SUKIT] = 10;
		
		
	
		musicPlayers = new Player[MUSIC_COUNT];
		for(int i = 0; i < MUSIC_COUNT; i++) {
			// A failure on one clip sets the result to false, but loading goes on with the
			// remaining clips.
			try {
				musicData[i] = readResource("/sound/" + musicFiles[i] );
				createPlayer(i, MODE_MUSIC);
			} catch(Exception e) {
				ok = false;
			}
		}
		

		sfxPlayers = new Player[SFX_COUNT];
		for(int i = 0; i < SFX_COUNT; i++) {
			try {
				sfxData[i] = readResource("/sound/" + sfxFiles[i]);
				createPlayer(i, MODE_SFX);
			} catch(Exception e) {
				ok = false;
			}
		}
		return ok;
	}
	
	/**
	 * Creation errors are swallowed and the slot stays null; the play methods skip null players.
	 */
	private static void createPlayer(int index, byte type) {
		ByteArrayInputStream bais = null;
		try {
			if(type == MODE_MUSIC) {
				bais = new ByteArrayInputStream(musicData[index]);
				musicPlayers[index] = Manager.createPlayer(bais, "audio/midi");
			} else if(type == MODE_SFX) {
				bais = new ByteArrayInputStream(sfxData[index]);
				sfxPlayers[index] = Manager.createPlayer(bais, "audio/amr");
			}
		} catch(Exception e) {
		} finally {
			try {
				bais.close();
			} catch(IOException ioe) {}
		}
	}
	
	private static byte[] readResource(String resFile) {
		InputStream is = null;
		byte[] data = null;
		// Returns null if the resource is absent or a read fails.
		if((is = Thread.currentThread().getClass().getResourceAsStream(resFile)) != null) {
			try {
				int len = 0;
				byte[] buf = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The stream is copied in 1 KB chunks until read reports no more bytes.
				while((len = is.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
				data = baos.toByteArray();
				baos.close();
			} catch(IOException ioe) {
			} finally {
				try {
					is.close();
				} catch(IOException ioe) {}
			}
		}
		return data;
	}
	
	
	public static void release() {


		if(musicPlayers != null) {
			for(int i = 0; i < MUSIC_COUNT; i++) {
				if(musicPlayers[i] != null) {
					try {
						musicPlayers[i].stop();
						musicPlayers[i].deallocate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				musicPlayers[i] = null;
			}
			musicPlayers = null;
		}


		if(musicData != null) {
			for(int i = 0; i < MUSIC_COUNT; i++) {
				musicData[i] = null;
			}
			musicData = null;
		}
	




		if(sfxPlayers != null) {
			for(int i = 0; i < SFX_COUNT; i++) {
				if(sfxPlayers[i] != null) {
					try {
						sfxPlayers[i].stop();
						sfxPlayers[i].deallocate();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				sfxPlayers[i] = null;
			}
			sfxPlayers = null;
		}


		if(sfxData != null) {
			for(int i = 0; i < SFX_COUNT; i++) {
				sfxData[i] = null;
			}
			sfxData = null;
		}
	}
	
	public static void playLoop(int track, int times) {
		// Nothing plays while music is off or the track's player was never built.
		if(GameState.musicOn && musicPlayers[soundSlots[track]] != null) {
			try {
				// The same track that is already playing is left alone rather than restarted.
				if(currentMode == MODE_MUSIC && track == currentSlot && musicPlayers[soundSlots[currentSlot]].getState() == Player.STARTED) {
					return;
				} else {
					stopCurrent();
					musicPlayers[soundSlots[track]].prefetch();
					// In MMAPI a loop count of -1 repeats the track until it is stopped.
					musicPlayers[soundSlots[track]].setLoopCount(times);
					musicPlayers[soundSlots[track]].start();
					
					currentMode = MODE_MUSIC;
					currentSlot = track;
					currentLoops = times;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				// On failure the music players are rebuilt from the clip data in memory and the
				// state is cleared.
				reload(true);
				currentMode = MODE_NONE;
				currentSlot = -1;
				currentLoops = 0;
			}
		}
	}
	
	public static void playSfx(int track, int times) {
		if(GameState.sfxOn && sfxPlayers[soundSlots[track]] != null) {
			try {
				long now = System.currentTimeMillis();
				// The same effect requested again within 700 ms of its last start is ignored: a
				// repeat 500 ms later is dropped, one 800 ms later plays.
				if(track == currentSlot && lastSfxTime + 700 > now){
					return;
				} else {
					if(currentMode == MODE_SFX && currentSlot == track) {
						// The current effect is restarted only once its player has stopped.
						if(sfxPlayers[soundSlots[track]].getState() != Player.STARTED) {
							lastSfxTime = now;
							try {
								sfxPlayers[soundSlots[track]].start();
								} catch(MediaException me) {
									try {
										sfxPlayers[soundSlots[track]].stop();
									} catch(MediaException me2) {
										stopCurrent();
									}
								}
						}
					} else {
						// A different effect stops whatever is playing, music included, before it
						// starts.
						stopCurrent();
						try {
							lastSfxTime = now;					
							currentMode = MODE_SFX;
							currentSlot = track;
							currentLoops = 1;
							sfxPlayers[soundSlots[track]].prefetch();
							sfxPlayers[soundSlots[track]].start();
						} catch(Exception e) {}
					}
				}
			} catch(Exception e) {
				stopCurrent();
				currentMode = MODE_NONE;
				currentSlot = -1;
				currentLoops = 0;
			}
		}
	}
	
	public static void vibrate(int duration) {
		if(GameState.sfxOn && GameState.display != null) {
			try {
				GameState.display.vibrate(duration);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * The state is cleared even when stopping throws.
	 */
	public static void stopCurrent() {
		try {
			if(currentSlot != -1) {
				if(currentMode == MODE_MUSIC) {
					musicPlayers[soundSlots[currentSlot]].stop();
					musicPlayers[soundSlots[currentSlot]].deallocate();
				} else if(currentMode == MODE_SFX) {
					sfxPlayers[soundSlots[currentSlot]].stop();
					sfxPlayers[soundSlots[currentSlot]].deallocate();
				}
				currentMode = MODE_NONE;
				currentSlot = -1;
				currentLoops = 0;
			}
		} catch(Exception se) {}
		currentMode = MODE_NONE;
		currentSlot = -1;
		currentLoops = 0;
	}
	
	public static void restartLoop() {
		if(GameState.musicOn && currentMode == MODE_MUSIC && currentSlot >= 0) {
			// Only endlessly looping music is resumed; playLoop returns at once if the track is
			// still running.
			if(currentLoops == -1) {
				playLoop(currentSlot, currentLoops);
			}
		}
	}
	
	/**
	 * With fromRam true the existing music players are stopped and deallocated first; with false
	 * their references are simply dropped.
	 */
	private static void reload(boolean fromRam) {
		if(fromRam) {

			if(musicPlayers != null) {
				for(int i = 0; i < MUSIC_COUNT; i++) {
					try {
						musicPlayers[i].stop();
						musicPlayers[i].deallocate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					musicPlayers[i] = null;
				}
				musicPlayers = null;
			}
		} else {
			musicPlayers = null;
		}

		// New players are built from musicData already in memory; nothing is read again from
		// resources.
		musicPlayers = new Player[MUSIC_COUNT];
		for(int i = 0; i < MUSIC_COUNT; i++) {
			try {
				createPlayer(i, MODE_MUSIC);
			} catch (Exception ex) {
				ex.printStackTrace();
				if(GameState.getGameCanvas() != null) {
					GameState.errorMessage = ex.getMessage();
					GameState.getGameCanvas().setMode(24);
				}
			}
		}

	}
}
