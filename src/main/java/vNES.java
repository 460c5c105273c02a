import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the game screen, which shows the start screen and menu
public class vNES extends MIDlet {

	protected void startApp() {
		// The start-up key mapper waits for the canvas to be handed on
		synchronized (RomStorage.class) {
			// The null check keeps the first canvas when startApp runs again.
			if (RomStorage.canvas == null) {
				RomStorage.canvas = new EmulatorCanvas(this);
			}
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		RomStorage.stopEmulation();
	}
}
