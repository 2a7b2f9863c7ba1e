package game.duke2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator in this JVM with no display, as the host runs it. The game's
 * classes come from the host's MIDlet class loader, so they are reached here by name.
 */
final class Host
{
	interface Check
	{
		/**
		 * An exception thrown here counts as "not yet" in await.
		 */
		boolean ok() throws Exception;
	}

	static ClassLoader loader;

	static void start() throws Exception
	{
		// The test data (a script of the parser test) is on the host's class path too.
		String testData = Host.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// MicroEmulator loads the MIDlet through its own class loader, so the game classes of this
		// test's class path are different classes from the running ones.
		Headless.main(new String[] {"--appclasspath", testData, "game.duke2.Duke2"});
		await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.duke2.Duke2"));
		// Every lookup by name goes through this loader, so it reaches the running game's classes.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the game again in the same host, as a user does after Exit; the record store stays. */
	static void restart() throws Exception
	{
		// Common keeps its instance in a private field, reached only by reflection.
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common)instance.get(null)).initMIDlet(true);
		// A restart brings a new class loader; waiting for a different loader tells the new MIDlet
		// from the old.
		ClassLoader old = loader;
		await("the MIDlet starts again", () -> MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.duke2.Duke2"));
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the game and waits for the main menu, skipping the splash steps with keys. */
	static Object startToMenu() throws Exception
	{
		start();
		return toMenu();
	}

	static Object toMenu() throws Exception
	{
		await("the main menu", () -> {
			// While the kind is 2, key 49 (KEY_NUM1) is pressed on each poll to move past it.
			if (get("GameState.currentCanvasKind").equals((byte)2))
			{
				display().keyPressed(49);
			}
			return get("GameState.currentCanvasKind").equals((byte)1) && display().getCurrent() == canvas();
		});
		return canvas();
	}

	static Object canvas() throws Exception
	{
		return get("GameState.currentCanvas");
	}

	static int code() throws Exception
	{
		return ((Byte)call("GameState", "getStateCode")).intValue();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases the key the current canvas maps to a game action. */
	static void action(int gameAction) throws Exception
	{
		// getKeyCode maps the game action to the key code the canvas uses.
		key(((Integer)call(canvas(), "getKeyCode", gameAction)).intValue());
	}

	/** Holds the key of a game action down for a while. */
	static void hold(int gameAction, long ms) throws Exception
	{
		int code = ((Integer)call(canvas(), "getKeyCode", gameAction)).intValue();
		display().keyPressed(code);
		Thread.sleep(ms);
		display().keyReleased(code);
	}

	static void key(int keyCode)
	{
		// the display of the MIDlet that takes the press, even if the press ends it
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** A path such as "GameState.player.health": a class of the game, then fields. */
	static Object get(String path) throws Exception
	{
		// The first name is a class, so its first field is read as a static one with a null owner.
		String[] names = path.split("\\.");
		Object value = null;
		Class<?> type = loader.loadClass("game.duke2." + names[0]);
		for (int i = 1; i < names.length; i++)
		{
			value = field(type, names[i]).get(value);
			// A null before the last name makes the next lookup throw NoSuchFieldException.
			type = value == null ? null : value.getClass();
		}
		return value;
	}

	static void set(String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		// With a single dot the field is static, as in "GameState.level"; deeper paths are set on
		// the object their prefix reaches.
		Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
		Class<?> type = owner == null ? loader.loadClass("game.duke2." + path.substring(0, dot)) : owner.getClass();
		field(type, path.substring(dot + 1)).set(owner, value);
	}

	static void put(Object owner, String name, Object value) throws Exception
	{
		field(owner.getClass(), name).set(owner, value);
	}

	static Object field(Object owner, String name) throws Exception
	{
		return field(owner.getClass(), name).get(owner);
	}

	private static Field field(Class<?> type, String name) throws Exception
	{
		// Superclasses are searched too, and a subclass field shadows one of the same name above
		// it.
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name and argument count; a String target names a class for a static call. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		// Overloads with the same argument count are not told apart; the first found is used.
		// Method.invoke does not narrow, so short parameters need Short arguments.
		Class<?> type = target instanceof String ? loader.loadClass("game.duke2." + target) : target.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A new instance of a game class. */
	static Object make(String name, Object... args) throws Exception
	{
		for (java.lang.reflect.Constructor<?> k : loader.loadClass("game.duke2." + name).getDeclaredConstructors())
		{
			if (k.getParameterCount() == args.length)
			{
				k.setAccessible(true);
				return k.newInstance(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void await(String what, Check check) throws Exception
	{
		// Each wait gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			try
			{
				if (check.ok())
				{
					return;
				}
			}
			catch (Exception e)
			{
				// the game is between two states, such as a level being replaced: look again
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (message: " + message() + ")");
			}
			// The check runs every 20 ms.
			Thread.sleep(20);
		}
	}

	/** Calls a method of the game canvas's world under its lock, so no frame runs halfway. */
	static Object locked(Object target, String name, Object... args) throws Exception
	{
		// The canvas is the lock that step, paint, keys and commands take.
		synchronized (canvas())
		{
			return call(target, name, args);
		}
	}

	/** The player at (x, y) in the level, as the script's set_player_xy places it. */
	static void place(int x, int y) throws Exception
	{
		locked(get("GameState.player"), "setPosition", (short)x, (short)y);
	}

	/** Goes back to the main menu if need be and chooses New game there. */
	static void chooseNewGame() throws Exception
	{
		if (code() != 2)
		{
			// backToMenu runs under the lock so it never lands in the middle of a step.
			locked(canvas(), "backToMenu");
		}
		// Index 0 is New game, so FIRE below chooses it.
		call(field(canvas(), "mainMenu"), "setSelected", 0);
		action(8);
	}

	/** Chooses New game and waits for mission 1 to be in play. */
	static void newGame() throws Exception
	{
		chooseNewGame();
		await("mission 1 in play", () -> {
			if (code() == 8)
			{
				action(8); // skips the opening cutscene once its key block is over
			}
			synchronized (canvas())
			{
				return code() == 0 && get("GameState.player.barSprite") != null
						&& "The Base".equals(get("GameState.level.levelName"));
			}
		});
		// The script's message triggers fire at the first check in play.
		await("the mission's first messages", () -> "Watch out for the turrets!".equals(message()));
	}

	static String message() throws Exception
	{
		String[] lines = (String[])field(canvas(), "messageLines");
		// Wrapped lines are joined with single spaces, so a check can match the whole message.
		return lines == null ? null : String.join(" ", lines);
	}
}
