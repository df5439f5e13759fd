import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File access for MMAEditor over JSR-75 FileConnection. A path such as "/a/mobile/system/mma_ucp"
 * or "/c/mobile/skins/" is opened as "file://" + path. Failures are printed and answered with null,
 * 0, false or an empty array, so nothing throws.
 */
public class FileStore {

	private String path;
	private FileConnection out;
	private OutputStream outStream;

	public FileStore(String path) {
		this.path = path;
	}

	private FileConnection open(int mode) throws IOException {
		return (FileConnection) Connector.open("file://" + path, mode);
	}

	/**
	 * Returns the whole file, or null when it is missing or cannot be read.
	 */
	public byte[] read() {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			if (!fc.exists()) {
				return null;
			}
			// fileSize() is a long and is cast to int. The array is sized once, before any byte is
			// read.
			byte [] b = new byte[(int) fc.fileSize()];
			InputStream in = fc.openInputStream();
			int n = 0;
			int r;
			// The loop stops when the array is full or read returns 0 or -1. If the stream ends
			// early, the unread tail of b stays zero and is still returned.
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
				n += r;
			}
			in.close();
			return b;
		} catch (Exception e) {
			System.out.println(""+e);
			return null;
		} finally {
			close(fc);
		}
	}

	/**
	 * Opens the file for writing from its start. A missing file is created and an existing one is
	 * cut to nothing, so a shorter content leaves no old bytes behind.
	 */
	public void openWrite() {
		try {
			// out and outStream stay open after this returns. Every openWrite must be followed by
			// closeWrite, and only one write may be in progress per instance.
			out = open(Connector.READ_WRITE);
			if (out.exists()) {
				out.truncate(0);
			} else {
				out.create();
			}
			outStream = out.openOutputStream();
		} catch (Exception e) {
			System.out.println(""+e);
		}
	}

	/**
	 * Writes len bytes of b from off to the stream opened by openWrite.
	 */
	public void write(byte[] b, int off, int len) {
		try {
			outStream.write(b, off, len);
		} catch (Exception e) {
			System.out.println(""+e);
		}
	}

	/**
	 * Closes the stream opened by openWrite.
	 */
	public void closeWrite() {
		try {
			outStream.close();
		} catch (Exception e) {
			System.out.println(""+e);
		}
		// The connection is closed even when closing the stream failed.
		close(out);
	}

	/**
	 * Makes b the whole content of the file.
	 */
	public void write(byte[] b) {
		openWrite();
		// With b null the length is 0. openWrite has already created or emptied the file, so it
		// ends up empty.
		write(b, 0, b == null ? 0 : b.length);
		closeWrite();
	}

	/**
	 * Returns the size of the folder, or 0 when it is missing or empty.
	 */
	public int directorySize(boolean includeSubDirs) {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			if (!fc.exists()) {
				return 0;
			}
			// The long from directorySize is cast to int.
			return (int) fc.directorySize(includeSubDirs);
		} catch (Exception e) {
			System.out.println(""+e);
			return 0;
		} finally {
			close(fc);
		}
	}

	/**
	 * Returns the names in the folder; names of folders end in "/".
	 */
	public String[] list() {
		FileConnection fc = null;
		Vector names = new Vector();
		try {
			fc = open(Connector.READ);
			// list() on a missing folder throws. The catch then leaves names empty, so an empty
			// array comes back.
			Enumeration e = fc.list();
			while (e.hasMoreElements()) {
				names.addElement(e.nextElement());
			}
		} catch (Exception e) {
			System.out.println(""+e);
		} finally {
			close(fc);
		}
		// Names are returned as list() gives them, without this folder's path in front.
		return toArray(names, "");
	}

	/**
	 * Returns the drives, each as a path such as "/a/".
	 */
	public static String[] listRoots() {
		Vector roots = new Vector();
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				roots.addElement(e.nextElement());
			}
		} catch (Exception e) {
			System.out.println(""+e);
		}
		// Roots arrive without a leading slash, so "a/" becomes "/a/".
		return toArray(roots, "/");
	}

	/**
	 * True when the file exists.
	 */
	public boolean exists() {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			System.out.println(""+e);
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * True when the file exists and can be written.
	 */
	public boolean canWrite() {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			return fc.exists() && fc.canWrite();
		} catch (Exception e) {
			System.out.println(""+e);
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Copies this file's bytes over the file at target.
	 */
	public void copyTo(String target) {
		// A missing or unreadable source leaves the target untouched.
		byte [] b = read();
		if (b != null) {
			new FileStore(target).write(b);
		}
	}

	private static String[] toArray(Vector v, String prefix) {
		String [] s = new String[v.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = prefix + v.elementAt(i);
		}
		return s;
	}

	/**
	 * fc is null when open failed, so every finally can call this unchecked.
	 */
	private static void close(FileConnection fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
			System.out.println(""+e);
		}
	}
}
