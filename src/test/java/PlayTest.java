/*
 * Plays the ROM of Host.game from storage and checks the canvas through its frame buffer, the
 * static RomStorage state and the emulated NES. play saves it as Tiny, starts it and waits for its
 * first frame; clear stops emulation and removes Tiny after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

	// Plays the test game from the Play list
	private static EmulatorCanvas play() throws Exception {
		EmulatorCanvas canvas = Host.start();
		RomStorage.saveRecord("Tiny", Host.game());
		Host.select(0);
		Host.select(0);
		assertSame(canvas, Host.current());
		// The first pixel in the game's unpressed backdrop colour, palette entry 0x16, shows
		// frames are being drawn.
		Host.await(() -> canvas.frameBuffer.length > 0 && canvas.frameBuffer[0] == RomStorage.colors[0x16]);
		return canvas;
	}

	@After
	public void clear() throws Exception {
		RomStorage.stopEmulation();
		if (RomStorage.listRoms().length > 0) {
			RomStorage.deleteRecord("Tiny");
		}
	}

	@Test
	public void gameRunsAndAnswersKeys() throws Exception {
		EmulatorCanvas canvas = play();
		// Key code entry 4 is button A, so the backdrop turns to 0x2A while it is held.
		canvas.keyPressed(RomStorage.keyCodes[4]);
		Host.await(() -> canvas.frameBuffer[0] == RomStorage.colors[0x2A]);
		canvas.keyReleased(RomStorage.keyCodes[4]);
		Host.await(() -> canvas.frameBuffer[0] == RomStorage.colors[0x16]);
		// Past 5000 frames the unregistered notice covers the game
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Set just below 5000 so the threshold passes after a few more ticks.
		EmulatorCanvas.elapsedMillis = 4990;
		Host.await(() -> EmulatorCanvas.elapsedMillis > 5000);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 100, canvas.getHeight() - 1, 1, 1);
		// The alpha byte is masked off; the covered pixel on the bottom row must be black.
		assertEquals(0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void refusedRomsShowTheReason() throws Exception {
		Host.start();
		byte[] mapper1 = Host.game();
		// The upper nibble of header byte 6 holds the low bits of the mapper number, so 0x10 makes
		// it mapper 1.
		mapper1[6] = 0x10;
		RomStorage.saveRecord("Mapper 1", mapper1);
		RomStorage.saveRecord("Text", "not a ROM".getBytes());
		// Records are listed by name, so index 0 is Mapper 1 and index 1 is Text.
		Host.select(0);
		Host.select(0);
		assertTrue(Host.text((Form) Host.current()).contains("Mapper 1 is not supported"));
		Host.start();
		Host.select(0);
		Host.select(1);
		assertTrue(Host.text((Form) Host.current()).contains("Not an iNES image"));
		RomStorage.deleteRecord("Mapper 1");
		RomStorage.deleteRecord("Text");
	}

	@Test
	public void settingsScaleRotateAndShade() throws Exception {
		EmulatorCanvas canvas = play();
		Host.fire("settingsCommand", canvas);
		Form settings = (Form) Host.current();
		((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
		((TextField) settings.get(2)).setString("50");
		((ChoiceGroup) settings.get(3)).setSelectedIndex(0, true);
		((TextField) settings.get(6)).setString("50");
		// A cleared field keeps its value
		((TextField) settings.get(4)).setString("");
		Host.fire("selectCommand", settings);
		assertEquals(100, RomStorage.speed);
		assertEquals(120, canvas.frameWidth);
		assertEquals(128, canvas.frameHeight);
		Host.await(() -> canvas.frameBuffer[0] == 0x7C1C00);
		// These settings are static and outlive the test, so they are put back to the values other
		// tests expect.
		RomStorage.freeSize = true;
		RomStorage.rotated = false;
		RomStorage.colorShade = RomStorage.dimension = 100;
	}

	@Test
	public void saveWritesTheSlotAndLoadNeedsRegistration() throws Exception {
		EmulatorCanvas canvas = play();
		Host.fire("saveCommand", canvas);
		Host.select(1);
		// The save is done on the emulation side, so the test waits until both flags are cleared.
		Host.await(() -> !RomStorage.actionPending && !RomStorage.saveRequested);
		Host.fire("saveCommand", canvas);
		List slots = (List) Host.current();
		assertEquals("Slot 1: Tiny", slots.getString(1));
		Host.fire("cancelCommand", slots);
		Host.fire("loadCommand", canvas);
		assertTrue(((List) Host.current()).getString(1).endsWith("(load needs registration)"));
		Host.select(1);
		// Selecting a slot while unregistered must not request a load.
		assertFalse(RomStorage.loadRequested);
		RomStorage.deleteRecord("slot1");
	}

	@Test
	public void resetPauseAndMainMenu() throws Exception {
		EmulatorCanvas canvas = play();
		// The game counts its resets at $10; RAM survives a reset
		Host.fire("resetCommand", canvas);
		// The game bumps $10 on each run from reset, once at start and once now.
		Host.await(() -> RomStorage.nes.ram[0x10] == 2);
		Host.fire("pauseCommand", canvas);
		Thread.sleep(100);
		long frames = EmulatorCanvas.elapsedMillis;
		Thread.sleep(200);
		assertEquals(frames, EmulatorCanvas.elapsedMillis);
		Host.fire("pauseCommand", canvas);
		Host.await(() -> EmulatorCanvas.elapsedMillis > frames + 5);
		Host.fire("mainMenuCommand", canvas);
		assertSame(canvas.mainMenu, Host.current());
		// Going to the main menu stops emulation, so the counter stays still.
		long stopped = EmulatorCanvas.elapsedMillis;
		Thread.sleep(200);
		assertEquals(stopped, EmulatorCanvas.elapsedMillis);
	}

	@Test
	public void fullscreenKeyResizesThePicture() throws Exception {
		EmulatorCanvas canvas = play();
		int height = canvas.frameHeight;
		canvas.keyPressed(RomStorage.keyCodes[13]);
		Host.await(() -> canvas.frameHeight > height);
		canvas.keyPressed(RomStorage.keyCodes[13]);
		Host.await(() -> canvas.frameHeight == height);
	}

	@Test
	public void triggerKeepsTurboOnUntilPressedAgain() throws Exception {
		EmulatorCanvas canvas = play();
		// Holding key 10 while pressing key 6 latches turbo on that button, which then flips
		// buttons between 1 and 0 with no key held.
		canvas.keyPressed(RomStorage.keyCodes[10]);
		canvas.keyPressed(RomStorage.keyCodes[6]);
		canvas.keyReleased(RomStorage.keyCodes[6]);
		canvas.keyReleased(RomStorage.keyCodes[10]);
		for (int k = 0; k < 3; k++) {
			Host.await(() -> RomStorage.nes.buttons == 1);
			Host.await(() -> RomStorage.nes.buttons == 0);
		}
		// Pressing key 6 again turns turbo off; after two more ticks the buttons must stay at 0.
		canvas.keyPressed(RomStorage.keyCodes[6]);
		canvas.keyReleased(RomStorage.keyCodes[6]);
		long frames = EmulatorCanvas.elapsedMillis;
		Host.await(() -> EmulatorCanvas.elapsedMillis > frames + 1);
		for (int k = 0; k < 10; k++) {
			Thread.sleep(10);
			assertEquals(0, RomStorage.nes.buttons);
		}
	}
}
