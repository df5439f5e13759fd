/*
 * Checks start, resume and exit of the MIDlet as run by MicroEmulator through Phone. Start shows
 * the menu three levels deep and backs the file up. Resume after pause must keep the same screen
 * and not read again, and exit must end the MIDlet's context.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {

	@Test
	public void startShowsTheThreeLevelsAndBacksUpTheFile() throws Exception {
		MMAEditor m = Phone.start();
		assertEquals("MESSAGES,CONTACTS,CAMERA,SETTINGS", Phone.names(Phone.shown(m)));
		Phone.select(m, 3);
		assertEquals("DISPLAY,SOUNDS,CLOCK", Phone.names(Phone.shown(m)));
		Phone.select(m, 0);
		assertEquals("WALLPAPER,THEMES", Phone.names(Phone.shown(m)));
		assertArrayEquals(Phone.bytes(Phone.MMA), Phone.bytes(Phone.MMA + ".bak"));
	}

	@Test
	public void resumeShowsTheSameScreenWithoutReadingAgain() throws Exception {
		MMAEditor m = Phone.start();
		Phone.select(m, 0);
		Displayable before = Phone.shown(m);
		// Removing the backup before pause shows whether resume backs up again, which it must not.
		Phone.file(Phone.MMA + ".bak").delete();
		MIDletAccess host = MIDletBridge.getMIDletContext(m).getMIDletAccess();
		host.pauseApp();
		host.startApp();
		Phone.settle(m);
		assertSame(before, Phone.shown(m));
		assertFalse(Phone.file(Phone.MMA + ".bak").exists());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MMAEditor m = Phone.start();
		Phone.press(m, "exitCommand");
		// The host drops the MIDlet's context once it has been destroyed.
		assertNull(MIDletBridge.getMIDletContext(m));
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}
