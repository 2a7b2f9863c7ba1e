package game.duke2;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. Its mode is also the state code: 0 play, 2 main menu, 8 cutscene, 9 paused,
 * 24 error. A frame every 50 ms steps the current mode and repaints.
 */
final class GameScreen extends Canvas implements CommandListener
{

	/**
	 * Both flags are checked after every step and either one sends the game back to the menu.
	 */
	boolean gameOverConfirmed = false;
	boolean loading = false;
	boolean scriptDone = false;
	int missionIndex = 0;

	/**
	 * The canvas starts in the main menu, which init builds.
	 */
	private int mode = 2;
	/**
	 * The mode before the pause, which the select command restores.
	 */
	private int pausedMode = 0;
	private boolean paused = false;
	private Thread frames = null;
	private FontRenderer mainMenu = null;
	private String[] messageLines = null;
	private long messageEnd = 0L;

	public GameScreen()
	{
		this.setCommandListener(this);
	}

	/**
	 * Creates the subsystems the statics hold, loads the item images, builds the main menu and
	 * starts the frames.
	 */
	public final void init()
	{
		GameState.player = new Player();
		GameState.enemyManager = new EnemyManager();
		GameState.spriteManager = new SpriteManager();
		GameState.scriptRunner = new ScriptRunner();
		GameState.renderQueue = new RenderQueue();
		GameState.spriteManager.loadImages();

		this.mainMenu = new FontRenderer(0, 0, GameState.screenWidth, GameState.screenHeight, this);
		this.mainMenu.centerImage = FontRenderer.splashImage;
		this.mainMenu.setArrowImage(FontRenderer.titleImage, 0);
		this.mainMenu.setAlignment(1);
		this.mainMenu.setBounds(0, GameState.centerY - 30, GameState.screenWidth, GameState.centerY + 30);
		this.buildMenu();
		this.mainMenu.show();

		this.startFrames();
	}

	/**
	 * Runs a frame every 50 ms on a thread of its own until unload. A Timer of the host can miss
	 * the wake-up of a task scheduled just after the Timer is made, and then never runs.
	 */
	private void startFrames()
	{
		this.frames = new Thread()
		{
			public final void run()
			{
				// The loop ends once frames no longer points at this thread, after unload or a new
				// startFrames, so at most one loop keeps stepping.
				while (frames == this)
				{
					GameState.updateFrameTime();
					// Keys, commands and paint take the same lock, so a step never runs halfway
					// through one. The repaint is served outside it, on the host's event thread.
					synchronized (GameScreen.this)
					{
						if (!paused)
						{
							step();
						}
					}
					repaint();
					serviceRepaints();
					try
					{
						Thread.sleep(50L);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the frames for good, as a stop does.
						return;
					}
				}
			}
		};
		this.frames.start();
	}

	/**
	 * The labels hold fixed text, so the menu is rebuilt with the current settings after each
	 * change, keeping the selection.
	 */
	private void buildMenu()
	{
		int selected = this.mainMenu.getSelectedIndex();
		this.mainMenu.setItems(new Label[] {
			new Label("New game", 0),
			new Label("Music: " + (GameState.musicOn ? "On" : "Off"), 1),
			new Label("Sound: " + (GameState.sfxOn ? "On" : "Off"), 2),
			new Label("Speed: " + GameState.gameSpeed, 3),
			new Label("Exit", 4)});
		this.mainMenu.setSelected(selected);
	}

	/**
	 * One frame of play or of a cutscene, after which the script goes on if a step has set
	 * GameState.loaded.
	 */
	private void step()
	{
		if (this.mode == 0)
		{
			// The queue is emptied before this frame's updates run.
			GameState.renderQueue.clear();
			GameState.player.update();
			GameState.enemyManager.update();
			GameState.spriteManager.update();
			GameState.scriptRunner.pollTriggers();
		}
		else if (this.mode == 8)
		{
			GameState.cutscene.update();
		}
		else
		{
			// Menu, pause and error modes take no step, and the script is not run on from here.
			return;
		}

		this.goOn();

		// This check follows goOn, so a script that ends during goOn returns to the menu in the
		// same frame.
		if (this.scriptDone || this.gameOverConfirmed)
		{
			this.backToMenu();
		}
	}

