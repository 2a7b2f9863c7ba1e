/*
 * Shows a short intro sequence and then starts the game. Steps 1 to 3 draw a title and subtitle on
 * black, step 4 loads an image and starts the intro music, and the next advance calls stopSplash,
 * which cancels the timers and calls Duke2.startNewGame. Advances come from a 50 ms timer task,
 * which updates the shared GameState clock and moves on once the current step has lasted longer
 * than splashDelay, or from any key or command. The static accessors at the end give the anonymous
 * tasks access to private fields.
 */
package game.duke2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements CommandListener
{

	String title = null;
	String subtitle = null;
	Timer timer;
	TimerTask frameTask;
	Timer loadingTimer = null;

	private long splashDelay = 3000L;

	private long lastStepTime = 0L;
	private boolean stopped = false;
	int splashStep = 1;
	private Image splashImage = null;
	int frameCount = 0;

	byte splashType = 2;

	public SplashCanvas(int step, boolean paused, byte splashType)
	{

		this.splashType = splashType;

		if (GameState.getStateCode() == 20)
		{

			// When the state code is 20 the given type is replaced, chosen by whether the save
			// store is available.
			if (!SaveStore.isAvailable())
			{
				this.splashType = 7;
			}
			else
			{

				this.splashType = 20;
			}
		}
		this.initSplash(step);
	}

	public SplashCanvas()
	{

		this.initSplash(1);
	}

	private void initSplash(int step)
	{
		this.splashStep = step;

		// Publishes the screen size and its centre for all code; a 240x320 screen gives centre
		// 120,160.
		GameState.screenWidth = (short)this.getWidth();
		GameState.screenHeight = (short)this.getHeight();
		GameState.centerX = (short)(GameState.screenWidth / 2);
		GameState.centerY = (short)(GameState.screenHeight / 2);

		this.setCommandListener(this);

		this.timer = new Timer();
		// Advances to the next splash step once the delay has elapsed, otherwise repaints.
		this.frameTask = new TimerTask()
		{
			private final SplashCanvas canvas;

			public final void run()
			{

				GameState.updateFrameTime();
				long elapsed = GameState.getElapsedTime();

				// A step starts with lastStepTime 0, so its first tick records the start and the
				// delay counts from there; with a start of 1000 and a delay of 3000 the step ends
				// on the first tick past 4000.
				if (getLastStepTime(this.canvas) == 0L)
				{

					setLastStepTime(this.canvas, elapsed);
				}
				else if (elapsed - getSplashDelay(this.canvas) > getLastStepTime(this.canvas))
				{

					setLastStepTime(this.canvas, elapsed);
					advance(this.canvas);
					return;
				}
				this.canvas.repaint();
			}

			{
				this.canvas = SplashCanvas.this;
			}
		};
		this.timer.schedule(this.frameTask, 0L, 50L);

		this.advanceSplash();
	}

	private boolean advanceSplash()
	{

		this.lastStepTime = 0L;

		// splashStep holds the next step to show, so 5 here means the last screen has had its
		// turn.
		if (this.splashStep > 4)
		{
			this.stopSplash();
			return false;
		}

		if (this.splashStep == 4)
		{
			// The image step waits 1 second instead of 3.
			this.splashDelay = 1000L;

			Sound.playLoop(Sound.TRACK_INTRO, -1);
		}

		try
		{
			if (this.splashStep > 3)
			{
				this.splashImage = Image.createImage("/splash" + this.splashStep + ".png");
			}
			else
			{
				this.splashImage = null;

				switch (this.splashStep)
				{
					case 1:
						this.title = "Brightwater";
						this.subtitle = "Interactive";
						break;
					case 2:
						this.title = "Ironleaf";
						this.subtitle = "";
						break;
					case 3:
						this.title = "Copperline";
						this.subtitle = "Studio";
				}
			}
		}
		catch (IOException e)
		{
			// No game canvas exists yet, so the error is only printed, and the step still counts
			// up.
			GameState.showError(e.getMessage());
		}

		this.splashStep++;

		return true;
	}

	public static void pauseTimers()
	{
		GameState.setTimerPaused(true);
	}

	public final void resume()
	{
		GameState.setTimerPaused(false);
		GameState.updateFrameTime();

		if ((GameState.currentMode == GameState.SCREEN_SPLASH || GameState.currentMode == GameState.SCREEN_GAME || GameState.currentMode == GameState.SCREEN_MENU) && this.timer != null)
		{

			// The old timer is cancelled and a fresh one built with the same task, so ticks
			// restart from now.
			this.timer.cancel();
			this.timer = null;
			this.frameTask = null;

			System.gc();
			this.timer = new Timer();

			this.frameTask = new TimerTask()
			{
				private final SplashCanvas canvas;

				public final void run()
				{

					GameState.updateFrameTime();
					long elapsed = GameState.getElapsedTime();

					if (getLastStepTime(this.canvas) == 0L)
					{

						setLastStepTime(this.canvas, elapsed);
					}
					else if (elapsed - getSplashDelay(this.canvas) > getLastStepTime(this.canvas))
					{

						setLastStepTime(this.canvas, elapsed);
						advance(this.canvas);
						return;
					}

					this.canvas.repaint();
				}

				{
					this.canvas = SplashCanvas.this;
				}
			};

			this.timer.schedule(this.frameTask, 0L, 50L);
		}

		if (this.splashStep > 4)
		{
			this.splashDelay = 1000L;
		}
	}

	private void stopSplash()
	{

		// The timer thread and a key can both reach the last step; only the first one stops.
		synchronized (this)
		{
			if (this.stopped)
			{
				return;
			}
			this.stopped = true;
		}

		this.timer.cancel();
		this.timer = null;

		if (this.loadingTimer != null)
		{
			this.loadingTimer.cancel();
			this.loadingTimer = null;
		}

		// startNewGame releases this canvas through GameState and puts a new game screen up.
		Duke2.startNewGame();
		this.splashImage = null;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (!this.stopped)
		{
			this.advanceSplash();
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if (keyCode == -10)
		{
			return;
		}
		// Any other key, like any command, skips straight to the next step.
		if (!this.stopped)
		{
			this.advanceSplash();
		}
	}

	public final void paint(Graphics g)
	{
		if (!this.stopped)
		{
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			++this.frameCount;

			g.setClip(0, 0, (int)GameState.screenWidth, (int)GameState.screenHeight);

			// splashStep is one past the shown step, so values up to 4 are the text screens; their
			// white fill is covered by the black fill below.
			if (this.splashStep <= 4)
			{
				g.setColor(255, 255, 255);
			}
			else
			{
				g.setColor(0, 0, 0);
			}

			g.fillRect(0, 0, (int)GameState.screenWidth, (int)GameState.screenHeight);

			if (this.splashImage != null)
			{
				// Only the image step draws the splash art and the loading line behind the image.
				if (this.splashStep > 4)
				{

					FontRenderer.drawSplash(g);
					FontRenderer.drawTextAligned(g, "Loading, please wait...", (int)GameState.centerX, (int)GameState.screenHeight - 14, true, 1, false);
				}

				g.drawImage(this.splashImage, (int)GameState.centerX - this.splashImage.getWidth() / 2, (int)GameState.centerY - this.splashImage.getHeight() / 2, 0);
			}
			else
			{

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, (int)GameState.screenWidth, (int)GameState.screenHeight);

				if (this.title != null)
				{
					FontRenderer.drawTextAligned(g, this.title, (int)GameState.centerX, (int)GameState.centerY - 14, true, 1, false);
				}

				if (this.subtitle != null)
				{
					FontRenderer.drawTextAligned(g, this.subtitle, (int)GameState.centerX, (int)GameState.centerY, true, 1, false);
				}
			}
		}
	}

	static long getLastStepTime(SplashCanvas canvas)
	{
		return canvas.lastStepTime;
	}

	static long setLastStepTime(SplashCanvas canvas, long stepTime)
	{
		return canvas.lastStepTime = stepTime;
	}

	static long getSplashDelay(SplashCanvas canvas)
	{
		return canvas.splashDelay;
	}

	static boolean advance(SplashCanvas canvas)
	{
		return canvas.advanceSplash();
	}
}
