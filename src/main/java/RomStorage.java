import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// The program's hub: record store, settings, keys and the emulation thread
public final class RomStorage extends Thread {

	// Game keys, in the order of the help text, and their codes (0 is none)
	protected static String[] keyNames = { "Up", "Down", "Left", "Right", "A",
			"B", "AA", "BB", "Start", "Select", "Trigger", "Quicksave",
			"Quickload", "Fullscreen" };
	protected static int[] keyCodes = { '2', '8', '4', '6', '1', '3', '7', '9',
			'5', '0', '#', 0, 0, '*' };
	// Controller bits of the keys Up to Select
	private static final int[] BUTTONS = { 0x10, 0x20, 0x40, 0x80, 1, 2, 1, 2, 8, 4 };
	// Display settings
	protected static boolean freeSize = true, rotated = false, optimize = true;
	protected static int dimension = 100, speed = 100, colorShade = 100,
			colorTone = 0;
	// Requests to the emulation thread, carried out between frames
	protected static boolean paused, actionPending, resetRequested,
			saveRequested, loadRequested;
	// Save state slot of the request
	protected static int slot;
	// Milliseconds spent emulating and drawing
	protected static long emulationTime, renderTime;
	// Why the last ROM could not be loaded
	protected static String errorInfo;
	// The game screen, set by the MIDlet
	protected static EmulatorCanvas canvas;
	// Number of save state slots
	private static final int SLOTS = 4;
	// The console of the loaded ROM and the ROM's name
	static Nes nes;
	private static String romName;
	// The running emulation thread
	private static RomStorage current;
	// Buttons held, turbo buttons held or latched, and the Trigger key
	private static int held, turbo, latched;
	private static boolean trigger;
	// The console's colours, and RGB colours after shade and tone
	private static final int[] PALETTE = { 0x7C7C7C, 0x0000FC, 0x0000BC,
			0x4428BC, 0x940084, 0xA80020, 0xA81000, 0x881400, 0x503000,
			0x007800, 0x006800, 0x005800, 0x004058, 0, 0, 0, 0xBCBCBC,
			0x0078F8, 0x0058F8, 0x6844FC, 0xD800CC, 0xE40058, 0xF83800,
			0xE45C10, 0xAC7C00, 0x00B800, 0x00A800, 0x00A844, 0x008888, 0, 0,
			0, 0xF8F8F8, 0x3CBCFC, 0x6888FC, 0x9878F8, 0xF878F8, 0xF85898,
			0xF87858, 0xFCA044, 0xF8B800, 0xB8F818, 0x58D854, 0x58F898,
			0x00E8D8, 0x787878, 0, 0, 0xFCFCFC, 0xA4E4FC, 0xB8B8F8, 0xD8B8F8,
			0xF8B8F8, 0xF8A4C0, 0xF0D0B0, 0xFCE0A8, 0xF8D878, 0xD8F878,
			0xB8F8B8, 0xB8F8D8, 0x00FCFC, 0xF8D8F8, 0, 0 };
	static int[] colors = new int[64];
	// Source pixel of each frame pixel, and the canvas size it was made for
	private static int[] pixelMap = new int[0];
	private static int width, height;

	/**
	 * A new thread takes over current, so any earlier thread's loop ends.
	 */
	public RomStorage() {
		current = this;
	}

