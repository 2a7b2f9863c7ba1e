/*
 * End-to-end JUnit tests that play mission 1 through the Host helper. Each test starts a new game,
 * moves the player with Host.place or with held keys and actions, and waits with Host.await for
 * the game's own fields or messages to change. start runs once before all tests and sets gameSpeed
 * to 0. noWave and enemyAt let a test decide which enemies exist. Direct calls into the enemy
 * manager are made either through Host.locked or inside a block synchronized on the canvas.
 */
package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of play in mission 1, each from New game. */
public class PlayTest
{
	/**
	 * Action codes are passed to Host.hold and Host.action; KEY_3 and KEY_9 are the character
	 * codes of '3' and '9', passed to Host.key.
	 */
	private static final int UP = 1, LEFT = 2, RIGHT = 5, FIRE = 8;
	private static final int KEY_3 = 51, KEY_9 = 57;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.startToMenu();
		// No waves: each test places the enemies it needs.
		Host.set("GameState.gameSpeed", (byte)0);
	}

	/**
	 * Looked up by path on every call, so a test sees the player of the game it just started.
	 */
	private static Object player() throws Exception
	{
		return Host.get("GameState.player");
	}

	private static short x() throws Exception
	{
		return (Short)Host.get("GameState.player.posX");
	}

	/** An enemy of the given type at (x, y), as a wave spawns it. */
	private static int enemyAt(int type, int x, int y) throws Exception
	{
		Object enemyManager = Host.get("GameState.enemyManager");
		Host.locked(enemyManager, "spawn", (byte)type, (short)7, (short)x, (short)y, null);
		Object[] enemies = (Object[])Host.field(enemyManager, "enemies");
		// The spawned enemy is found as the first slot with the requested x and a nonzero stage,
		// so a live enemy already standing at that x would be returned instead; an AssertionError
		// is thrown if no slot matches.
		for (int i = 0; i < enemies.length; i++)
		{
			if ((Short)Host.field(enemies[i], "x") == x && (Byte)Host.field(enemies[i], "stage") != 0)
			{
				return i;
			}
		}
		throw new AssertionError("no enemy spawned");
	}

	private static void noWave() throws Exception
	{
		// Starts wave 0 on the enemy manager; tests call it right after newGame, before placing
		// their own enemies.
		Host.locked(Host.get("GameState.enemyManager"), "startWave", (byte)0);
	}

	/** Arrows walk, a wall stops, the camera follows with look-ahead, key 9 flies with fuel. */
	@Test
	public void moving() throws Exception
	{
		Host.newGame();
		noWave();
		Host.place(200, 220);
		Host.hold(RIGHT, 700);
		short after = x();
		assertTrue("walked right", after > 215);
		short viewX = (Short)Host.get("GameState.level.view.x");
		// Look-ahead means the view sits right of a centred camera: with after = 230 and centerX =
		// 88, view.x must exceed 142.
		assertTrue("the view looks ahead", viewX > after - (Short)Host.get("GameState.centerX"));

		// Just left of the wall; holding right for 500 ms must leave x below 404.
		Host.place(395, 280);
		Host.hold(RIGHT, 500);
		assertTrue("the dividing wall stops the walk", x() < 404);

		// The first press fails for lack of fuel, placing at (230, 250) collects fuel, the second
		// press hovers until hoverOffset reaches 19, and the third lands with jetpackMode back at
		// 0.
		Host.key(KEY_9);
		Host.await("the no-fuel message", () -> "No jetpack fuel!".equals(Host.message()));
		Host.place(230, 250);
		Host.await("the fuel", () -> (Integer)Host.field(player(), "jetpackFuel") > 0);
		Host.key(KEY_9);
		Host.await("hovering", () -> (Short)Host.field(player(), "hoverOffset") >= 19);
		Host.key(KEY_9);
		Host.await("landing", () -> (Integer)Host.field(player(), "jetpackMode") == 0);
	}

	/** FIRE shoots at the nearest enemy, ammo counts down, key 3 cycles, the flame burns. */
	@Test
	public void combat() throws Exception
	{
		Host.newGame();
		noWave();
		Host.place(100, 220);
		Object pistol = ((Object[])Host.field(player(), "weapons"))[0];
		assertEquals(100, Host.field(pistol, "ammo"));
		// The enemy at x 60 is left of the player at 100, so one shot costs one round (100 to 99)
		// and lastFacing becomes 0.
		int enemy = enemyAt(0, 60, 220);
		Host.action(FIRE);
		Host.await("a shot", () -> (Integer)Host.field(pistol, "ammo") == 99);
		assertEquals((byte)0, Host.field(player(), "lastFacing"));
		Object enemyManager = Host.get("GameState.enemyManager");
		Object pig = ((Object[])Host.field(enemyManager, "enemies"))[enemy];
		// The manager's px must equal the player's screen x, world x minus view x, before
		// faceTarget is meaningful.
		Host.await("the enemy manager to see the player", () -> (Short)Host.field(enemyManager, "px") == x() - (Short)Host.get("GameState.level.view.x"));
		synchronized (Host.canvas())
		{
			Host.call(enemyManager, "faceTarget", pig);
			assertEquals("an enemy left of the player turns right to face him", (byte)1, Host.field(pig, "direction"));
		}

		// With only the pistol key 3 just reports it; the shotgun pickup selects index 1, and key
		// 3 then cycles back to the pistol.
		Host.key(KEY_3);
		Host.await("only a pistol", () -> "You only have a Pistol!".equals(Host.message()));
		Host.place(190, 200);
		Host.await("the shotgun", () -> "Got Shotgun!".equals(Host.message()));
		assertEquals((byte)1, Host.field(player(), "weaponIndex"));
		Host.key(KEY_3);
		Host.await("re-armed", () -> "Armed Pistol".equals(Host.message()));

		Host.place(260, 170);
		Host.await("the flamethrower", () -> (Byte)Host.field(player(), "weaponIndex") == 4);
		Host.locked(enemyManager, "clearEnemies");
		enemy = enemyAt(2, 240, 170); // in reach on the left, where the player faces
		Object target = ((Object[])Host.field(enemyManager, "enemies"))[enemy];
		Host.put(player(), "nextFireTime", 0L); // the pistol's reload time has passed
		Host.action(FIRE);
		Host.await("the flame to burn the enemy", () -> (Short)Host.field(target, "hitPoints") < 3);

		for (Object weapon : (Object[])Host.field(player(), "weapons"))
		{
			Host.put(weapon, "ammo", 0);
		}
		Host.put(player(), "nextFireTime", 0L);
		Host.action(FIRE);
		Host.await("no ammo", () -> "No ammo!".equals(Host.message()));

		synchronized (Host.canvas())
		{
			Host.call(enemyManager, "clearEnemies");
			Host.call(enemyManager, "spawn", (byte)2, (short)7, (short)200, (short)170, null);
			Host.call(enemyManager, "spawn", (byte)2, (short)7, (short)240, (short)170, null);
			// The two enemies stand at 200 and 240; the expected x of -20 is 240 minus the query x
			// 260, the nearer one.
			Object nearest = Host.call(enemyManager, "findNearestOffset", (short)260, (short)170, (short)16);
			assertEquals("the nearer of two enemies on the left", (short)-20, Host.field(nearest, "x"));
		}
	}

	/** Pickups give health, ammo and fuel with their messages; the HUD shows the bars and numbers. */
	@Test
	public void itemsAndHud() throws Exception
	{
		Host.newGame();
		noWave();
		// Health is lowered first so the pickup has room to add; afterwards it must read 40.
		Host.locked(player(), "changeHealth", -20);
		Host.place(110, 180);
		Host.await("the health", () -> "Got Health".equals(Host.message()));
		assertEquals(40, Host.field(player(), "health"));
		Host.place(150, 270);
		Host.await("the ammo", () -> "Got Ammo".equals(Host.message()));
		// The ammo pickup takes the pistol from its starting 100 to 200.
		assertEquals(200, Host.field(((Object[])Host.field(player(), "weapons"))[0], "ammo"));

		// A frame is painted into a 176 by 176 image, and the pixel at (20, 8) is compared without
		// its alpha byte.
		Image image = Image.createImage(176, 176);
		Host.call(Host.canvas(), "paint", image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 20, 8, 1, 1);
		assertEquals("the HUD bar", 0x464646, pixel[0] & 0xffffff);
	}

	/** Waves spawn off screen and chase; hits kill; turrets fire until the switch. */
	@Test
	public void enemies() throws Exception
	{
		Host.newGame();
		Host.place(100, 220);
		Object enemyManager = Host.get("GameState.enemyManager");
		// noWave is not called here, so init starts a real wave.
		Host.locked(enemyManager, "init"); // a new wave, as reset_enemies starts one
		Host.await("a spawn", () -> (Byte)Host.field(enemyManager, "spawnedCount") > 0);
		Object[] enemies = (Object[])Host.field(enemyManager, "enemies");
		short viewX = (Short)Host.get("GameState.level.view.x");
		for (Object enemy : enemies)
		{
			// Type 13 is skipped because the turret is placed by the level, not spawned off
			// screen.
			if ((Byte)Host.field(enemy, "stage") != 0 && (Byte)Host.field(enemy, "type") != 13)
			{
				short ex = (Short)Host.field(enemy, "x");
				assertTrue("spawned off screen", ex > viewX + 176 || ex < viewX);
			}
		}

		int turret = -1;
		for (int i = 0; i < enemies.length; i++)
		{
			if ((Byte)Host.field(enemies[i], "type") == 13)
			{
				turret = i;
			}
		}
		assertTrue("the level's turret", turret >= 0);
		// At (330, 200) the turret fires type-10 projectiles; after the switch at (300, 160) and a
		// 600 ms wait, none may be flying.
		Host.place(330, 200);
		Host.await("a turret shot", () -> shots(10) > 0);
		Host.place(300, 160);
		Host.await("the switch", () -> "Roboguns Off!".equals(Host.message()));
		Host.place(100, 220);
		Thread.sleep(600);
		assertEquals(0, shots(10));
	}

	/** Flying projectiles of a type. */
	private static int shots(int type) throws Exception
	{
		int n = 0;
		for (Object item : (Object[])Host.field(Host.get("GameState.spriteManager"), "items"))
		{
			// Counts sprite items whose state is 1 and whose type matches.
			if ((Byte)Host.field(item, "state") == 1 && (Byte)Host.field(item, "type") == type)
			{
				n++;
			}
		}
		return n;
	}

	/** Health at zero plays the death, then the prompt; FIRE confirms and the menu comes back. */
	@Test
	public void death() throws Exception
	{
		Host.newGame();
		noWave();
		// Dropping health by 100 kills the player; FIRE answers the prompt, and code 2 is the main
		// menu.
		Host.locked(player(), "changeHealth", -100);
		Host.await("the death prompt", () -> "Those damn aliens killed Duke! Press OK!".equals(Host.message()));
		Host.action(FIRE);
		Host.await("the main menu", () -> Host.code() == 2);
	}
}
