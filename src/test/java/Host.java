import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the program in MicroEmulator, as its Headless does, and drives it
final class Host {

	static EmulatorCanvas canvas;

	// The program at its main menu, no game running
	static EmulatorCanvas start() {
		// The MIDlet starts only once per JVM; later calls reuse it, stop any game and show the
		// main menu again.
		if (RomStorage.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "vNES" });
			await(() -> RomStorage.canvas != null && current() == RomStorage.canvas.mainMenu);
		}
		canvas = RomStorage.canvas;
		RomStorage.stopEmulation();
		show(canvas.mainMenu);
		return canvas;
	}

	static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	// The screen shown once the events queued so far are done
	static Displayable current() {
		// callSerially runs after the events queued so far, so waiting for it lets pending screen
		// changes land before reading getCurrent.
		final boolean[] done = new boolean[1];
		display().callSerially(() -> done[0] = true);
		await(() -> done[0]);
		return display().getCurrent();
	}

	static void show(Displayable screen) {
		display().setCurrent(screen);
		await(() -> current() == screen);
	}

	static void await(BooleanSupplier condition) {
		// Polls every 10 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// A command of the canvas, by its field name
	static Command command(String name) throws Exception {
		// Reflection reaches command fields that need not be visible to tests.
		Field field = EmulatorCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(canvas);
	}

	static void fire(String name, Displayable screen) throws Exception {
		// Commands go straight to commandAction on the test thread, not through the event queue.
		canvas.commandAction(command(name), screen);
	}

	// Picks an entry of the current list
	static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		canvas.commandAction(List.SELECT_COMMAND, list);
	}

	static String text(Form form) {
		String text = "";
		// Only StringItems count; other items add nothing.
		for (int k = 0; k < form.size(); k++) {
			if (form.get(k) instanceof StringItem) {
				text += ((StringItem) form.get(k)).getText();
			}
		}
		return text;
	}

	// An NROM image of 16 KB PRG and CHR RAM, its program at $8000 and
	// RESET and NMI pointing there
	static byte[] rom(int... program) {
		byte[] image = new byte[16 + 0x4000];
		System.arraycopy("NES\u001A".getBytes(), 0, image, 0, 4);
		// One 16 KB PRG bank; bytes 5 and 6 stay 0, so no CHR ROM (CHR RAM instead) and mapper 0.
		// File offset 16 maps to $8000.
		image[4] = 1;
		for (int k = 0; k < program.length; k++) {
			image[16 + k] = (byte) program[k];
		}
		// Offsets 0x3FFB and 0x3FFD are the high bytes of the NMI and RESET vectors at $FFFB and
		// $FFFD; the low bytes stay 0, giving $8000.
		image[16 + 0x3FFB] = image[16 + 0x3FFD] = (byte) 0x80;
		return image;
	}

	// Waits for the vblank, reads button A and sets the backdrop to $16, or
	// $2A while A is held; counts its resets at $10
	static byte[] game() {
		return rom(0xEE, 0x10, 0x00, 0xA9, 0x08, 0x8D, 0x01, 0x20, 0x2C, 0x02,
				0x20, 0x10, 0xFB, 0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00,
				0x8D, 0x16, 0x40, 0xAD, 0x16, 0x40, 0x29, 0x01, 0xAA, 0xA9,
				0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xBD,
				0x30, 0x80, 0x8D, 0x07, 0x20, 0x4C, 0x08, 0x80, 0x16, 0x2A);
	}
}
