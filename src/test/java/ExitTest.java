/*
 * Choosing main menu entry 4 must end the vNES MIDlet within Host.await's timeout.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Host.start();
		Host.select(4);
		Host.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof vNES));
	}
}