	/**
	 * Runs the script on while a step has set GameState.loaded, so that a loaded level is
	 * activated before it is painted.
	 */
	private void goOn()
	{
		// This stops at the error mode 24 even if loaded is still set, so a failed level does not
		// keep the script running.
		while (GameState.loaded && this.mode != 24)
		{
			GameState.scriptRunner.processLines();
		}
	}

	private void backToMenu()
	{
		// The flags are cleared before the mode changes, so the next step does not return to the
		// menu again.
		this.scriptDone = false;
		this.gameOverConfirmed = false;
		GameState.releaseResources();
		this.messageLines = null;
		this.setMode(2);
	}

	public final void setMode(int mode)
	{
		this.mode = mode;
		// Every mode used (0 to 24) fits the byte state code.
		GameState.setStateCode((byte)mode);
		GameState.setupCommands(mode, this, this);
	}

	/**
	 * Frames keep repainting while paused, but no game step runs and the game clock stands still.
	 */
	public final void setPaused(boolean paused)
	{
		this.paused = paused;
		// While the mode is 9 the game clock stays stopped, even if steps are resumed.
		GameState.setTimerPaused(paused || this.mode == 9);
		// This restarts frames only when unload has dropped them.
		if (!paused && this.frames == null)
		{
			this.startFrames();
		}
	}

	/**
	 * Holds the game steps; an inactive canvas (the host paused the application) also stops its
	 * frames until setPaused(false).
	 */
	public final void setActive(boolean active)
	{
		// Even setActive(true) holds the steps; only setPaused(false) resumes them.
		this.setPaused(true);
		if (!active)
		{
			this.unload();
		}
	}

	public final void releaseResources()
	{
		GameState.releaseResources();
	}

	public final void unload()
	{
		// The thread is not interrupted, so it finishes its current sleep of up to 50 ms before it
		// sees this and ends.
		this.frames = null;
	}

	public final void onItemSelected(Label item)
	{
		switch (item.getValue())
		{
			case 0:
				// Unpausing first restarts frames if they were dropped, and goOn then activates
				// level 1 before its first paint.
				this.setPaused(false);
				GameState.scriptRunner.startLevel((byte)1);
				this.goOn();
				return;
			case 1:
				GameState.musicOn = !GameState.musicOn;
				if (GameState.musicOn)
				{
					Sound.playLoop(Sound.TRACK_INTRO, -1);
				}
				else
				{
					Sound.stopCurrent();
				}
				break;
			case 2:
				GameState.sfxOn = !GameState.sfxOn;
				break;
			case 3:
				// This cycles 0, 1, 2, 3, 4 and then back to 0.
				GameState.gameSpeed = (byte)((GameState.gameSpeed + 1) % 5);
				break;
			case 4:
				// Exit returns before the settings save and menu rebuild below.
				GameState.midlet.exitGame();
				return;
		}
		// Each settings change is saved at once.
		GameState.saveStore.saveAll();
		this.buildMenu();
	}

	public final void closeMenu()
	{
		GameState.player.menuOpen = false;
	}

	/**
	 * Builds GameState.level from /levels/<n>.dml. A level that fails to load has already shown
	 * the error screen, so the script waits there.
	 */
	public final void loadLevel(byte level, boolean cutscene)
	{
		GameState.level = new Level();
		try
		{
			GameState.level.loadLevel(level);
		}
		catch (IOException e)
		{
			GameState.showError(e.getMessage());
		}
		this.loading = false;
		// loaded is set only if showError has not switched the state to 24.
		GameState.loaded = GameState.getStateCode() != 24;
	}

