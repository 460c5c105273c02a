import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// A screen of a title and a message: the start screen, which reads the
// config, or the wait for a new key of a game key
public final class KeyMapper extends Canvas implements Runnable {

	protected String title = "NES Emulator", message = "Loading...";
	// The list shown when done
	protected List targetList;
	private MIDlet midlet;
	// The game key to map, or -1 at start
	private int index;

	public KeyMapper(MIDlet midlet, List targetList, int index) {
		this.midlet = midlet;
		this.targetList = targetList;
		this.index = index;
		// The constructor shows this screen at once; with index -1 it stays until run moves on to
		// the list.
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(message, 0, g.getFont().getHeight(), Graphics.TOP
				| Graphics.LEFT);
	}

	// Reads the stored config, then shows the main menu
	public void run() {
		// This is the lock vNES.startApp holds while it sets RomStorage.canvas, which both
		// readConfig and the check below use.
		synchronized (RomStorage.class) {
			try {
				// Any failure lands in the catch. Fields that readConfig has already read keep
				// their new values, and the rest keep their defaults.
				RomStorage.readConfig(new ByteArrayInputStream(RomStorage
						.loadRecord("config")));
			} catch (Exception e) {
				// No config: the defaults stand
			}
			if (RomStorage.canvas.registered) {
				targetList.set(1, "\u041f\u043E\u043C\u043E\u0449\u044C", null);
			}
		}
		Display.getDisplay(midlet).setCurrent(targetList);
	}

	// The key pressed becomes the game key's code
	protected void keyPressed(int keyCode) {
		// At start index is -1, so key presses do nothing until run shows the list.
		if (index >= 0) {
			// Codes are not checked for duplicates. If one key is mapped to two game keys,
			// pressKey acts on both.
			RomStorage.keyCodes[index] = keyCode;
			targetList.set(index, RomStorage.keyNames[index] + "  code("
					+ keyCode + ")", null);
			Display.getDisplay(midlet).setCurrent(targetList);
		}
	}
}
