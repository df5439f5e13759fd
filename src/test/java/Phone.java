import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MMAEditor in MicroEmulator's Headless host, in this JVM, on a fresh copy of stubs/phone as
 * the phone's storage, and presses the MIDlet's own commands on the screen it shows.
 */
public class Phone {

	static final String MMA = "/a/mobile/system/mma_ucp";

	static final Path HOME;
	static {
		try {
			// user.home is set before the host starts, so the emulated storage lands under this
			// fresh temp folder.
			HOME = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "phone").toAbsolutePath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("user.home", HOME.toString());
	}

	/** Lays a fresh copy of stubs/phone and starts the MIDlet on it. */
	static MMAEditor start() throws IOException {
		Path fs = HOME.resolve(".microemulator/filesystem");
		if (Files.exists(fs)) {
			try (Stream<Path> s = Files.walk(fs)) {
				// Reverse order visits children before their folders, so each folder is empty when
				// deleted.
				s.sorted((x, y) -> y.compareTo(x)).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(fs.getParent());
		Path from = Paths.get("stubs/phone");
		try (Stream<Path> s = Files.walk(from)) {
			// walk gives a folder before its contents. Files.copy of a folder creates an empty
			// one, so files always have a parent to land in.
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, fs.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// This file system implementation maps JSR-75 paths under
		// user.home/.microemulator/filesystem, which file() relies on.
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "MMAEditor"});
		MMAEditor m = (MMAEditor) MIDletBridge.getCurrentMIDlet();
		settle(m);
		return m;
	}

	/** Waits until the host has shown what the MIDlet set current: setCurrent is queued. */
	static void settle(MMAEditor m) {
		settle(Display.getDisplay(m));
	}

	static void settle(Display d) {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the setCurrent calls already queued. await gives up after 5
		// seconds without failing.
		d.callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Displayable shown(MMAEditor m) {
		return Display.getDisplay(m).getCurrent();
	}

	/** Presses the command held in the MIDlet's field of that name on the screen shown. */
	static void press(MMAEditor m, String command) throws Exception {
		Field f = MMAEditor.class.getDeclaredField(command);
		f.setAccessible(true);
		Display d = Display.getDisplay(m);
		// The Command comes from the MIDlet's field of that name. A wrong name throws
		// NoSuchFieldException.
		m.commandAction((Command) f.get(m), d.getCurrent());
		settle(d);
	}

	/** Selects item i of the List shown. */
	static void pick(MMAEditor m, int i) {
		((List) shown(m)).setSelectedIndex(i, true);
	}

	/** Selects the item of the List shown that has this name. */
	static void pick(MMAEditor m, String name) {
		List l = (List) shown(m);
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(name)) {
				l.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(name + " not in " + names(l));
	}

	/** Selects item i of the List shown and presses SELECT. */
	static void select(MMAEditor m, int i) {
		pick(m, i);
		// SELECT_COMMAND is what an implicit List sends when an item is chosen.
		m.commandAction(List.SELECT_COMMAND, shown(m));
		settle(m);
	}

	/**
	 * The menu from the List shown down to level 3, as "ITEM(CHILD(GRANDCHILD,...),...),...",
	 * walked with SELECT and Назад.
	 */
	static String tree(MMAEditor m) throws Exception {
		List l = (List) shown(m);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) {
			b.append(i == 0 ? "" : ",").append(l.getString(i));
			// Recursion stops at level 3. Each descent is undone with back, so the same List is
			// shown again for the next item.
			if (m.level < 3) {
				select(m, i);
				String sub = tree(m);
				// An item with no sub-list gets no brackets.
				b.append(sub.isEmpty() ? "" : "(" + sub + ")");
				press(m, "backCommand");
			}
		}
		return b.toString();
	}

	/** Opens a skin's mma_ucp through "Открыть mma_ucp". */
	static void open(MMAEditor m, String skin) throws Exception {
		press(m, "openUcpCommand");
		pick(m, skin + "/");
		press(m, "openCommand");
		pick(m, "mma_ucp");
		press(m, "openCommand");
	}

	static String names(Displayable d) {
		List l = (List) d;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) {
			b.append(i == 0 ? "" : ",").append(l.getString(i));
		}
		return b.toString();
	}

	static File file(String path) {
		return HOME.resolve(".microemulator/filesystem" + path).toFile();
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(file(path).toPath());
	}
}
