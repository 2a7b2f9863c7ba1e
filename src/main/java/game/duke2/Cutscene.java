/*
 * Runs a scripted scene over a Level, or over black when no level is set. Each call to showText
 * starts a line of text at the right edge. update moves that text 14 px left every 270 ms, and
 * while a scene is set it also ticks enemies and sprites, moves item groups and pans the view. The
 * scene ends when the text has scrolled fully off screen or when dismissAt passes. leaveScene then
 * resets everything and asks the script runner for its next lines. Modes 1 and 2 also draw a HUD
 * with the wrapped lines and a score line.
 */
package game.duke2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Class CutScene
final class Cutscene
{
	/**
	 * Modes 0 to 2 scroll the text; modes 1 and 2 also paint the HUD.
	 */
	private byte mode									= 0;

	/**
	 * Two slots, each moving one animation group of the scene; itemCount is how many are in use,
	 * and reset sets it back to 0.
	 */
	private Particle[] items								= new Particle[2];
	private short itemCount;
        int panX										= 0;
        int panY										= 0;
        int panLimit										= 0;
        boolean needsRedraw									= true;
	
	private Sprite2 portrait								= null;//display sprite

	private Level scene									= null;//display map

	private String text;//current text
	private short textX;//for  left scroll
	private short textY = 0;//text y pos
	/**
	 * 0 means no dismissal is pending; any other value ends the scene on the first update after
	 * that time.
	 */
	private long dismissAt								= 0;//shutdown scene  time
	private long blockUntil								= 0;//keys ignored until this time
	private int textWidth;//cached text width
	
	/**
	 * Time of the next 14 px text step.
	 */
	private long textDeadline							= 0;

	/**
	 * Wrapped lines shown in the HUD title area, filled from the scene's messages or from setText.
	 */
	private String[] lines = null;
	
	public Cutscene() {
	}
	
	/**
	 * Takes the next free slot and reuses its Particle if one is there; the offsets restart at 0,
	 * so the group moves from its own origin.
	 */
	public final void addItem(short group, short velX, short velY) {
		if(items[itemCount] == null) {
			items[itemCount] = new Particle();
		}
		items[itemCount].group = group;
		items[itemCount].velX = velX;
		items[itemCount].velY = velY;
		//reset accumulate pos
		items[itemCount].offsetX = 0;
		items[itemCount].offsetY = 0;
		itemCount++;
	}

        public final void setView(int viewX, int viewY, int panX, int panY, int panLimit) {
		if(scene == null) {
			return;
		}
		
		// -999 in either coordinate keeps the current view position; the pan and its limit are still
		// replaced.
		if(viewX != -999 && viewY != -999) {
			scene.setSpawn((short)viewX, (short)viewY);
			GameState.player.setPosition((short)viewX, (short)viewY);
		}
		
		this.panX = panX;
		this.panY = panY;
		this.panLimit = panLimit;
	}

	final boolean setScene(Level scenario) {
		scene = scenario;
		if(GameState.player != null) {
			// The player is put in state 2 while the scene runs.
			GameState.player.setState((byte)2);
		}

		if(scene != null) {
			lines = scene.messages;
			// The level name is shown at the current textY; after reset that is 0, which showText
			// turns into the bottom line.
			return showText(scene.levelName, textY);
		} else {
			lines = null;
			return true;
		}
	}

        public final void setText(String text) {
		// Sets only the HUD lines; the scrolling text is not changed.
		lines = FontRenderer.wrapText(text, GameState.screenWidth - 4, 32);
	}
	
	public final void onKey(int keyCode) {
		// Keys are ignored during the window set by blockFor.
		if(blockUntil > GameState.getElapsedTime()) {
			return;
		}
		
		if(GameState.getCanvas() != null) {
			// A dismissAt of 1 is already in the past, so the next update leaves the scene.
			if(keyCode == Canvas.KEY_NUM6) {
				dismissAt = 1;
				return;
			}
			switch(GameState.getGameAction(keyCode)) {
			case Canvas.FIRE:
				dismissAt = 1;
				break;
			}
		}
	}
	
	public final void update() {
		switch(mode) {
			case 0:
			case 1:
			case 2:
				scrollText();
				break;
			
		}
		
		if(scene != null) {
			// The render queue is cleared before enemies and sprites update, so paint draws only
			// what this frame queued.
			GameState.renderQueue.clear();
			GameState.enemyManager.update();
			GameState.spriteManager.update();
			moveItems();
		}
		
		if(dismissAt != 0 && dismissAt < GameState.getElapsedTime()) {
			leaveScene();
		}
	}

	private void moveItems() {
		if(scene == null) {
			return;
		}
		for(int i = 0; i < itemCount; i++) {
			if(items[i] != null) {
				// Offsets grow by frameDelta times velocity over 100, with integer division: a
				// frameDelta of 50 and a velX of 30 add 15.
				items[i].offsetX += (GameState.frameDelta * items[i].velX) / 100;
				items[i].offsetY += (GameState.frameDelta * items[i].velY) / 100;
				scene.setAnimPosition(items[i].group, items[i].offsetX, items[i].offsetY);
			}
		}
		
		if(scene != null) {
			// The view pans at the same scaled rate, and panLimit is passed on to scrollBy.
			scene.scrollBy((short)((GameState.frameDelta * panX) / 100), (short)((GameState.frameDelta * panY) / 100), (short)panLimit);
		}
		
	}
	
