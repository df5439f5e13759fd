/*
 * Drives MMAEditor through Phone, pressing its own commands, to check menu navigation, adding from
 * the catalogue, find, delete, cut and paste, and saving. Menus are compared as the text
 * Phone.tree builds by walking the shown List down to level 3. After a save, the file's bytes are
 * read back and walked as linked records. The file is then read again, and its menu must match
 * what was edited.
 */
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class EditingTest {

	/**
	 * The start menu of stubs/phone as Phone.tree prints it from level 1.
	 */
	static final String MENU = "MESSAGES(INBOX,WRITE NEW(SMS,MMS)),CONTACTS,CAMERA(GALLERY),"
			+ "SETTINGS(DISPLAY(WALLPAPER,THEMES),SOUNDS(RINGTONE),CLOCK)";

	@Test
	public void navigateDownAndBack() throws Exception {
		// SELECT on a level-3 item (SMS) leaves that list shown, so a single backCommand gets back
		// to level 2.
		MMAEditor m = Phone.start();
		Phone.select(m, 0);
		assertEquals("INBOX,WRITE NEW", Phone.names(Phone.shown(m)));
		Phone.select(m, 1);
		assertEquals("SMS,MMS", Phone.names(Phone.shown(m)));
		Phone.select(m, 0);
		Phone.press(m, "backCommand");
		assertEquals("INBOX,WRITE NEW", Phone.names(Phone.shown(m)));
		Phone.press(m, "backCommand");
		assertEquals(MENU, Phone.tree(m));
	}

	/**
	 * Opens the catalogue, picks the item by its text and confirms it, which appends it to the end
	 * of the level shown.
	 */
	static void add(MMAEditor m, String name) throws Exception {
		Phone.press(m, "addItemCommand");
		Phone.pick(m, name);
		Phone.press(m, "addItemSelectCommand");
	}

	@Test
	public void addAppendsToTheListOfEachLevel() throws Exception {
		MMAEditor m = Phone.start();
		// ALARM becomes index 4 at level 1, MUSIC goes under it and CLOCK under MUSIC. The two
		// backs return to level 1 so that tree starts from the top.
		add(m, "ALARM");
		Phone.select(m, 4);
		add(m, "MUSIC");
		Phone.select(m, 0);
		add(m, "CLOCK");
		assertEquals("CLOCK", Phone.names(Phone.shown(m)));
		Phone.press(m, "backCommand");
		Phone.press(m, "backCommand");
		assertEquals(MENU + ",ALARM(MUSIC(CLOCK))", Phone.tree(m));
	}

	@Test
	public void catalogueFindsJumpsAndReturns() throws Exception {
		MMAEditor m = Phone.start();
		Phone.press(m, "addItemCommand");
		List items = (List) Phone.shown(m);
		Phone.press(m, "toEndCommand");
		assertEquals(items.size() - 1, items.getSelectedIndex());
		Phone.press(m, "toStartCommand");
		assertEquals(0, items.getSelectedIndex());
		// A find with no match ("XYZ") keeps the TextBox shown. A match ("CA") returns to the same
		// List with CALENDAR selected.
		Phone.press(m, "findCommand");
		TextBox box = (TextBox) Phone.shown(m);
		box.setString("XYZ");
		Phone.press(m, "okCommand");
		assertSame(box, Phone.shown(m));
		box.setString("CA");
		Phone.press(m, "okCommand");
		assertSame(items, Phone.shown(m));
		assertEquals("CALENDAR", items.getString(items.getSelectedIndex()));
		Phone.press(m, "findCommand");
		Phone.press(m, "backFindCommand");
		assertSame(items, Phone.shown(m));
		// editorCommand leaves the catalogue without adding, so the menu is unchanged.
		Phone.press(m, "editorCommand");
		assertEquals(MENU, Phone.tree(m));
	}

	@Test
	public void deleteKeepsLaterSubListsUnderTheirItems() throws Exception {
		MMAEditor m = Phone.start();
		Phone.pick(m, 0);
		Phone.press(m, "deleteCommand");
		assertEquals("CONTACTS,CAMERA(GALLERY),SETTINGS(DISPLAY(WALLPAPER,THEMES),SOUNDS(RINGTONE),CLOCK)", Phone.tree(m));
		// After MESSAGES is gone, SETTINGS is index 2. Deleting its DISPLAY leaves SOUNDS at index
		// 0, and SOUNDS must still open RINGTONE, not DISPLAY's old sub-list.
		Phone.select(m, 2);
		Phone.pick(m, 0);
		Phone.press(m, "deleteCommand");
		Phone.select(m, 0);
		assertEquals("RINGTONE", Phone.names(Phone.shown(m)));
		Phone.pick(m, 0);
		Phone.press(m, "deleteCommand");
		Phone.press(m, "backCommand");
		Phone.pick(m, 1);
		Phone.press(m, "deleteCommand");
		Phone.press(m, "backCommand");
		assertEquals("CONTACTS,CAMERA(GALLERY),SETTINGS(SOUNDS)", Phone.tree(m));
		Phone.pick(m, 2);
		Phone.press(m, "deleteCommand");
		assertEquals("CONTACTS,CAMERA(GALLERY)", Phone.tree(m));
	}

	/** Cuts item from of the List shown and pastes it before item to of what is left. */
	static void move(MMAEditor m, int from, int to) throws Exception {
		Phone.pick(m, from);
		Phone.press(m, "cutCommand");
		Phone.pick(m, to);
		Phone.press(m, "pasteCommand");
	}

	@Test
	public void cutAndPasteMoveItemsWithTheirSubLists() throws Exception {
		MMAEditor m = Phone.start();
		// move(3,0) gives SETTINGS,MESSAGES,CONTACTS,CAMERA. move(1,2) cuts MESSAGES and pastes it
		// before CAMERA. Inside SETTINGS, move(0,1) then move(2,0) give CLOCK,SOUNDS,DISPLAY, and
		// inside DISPLAY, move(1,0) swaps WALLPAPER and THEMES.
		move(m, 3, 0);
		move(m, 1, 2);
		assertEquals("SETTINGS(DISPLAY(WALLPAPER,THEMES),SOUNDS(RINGTONE),CLOCK),CONTACTS,"
				+ "MESSAGES(INBOX,WRITE NEW(SMS,MMS)),CAMERA(GALLERY)", Phone.tree(m));
		Phone.select(m, 0);
		move(m, 0, 1);
		move(m, 2, 0);
		Phone.select(m, 2);
		move(m, 1, 0);
		Phone.press(m, "backCommand");
		Phone.press(m, "backCommand");
		assertEquals("SETTINGS(CLOCK,SOUNDS(RINGTONE),DISPLAY(THEMES,WALLPAPER)),CONTACTS,"
				+ "MESSAGES(INBOX,WRITE NEW(SMS,MMS)),CAMERA(GALLERY)", Phone.tree(m));
	}

	/**
	 * The menu as the saved links give it, from record first on, checking on the way each
	 * record's parent, that a next sibling is the next record, byte 5 and the has-children flag.
	 */
	static String links(byte[] f, int size, int first, int parent) {
		StringBuilder b = new StringBuilder();
		// Byte 2 of a record is the index of its next sibling, and 0xFF ends the chain. Record k
		// starts at 10 + k * size.
		for (int k = first; k != 0xFF; k = f[10 + k * size + 2] & 0xFF) {
			int r = 10 + k * size;
			int next = f[r + 2] & 0xFF;
			int child = f[r + 3] & 0xFF;
			assertEquals(parent, f[r + 1]);
			assertEquals(65, f[r + 5]);
			if (next != 0xFF) {
				// Siblings must be stored in consecutive records.
				assertEquals(k + 1, next);
			}
			// Flag values other than 0 and 1 are left unchecked, so a record whose byte 0 is 2
			// passes.
			if (f[r] == 0 || f[r] == 1) {
				assertEquals(child == 0xFF ? 0 : 1, f[r]);
			}
			// The name is the 13 bytes from offset 6, trimmed.
			b.append(b.length() == 0 ? "" : ",").append(new String(f, r + 6, 13, US_ASCII).trim());
			if (child != 0xFF) {
				b.append("(").append(links(f, size, child, k)).append(")");
			}
		}
		return b.toString();
	}

	/** Saves, then checks the file against the menu, the count, the first ten records and the tail. */
	static void saveAndCheck(MMAEditor m, String path, byte[] old, int size, int count, String menu) throws Exception {
		Phone.press(m, "saveMenuCommand");
		byte[] f = Phone.bytes(path);
		int end = 10 + count * size;
		// The old file's count byte gives where its records end, so the tail after the records can
		// be compared even when the count changed.
		int oldEnd = 10 + (old[2] & 0xFF) * size;
		assertEquals(count, f[2] & 0xFF);
		// Record 9 is the root: its byte 3 gives the first level-1 record, and each of those must
		// name 9 as parent.
		assertEquals(menu, links(f, size, f[10 + 9 * size + 3], 9));
		// The header from byte 3 and the first ten records must come through the save unchanged.
		assertArrayEquals(Arrays.copyOfRange(old, 3, 10 + 10 * size), Arrays.copyOfRange(f, 3, 10 + 10 * size));
		assertArrayEquals(Arrays.copyOfRange(old, oldEnd, old.length), Arrays.copyOfRange(f, end, f.length));
		// Reading the file again and showing level 1 makes tree reflect what was saved, not the
		// menu held in memory.
		m.readMma();
		m.showLevel(1);
		Phone.settle(m);
		assertEquals(menu, Phone.tree(m));
	}

	@Test
	public void saveWritesTheEditedMenu() throws Exception {
		MMAEditor m = Phone.start();
		byte[] old = Phone.bytes(Phone.MMA);
		add(m, "ALARM");
		Phone.pick(m, 1);
		Phone.press(m, "deleteCommand");
		move(m, 2, 0);
		Phone.select(m, 2);
		add(m, "MUSIC");
		Phone.press(m, "backCommand");
		Phone.select(m, 1);
		Phone.select(m, 0);
		add(m, "BLUETOOTH");
		Phone.press(m, "backCommand");
		Phone.press(m, "backCommand");
		String menu = "SETTINGS(DISPLAY(WALLPAPER,THEMES),SOUNDS(RINGTONE),CLOCK),"
				+ "MESSAGES(INBOX(BLUETOOTH),WRITE NEW(SMS,MMS)),CAMERA(GALLERY,MUSIC),ALARM";
		// The edits leave 27 records of 22 bytes. CONTACTS is gone, ALARM is last at level 1,
		// MUSIC follows GALLERY and BLUETOOTH goes under INBOX.
		saveAndCheck(m, Phone.MMA, old, 22, 27, menu);
		// CAMERA's has-children byte is 2, which save keeps; GALLERY keeps its own bytes 19 on.
		byte[] f = Phone.bytes(Phone.MMA);
		assertEquals(2, f[10 + 12 * 22]);
		assertArrayEquals(Arrays.copyOfRange(old, 10 + 16 * 22 + 19, 10 + 17 * 22),
				Arrays.copyOfRange(f, 10 + 19 * 22 + 19, 10 + 20 * 22));
	}

	@Test
	public void saveKeepsThirtySixByteRecords() throws Exception {
		MMAEditor m = Phone.start();
		String path = "/c/mobile/skins/Blue/mma_ucp";
		byte[] old = Phone.bytes(path);
		Phone.open(m, "Blue");
		move(m, 2, 0);
		Phone.pick(m, 1);
		Phone.press(m, "deleteCommand");
		// The Blue skin's file uses 36-byte records. Moving TOOLS to the front and deleting what
		// is then index 1 leaves 15 records.
		saveAndCheck(m, path, old, 36, 15, "GAMES,TOOLS(ALARM,CALENDAR(CLOCK))");
	}
}
