/*
 * Checks the main menu at start, and that the key mapper reached from the display command's list
 * stores a pressed code and returns to that list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheMainMenu() {
		EmulatorCanvas canvas = Host.start();
		List menu = (List) Host.current();
		assertSame(canvas.mainMenu, menu);
		assertEquals("URL", menu.getString(3));
	}

	@Test
	public void keyMapperSetsTheNewCode() throws Exception {
		EmulatorCanvas canvas = Host.start();
		Host.fire("displayCommand", canvas);
		List keys = (List) Host.current();
		Host.select(4);
		KeyMapper mapper = (KeyMapper) Host.current();
		try {
			mapper.keyPressed(120);
			assertEquals(120, RomStorage.keyCodes[4]);
			assertEquals("A  code(120)", keys.getString(4));
			assertSame(keys, Host.current());
		} finally {
			// Puts back key A's default so other tests still press A.
			RomStorage.keyCodes[4] = '1';
		}
	}
}
