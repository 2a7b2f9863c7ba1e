/*
 * Plays a short flame-thrower burst and applies its damage. start arms a 200 ms frame timer, and
 * update moves one frame forward each time the timer lapses, going idle after three frames. While
 * the burst is active, every update places the flame beside its shooter with updateTarget and then
 * damages whoever is in range. initTarget chooses the shooter: a targetId of -1 means the player
 * fires at enemies, and any other id names an enemy firing at the player. paint runs updateTarget
 * again, so the flame is drawn where the shooter stands now.
 */
package game.duke2;

import javax.microedition.lcdui.Graphics;

// Class Animation

final class Animation
{

	/**
	 * Burst frame from 0 to 2; paint adds 3 when the shooter faces left, so frames 0 to 5 of the
	 * loaded image are used.
	 */
	private int frame;
	/**
	 * Time at which the current frame ends; 0 marks the burst as idle, and update and paint then
	 * return at once.
	 */
	private long fireUntil;//time dispatched
	Sprite2 sprite;
	private int targetId = -1;
	/**
	 * Throttle for damage to the player; start sets it to 1 so the first contact hurts at once.
	 */
	private int shotsLeft;
	private short posX = 0;//target in pixels
	private short posY = 0;
	
	public Animation() {
	}
	
	private void resetTimer() {
		fireUntil = GameState.getElapsedTime() + 200;
	}
	
	public final void start() {
		frame = 0;
		shotsLeft = 1;
		resetTimer();
	}
	
	public final boolean initTarget(int sprite_id) {
		sprite = new Sprite2();
		targetId = sprite_id;
		// The return value is passed straight back from the image load; paint draws frames 0 to 5
		// of this image.
		return sprite.loadImageScaled("/chars/flame_thrower.png", 6, 1);
	}

	private void hitEnemies() {
		updateTarget();
		// The search point lies 23 px right of the flame's left edge, with 46 as the reach; each
		// update that finds an enemy deals 2 damage, with no throttle.
		short hit = GameState.enemyManager.findEnemyNear((short) (posX + 23), posY, (short) 46);
		if(hit != -1) {
			GameState.enemyManager.damageEnemy(hit, (byte) 2);
			//Crear explosion para cada posible disparo
			int x = GameState.enemyManager.getEnemyX(hit);
			int y = GameState.enemyManager.getEnemyY(hit);
			// Three explosion sprites, each pushed a random distance sideways from the hit enemy's
			// x.
			GameState.spriteManager.spawn((byte) 1, (byte)0, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
			GameState.spriteManager.spawn((byte) 1, (byte)0, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
			GameState.spriteManager.spawn((byte) 1, (byte)0, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
		}
		
	}
	
	private void hitPlayer() {
		updateTarget();
		if(GameState.player.isNear((short) (posX + 23), posY, (short) 46)) {
			// Cycle while the player stays in range: 1 deals 1 damage and becomes 0, 0 becomes 2,
			// and 2 becomes 1. So one update in three hurts the player.
			if(shotsLeft == 0) {
				shotsLeft = 2;
			} else if(shotsLeft == 1) {
				GameState.player.changeHealth(-shotsLeft);
				shotsLeft--;
			} else {
				shotsLeft--;
			}
			
			//Crear explosion para cada posible disparo
			short x = GameState.player.posX;
			short y = GameState.player.posY;
			GameState.spriteManager.spawn((byte) 1, (byte)1, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
			GameState.spriteManager.spawn((byte) 1, (byte)1, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
			GameState.spriteManager.spawn((byte) 1, (byte)1, (byte)15, (short)(x + GameState.randomInt(20) - 10), (short)(y+1), null);
		}
	}
	
	public final void update() {
		if(fireUntil == 0) {
			return;
		}
		
		// When the frame time lapses the frame moves forward; reaching 3 sets the burst idle and
		// returns before any hit, so frames 0 to 2 each last at least 200 ms.
		if(fireUntil < GameState.getElapsedTime()) {
			frame++;
			if(frame == 3) {
				fireUntil = 0;
				return;
			} else {
				resetTimer();
			}
		}
		
		// Hits are checked on every update while the burst is active, not only when the frame
		// changes.
		if(targetId == -1) {
			hitEnemies();
		} else {
			hitPlayer();
		}
	}
	
	private void updateTarget() {
		if(targetId == -1) {
			posX = GameState.player.posX;
			posY = GameState.player.posY;

			// Facing 0 puts the flame's right edge 12 px left of the player: a player at x 100
			// with a 40 px frame gives posX 48. Otherwise the flame starts 12 px to the right.
			if(GameState.player.lastFacing == 0) {
				posX -= sprite.frameWidth;
				posX -= 12;
			} else {
				posX += 12;
			}
		} else {
			Sprite enemy = GameState.enemyManager.getEnemy(targetId);
			// If the enemy is gone, posX and posY keep their last values.
			if(enemy != null) {
				posX = enemy.x;
				posY = enemy.y;
				if(enemy.facing == 0) {
					posX -= sprite.frameWidth;
					posX -= 24;
				} else {
					posX += 24;
				}
			}
		}
	}
	
	public final void paint(Graphics g) {
		if(fireUntil == 0) {
			return;
		}
		
		int sprFrame = 0;
		
		updateTarget();
		//Dibujar flameador proyectado en el bolsillo del jugador
		Point pt = GameState.level.toScreenPoint(posX, posY);
		
		if(targetId == -1) {
			if(GameState.player.lastFacing == 0) {
				sprFrame = 3;
			}
			// Drawn 37 px plus the player's hoverOffset above the player's position; for an enemy
			// shooter the lift is a fixed 48 px.
			sprite.drawFrame(g, pt.x, pt.y - (37 + GameState.player.hoverOffset), frame + sprFrame, 0, false);
		} else {
			boolean orientation = GameState.enemyManager.getEnemy(targetId).facing != 0;
			if(!orientation) {
				sprFrame = 3;
			}
			sprite.drawFrame(g, pt.x, pt.y - 48, frame + sprFrame, 0, false);
		}
	}
}