	public final void paint(Graphics g) {
		// showText sets textWidth to -1, so the width is measured once, on the first paint after
		// new text.
		if(textWidth < 0 && text != null && text.length() > 0) {
			textWidth = FontRenderer.measureText(text);
		}
		
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		if(scene == null) {
			g.setColor(0x00);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		} else {
			scene.drawBackground(g);
			scene.drawLevel(g);
			GameState.renderQueue.draw(g);
		}
		
		switch(mode) {
			case 1:
			case 2:
				paintHud(g);
				break;
		}

		if(portrait != null) {
			// The y value reduces to textY / 2 minus half the frame height, which centres the
			// portrait above the text line: a textY of 295 and a 60 px frame give 117.
			portrait.drawImage(g,
				(GameState.centerX - portrait.frameWidth / 2),
				(GameState.screenHeight - (GameState.screenHeight - textY))/2 - portrait.frameHeight / 2);
		}
		
		if(text != null && text.length() != 0) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			FontRenderer.drawText(g, text, textX, textY, false);
		} 
	}
	
	private void paintHud(Graphics g) {
		if(scene == null) {
			return;
		}
		// Black bars are drawn 45 px deep at the top and 25 px deep at the bottom.
		Rect rect = new Rect(0, 0, GameState.screenWidth, 45);
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setColor(0x00);
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		
		rect.y = (short)(GameState.screenHeight - 25);
		rect.height = 25;
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		
		// The outline starts at y 45, and its height is the old rect.y, which is screenHeight
		// minus 25.
		rect.height = rect.y;
		rect.y = 45;
		g.drawRect(rect.x, rect.y, rect.width, rect.height);
		
		//Titulo mission
		FontRenderer.drawLines(g, lines, GameState.centerX, 25, GameState.screenWidth - 10, true, 1, true);
		// The SCORE label shows the player's armor field.
		FontRenderer.drawTextAligned(g, "SCORE: " + GameState.player.armor, GameState.centerX, GameState.screenHeight - 20, false, 1, false);
	}
	
	public final boolean loadPortrait(int portraitId) {
		if(portrait != null) {
			portrait.unload();
		}
		portrait = null;
		// The old portrait is released before the new image loads.
		System.gc();
		portrait = new Sprite2();
		return portrait.loadImage("/chars/" + portraitId + ".png");
	}
	
	public final boolean showText(String str, int atY) {
		textX = GameState.screenWidth;
		textY = (short)atY;
		// Special values for atY: 0 gives the bottom line at screenHeight minus 25, -1 gives the
		// vertical centre, and -2 gives y 27.
		if(textY == 0) {
			textY = (short)(GameState.screenHeight - 25);
		}
		if(textY == -1) {
			textY = GameState.centerY;
		}
		if(textY == -2) {
			textY = 2 + 25;
		}
		text = str;
		textWidth = -1;
		resetTextTimer();
		return true;
	}
	
	private void scrollText() {
		if(text == null || text.length() <= 0 || textDeadline >= GameState.getElapsedTime()) {
			return;
		}
		
		// With a screen 240 px wide and text 100 px wide, the text needs 25 steps to pass x -100,
		// which is about 6.75 s at 270 ms per step.
		textX -= 14;
		resetTextTimer();
		
		//La cortina ha finalizado
		if(textX + textWidth < 0) {
			leaveScene();
		}
	}
	
	private void resetTextTimer() {
		textDeadline = GameState.getElapsedTime() + 270;
	}
	
	public final void blockFor(int milliseconds) {
		blockUntil = GameState.getElapsedTime() + milliseconds;
	}
	
	public final void setMode(byte mode) {
		this.mode = mode;
		// The default text line is screenHeight minus 27; modes 1 and 2 move it to y 27, under the
		// HUD title.
		textY = (short)(GameState.screenHeight - 27);
		needsRedraw = true;
		switch(this.mode) {
			case 1:
				textY = 2 + 25;
				break;
			case 2:
				textY = 2 + 25;
				break;
		}
	}
	
	public final void reset() {
		portrait = null;
		text = null;
		setMode((byte)0);
		// textY is set to 0 after setMode, so the next setScene puts its title on the bottom line.
		textY = 0;
		dismissAt = 0;
		blockUntil = 0;
		itemCount = 0;
		panX = panY = 0;
		scene = null;
		System.gc();
	}

	private boolean leaveScene() {
		// The canvas mode is switched and the state is cleared before processLines runs, so the
		// script can set up a new scene straight away.
		GameState.getGameCanvas().setMode((byte)0);
		reset();
		boolean success = GameState.scriptRunner.processLines();
		// If the script has nothing more, resources are released and the canvas goes to mode 2.
		if(!success){
			GameState.releaseResources();
			GameState.getGameCanvas().setMode(2);
		}
		return success;
	}
}