	public final void switchLevel(byte level, boolean cutscene)
	{
		this.loadLevel(level, cutscene);
	}

	public final void showLoadError()
	{
		GameState.showError("Failed to load level!");
	}

	/**
	 * Shows a message line for 2 s plus the given time in ms.
	 */
	public final void showMessage(String text, int time)
	{
		this.messageLines = FontRenderer.wrapText(text, GameState.screenWidth - 4, 8);
		// For example, time 500 keeps the message up until 2500 ms past now.
		this.messageEnd = GameState.getElapsedTime() + 2000 + time;
	}

	public final synchronized void paint(Graphics g)
	{
		// The whole screen is clipped and filled black on every paint, so nothing drawn in a
		// previous mode remains.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

		switch (this.mode)
		{
			case 0:
				// With no level yet, only the message line is drawn.
				if (GameState.level != null)
				{
					GameState.level.drawBackground(g);
					GameState.level.drawLevel(g);
					GameState.renderQueue.draw(g);
					GameState.player.renderHud(g);
				}
				// Once messageEnd passes, the lines stay set but are no longer drawn.
				if (this.messageLines != null && this.messageEnd > GameState.getElapsedTime())
				{
					FontRenderer.drawLines(g, this.messageLines, GameState.centerX, GameState.screenHeight - 16, GameState.screenWidth, true, 1, false);
				}
				break;
			case 2:
				this.mainMenu.paint(g);
				break;
			case 8:
				GameState.cutscene.paint(g);
				break;
			case 9:
				FontRenderer.drawTextAligned(g, "Paused", GameState.centerX, GameState.centerY - 6, true, 1, false);
				break;
			case 24:
				FontRenderer.drawLines(g, FontRenderer.wrapText(GameState.errorMessage, GameState.screenWidth - 4, 8), GameState.centerX, 20, GameState.screenWidth, false, 1, false);
				break;
		}
	}

	/**
	 * In play, arrows and fire go to the player as game actions and the digit keys it tests (3
	 * weapon, 9 jetpack, 6 confirm) as key codes.
	 */
	private int playerKey(int keyCode)
	{
		// MIDP digit key codes are the character codes 48 to 57, which game action numbers never
		// reach, so the player can tell the two apart.
		if (keyCode == KEY_NUM3 || keyCode == KEY_NUM9 || keyCode == KEY_NUM6)
		{
			return keyCode;
		}
		return this.getGameAction(keyCode);
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		switch (this.mode)
		{
			case 0:
				GameState.player.onKeyPressed(this.playerKey(keyCode));
				break;
			case 2:
				this.mainMenu.handleInput(this.getGameAction(keyCode));
				// The menu repaints at once, so it also updates when no frame thread runs.
				this.repaint();
				break;
			case 8:
				GameState.cutscene.onKey(keyCode);
				break;
		}
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		if (this.mode == 0)
		{
			GameState.player.onKeyReleased(this.playerKey(keyCode));
		}
	}

	public final synchronized void commandAction(Command command, Displayable displayable)
	{
		if (command == GameState.pauseCommand)
		{
			this.pausedMode = this.mode;
			this.setMode(9);
			this.setPaused(true);
		}
		else if (this.mode == 0 && command == GameState.selectCommand)
		{
			// In play, select acts as key 3.
			GameState.player.onKeyPressed(KEY_NUM3);
		}
		else if (this.mode == 2 && command == GameState.selectCommand)
		{
			this.mainMenu.handleInput(FIRE);
		}
		else if (this.mode == 9 && command == GameState.selectCommand)
		{
			// The mode is restored before unpausing, because setPaused keeps the clock stopped
			// while the mode is 9.
			this.setMode(this.pausedMode);
			this.setPaused(false);
		}
		else if (this.mode == 9 || this.mode == 24)
		{
			// Any other command in pause or on the error screen goes back to the menu with steps
			// held.
			this.backToMenu();
			this.setPaused(true);
		}
	}
}
