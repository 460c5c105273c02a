/*
 * Checks the Play list's rename and delete against stored records, and that activation refuses a
 * wrong code and an empty form, leaving the canvas unregistered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StorageTest {

	@Test
	public void playListRenamesAndDeletes() throws Exception {
		Host.start();
		RomStorage.saveRecord("Rom B", new byte[] { 2 });
		RomStorage.saveRecord("Rom A", new byte[] { 1 });
		Host.select(0);
		List roms = (List) Host.current();
		// The list is sorted by name, not by order of saving.
		assertEquals("Rom A", roms.getString(0));
		assertEquals("Rom B", roms.getString(1));
		// Rename Rom A to Rom C, then to an empty name, which keeps it
		roms.setSelectedIndex(0, true);
		Host.fire("renameCommand", roms);
		TextBox name = (TextBox) Host.current();
		name.setString("Rom C");
		Host.fire("selectCommand", name);
		roms.setSelectedIndex(1, true);
		Host.fire("renameCommand", roms);
		name = (TextBox) Host.current();
		name.setString("");
		Host.fire("selectCommand", name);
		assertArrayEquals(new String[] { "Rom B", "Rom C" }, RomStorage.listRoms());
		// Renaming keeps the record's bytes: Rom C still holds Rom A's 1.
		assertEquals(1, RomStorage.loadRecord("Rom C")[0]);
		// Delete Rom B
		roms.setSelectedIndex(0, true);
		Host.fire("deleteCommand", roms);
		// Deleting removes the entry from the list shown as well as from storage.
		assertEquals(1, roms.size());
		assertArrayEquals(new String[] { "Rom C" }, RomStorage.listRoms());
		RomStorage.deleteRecord("Rom C");
	}

	@Test
	public void activationRefusesWrongCodes() throws Exception {
		EmulatorCanvas canvas = Host.start();
		Host.select(1);
		Form form = (Form) Host.current();
		((TextField) form.get(1)).setString("123456789012345");
		((TextField) form.get(2)).setString("111111111111111111111111111111");
		Host.fire("activateCommand", form);
		// The check with a filled form finishes later, so the test waits for its message.
		Host.await(() -> Host.text(form).contains("Activation Failed"));
		Host.fire("backCommand", form);
		Host.select(1);
		Form empty = (Form) Host.current();
		Host.fire("activateCommand", empty);
		// An empty form fails at once, with a lower-case message.
		assertTrue(Host.text(empty).contains("Activation failed"));
		assertEquals(false, canvas.registered);
	}
}
