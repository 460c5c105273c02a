/*
 * Drives the download screens against a local HTTP server run in its own JVM and set as this JVM's
 * HTTP proxy, so requests for any host are answered by path from a temp folder of test ROMs. Tests
 * walk the menus through Host, then finish waits on the progress screen and either saves the ROM
 * or returns the error text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Downloads from the stub server, which the JVM reaches as its HTTP proxy
public class DownloadTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		File folder = Files.createTempDirectory("roms").toFile();
		Files.write(new File(folder, "Astro Runner.nes").toPath(), Host.game());
		Files.write(new File(folder, "tiny.nes").toPath(), Host.game());
		// Port 0 lets the system pick a free port; the socket is closed so the server process can
		// bind that number.
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/DownloadServer.java", port, folder.getPath()).inheritIO().start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Starting the process returns before the server listens, so this polls until a connection
		// is accepted.
		Host.await(() -> {
			try {
				new Socket("127.0.0.1", Integer.parseInt(port)).close();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	// From the Download form to the saved ROM, or the error
	private static String download(Form form) throws Exception {
		Host.fire("downloadCommand", form);
		return finish();
	}

	/**
	 * Needs the progress form as the current screen; it is done once its gauge has been replaced
	 * by a single item, a TextField holding the ROM name on success.
	 */
	private static String finish() throws Exception {
		Form progress = (Form) Host.current();
		Host.await(() -> progress.size() == 1 && !(progress.get(0) instanceof Gauge));
		if (progress.getTitle().equals("Download Failed")) {
			return Host.text(progress);
		}
		String name = ((TextField) progress.get(0)).getString();
		Host.fire("saveRomCommand", progress);
		return name;
	}

	@Test
	public void catalogueDownloadIsStored() throws Exception {
		EmulatorCanvas canvas = Host.start();
		Host.select(2);
		Host.select(3);
		Host.select(0);
		assertEquals("Astro Runner", download((Form) Host.current()));
		assertTrue(RomStorage.loadRom("Astro Runner"));
		// One that the server lacks
		Host.fire("backCommand", Host.current());
		Host.select(4);
		Host.select(0);
		assertTrue(download((Form) Host.current()).contains("404"));
		// The sixth download of an unregistered run
		canvas.downloadCount = 5;
		Host.fire("backCommand", Host.current());
		Host.select(1);
		assertEquals("Unregistered", ((Form) Host.current()).getTitle());
		// An empty search goes back to the letters
		Host.start();
		Host.select(2);
		Host.select(1);
		Host.fire("selectCommand", Host.current());
		assertEquals("Select the First Letter", Host.current().getTitle());
		RomStorage.deleteRecord("Astro Runner");
	}

	@Test
	public void typedUrlDownloads() throws Exception {
		EmulatorCanvas canvas = Host.start();
		// Confirming the URL box as first shown goes back to the main menu.
		Host.select(3);
		Host.fire("selectCommand", Host.current());
		assertSame(canvas.mainMenu, Host.current());
		Host.select(3);
		TextBox url = (TextBox) Host.current();
		url.setString("http://emulator.example/tiny.nes");
		Host.fire("selectCommand", url);
		String name = finish();
		assertTrue(RomStorage.loadRom(name));
		RomStorage.deleteRecord(name);
		// A connection that closes before the announced length
		ServerSocket shortServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket client = shortServer.accept()) {
				client.getInputStream().read(new byte[4096]);
				// Announces 16400 bytes, the size of Host.rom's image (16 header plus 16384), yet
				// sends three and closes.
				client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 16400\r\n\r\nNES".getBytes());
			} catch (Exception e) {
			}
		}).start();
		Host.select(3);
		url = (TextBox) Host.current();
		url.setString("http://127.0.0.1:" + shortServer.getLocalPort() + "/short.nes");
		Host.fire("selectCommand", url);
		assertTrue(finish().startsWith("ErrorCode"));
		shortServer.close();
	}
}
