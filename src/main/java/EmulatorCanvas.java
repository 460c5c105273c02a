import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Game canvas that also drives every menu and dialog. One instance is the listener for all of
 * them, so commandAction dispatches on the command first and then on which screen sent it. run()
 * does one of two jobs, activation or download, chosen by the static activating flag.
 */
public final class EmulatorCanvas extends Canvas implements CommandListener,
		Runnable {

	// Digits of the device IMEI, or a random 20-digit id if none was found
	protected String imei = "";
	// Registration flag to allow unlimited play, no timeout
	protected boolean registered = false;
	// Game screen commands
	private Command pauseCommand = new Command("\u041f\u0430\u0443\u0437\u0430",
			Command.BACK, 1), settingsCommand = new Command(
			"\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438", Command.OK,
			1), displayCommand = new Command(
			"\u0423\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u0435", Command.OK,
			1), saveCommand = new Command("\u0421\u043E\u0445\u0440.",
			Command.OK, 1), loadCommand = new Command(
			"\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044C", Command.OK, 1),
			resetCommand = new Command("\u0421\u0431\u0440\u043E\u0441",
					Command.OK, 1), mainMenuCommand = new Command(
					"\u0413\u043B. \u043C\u0435\u043D\u044E", Command.OK, 1);
	// Flag set when the screen needs to be redrawn
	protected boolean needsRedraw = false;

	// Downloaded binary ROM data (used for saving to record store)
	private byte[] romData;
	// Downloads since program start (five max without registration)
	protected int downloadCount = 0;
	// The name of the downloaded ROM
	private String romName;
	// Address of the current download
	private String downloadUrl;
	// Settings form
	private Form settingsForm;
	// Key settings list
	private List controlList;
	// Slot list for saving
	private List saveSlotList;
	// Slot list for loading
	private List loadSlotList;
	// Menu and dialog commands
	private Command selectCommand = new Command("\u0412\u044b\u0431\u043e\u0440",
			Command.OK, 1), backCommand = new Command("\u041d\u0430\u0437\u0430\u0434",
			Command.BACK, 1), cancelCommand = new Command(
			"\u041e\u0442\u043c\u0435\u043d\u0430", Command.BACK, 1),
			downloadCommand = new Command("Download", Command.OK, 1),
			saveRomCommand = new Command("\u0421\u043e\u0445\u0440.", Command.OK, 1),
			deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
					Command.OK, 1), renameCommand = new Command(
					"\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c",
					Command.OK, 1), activateCommand = new Command(
					"\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
					Command.OK, 1);
	// Fullscreen mode
	protected static boolean fullScreen = false;
	// Height of the emulated frame
	protected int frameHeight;
	// Main menu
	protected List mainMenu;
	// Owning MIDlet
	private vNES emulator;
	// List of stored ROMs to play
	private List playRomList;
	// Form for display help
	private Form helpForm;
	/** Form for display device registration */
	private Form activationForm;
	/** Letter selection list */
	private List letterList;
	/** Search result list */
	private List searchResultList;
	// Text box for the new name of the downloaded ROM
	private TextBox newNameBox;
	// Current download form, called by ROM storage and download thread
	private Form downloadForm;
	// Gauge is used within the downloadForm during download
	private Gauge progressGauge;
	// Message form or warning dialog, data loss, etc.
	private Form messageForm;
	// URL Box for input ROM URL
	private TextBox urlBox;
	// Search Textbox
	private TextBox searchBox;

	// Source for the random device id
	private static Random random = new Random();
	// Previous pause state
	protected boolean pausedState;
	// FPS display
	protected static boolean showFps = false;
	/** Flag for the activation process */
	private static boolean activating = false;
	/** Activation string */
	private static String activationImei, activationCode;
	// Elapsed time counter
	protected static long elapsedMillis = 0;
	// Result in rgb format
	protected int[] frameBuffer = new int[0];
	// Width of the emulated frame
	protected int frameWidth;

	public EmulatorCanvas(vNES emulator) {
		this.emulator = emulator;

		addCommand(settingsCommand);
		addCommand(displayCommand);
		addCommand(saveCommand);
		addCommand(loadCommand);
		addCommand(resetCommand);
		addCommand(mainMenuCommand);
		addCommand(pauseCommand);
		setCommandListener(this);

		// Generate IMEI
		String code;
		// Property names are tried in order. The first one whose digits number at least 10 wins. A
		// property the device lacks comes back null and counts as empty.
		String[] imeiCodes = {
				"phone.imei",
				"device.imei",
				"imei",
				"CellID",
				"com.siemens.IMEI" };
		for (int i = 0; i < imeiCodes.length; i++) {
			// Get the checked value
			code = System.getProperty(imeiCodes[i]);
			if (code == null) {
				code = "";
			}
			// Remove all non digits
			imei = "";
			for (int c = 0; c < code.length(); c++) {
				if (code.charAt(c) >= '0' && code.charAt(c) <= '9') {
					imei += code.charAt(c);
				}
			}
			// A valid length match
			if (imei.length() >= 10) {
				break;
			}
		}
		// Reached when no property gave 10 digits. imei then still holds the short digits of the
		// last property tried, so it is replaced.
		if (imei.length() < 10) {
			// Generate a random IMEI, abs(nextint) % 10
			imei = "";
			for (int c = 0; c < 20; c++) {
				imei += Math.abs(random.nextInt()) % 10;
			}
		}

		// Main menu
		mainMenu = new List("\u0413\u043B \u043C\u0435\u043D\u044E.",
				Choice.IMPLICIT, new String[] {
						"\u0418\u0433\u0440\u0430",
						"\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
						"\u0421\u043a\u0430\u0447\u0430\u0442\u044c", "URL", "\u0412\u044B\u0445\u043E\u0434" }, null);
		// commandAction acts on this list's index (0 play, 1 activate or help, 2 catalogue, 3 URL,
		// 4 exit), so the entries must keep this order. run() relabels entry 1 after a successful
		// activation.
		mainMenu.setCommandListener(this);

		// Select the First Letter for main menu
		letterList = new List("Select the First Letter", Choice.IMPLICIT,
				new String[] { "Recommended", "\u041F\u043E\u0438\u0441\u043A", "0-9", "A",
						"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
						"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" },
				null);
		// Index 0 lists stored ROMs and index 1 opens search. Letters are passed to
		// listRomsByLetter as index - 2, so "0-9" is 0 and "A" is 1.
		letterList.addCommand(backCommand);
		letterList.setCommandListener(this);

		// Start the key mapper thread
		new Thread(new KeyMapper(emulator, mainMenu, -1)).start();
	}

	/**
	 * Sets needsRedraw first so the next paint clears the border around the frame after any
	 * dialog.
	 */
	public void commandAction(Command c, Displayable s) {
		// Set the repaint flag
		needsRedraw = true;

		// IMPLICIT lists send List.SELECT_COMMAND when an item is picked, so both paths land here.
		if (c == selectCommand || c == List.SELECT_COMMAND) {
			// The list of files at startup
			if (s == mainMenu) {
				int typeIndex = mainMenu.getSelectedIndex();
				if (typeIndex == 0) {
					// Data listing...
					playRomList = new List(
							"\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u0420\u043E\u043C \u0434\u043B\u044F \u0438\u0433\u0440\u044B", Choice.IMPLICIT,
							RomStorage.listRoms(), null);
					playRomList.addCommand(backCommand);
					playRomList.addCommand(deleteCommand);
					playRomList.addCommand(renameCommand);
					playRomList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(playRomList);
				} else if (typeIndex == 1) {
					// Activate
					if (registered) {
						helpForm = new Form("\u041f\u043e\u043c\u043e\u0449\u044C");
						try {
							helpForm.append(Image.createImage("/a6.png"));
						} catch (IOException e) {
						}
						helpForm
								.append("\nMore Info: http://emulator.example/emu.htm\nContact Us: support@emulator.example\n");
						helpForm.append("[Note]\n");
						helpForm
								.append("  'Optimize Output' option is on by default, but it doesn't work for all roms. If you find screen output is wrong, please turn it off to play game correctly.\n");
						helpForm
								.append("[Hotkey]\n  You can customize hotkeys anytime in game. The default hotkeys are:\n  <Up> - '2'\n  <Down> - '8'\n  <Left> - '4'\n  <Right> - '6'\n  <A> - '1'\n  <B> - '3'\n  <AA> - '7'(turbo A)\n  <BB> - '9'(turbo B)\n  <Start> - '5'\n  <Select> - '0'\n  <Trigger> - '#' (trigger means when you press <Trigger> and <AA> simultaneously and released your fingers, <AA> will be pressed all the time. one more time to release it. double click to reset)\n  <Quicksave> - none (quicksave lets you save the game by one press)\n  <Quickload> - none (quickload lets you load the game by one press)\n  <Fullscreen> - '*' (fullscreen triggers the window/fullscreen display mode)\n");
						try {
							helpForm.append(Image.createImage("/2.png"));
						} catch (IOException e2) {
						}
						helpForm.addCommand(backCommand);
						helpForm.setCommandListener(this);
						Display.getDisplay(emulator).setCurrent(helpForm);
					} else {
						// These locals shadow the imei and activationCode fields. The
						// activateCommand branch reads them back with get(1) and get(2), the
						// prompt string being item 0, so the append order below matters.
						TextField imei = new TextField(
								"IMEI \u041D\u043E\u043C\u0435\u0440", "", 30, TextField.ANY);
						TextField activationCode = new TextField("\u041A\u041E\u0414", "", 40,
								TextField.ANY);
						activationForm = new Form(
								"\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c");
						activationForm.append("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0418-\u043c\u0435\u0439 \u0438 \u043a\u043e\u0434\n\n");
						activationForm.append(imei);
						activationForm.append(activationCode);
						activationForm.addCommand(activateCommand);
						activationForm.addCommand(backCommand);
						activationForm.setCommandListener(this);
						Display.getDisplay(emulator).setCurrent(activationForm);
					}
				} else if (typeIndex == 2) {
					// Download from the catalogue
					Display.getDisplay(emulator).setCurrent(letterList);
				} else if (typeIndex == 3) {
					// Download from a typed URL
					urlBox = new TextBox("Input the URL of the ROM", "http://",
							200, TextField.URL);
					urlBox.addCommand(selectCommand);
					urlBox.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(urlBox);
				} else if (typeIndex == 4) {
					// Close the program
					emulator.destroyApp(false);
					emulator.notifyDestroyed();
				}
			} else
			// Play ROM
			if (s == playRomList) {
				int romIndex = playRomList.getSelectedIndex();
				// Load it up
				if (RomStorage.loadRom(playRomList.getString(romIndex))) {
					Display.getDisplay(emulator).setCurrent(this);
					new RomStorage().start();
					// Don't hold onto the memory
					playRomList = null;
				} else {
					// Excplicitly warn the user about the ROM error,
					// provide exception message
					helpForm = new Form("Load Rom Error");
					helpForm.append(playRomList.getString(romIndex) + "\n");
					helpForm.append("cannot be loaded.\n");
					helpForm.append("Error Info:\n" + RomStorage.errorInfo + "\n");
					helpForm.append("It may be corrupted during transfer.\n");
					helpForm.append("Please download again.\n");
					helpForm.addCommand(backCommand);
					helpForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(helpForm);
					// Don't hold onto the memory
					playRomList = null;
				}
			} else if (s == letterList) {
				// Selected letter
				int selectedLetter = letterList.getSelectedIndex();
				// Index 0 shows stored ROMs, index 1 a search box, and the rest are letters offset
				// by 2.
				if (selectedLetter == 0) {
					searchResultList = new List(
							"\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u0420\u043E\u043C \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F",
							Choice.IMPLICIT, RomStorage.listRoms(), null);
					searchResultList.addCommand(backCommand);
					searchResultList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(searchResultList);
				} else if (selectedLetter == 1) {
					searchBox = new TextBox(
							"Input the text to search ROM", "", 200, TextField.ANY);
					searchBox.addCommand(selectCommand);
					searchBox.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(searchBox);
				} else {
					searchResultList = new List(
							"\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u0420\u043E\u043C \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F",
							Choice.IMPLICIT, RomStorage.listRomsByLetter(selectedLetter - 2),
							null);
					searchResultList.addCommand(backCommand);
					searchResultList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(searchResultList);
				}
			} else if (s == searchResultList) {
				// Check to see if downloading is needed
				if (!(registered) && downloadCount >= 5) {
					messageForm = new Form("Unregistered");
					messageForm.append("You have following limitation:\n");
					messageForm.append("1. Limited time for playing\n");
					messageForm.append("2. Cannot save/load\n");
					messageForm.append("3. Limited downloads\n");
					messageForm.append("Comments to support@emulator.example\n");
					messageForm.append("More info: http://emulator.example/emu.htm\n");
					messageForm.addCommand(cancelCommand);
					messageForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(messageForm);
					// Cleared so that cancelling this form returns to the main menu rather than
					// the list.
					searchResultList = null;
				} else {
					romName = searchResultList.getString(searchResultList
							.getSelectedIndex());
					// The name is URL-encoded for the query. romName itself stays readable for the
					// confirm form and is encoded for storage when the download starts.
					downloadUrl = "http://emulator.example/a.php?v=" + "1.2" + "&i="
							+ imei + "&d=" + urlEncode(romName);
					messageForm = new Form("Download");
					messageForm.append(romName);
					messageForm.addCommand(downloadCommand);
					messageForm.addCommand(cancelCommand);
					messageForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(messageForm);
				}
			} else
			// Apply the settings
			if (s == settingsForm) {
				// Remove the commands if go to fullscreen mode
				if (!(fullScreen)) {
					removeCommand(settingsCommand);
					removeCommand(displayCommand);
					removeCommand(saveCommand);
					removeCommand(loadCommand);
					removeCommand(resetCommand);
					removeCommand(mainMenuCommand);
					removeCommand(pauseCommand);
					setCommandListener(null);
				}

				// Remember the previous settings
				boolean previousRotated = RomStorage.rotated;
				// Old values are kept so the screen is rebuilt only on a real change. Form items
				// are read by index in the order the settings branch appends them: 0 mode, 1 free
				// size, 2 dimension, 3 rotation, 4 speed, 5 optimization, 6 shade, 7 tone, 8 FPS.
				// Yes/no groups are true on index 0, but display mode is fullscreen on index 1.
				boolean previousFullScreen = fullScreen;
				int previousDimension = RomStorage.dimension;

				// 0 - Window
				// 1 - FullScreen
				fullScreen = ((ChoiceGroup) settingsForm.get(0))
						.getSelectedIndex() == 1;

				// Free size
				RomStorage.freeSize = ((ChoiceGroup) settingsForm
						.get(1)).getSelectedIndex() == 0;

				// Dimension
				RomStorage.dimension = number(2, RomStorage.dimension);

				// Screen rotation
				RomStorage.rotated = ((ChoiceGroup) settingsForm
						.get(3)).getSelectedIndex() == 0;

				// Speed
				RomStorage.speed = number(4, RomStorage.speed);
				// A NUMERIC field accepts 0 or a negative number, so speed is clamped, for example
				// 0 becomes 1. Dimension, shade and tone are taken as typed.
				if (RomStorage.speed < 1) {
					RomStorage.speed = 1;
				}
				// Output optimization
				RomStorage.optimize = ((ChoiceGroup) settingsForm
						.get(5)).getSelectedIndex() == 0;

				// Color shade
				RomStorage.colorShade = number(6, RomStorage.colorShade);

				// Change the color tone
				RomStorage.colorTone = number(7, RomStorage.colorTone);

				// Frame counter
				showFps = ((ChoiceGroup) settingsForm.get(8)).getSelectedIndex() == 0;

				// Apply the new settings
				RomStorage.applySettings();

				// Change to full screen mode
				setFullScreenMode(fullScreen);
				// Add the commands if go to small screen mode
				if (!(fullScreen)) {
					addCommand(settingsCommand);
					addCommand(displayCommand);
					addCommand(saveCommand);
					addCommand(loadCommand);
					addCommand(resetCommand);
					addCommand(mainMenuCommand);
					addCommand(pauseCommand);
					setCommandListener(this);
				}

				// Rebuild the screen if dimension or rotation changed while
				// the display mode stayed the same
				if ((previousDimension != RomStorage.dimension || previousRotated != RomStorage.rotated)
						&& previousFullScreen == fullScreen) {
					// When the display mode also changed, no rebuild is requested here.
					RomStorage.rebuildScreen();
				}

				// Revert to the previous pause state
				RomStorage.paused = pausedState;
				Display.getDisplay(emulator).setCurrent(this);
				settingsForm = null;
			} else
			// Change key settings
			if (s == controlList) {
				// List rows were built from keyNames in order, so the row index is the key index.
				int buttonIndex = controlList.getSelectedIndex();
				// Start a new mapper for game keys
				KeyMapper mapper = new KeyMapper(emulator, null, buttonIndex);
				mapper.title = RomStorage.keyNames[buttonIndex] + ": "
						+ RomStorage.keyCodes[buttonIndex];
				mapper.message = "Press a new key...";
				mapper.targetList = controlList;
			} else
			// Save to slot
			if (s == saveSlotList) {
				// The save is only flagged here. The row index is used as the slot number.
				RomStorage.saveRequested = true;
				RomStorage.actionPending = true;
				RomStorage.slot = saveSlotList.getSelectedIndex();
				RomStorage.paused = pausedState;
				Display.getDisplay(emulator).setCurrent(this);
				saveSlotList = null;
			} else
			// Slot loader
			if (s == loadSlotList) {
				// Load if devices is registered
				if (registered) {
					RomStorage.loadRequested = true;
					RomStorage.actionPending = true;
					RomStorage.slot = loadSlotList.getSelectedIndex();
				}
				RomStorage.paused = pausedState;
				Display.getDisplay(emulator).setCurrent(this);
				loadSlotList = null;
			} else
			// Name for the ROM, can be empty
			if (s == newNameBox) {
				// Gets the new name
				String romName = newNameBox.getString();
				// The box has no back command, so this confirm is its only exit and the entry is
				// always re-appended, at the end of the list.
				newNameBox.removeCommand(selectCommand);
				// Add, but don't rename
				if (romName.length() == 0) {
					playRomList.append(this.romName, null);
				} else {
					playRomList.append(romName, null);
					// Try to rename to new name
					try {
						// This will hold the ROM data during rename
						byte[] renamedRomData = RomStorage.loadRecord(this.romName);
						// Delete the old ROM name
						RomStorage.deleteRecord(this.romName);
						// Add ROM data under the new name
						RomStorage.saveRecord(romName, renamedRomData);
					} catch (Exception e) {
					}
				}
				Display.getDisplay(emulator).setCurrent(playRomList);
				newNameBox = null;
			} else
			// Download URL-ROM
			if (s == urlBox) {
				// Get url
				downloadUrl = urlBox.getString();
				// Derive a ROM name from the URL
				romName = encodeForName(downloadUrl);
				urlBox = null;
				// Check if URL is valid
				if (downloadUrl.length() <= 7) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					// Create the download form
					progressGauge = new Gauge(null, false, 100, 0);
					downloadForm = new Form("Downloading");
					downloadForm.append("Downloading " + romName);
					downloadForm.append(progressGauge);
					Display.getDisplay(emulator).setCurrent(downloadForm);
					romName = encodeForName(romName);
					// Start the download process
					new Thread(this).start();
				}
			} else
			// Search box
			if (s == searchBox) {
				String search = searchBox.getString();
				searchBox = null;
				// An empty search returns to the letter list.
				if (search.length() == 0) {
					Display.getDisplay(emulator).setCurrent(letterList);
				} else {
					searchResultList = new List("\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u0420\u043E\u043C \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F",
							Choice.IMPLICIT, RomStorage.searchRoms(search),
							null);
					searchResultList.addCommand(backCommand);
					searchResultList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(searchResultList);
				}
			}
		} else
		// Back
		if (c == backCommand || c == cancelCommand) {
			// Each screen returns to the one it was opened from. The final else covers in-game
			// dialogs, which go back to the canvas with the saved pause state.
			if (s == playRomList) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				playRomList = null;
			} else if (s == letterList) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
			} else if (s == searchResultList) {
				Display.getDisplay(emulator).setCurrent(letterList);
				searchResultList = null;
			} else if (s == downloadForm) {
				// Display the list after returning from the download form
				// without saving
				if (searchResultList == null) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					Display.getDisplay(emulator).setCurrent(searchResultList);
				}
				downloadForm = null;
			} else if (s == messageForm) {
				if (searchResultList == null) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					Display.getDisplay(emulator).setCurrent(searchResultList);
				}
				messageForm = null;
			} else if (s == helpForm) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				helpForm = null;
			} else if (s == activationForm) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				activationForm = null;
			} else {
				// Restore the pause state and remove form reference
				RomStorage.paused = pausedState;
				Display.getDisplay(emulator).setCurrent(this);
				if (s == settingsForm) {
					settingsForm = null;
				} else if (s == controlList) {
					controlList = null;
				} else if (s == saveSlotList) {
					saveSlotList = null;
				} else if (s == loadSlotList) {
					loadSlotList = null;
				}
			}
		} else
		// Pause
		if (c == pauseCommand) {
			// The pause command is swapped for a new one with the other label. c is the old
			// object, so it is removed by reference, and later add and remove calls use the new
			// one.
			RomStorage.paused = !RomStorage.paused;
			if (RomStorage.paused) {
				pauseCommand = new Command("\u0412\u043e\u0437\u0432\u0442\u0430\u0442",
						Command.BACK, 1);
			} else {
				pauseCommand = new Command("\u041F\u0430\u0443\u0437\u0430",
						Command.BACK, 1);
			}
			removeCommand(c);
			addCommand(pauseCommand);
		} else
		// Settings menu
		if (c == settingsCommand) {
			// Remember the pause state and pause while the form is open
			pausedState = RomStorage.paused;
			RomStorage.paused = true;
			settingsForm = new Form(
					"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
			ChoiceGroup displayMode = new ChoiceGroup(
					"\u0414\u0438\u0441\u043f\u043b\u0435\u0439", ChoiceGroup.POPUP,
					new String[] {
							"\u0412 \u043e\u043a\u043d\u0435",
							"\u041f\u043e\u043b\u043d\u044b\u0439 \u044d\u043a\u0440." }, null);
			// Set up the display mode
			if (fullScreen) {
				displayMode.setSelectedIndex(1, true);
			} else {
				displayMode.setSelectedIndex(0, true);
			}
			settingsForm.append(displayMode);
			// Free size
			ChoiceGroup freeSized = new ChoiceGroup(
					"\u041f\u0440\u043e\u0437\u0432\u043e\u043b\u044c\u043d\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440",
					ChoiceGroup.POPUP,
					new String[] { "\u0414\u0430", "\u041d\u0435\u0442" }, null);
			if (RomStorage.freeSize) {
				freeSized.setSelectedIndex(0, true);
			} else {
				freeSized.setSelectedIndex(1, true);
			}
			settingsForm.append(freeSized);

			// Parsed back by number(). A field that does not parse, empty for example, keeps the
			// old value.
			TextField screenDimension = new TextField("Dimension", ""
					+ RomStorage.dimension, 20, TextField.NUMERIC);
			settingsForm.append(screenDimension);
			// Screen rotation
			ChoiceGroup screenRotation = new ChoiceGroup(
					"\u041f\u043e\u0432\u043e\u0440\u043e\u0442 \u044d\u043a\u0440.",
					ChoiceGroup.POPUP,
					new String[] { "\u0414\u0430", "\u041d\u0435\u0442" }, null);
			if (RomStorage.rotated) {
				screenRotation.setSelectedIndex(0, true);
			} else {
				screenRotation.setSelectedIndex(1, true);
			}
			settingsForm.append(screenRotation);
			// Speed
			TextField romSpeed = new TextField(
					"\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c", ""
							+ RomStorage.speed, 20, TextField.NUMERIC);
			settingsForm.append(romSpeed);
			// Output optimization
			ChoiceGroup frameSkip = new ChoiceGroup(
					"\u041e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u044f",
					ChoiceGroup.POPUP,
					new String[] { "\u0414\u0430", "\u041d\u0435\u0442" }, null);
			if (RomStorage.optimize) {
				frameSkip.setSelectedIndex(0, true);
			} else {
				frameSkip.setSelectedIndex(1, true);
			}
			settingsForm.append(frameSkip);
			// Color shade
			TextField colorEffect = new TextField(
					"\u041e\u0442\u0442\u0435\u043d\u043e\u043a \u0446\u0432\u0435\u0442\u0430",
					"" + RomStorage.colorShade, 20, TextField.NUMERIC);
			settingsForm.append(colorEffect);
			// Color tone
			TextField colorTint = new TextField(
					"\u0426\u0432\u0435\u0442\u043e\u0432\u043e\u0439 \u0442\u043e\u043d", ""
							+ RomStorage.colorTone, 20, TextField.NUMERIC);
			settingsForm.append(colorTint);
			// Display FPS in ROM
			ChoiceGroup fps = new ChoiceGroup(
					"\u041f\u043e\u043a\u0430\u0437. FPS", ChoiceGroup.POPUP,
					new String[] { "\u0414\u0430", "\u041d\u0435\u0442" }, null);
			if (showFps) {
				fps.setSelectedIndex(0, true);
			} else {
				fps.setSelectedIndex(1, true);
			}
			settingsForm.append(fps);

			settingsForm.addCommand(selectCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(settingsForm);
		} else
		// Display control settings
		if (c == displayCommand) {

			// Key names with their assigned codes
			String[] listText = new String[RomStorage.keyNames.length];
			for (int i = 0; i < listText.length; i++) {
				// A key code of 0 means unassigned. The delete command writes 0 and shows the same
				// "empty" text.
				if (RomStorage.keyCodes[i] == 0) {
					listText[i] = RomStorage.keyNames[i] + "  empty";
				} else {
					listText[i] = RomStorage.keyNames[i] + "  code("
							+ RomStorage.keyCodes[i] + ")";
				}
			}
			pausedState = RomStorage.paused;
			RomStorage.paused = true;
			controlList = new List(
					"\u0423\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u0435", Choice.IMPLICIT,
					listText, null);
			controlList.addCommand(backCommand);
			controlList.addCommand(deleteCommand);
			controlList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(controlList);
		} else if (c == saveCommand) {
			pausedState = RomStorage.paused;
			RomStorage.paused = true;
			saveSlotList = new List(
					"\u0421\u043E\u0445\u0440. \u0432 \u0441\u043B\u043E\u0442.", Choice.IMPLICIT,
					RomStorage.slotNames(false), null);
			saveSlotList.addCommand(cancelCommand);
			saveSlotList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(saveSlotList);
		} else if (c == loadCommand) {
			pausedState = RomStorage.paused;
			RomStorage.paused = true;
			loadSlotList = new List("Load from a Slot", Choice.IMPLICIT,
					RomStorage.slotNames(!registered), null);
			loadSlotList.addCommand(cancelCommand);
			loadSlotList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(loadSlotList);
		} else if (c == resetCommand) {
			RomStorage.resetRequested = true;
			RomStorage.actionPending = true;
		} else if (c == mainMenuCommand) {
			// Emulation is stopped before the menu is shown.
			RomStorage.stopEmulation();
			Display.getDisplay(emulator).setCurrent(mainMenu);
		}
		// Delete
		else if (c == deleteCommand) {
			if (s == playRomList) {
				int index = playRomList.getSelectedIndex();
				String romName = playRomList.getString(index);
				// The list entry goes first. An error deleting the record is ignored, so the entry
				// disappears anyway.
				playRomList.delete(index);
				try {
					RomStorage.deleteRecord(romName);
				} catch (Exception e) {
				}
			} else if (s == controlList) {
				int index = controlList.getSelectedIndex();
				RomStorage.keyCodes[index] = 0;
				controlList.set(index, RomStorage.keyNames[index] + "  empty", null);
			}
		}
		// Rename
		else if (c == renameCommand) {
			if (s == playRomList) {
				int index = playRomList.getSelectedIndex();
				// The TextBox maximum must be at least the initial text length or the constructor
				// throws, so it is raised to fit long names.
				int romNameSize = 20;
				String romName = playRomList.getString(index);
				// Removed now and re-appended when the name box is confirmed.
				playRomList.delete(index);
				if (romName.length() > romNameSize) {
					romNameSize = romName.length();
				}
				// Get new name
				newNameBox = new TextBox("Give a New Name", romName,
						romNameSize, TextField.ANY);
				newNameBox.addCommand(selectCommand);
				newNameBox.setCommandListener(this);
				Display.getDisplay(emulator).setCurrent(newNameBox);
				// Store old name
				this.romName = romName;
			}
		}
		// Save ROM
		else if (c == saveRomCommand) {
			if (s == downloadForm) {
				boolean saveError = false;
				// Keep track of downloads
				downloadCount++;
				// Read the chosen name
				romName = ((TextField) downloadForm.get(0)).getString();
				downloadForm.delete(0);
				downloadForm.append(romName);
				downloadForm.append("\n\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435...");
				downloadForm.removeCommand(saveRomCommand);
				try {
					RomStorage.saveRecord(romName, romData);
				} catch (Exception e) {
					saveError = true;
				}
				// Released whether or not the save worked.
				romData = null;
				if (saveError) {
					// Warn the user
					messageForm = new Form("RecordStore Error");
					messageForm
							.append("You may have reached the limitation of your Record Store Size. ");
					messageForm
							.append("For future playing, you should delete more other application or delete more roms to save space. ");
					messageForm
							.append("After you have enough space, please try download again.");
					messageForm.addCommand(cancelCommand);
					messageForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(messageForm);
				} else
				// Return to the list the download was started from
				{
					if (searchResultList == null) {
						Display.getDisplay(emulator).setCurrent(mainMenu);
					} else {
						Display.getDisplay(emulator).setCurrent(searchResultList);
					}
				}
				// Don't hold onto the memory
				downloadForm = null;
			}
		} else if (c == downloadCommand) {
			if (s == messageForm) {
				// Create the download form
				progressGauge = new Gauge(null, false, 100, 0);
				downloadForm = new Form("Downloading");
				downloadForm.append("Downloading " + romName);
				downloadForm.append(progressGauge);
				Display.getDisplay(emulator).setCurrent(downloadForm);
				romName = encodeForName(romName);
				// Start the download process
				new Thread(this).start();
			}
		} else if (c == activateCommand) {
			if (s == activationForm) {
				// Items: 0 prompt, 1 IMEI, 2 code. The two delete(0) calls remove the prompt and
				// IMEI field, leaving the code field at 0 for run() to remove.
				String imeiStr = ((TextField) activationForm.get(1))
						.getString();
				String codeStr = ((TextField) activationForm.get(2))
						.getString();
				activationForm.delete(0);
				activationForm.delete(0);
				activationForm.removeCommand(activateCommand);
				// An empty IMEI fails at once without a thread and keeps the back command.
				// Otherwise back is removed until run() restores it, so the form cannot be left
				// mid-check.
				if (imeiStr.length() > 0) {
					activationForm.removeCommand(backCommand);
					activationForm
							.append("\u0410\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f");
					// Start validation thread
					activating = true;
					activationImei = imeiStr;
					activationCode = codeStr;
					new Thread(this).start();
				} else {
					activationForm.append("Activation failed");
				}
			}
		}
	}

	// Strip non-digits from a string
	private final String extractDigits(String s) {
		// Keeps only ASCII 0-9, for example "35-209 900" becomes "35209900".
		String digits = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				digits += s.charAt(i);
			}
		}
		return digits;
	}

	// The number of a settings field; an empty one keeps the old value
	private int number(int item, int old) {
		// Integer.parseInt throws NumberFormatException on an empty or out-of-range entry, such as
		// "" or "99999999999". The old value is then returned.
		try {
			return Integer.parseInt(((TextField) settingsForm.get(item))
					.getString());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	protected void keyPressed(int keyCode) {
		// The key always reaches the emulator first. keyCodes[13] additionally toggles fullscreen.
		RomStorage.pressKey(keyCode);

		// The fullscreen hotkey toggles the display mode
		if (keyCode == RomStorage.keyCodes[13]) {
			// Remove the commands if go to fullscreen mode
			if (!(fullScreen)) {
				removeCommand(settingsCommand);
				removeCommand(displayCommand);
				removeCommand(saveCommand);
				removeCommand(loadCommand);
				removeCommand(resetCommand);
				removeCommand(mainMenuCommand);
				removeCommand(pauseCommand);
				setCommandListener(null);
			}
			// Change the display mode
			fullScreen = !fullScreen;
			// Change to full screen mode
			setFullScreenMode(fullScreen);
			// Add the commands if go to small screen mode
			if (!(fullScreen)) {
				addCommand(settingsCommand);
				addCommand(displayCommand);
				addCommand(saveCommand);
				addCommand(loadCommand);
				addCommand(resetCommand);
				addCommand(mainMenuCommand);
				addCommand(pauseCommand);
				setCommandListener(this);
			}
		}
	}

	protected void keyReleased(int keyCode) {
		RomStorage.releaseKey(keyCode);
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		// Clear the background if needed
		if (needsRedraw) {
			// Clear the screen with the background color
			g.setColor(0x336666);
			g.fillRect(0, 0, width, height);
			// Repaint has been done
			needsRedraw = false;
		}

		// Unregistered notice
		if (!registered && elapsedMillis > 5000) {
			int dy = g.getFont().getHeight();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0xFFFFFF);
			int p = Graphics.TOP | Graphics.LEFT;
			g.drawString("Unregistered!", 0, 0, p);
			g.drawString("You have following limitation:", 0, dy, p);
			g.drawString("1. Limited time for playing", 0, dy * 2, p);
			g.drawString("2. Cannot save/load", 0, dy * 3, p);
			g.drawString("3. Limited downloads", 0, dy * 4, p);
			g.drawString("Comments to support@emulator.example", 0, dy * 5, p);
			g.drawString("http://emulator.example/emu.htm", 0, dy * 6, p);
			return;
		}

		try {
			// Display virtual screen
			g.drawRGB(frameBuffer, 0, frameWidth, (width - frameWidth) / 2,
					(height - frameHeight) / 2, frameWidth, frameHeight, false);
		} catch (Exception e) {
		}

		// The guard keeps both divisions below from dividing by zero.
		if (showFps && elapsedMillis > 0 && RomStorage.emulationTime > 0
				&& RomStorage.renderTime > 0) {
			// Both values are in tenths. With emulationTime 300 and renderTime 200, ratio = 3000 /
			// 200 = 15 and shows "R:1.5".
			long fps = elapsedMillis * 10000
					/ (RomStorage.emulationTime + RomStorage.renderTime);
			long ratio = RomStorage.emulationTime * 10 / RomStorage.renderTime;
			g.setColor(0xFFFFFF);
			g.drawString("FPS:" + fps / 10 + "." + fps % 10 + " R:"
					+ ratio / 10 + "." + ratio % 10, (width - frameWidth) / 2,
					(height - frameHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Any tap toggles fullscreen. The coordinates are not used.
	 */
	protected void pointerPressed(int x, int y) {
		// Change the display mode
		// Remove the commands if go to fullscreen mode
		if (!(fullScreen)) {
			removeCommand(settingsCommand);
			removeCommand(displayCommand);
			removeCommand(saveCommand);
			removeCommand(loadCommand);
			removeCommand(resetCommand);
			removeCommand(mainMenuCommand);
			removeCommand(pauseCommand);
			setCommandListener(null);
		}
		// Change the display mode
		fullScreen = !fullScreen;
		// Change to full screen mode
		setFullScreenMode(fullScreen);
		// Add the commands if go to small screen mode
		if (!(fullScreen)) {
			addCommand(settingsCommand);
			addCommand(displayCommand);
			addCommand(saveCommand);
			addCommand(loadCommand);
			addCommand(resetCommand);
			addCommand(mainMenuCommand);
			addCommand(pauseCommand);
			setCommandListener(this);
		}
	}

	// URL encoding of a query parameter value
	private static final String urlEncode(String data) {
		StringBuffer buffer = new StringBuffer();
		// Only characters below 256 can be encoded with two hex digits
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < data.length(); i++) {
			char chr = data.charAt(i);
			// Simple one byte character
			if ((chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')
					|| chr == '-' || (chr >= '0' && chr <= '9') || chr == '_'
					|| chr == '.') {
				buffer.append(chr);
			}
			// Other, not allowed characters
			else {
				buffer.append('%');
				buffer.append(hex.charAt(chr / 16));
				buffer.append(hex.charAt(chr % 16));
			}
		}
		return new String(buffer);
	}

	// Similar to URL encoding but without '%', keeps spaces and parentheses,
	// and stops once the name exceeds 20 characters
	private static final String encodeForName(String data) {
		StringBuffer buffer = new StringBuffer();
		// Only characters below 256 can be encoded with two hex digits
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < data.length(); i++) {
			char chr = data.charAt(i);
			// Simple one byte character
			if ((chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')
					|| (chr >= '0' && chr <= '9') || chr == '_' || chr == '.'
					|| chr == ' ' || chr == ')' || chr == '(') {
				buffer.append(chr);
			}
			// Other, not allowed characters
			else {
				buffer.append(hex.charAt(chr / 16));
				buffer.append(hex.charAt(chr % 16));
			}
			// Limit names
			if (buffer.length() > 20) {
				break;
			}
		}
		return new String(buffer);
	}

	public final void run() {
		// Hold the download streams
		HttpConnection connection = null;
		InputStream downloadStream = null;
		// Check if the job is for the activation thread
		if (activating) {
			activating = false;
			boolean correctCode = false;
			// Remove all non-digits
			activationImei = extractDigits(activationImei);
			activationCode = extractDigits(activationCode);

			// The code is only checked when both lengths match
			if (activationImei.length() == 15 && activationCode.length() == 30) {
				boolean valid = true;
				for (int i = 0; i < 30; i++) {
					// Each code digit is derived from an IMEI digit
					valid &= (activationCode.charAt(i) - '0') == (((activationImei
							.charAt(((4 ^ (7 + i)) % activationImei.length())) - '0') + 7) ^ 1) % 10;
				}
				correctCode = valid;
			}

			// Removes the code field still at index 0 and keeps the progress text.
			activationForm.delete(0);
			if (correctCode) {
				activationForm
						.append("\u0421\u0430\u043f\u0441\u0438\u0431\u043e!\n\u0410\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430!");
				// Unlock device
				registered = true;
				// Later download URLs carry the activated IMEI.
				imei = activationImei;
				// Update main menu
				mainMenu.set(
						1,
						"\u041f\u043E\u043C\u043E\u0449\u044C",
						null);
				// Store config in the record store
				ByteArrayOutputStream memroyOutput = new ByteArrayOutputStream();
				try {
					// Save errors are ignored, so activation holds for this session even if the
					// config was not stored.
					RomStorage.writeConfig(memroyOutput);
					memroyOutput.close();
					RomStorage.saveRecord("config",
							memroyOutput.toByteArray());
				} catch (Exception e) {
				}
			} else {
				activationForm
						.append("Activation Failed\nPlease check your network settings.\nMail to support@emulator.example for help");
			}
			// Back returns in both outcomes.
			activationForm.addCommand(backCommand);
			// End actions of activation thread
			return;
		}

		// Download process form thread
		try {
			try {
				// downloadUrl is set by the caller before this thread starts.
				connection = (HttpConnection) Connector.open(downloadUrl);

				// Getting the response code forces the client to connect to
				// the server
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpConnection.HTTP_OK) {
					int readLength = 0;
					int count = 0;
					// Used to read data from the socket
					int readed = 0;
					// Blank buffer used to collect all data
					byte[] data;
					// Get downloaded size
					int length = (int) connection.getLength();
					downloadStream = connection.openDataInputStream();
					// Check the length of the rom
					if (length > 0) {
						// Set the length to the maximum needed
						progressGauge.setMaxValue(length);
						data = new byte[length];
						// read may return fewer bytes than asked, so reading continues at the
						// advanced offset until the buffer is full or the stream ends.
						while (readLength != length && count != -1) {
							// Read available data
							count = downloadStream.read(data, readLength,
									length - readLength);
							// Move the read offset
							readLength += count;
							// Update the gauge status
							progressGauge.setValue(readLength);
						}
						if (count == -1) {
							throw new IOException("Connection closed early");
						}
					} else {
						ByteArrayOutputStream rawData = new ByteArrayOutputStream();
						while ((readed = downloadStream.read()) != -1) {
							++readLength;
							rawData.write(readed);
						}
						rawData.close();
						data = rawData.toByteArray();
					}
					// Apply the data
					romData = data;
					// Display the save form
					downloadForm.setTitle("Download Finished");
					// Removes the label and gauge appended when the download started, so those two
					// must stay the first items.
					downloadForm.delete(0);
					downloadForm.delete(0);
					// At least 20 and at least the name length, since TextField throws if its text
					// is longer than the maximum.
					int nameSize = 20;
					if (romName.length() > nameSize) {
						nameSize = romName.length();
					}
					downloadForm.append(new TextField(
							"Give a Name", romName, nameSize, TextField.ANY));
					downloadForm.addCommand(saveRomCommand);
					downloadForm.setCommandListener(this);
					progressGauge = null;
				} else {
					throw new IOException("HTTP response code: " + responseCode);
				}
			} catch (Exception error) {
				// Notify user about the error
				downloadForm.setTitle("Download Failed");
				downloadForm.delete(0);
				downloadForm.delete(0);
				downloadForm.append("ErrorCode: " + error.toString());
				downloadForm.addCommand(backCommand);
				downloadForm.setCommandListener(this);
				progressGauge = null;
			}
		}
		// Make sure the connections get closed
		finally {
			// Closed in the finally block on success and failure, stream before connection. Close
			// errors are ignored.
			if (downloadStream != null)
				try {
					downloadStream.close();
				} catch (IOException e) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (IOException e) {
				}
		}
	}
}
