package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest
{
	/** Duke2 -> SplashCanvas (three text steps, then the image) -> Duke2.startNewGame -> menu. */
	@Test
	public void splashStepsLeadToTheMainMenu() throws Exception
	{
		Host.start();
		Object splash = Host.canvas();
		assertEquals("SplashCanvas", splash.getClass().getSimpleName());
		// The first text step's title.
		assertEquals("Brightwater", Host.field(splash, "title"));
		// An error during the splash, with no game canvas yet, is reported and the splash goes on.
		Host.call("GameState", "showError", "an error during the splash");

		// A key skips the first step; the others advance after their delay.
		Host.key(49);
		// One key press moves from the first step to the second.
		Host.await("the key to skip a step", () -> "Ironleaf".equals(Host.field(splash, "title")));
		List<String> seen = new ArrayList<String>();
		boolean[] image = {false};
		// Polls until the game canvas appears, noting each new splash title once and whether the
		// image was shown.
		Host.await("the game canvas", () -> {
			Object current = Host.canvas();
			if (current == splash)
			{
				String title = (String)Host.field(splash, "title");
				if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(title))
				{
					seen.add(title);
				}
				image[0] |= Host.field(splash, "splashImage") != null;
			}
			return current != null && current.getClass().getSimpleName().equals("GameScreen");
		});
		// The first step was left before polling began, so only the second and third titles are
		// seen.
		assertEquals("[Ironleaf, Copperline]", seen.toString());
		assertTrue("the /splash4.png step was shown", image[0]);

		Object screen = Host.canvas();
		// Code 2 is the main menu.
		assertEquals(2, Host.code());
		Host.await("the game canvas on the display", () -> Host.display().getCurrent() == screen);
		Object menu = Host.field(screen, "mainMenu");
		assertEquals("New game", Host.call(Host.call(menu, "getSelectedItem"), "getText"));
		Host.action(6); // DOWN
		// The second item is Music, reading On.
		Host.await("the arrow to move the selection", () -> "Music: On".equals(Host.call(Host.call(menu, "getSelectedItem"), "getText")));
	}
}