	protected static void saveRecord(String name, byte[] data)
			throws RecordStoreException {
		try {
			// Deleting first leaves the store with one record, so loadRecord can read record 1.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	protected static byte[] loadRecord(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// RMS gives the first record of a new store the ID 1.
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	protected static void deleteRecord(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	// Stored ROMs, sorted, without the config and the slots
	protected static String[] listRoms() {
		String[] stores = RecordStore.listRecordStores();
		Vector names = new Vector();
		for (int k = 0; stores != null && k < stores.length; k++) {
			// "config" and five-character names starting with "slot", such as "slot3", are left
			// out, so a ROM with such a name is hidden.
			if (!stores[k].equals("config")
					&& !(stores[k].length() == 5 && stores[k].startsWith("slot"))) {
				int at = names.size();
				// This is an insertion sort by compareTo, so it is case sensitive: "Z" sorts
				// before "a".
				while (at > 0 && ((String) names.elementAt(at - 1)).compareTo(stores[k]) > 0) {
					at--;
				}
				names.insertElementAt(stores[k], at);
			}
		}
		String[] roms = new String[names.size()];
		names.copyInto(roms);
		return roms;
	}

	// Downloadable ROMs: 0 those starting with a digit, 1-26 with A-Z
	protected static String[] listRomsByLetter(int index) {
		return catalogue(index, null);
	}

	protected static String[] searchRoms(String text) {
		return catalogue(-1, text.toLowerCase());
	}

	private static String[] catalogue(int letter, String text) {
		Vector names = new Vector();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			InputStream in = RomStorage.class.getResourceAsStream("/roms.txt");
			for (int b = in.read(); b != -1; b = in.read()) {
				bytes.write(b);
			}
			in.close();
		} catch (IOException e) {
		}
		String list = new String(bytes.toByteArray());
		for (int start = 0, end; start < list.length(); start = end + 1) {
			end = list.indexOf('\n', start);
			if (end < 0) {
				end = list.length();
			}
			String name = list.substring(start, end).trim();
			if (name.length() == 0) {
				continue;
			}
			char first = Character.toUpperCase(name.charAt(0));
			// letter 1 matches 'A'. The text search is a case-insensitive substring match.
			if (text == null ? (letter == 0 ? Character.isDigit(first)
					: first == 'A' + letter - 1) : name.toLowerCase().indexOf(text) >= 0) {
				names.addElement(name);
			}
		}
		String[] roms = new String[names.size()];
		names.copyInto(roms);
		return roms;
	}

	// Reads a stored iNES image of mapper 0
	protected static boolean loadRom(String name) {
		try {
			byte[] image = loadRecord(name);
			if (image.length < 16 || !new String(image, 0, 4).equals("NES\u001A")) {
				errorInfo = "Not an iNES image";
				return false;
			}
			int mapper = (image[6] >> 4 & 0xF) | (image[7] & 0xF0);
			// The counts are signed bytes, so a count above 127 turns negative and fails the size
			// check.
			int prgSize = image[4] * 0x4000, chrSize = image[5] * 0x2000;
			// A trainer of 512 bytes may precede the program
			int start = 16 + ((image[6] & 4) << 7);
			if (mapper != 0) {
				errorInfo = "Mapper " + mapper + " is not supported";
			} else if ((prgSize != 0x4000 && prgSize != 0x8000) || chrSize > 0x2000) {
				errorInfo = "NROM takes 16 or 32 KB of PRG and 8 KB of CHR";
			} else if (image.length < start + prgSize + chrSize) {
				errorInfo = "The image is too short";
			} else {
				// chr is always 8 KB; with chrSize 0 it starts as zeroed CHR RAM.
				byte[] prg = new byte[prgSize], chr = new byte[0x2000];
				System.arraycopy(image, start, prg, 0, prgSize);
				System.arraycopy(image, start + prgSize, chr, 0, chrSize);
				nes = new Nes(prg, chr, chrSize == 0, (image[6] & 1) != 0);
				romName = name;
				return true;
			}
		} catch (Exception e) {
			errorInfo = e.toString();
		}
		return false;
	}

	public void run() {
		applySettings();
		// due is kept in microseconds so the frame step is not rounded: at speed 100 it is 16666.
		long due = System.currentTimeMillis() * 1000;
		for (int frame = 0; current == this; frame++) {
			if (paused) {
				pause(40);
				// After a pause the schedule restarts, so the frames missed are not caught up.
				due = System.currentTimeMillis() * 1000;
				continue;
			}
			long start = System.currentTimeMillis();
			// Requests run on this thread between frames, in the order reset, save, load.
			if (actionPending) {
				actionPending = false;
				try {
					if (resetRequested) {
						nes.reset();
					}
					if (saveRequested) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(bytes);
						out.writeUTF(romName);
						nes.save(out);
						saveRecord("slot" + slot, bytes.toByteArray());
					}
					if (loadRequested) {
						DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(loadRecord("slot" + slot)));
						// A slot saved by another ROM is skipped without notice.
						if (in.readUTF().equals(romName)) {
							nes.load(in);
						}
					}
				} catch (Exception e) {
				}
				// The requests are cleared even when one has failed.
				resetRequested = saveRequested = loadRequested = false;
			}
			// Turbo buttons are on every other frame
			nes.buttons = held | ((frame & 1) == 0 ? turbo | latched : 0);
			nes.frame();
			long drawStart = System.currentTimeMillis();
			emulationTime += drawStart - start;
			if (!optimize || (frame & 1) == 0) {
				if (canvas.getWidth() != width || canvas.getHeight() != height) {
					rebuildScreen();
				}
				int[] out = canvas.frameBuffer, map = pixelMap;
				byte[] screen = nes.ppu.screen;
				// Taking the minimum covers a frame buffer and map of differing sizes.
				for (int k = Math.min(out.length, map.length) - 1; k >= 0; k--) {
					out[k] = colors[screen[map[k]]];
				}
				canvas.repaint();
			}
			renderTime += System.currentTimeMillis() - drawStart;
			EmulatorCanvas.elapsedMillis++;
			// speed percent of 60 frames a second, in microseconds
			due += 100000000L / (60 * speed);
			long wait = due / 1000 - System.currentTimeMillis();
			if (wait > 0) {
				pause(wait);
			} else if (wait < -100) {
				due = System.currentTimeMillis() * 1000;
			}
		}
	}

