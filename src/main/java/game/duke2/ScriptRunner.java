package game.duke2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;

/**
 * Reads a mission script of '|'-separated commands and runs it step by step, keeping spawn
 * settings, lock texts, message triggers and the lock countdown.
 */
final class ScriptRunner {

	//setup
	public byte mission = 0; //current mission
	public byte currentLevel = 0;
	public byte[] monsterTypes = new byte[2];
	byte monsterCount = 0;

	//script
	private String[] lines = null;
	private Message[] triggers = null;
	private int lineIndex = 0;
	private int lineCount = 0;

	//timer
	private long lastCheck = 0;

	//settings
	boolean returning = false;
	short spawnOdds = 0;
	byte killAll = 0;
	short spawnX = 0;
	short spawnY = 0;
	short spawnDist = 250;

	//cache
	private String[] lockText = new String[2];
	private String[] keyText = new String[2];
	private String[] switchText = new String[2];

	//timer
	private long timerEnd;
	private long timerDuration;
	private int timerState;

	//
	//SETUP
	//

	//set lock key text
	private void setKeyText(String str, int type) {
		keyText[type] = str;
	}

	//set lock text
	private void setLockText(String str, int type) {
		lockText[type] = str;
	}

	//set lock switch text
	private void setSwitchText(String str, int type) {
		switchText[type] = str;
	}

	//lock key text
	public final String getKeyText(int type) {
		return keyText[type];
	}

	//lock text
	public final String getLockText(int type) {
		return lockText[type];
	}

	//lock switch text
	public final String getSwitchText(int type) {
		return switchText[type];
	}

	//clear pending messages and locks
	private void clearTexts() {
		//message triggers
		if (triggers != null) {
			// At most four triggers can exist; the array is created lazily in addTrigger.
			for (int i = 0; i < 4; i++) {
				if (triggers[i] != null) {
					triggers[i].reset();
				}
			}
		}

		//cached texts
		keyText[0] = null;
		keyText[1] = null;
		lockText[0] = null;
		lockText[1] = null;
		switchText[0] = null;
		switchText[1] = null;
	}

	//add message trigger
	private void addTrigger(byte type, int health, String text) {
		//check if trigger array exists
		if (triggers == null) {
			triggers = new Message[4];
		}

		//find empty trigger slot
		for (int i = 0; i < 4; i++) {
			//check if array element exists
			if (triggers[i] == null) {
				triggers[i] = new Message();
			}

			//check if empty
			if (!triggers[i].pending) {
				//set attributes
				triggers[i].type = type;
				triggers[i].count = health; //health count to trigger
				triggers[i].text = text; //text to show
				triggers[i].pending = true; //waiting
				break;
			}
		}
	}

	//remove special controls
	private void reset() {
		//clear cached texts and triggers
		clearTexts();

		//reset all
		monsterCount = 8;
		spawnOdds = 255;
		killAll = 0;
		spawnX = 0;
		spawnY = 0;

		//reset the two monster types of a wave
		if (monsterTypes != null) {
			for (int i = 0; i < 2; i++) {
				// 127 is the largest byte value and is used here as "no type".
				monsterTypes[i] = 127; //no type
			}
		}
	}

	//
	//SCRIPT PROCESSING
	//

	//process script from cached lines
	final boolean processLines() {
		GameState.loaded = false;
		//process each line
		while (lineIndex < lineCount && lines[lineIndex] != null && lines[lineIndex] != "") {
			//parse command line
			switch (executeCommand()) {
			case 1: //error
				return false;
			case 2: //success
				return true;
			}
		}

		//done reading script
		GameState.getGameCanvas().scriptDone = true;
		return true;
	}

	//start level
	final boolean startLevel(byte level) {
		GameState.loaded = false;
		returning = false;
		GameState.player.reset();

		//check if saving is supported
		if (!SaveStore.isSupported()) {
			//check if networked communication
			return ScriptRunner.isNetworked();
		}

		//load script file
		if (!loadScript(level)) {
			return false;
		}

		//move to next line
		return processLines();
	}

