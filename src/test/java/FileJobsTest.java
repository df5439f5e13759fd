/*
 * Checks the editor's file jobs on the stub storage. Opening a menu file backs it up to ".bak",
 * and revert copies that backup back over whichever file is open. Install copies a chosen skin's
 * mma_ucp over the system menu, and the file browser climbs folders and drives, then opens and
 * saves a skin's file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class FileJobsTest {

	static final String BLUE = "/c/mobile/skins/Blue/mma_ucp";
	static final String DARK = "/c/mobile/skins/Dark/mma_ucp";

	/**
	 * Folder listings are compared as sets, so their order does not matter.
	 */
	static HashSet<String> names(Displayable d) {
		return new HashSet<>(Arrays.asList(Phone.names(d).split(",")));
	}

	@Test
	public void openingAFileBacksItUp() throws Exception {
		MMAEditor m = Phone.start();
		Phone.open(m, "Blue");
		assertArrayEquals(Phone.bytes(BLUE), Phone.bytes(BLUE + ".bak"));
	}

	@Test
	public void revertCopiesTheBackupBackOverTheOpenedMenuAndShowsIt() throws Exception {
		MMAEditor m = Phone.start();
		Phone.pick(m, 0);
		Phone.press(m, "deleteCommand");
		Phone.press(m, "saveMenuCommand");
		// Saving after a delete makes the file differ from its backup. Revert must make them equal
		// again and show the start menu.
		assertFalse(Arrays.equals(Phone.bytes(Phone.MMA + ".bak"), Phone.bytes(Phone.MMA)));
		Phone.press(m, "revertMenuCommand");
		assertArrayEquals(Phone.bytes(Phone.MMA + ".bak"), Phone.bytes(Phone.MMA));
		assertEquals(EditingTest.MENU, Phone.tree(m));
		byte[] mma = Phone.bytes(Phone.MMA);
		Phone.open(m, "Blue");
		Phone.pick(m, 0);
		Phone.press(m, "deleteCommand");
		Phone.press(m, "saveMenuCommand");
		// With Blue open, revert restores Blue from Blue's backup and leaves the system menu file
		// as it was.
		Phone.press(m, "revertMenuCommand");
		assertArrayEquals(Phone.bytes(BLUE + ".bak"), Phone.bytes(BLUE));
		assertArrayEquals(mma, Phone.bytes(Phone.MMA));
	}

	@Test
	public void installCopiesTheChosenSkinsMenu() throws Exception {
		MMAEditor m = Phone.start();
		Phone.press(m, "installMenuCommand");
		// The chooser lists the skin folders under /c/mobile/skins.
		assertEquals(new HashSet<>(Arrays.asList("Blue/", "Dark/")), names(Phone.shown(m)));
		Phone.pick(m, "Dark/");
		Phone.press(m, "installCommand");
		assertArrayEquals(Phone.bytes(DARK), Phone.bytes(Phone.MMA));
		Phone.press(m, "saveMenuCommand");
		// A save straight after install leaves the system file equal to Dark's.
		assertArrayEquals(Phone.bytes(DARK), Phone.bytes(Phone.MMA));
	}

	@Test
	public void installListsTheASkinsWhenTheCFolderIsEmptyOrMissing() throws Exception {
		MMAEditor m = Phone.start();
		byte[] blue = Phone.bytes(BLUE);
		byte[] mma = Phone.bytes(Phone.MMA);
		Files.createDirectories(Phone.file("/a/mobile/skins/Bare").toPath());
		Files.createDirectories(Phone.file("/a/mobile/skins/Green").toPath());
		Files.write(Phone.file("/a/mobile/skins/Green/mma_ucp").toPath(), blue);
		// Files go first so the folders are empty when deleted. This leaves /c/mobile/skins empty,
		// and the chooser falls back to /a/mobile/skins.
		for (String f : new String[] {BLUE, DARK, "/c/mobile/skins/Blue", "/c/mobile/skins/Dark"}) {
			Phone.file(f).delete();
		}
		Phone.press(m, "installMenuCommand");
		Displayable skins = Phone.shown(m);
		assertEquals(new HashSet<>(Arrays.asList("Bare/", "Green/")), names(skins));
		Phone.pick(m, "Bare/");
		Phone.press(m, "installCommand");
		// Bare has no mma_ucp, so install keeps the chooser shown and the system file unchanged.
		assertSame(skins, Phone.shown(m));
		assertArrayEquals(mma, Phone.bytes(Phone.MMA));
		// With /c/mobile/skins itself gone, the /a skins are still offered and Green's file is
		// copied.
		Phone.file("/c/mobile/skins").delete();
		Phone.press(m, "installMenuCommand");
		Phone.pick(m, "Green/");
		Phone.press(m, "installCommand");
		assertArrayEquals(blue, Phone.bytes(Phone.MMA));
	}

	@Test
	public void browserWalksFoldersAndDrivesThenOpensAndSavesAFile() throws Exception {
		MMAEditor m = Phone.start();
		byte[] mma = Phone.bytes(Phone.MMA);
		Phone.select(m, 0);
		// Opening starts in /c/mobile/skins/. Each backLevelCommand climbs one folder, and above a
		// drive the title becomes Root and the list shows the drives.
		Phone.press(m, "openUcpCommand");
		assertEquals("/c/mobile/skins/", Phone.shown(m).getTitle());
		Phone.pick(m, "Dark/");
		Phone.press(m, "openCommand");
		assertEquals("mma_ucp", Phone.names(Phone.shown(m)));
		for (String up : new String[] {"/c/mobile/skins/", "/c/mobile/", "/c/", "Root"}) {
			Phone.press(m, "backLevelCommand");
			assertEquals(up, Phone.shown(m).getTitle());
		}
		assertEquals(new HashSet<>(Arrays.asList("/a/", "/c/")), names(Phone.shown(m)));
		for (Object icon : m.itemIcons) {
			assertNotNull(icon);
		}
		for (String name : new String[] {"/c/", "mobile/", "skins/", "Dark/", "mma_ucp"}) {
			Phone.pick(m, name);
			Phone.press(m, "openCommand");
		}
		assertEquals("BROWSER,ORGANIZER,CALLS", Phone.names(Phone.shown(m)));
		Phone.select(m, 1);
		assertEquals("CALENDAR,ALARM", Phone.names(Phone.shown(m)));
		Phone.press(m, "backCommand");
		Phone.press(m, "addItemCommand");
		// The catalogue is left without adding. Deleting CALLS and saving writes 16 records to
		// Dark's file, not to the system menu.
		Phone.press(m, "editorCommand");
		Phone.pick(m, 2);
		Phone.press(m, "deleteCommand");
		Phone.press(m, "saveMenuCommand");
		assertEquals(16, Phone.bytes(DARK)[2]);
		assertArrayEquals(mma, Phone.bytes(Phone.MMA));
	}
}