	private static void pause(long millis) {
		try {
			sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// Ends the emulation thread and waits for it
	protected static void stopEmulation() {
		RomStorage thread = current;
		// Clearing current ends the run loop, which continues only while current is that thread.
		current = null;
		// Joining from the emulation thread itself would never return.
		if (thread != null && thread != currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	// Sizes the frame for the canvas, the dimension and the rotation
	protected static void rebuildScreen() {
		int w = width = canvas.getWidth(), h = height = canvas.getHeight();
		if (!freeSize) {
			// dimension 150 gives 384x360, and rotation swaps the two.
			w = 256 * dimension / 100;
			h = 240 * dimension / 100;
			if (rotated) {
				int swap = w;
				w = h;
				h = swap;
			}
		}
		int[] map = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Rotated a quarter turn clockwise: the top is on the right
				map[y * w + x] = rotated ? (w - 1 - x) * 240 / w * 256 + y * 256 / h
						: y * 240 / h * 256 + x * 256 / w;
			}
		}
		canvas.frameBuffer = new int[w * h];
		canvas.frameWidth = w;
		canvas.frameHeight = h;
		pixelMap = map;
		canvas.needsRedraw = true;
	}

	// Makes the RGB colours with the shade and tone, then the frame
	protected static void applySettings() {
		for (int k = 0; k < 64; k++) {
			int rgb = PALETTE[k];
			// Each channel is clamped to 0-255 after shading. Tone raises red and lowers blue.
			colors[k] = clamp((rgb >> 16) * colorShade / 100 + colorTone) << 16
					| clamp((rgb >> 8 & 0xFF) * colorShade / 100) << 8
					| clamp((rgb & 0xFF) * colorShade / 100 - colorTone);
		}
		rebuildScreen();
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}

	protected static void pressKey(int code) {
		for (int k = 0; k < keyCodes.length; k++) {
			if (keyCodes[k] != code) {
				continue;
			}
			if (k == 6 || k == 7) {
				// Turbo: with Trigger held it stays on until pressed again
				int bit = BUTTONS[k];
				// A press of a latched turbo key releases the latch, with or without Trigger.
				if ((latched & bit) != 0) {
					latched &= ~bit;
				} else if (trigger) {
					latched |= bit;
				} else {
					turbo |= bit;
				}
			} else if (k < 10) {
				held |= BUTTONS[k];
			} else if (k == 10) {
				trigger = true;
			} else if (k == 11) {
				slot = 0;
				saveRequested = true;
				actionPending = true;
			} else if (k == 12 && canvas.registered) {
				slot = 0;
				loadRequested = true;
				actionPending = true;
			}
		}
	}

	protected static void releaseKey(int code) {
		for (int k = 0; k < keyCodes.length; k++) {
			if (keyCodes[k] != code) {
				continue;
			}
			// Releasing a turbo key leaves its latch on.
			if (k == 6 || k == 7) {
				turbo &= ~BUTTONS[k];
			} else if (k < 10) {
				held &= ~BUTTONS[k];
			} else if (k == 10) {
				trigger = false;
			}
		}
	}

	// One row a slot: the ROM whose state it holds, or empty
	protected static String[] slotNames(boolean locked) {
		String[] rows = new String[SLOTS];
		for (int k = 0; k < SLOTS; k++) {
			try {
				// The ROM name is the record's first writeUTF field. Any failure shows the slot as
				// empty.
				rows[k] = "Slot " + k + ": " + new DataInputStream(
						new ByteArrayInputStream(loadRecord("slot" + k))).readUTF();
			} catch (Exception e) {
				rows[k] = "Slot " + k + ": empty";
			}
			if (locked) {
				rows[k] += " (load needs registration)";
			}
		}
		return rows;
	}

	// What a restart must keep
	protected static void writeConfig(OutputStream stream) throws IOException {
		// readConfig reads the same fields in the same order.
		DataOutputStream out = new DataOutputStream(stream);
		out.writeBoolean(canvas.registered);
		out.writeUTF(canvas.imei);
		for (int k = 0; k < keyCodes.length; k++) {
			out.writeInt(keyCodes[k]);
		}
		out.writeBoolean(freeSize);
		out.writeInt(dimension);
		out.writeBoolean(rotated);
		out.writeInt(speed);
		out.writeBoolean(optimize);
		out.writeInt(colorShade);
		out.writeInt(colorTone);
	}

	protected static void readConfig(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		canvas.registered = in.readBoolean();
		canvas.imei = in.readUTF();
		for (int k = 0; k < keyCodes.length; k++) {
			// It reads exactly keyCodes.length ints. Changing the number of keys shifts every
			// later field of a stored config.
			keyCodes[k] = in.readInt();
		}
		freeSize = in.readBoolean();
		dimension = in.readInt();
		rotated = in.readBoolean();
		speed = in.readInt();
		optimize = in.readBoolean();
		colorShade = in.readInt();
		colorTone = in.readInt();
	}
}