	//create level
	private boolean enterLevel(byte level, boolean cutscene) {
		// The old level is released and gc requested before the new one loads, so that both are
		// never held in memory at the same time.
		GameState.getGameCanvas().loading = true;

		//clear old level
		currentLevel = level;
		if (GameState.level != null) {
			if (GameState.cutscene != null) {
				GameState.cutscene.setScene((Level) null);
			}
			GameState.level.unload();
			GameState.level = null;
			System.gc();
		}

		//reset items and effects
		GameState.spriteManager.reset();

		if (GameState.getGameCanvas() != null) {
			//start loading new level
			GameState.getGameCanvas().loadLevel(level, cutscene);
		} else {
			return false;
		}
		return true;
	}

	//run current command
	private int executeCommand() {
		//load next command
		String[] command = splitNextLine();

		//process setting
		if (command[0].compareTo("load") == 0) {
			//set up screen for game
			GameState.getGameCanvas().setMode((byte) 0);

			//reset and erase all sprites
			reset();
			clearTexts();

			//start pending level
			int level = Integer.parseInt(command[1]);

			//don't wait on activate during cutscenes
			returning = false;

			//create pending level
			if (!enterLevel((byte) level, false)) {
				//display level unsupported error message
				GameState.getGameCanvas().showLoadError();
				return 1;
			}

			return 2;
		} else if (command[0].compareTo("kill_level") == 0) {
			//del old level
			GameState.level = null;
			System.gc();

		} else if (command[0].compareTo("set_title") == 0) {
			if (GameState.cutscene != null) {
				GameState.cutscene.setText(command[1]);
			}

		} else if (command[0].compareTo("set_minz") == 0) {
			short minZ = Short.parseShort(command[1]);
			GameState.level.startY = minZ;

		} else if (command[0].compareTo("cutscene_load") == 0) {
			//reset and erase all sprites
			reset();
			clearTexts();

			//create cutscene if none exists
			if (GameState.cutscene == null) {
				GameState.cutscene = new Cutscene();
			}

			//create pending level
			if (!enterLevel(Byte.parseByte(command[1]), true)) {
				return 1;
			}

			return 2;

		} else if (command[0].compareTo("setup_screen") == 0) {

			//clear screen sprites
			if (GameState.spriteManager != null) {
				GameState.spriteManager.removeItemsOfType((byte) 7);
			}

			//set up screen for cutscene
			if (command[1].compareTo("cutscene") == 0) {
				//create host for cutscene if none exists
				if (GameState.cutscene == null) {
					GameState.cutscene = new Cutscene();
				}

				//activate cutscene screen
				GameState.getGameCanvas().setMode((byte) 8);

				//reset scene
				if (GameState.level != null) {
					GameState.cutscene.setScene(GameState.level);
				}

			} else if (command[1].compareTo("return") == 0) {
				//prepare for activate
				GameState.getGameCanvas().setMode((byte) 0);
				clearTexts();

				//reactive level
				returning = true;
			}

		} else if (command[0].compareTo("load_script") == 0) {
			//played mission is complete
			if (mission > GameState.difficulty) {
				GameState.difficulty = mission;

				//save progress
				GameState.saveStore.saveAll();
			}

			//set mission number
			mission = Byte.parseByte(command[1]);

			//check if saving is supported
			if (!SaveStore.isSupported()) {
				//switch level
				GameState.getGameCanvas().switchLevel(mission, false);
				return 2;
			}

			//load script file
			if (!loadScript(mission)) {
				return 2;
			}

			GameState.loaded = true;
			return 2;

		} else if (command[0].compareTo("del_monsters") == 0) {
			//remove all enemies from level
			GameState.enemyManager.releaseResources();

		} else if (command[0].compareTo("ignorekeys") == 0) {
			//delay key input
			GameState.cutscene.blockFor(700);

		} else if (command[0].compareTo("set_enemies") == 0) {

			//enter level
			GameState.enemyManager.init();

		} else if (command[0].compareTo("activate") == 0) {

			//reset level
			if (!returning) {
				switch (GameState.getStateCode()) {
				case 0:
					Sound.stopCurrent();
				}
				//create scene based on script settings
				if (GameState.level != null) {
					//refresh player
					GameState.player.respawn();
					GameState.player.setPosition(GameState.level.spawnX, GameState.level.spawnY);

					//initialize enemies
					if (!GameState.enemyManager.init()) {
						return 1;
					}
				}
			}

			//activate game
			returning = false;
			//set level time
			GameState.startTimer();
			GameState.player.loadSprites();

			//setup commands
			GameState.setupCommands(GameState.getStateCode(), GameState.getCanvas(), (CommandListener) GameState.getCanvas());
			return 2;

		} else if (command[0].compareTo("activate_noreset") == 0) {

			//activate game
			returning = false;

			//set level time
			GameState.startTimer();

			//setup commands
			GameState.setupCommands(GameState.getStateCode(), GameState.getCanvas(), (CommandListener) GameState.getCanvas());
			return 2;

		} else if (command[0].compareTo("monsters") == 0) {
			monsterCount = Byte.parseByte(command[1]);
			GameState.enemyManager.startWave(monsterCount);

		} else if (command[0].compareTo("monster") == 0) {
			int index = Integer.parseInt(command[1]);
			monsterTypes[index] = Byte.parseByte(command[2]);

		} else if (command[0].compareTo("move") == 0) {
			short group = Short.parseShort(command[1]);
			short x = Short.parseShort(command[2]);
			short y = Short.parseShort(command[3]);
			GameState.level.setAnimPosition(group, x, y);

		} else if (command[0].compareTo("slide") == 0) {
			//set scene animation motion
			short group = Short.parseShort(command[1]);
			short targetX = Short.parseShort(command[2]);
			short targetY = Short.parseShort(command[3]);
			short velX = Short.parseShort(command[4]);
			short velY = Short.parseShort(command[5]);
			GameState.level.setAnimMotion(group, targetX, targetY, velX, velY);

		} else if (command[0].compareTo("set_cam") == 0) {
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			short panX = Short.parseShort(command[3]);
			short panY = Short.parseShort(command[4]);
			short panLimit = -1;
			// The sixth argument is optional; -1 is passed when it is missing.
			if (command.length == 6) {
				panLimit = Short.parseShort(command[5]);
			}

			//place camera based on scene type
			if (GameState.getStateCode() == 8) {
				//set camera position and panning
				GameState.cutscene.setView(x, y, panX, panY, panLimit);
			} else {
				//initialize players position in the level
				GameState.level.setSpawn(x, y);
			}

		} else if (command[0].compareTo("set_bg_color") == 0) {
			int r = Integer.parseInt(command[1]);
			int g = Integer.parseInt(command[2]);
			int b = Integer.parseInt(command[3]);
			int col = GameState.packRgb(r, g, b);
			//set level background color
			GameState.level.setBackground(col);

		} else if (command[0].compareTo("set_keytext") == 0) {
			setKeyText(command[1], 0);

		} else if (command[0].compareTo("add_lock") == 0) {
			//place lock
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			setLockText(command[3], 0);
			setKeyText(command[4], 0);
			setSwitchText(command[5], 0);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) 17, x, y, null);

		} else if (command[0].compareTo("add_switch") == 0) {
			//place switch
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			short powerId = Short.parseShort(command[3]);
			short action = Short.parseShort(command[4]);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) 16, x, y, null);

			//set power switch
			GameState.level.setPowerSprite(powerId, action);

		} else if (command[0].compareTo("add_locked_switch") == 0) {
			//place locked switch
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			setLockText(command[3], 0);
			setKeyText(command[4], 0);
			setSwitchText(command[5], 0);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) 19, x, y, null);

		} else if (command[0].compareTo("add_timed_lock") == 0) {
			//place timed lock
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			setLockText(command[3], 1);
			setKeyText(command[4], 1);
			setSwitchText(command[5], 1);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) 20, x, y, null);

		} else if (command[0].compareTo("start_lock_timer") == 0) {
			int seconds = Integer.parseInt(command[1]); //seconds
			// int arithmetic: seconds above about 2147483 overflow before the value is widened to
			// long.
			long milis = seconds * 1000;
			startTimer(milis);

		} else if (command[0].compareTo("add_item") == 0) {
			//place item of given type
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			byte type = Byte.parseByte(command[3]);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, type, x, y, null);

		} else if (command[0].compareTo("set_exit") == 0) {
			//set exit position
			short x = Short.parseShort(command[1]);
			short y = Short.parseShort(command[2]);
			GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) 18, x, y, null);

		} else if (command[0].compareTo("set_message") == 0) {
			GameState.getGameCanvas().showMessage(command[1], Integer.parseInt(command[2]));

		} else if (command[0].compareTo("cutscene_move") == 0) {
			//move character
			short index = Short.parseShort(command[1]);
			short x = Short.parseShort(command[2]);
			short y = Short.parseShort(command[3]);
			GameState.cutscene.addItem(index, x, y);

		} else if (command[0].compareTo("force_spawn_xy") == 0) {
			spawnX = Short.parseShort(command[1]);
			spawnY = Short.parseShort(command[2]);

		} else if (command[0].compareTo("reset_enemies") == 0) {
			//clear enemies and spawn new set based on script rules
			if (!GameState.enemyManager.init()) {
				return 1;
			}

		} else if (command[0].compareTo("set_spawn_dist") == 0) {
			spawnDist = Short.parseShort(command[1]);
			GameState.enemyManager.setRange(spawnDist);
		} else if (command[0].compareTo("set_spawn_dir_odds") == 0) {
			//value is parsed but not used
			Short.parseShort(command[1]);

		} else if (command[0].compareTo("set_text") == 0) {
			//optional text argument
			int y = 0;
			if (command.length == 3) {
				y = Integer.parseInt(command[2]);
			}
			//display
			if (GameState.cutscene == null) {
				GameState.cutscene = new Cutscene();
			}
			GameState.cutscene.showText(command[1], y); 

		} else if (command[0].compareTo("set_kill_all") == 0) {
			killAll = Byte.parseByte(command[1]);

		} else if (command[0].compareTo("set_spawn_odds") == 0) {
			//get odds
			spawnOdds = Short.parseShort(command[1]);

		} else if (command[0].compareTo("set_player_xy") == 0) {
			//set players position in the level
			short px = Short.parseShort(command[1]);
			short py = Short.parseShort(command[2]);
			GameState.level.setSpawn(px, py);
			GameState.player.setPosition(px, py);

		} else if (command[0].compareTo("set_type") == 0) {
			//create cutscene if none exists
			if (GameState.cutscene == null) {
				GameState.cutscene = new Cutscene();
			}
			byte type = Byte.parseByte(command[1]);
			GameState.cutscene.setMode(type);

		} else if (command[0].compareTo("trigger") == 0) {
			//set health level for display 
			int health = Integer.parseInt(command[2]);

			//say message trigger
			if (command[1].compareTo("say") == 0) {
				addTrigger((byte) 0, health, command[3]);

				//message display trigger
			} else if (command[1].compareTo("message") == 0) {
				addTrigger((byte) 1, health, command[3]);

				//kill all message trigger
			} else if (command[1].compareTo("killalltext") == 0) {
				addTrigger((byte) 5, health, command[3]);

				//monsters trigger
			} else if (command[1].compareTo("monsters") == 0) {
				addTrigger((byte) 3, health, command[3]);

				//sound trigger
			} else if (command[1].compareTo("sound") == 0) {
				addTrigger((byte) 2, health, command[3]);

				//continue trigger
			} else if (command[1].compareTo("continue") == 0) {
				addTrigger((byte) 4, health, "");
			}

		} else if (command[0].compareTo("set_minz_death") == 0) {
			//set the death variant of a fall
			int variant = Integer.parseInt(command[1]);
			GameState.player.setVariant(variant);

		} else if (command[0].compareTo("set_midi") == 0) {
			//set midi channel
			int channel = Integer.parseInt(command[1]);
			//switch music
			int count = 0;
			// Channel 0 is played with a count of -1; every other channel is played with a count
			// of 0.
			if (channel == 0) {
				count = -1;
			}
			Sound.playLoop(channel, count);
		} else if (command[0].compareTo("play_sound") == 0) {
			//sound index
			int index = Integer.parseInt(command[1]);
			//special case for random sound
			if (index == -1) {
				// -1 picks a random sound from 24 to 30, assuming randomInt(7) returns 0..6.
				index = GameState.randomInt(7) + 24;
			}
			Sound.playSfx(index, 25);

		} else if (command[0].compareTo("set_pic") == 0) {
			//create cutscene if none exists
			if (GameState.cutscene == null) {
				GameState.cutscene = new Cutscene();
			}
			int index = Integer.parseInt(command[1]);
			GameState.cutscene.loadPortrait(index);
		} else {
			GameState.showError("Unknown command in script!: " + command[0]);
			return 1;
		}
		return 0;
	}

	//extract script commands
	private String[] splitNextLine() {
		//clear previous cache
		if (lineIndex > 0) {
			lines[lineIndex - 1] = null;
		}

		//count segments
		int i = 0;
		int start, end;
		start = 0;
		end = lines[lineIndex].indexOf("|", start);
		// The first pass counts the bars so the array can be sized exactly; n bars give n+1
		// fields, and a line with no bar gives one field.
		while (end >= 0) {
			i++;
			start = end + 1;
			end = lines[lineIndex].indexOf("|", start);
		}

		//create string array
		String[] sections = new String[i + 1];

		//search for bars
		i = 0;
		start = 0;
		end = lines[lineIndex].indexOf("|", start);

		while (end >= 0) {
			//store bar section
			sections[i] = new String(lines[lineIndex].substring(start, end));
			start = end + 1;
			i++;
			end = lines[lineIndex].indexOf("|", start);
		}

		//store last section
		end = lines[lineIndex].length();
		sections[i] = new String(lines[lineIndex].substring(start, end));

		//move to next line
		lineIndex++;

		return sections;
	}

	//
	//MESSAGE TRIGGERS
	//

	//fire message trigger
	private boolean fireTrigger(int index) {
		//process message in proper way
		switch (triggers[index].type) {
		case 0: //say message
			//display
			GameState.getGameCanvas().showMessage(triggers[index].text, 0);
			break;

		case 1: //message display
			//display
			GameState.getGameCanvas().showMessage(triggers[index].text, 0);
			break;

		case 2: //sound
			//play sound
			Sound.playSfx(Integer.parseInt(triggers[index].text),
					25);
			break;

		case 3: //monsters
			GameState.enemyManager.startWave(Byte.parseByte(triggers[index].text));
			break;

		case 5: //kill all message
			GameState.getGameCanvas().showMessage(triggers[index].text, triggers[index].count);
			break;

		// A continue trigger clears its slot before it resumes the script, so processLines can add
		// new triggers into that same slot.
		case 4: //continue
			//reset trigger and return
			triggers[index].pending = false;
			returning = true;
			processLines();
			return true;
		}

		//reset trigger
		triggers[index].pending = false;
		return true;
	}

	//
	//LOAD SCRIPT
	//
	public final boolean loadScript(byte mission) {
		timerEnd = 0;
		lastCheck = 0;
		timerState = 0;
		timerDuration = 0;
		spawnDist = 250;

		//set mission
		this.mission = mission;
		GameState.getGameCanvas().missionIndex = this.mission - 1; //indexing from 0

		//set scene creation file
		final String src = "/text/mission_" + mission + ".text";

		//read script from file
		Class theclass;
		InputStream is = null;
		DataInputStream datainputstream;

		//read script into memory buffer
		byte[] buffer = null;
		buffer = SaveStore.loadResource(src);
		if (buffer == null) {
			try {
				//read script from file
				theclass = (new Object()).getClass();
				is = theclass.getResourceAsStream(src);
				datainputstream = new DataInputStream(is);

				//read entire file into buffer
				buffer = new byte[32768];

				//read file data
				datainputstream.readFully(buffer);
			} catch (EOFException eofexception) {
				//done reading script 
				System.err.println(eofexception.getMessage());
			} catch (IOException ioexception) {
				//failed to read script
				System.err.println(ioexception.getMessage());
				return false;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		}

		//setup script line buffers
		int i = 0;
		byte b;

		//create lines array, a line for each new line and one for the last
		int count = 1;
		for (int x = 0; x < buffer.length; x++) {
			if (buffer[x] == '\n') {
				count++;
			}
		}
		lines = new String[count];
		lines[0] = "";

		//read command
		boolean ignore = false; //comment flag
		for (int x = 0; x < buffer.length; x++) {
			//read next character
			b = buffer[x];
			switch (b) {
			case '\r':
				//do nothing
				break;

			case '\n':
				//new line - save old and start new if not ignored
				ignore = false; //reset ignore flag

				//check if this is the last character
				if (x + 1 >= buffer.length) {
					//move to next line if command isn't comment
					if (lines[i].charAt(0) != '#') {
						i++;
					}

					//clean buffer for next line
					lines[i] = "";
					x = buffer.length;
					break;
				}

				//check if next character is '#' (comment mark) or an empty line
				char nextchar = (char) buffer[x + 1];
				if (nextchar == '#' || nextchar == '\r' || nextchar == '\n') {
					ignore = true; //start ignoring next line
				}

				if (!ignore) {
					//move to next line if current command isn't comment
					if (lines[i].charAt(0) != '#') {
						i++;
					}

					//clear buffer before processing next line
					lines[i] = "";
				}
				break;

			// A zero byte marks the end of the data, which also stops at the zero padding left
			// after a short read.
			case 0: //end file
				x = buffer.length;
				break;

			default:
				//add character to current line if not ignored
				if (!ignore) {
					lines[i] += new Character((char) b);
				}
				break;
			}
		}

		//store line count
		lineCount = i + 1;
		lineIndex = 0;

		return true;
	}

	//
	//MESSAGE CHECK
	//

	//check if any message trigger has been fired
	private boolean checkTriggers() {
		boolean store = true;
		//check if there is any pending trigger
		if (triggers != null) {
			for (int i = 0; i < 4; i++) {
				if (triggers[i] != null && triggers[i].pending) {
					// Type 5 fires when no enemies remain; every other type fires when health
					// reaches its count.
					if (triggers[i].type == 5) {
						//probe kill_all trigger
						if (GameState.enemyManager.remainingCount() <= 0) {
							if (!(store = fireTrigger(i))) {
								return false;
							}
						}
					} else {
						//probe player health trigger
						if (GameState.player.health >= triggers[i].count) {
							if (!(store = fireTrigger(i))) {
								return false;
							}
						}
					}
				}
			}
		}
		return store;
	}

	//
	//POLL MESSAGE TRIGGERS
	//

	//check if there is any pending trigger
	final void pollTriggers() {
		//only probe checker every 0.3 second
		if (lastCheck < GameState.getElapsedTime()) {
			lastCheck = GameState.getElapsedTime() + 300; //0.3 second
			//check only during gameplay
			if (GameState.getStateCode() == 0) {

				//show messages for certain health conditions
				checkTriggers();
			}

		}
	}

	//
	//NETWORK - info
	//

	//check if this is network game
	private static boolean isNetworked() {
		return false;
	}

	//
	//START TIMER
	//
	private void startTimer(long milis) {
		//set time
		if (timerEnd == 0) {
			timerDuration = milis / 1000;
			timerEnd = milis + GameState.getElapsedTime();
			timerState = 1; //countdown
		}
	}

	//
	//GET TIMER STATE & INFO
	//

	//get state of timer
	final int getTimerState() {
		//return finished state if already completed
		if (timerState == 3) {
			return timerState;
		}

		//check for current state
		timerState = 0; //off
		if (timerEnd > 0) {
			//return countdown state by default
			timerState = 1;
			//check if timer expired
			if (timerEnd < GameState.getElapsedTime()) {
				timerState = 2; //expired
			}
		}
		return timerState;
	}

	//get seconds left
	final int getTimerSeconds() {
		if (timerEnd > 0) {
			int seconds = (int) (timerEnd - GameState.getElapsedTime());
			// The check is made in milliseconds before dividing, so time left of under one second
			// reports 0.
			if(seconds < 0){
				return 0; 
			}
			return seconds / 1000;
		}
		return 0;
	}

	//get timer duration
	final int getTimerDuration() {
		return (int) timerDuration;
	}

	//finish timer
	public final void finishTimer() {
		timerState = 3;
	}
}
