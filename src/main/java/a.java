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
public class a {

	private String path;
	private FileConnection out;
	private OutputStream outStream;

	public a(String path) {
		this.path = path;
	}

	private FileConnection open(int mode) throws IOException {
		return (FileConnection) Connector.open("file://" + path, mode);
	}

	/**
	 * Returns the whole file, or null when it is missing or cannot be read.
	 */
	public byte[] a_4() {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			if (!fc.exists()) {
				return null;
			}
			byte [] b = new byte[(int) fc.fileSize()];
			InputStream in = fc.openInputStream();
			int n = 0;
			int r;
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
	public void a_5() {
		try {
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
	 * Writes len bytes of b from off to the stream opened by a_5.
	 */
	public void a(byte[] b, int off, int len) {
		try {
			outStream.write(b, off, len);
		} catch (Exception e) {
			System.out.println(""+e);
		}
	}

	/**
	 * Closes the stream opened by a_5.
	 */
	public void b_3() {
		try {
			outStream.close();
		} catch (Exception e) {
			System.out.println(""+e);
		}
		close(out);
	}

	/**
	 * Makes b the whole content of the file.
	 */
	public void a(byte[] b) {
		a_5();
		a(b, 0, b == null ? 0 : b.length);
		b_3();
	}

	/**
	 * Returns the size of the folder, or 0 when it is missing or empty.
	 */
	public int a(boolean includeSubDirs) {
		FileConnection fc = null;
		try {
			fc = open(Connector.READ);
			if (!fc.exists()) {
				return 0;
			}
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
	public String[] a_3() {
		FileConnection fc = null;
		Vector names = new Vector();
		try {
			fc = open(Connector.READ);
			Enumeration e = fc.list();
			while (e.hasMoreElements()) {
				names.addElement(e.nextElement());
			}
		} catch (Exception e) {
			System.out.println(""+e);
		} finally {
			close(fc);
		}
		return toArray(names, "");
	}

	/**
	 * Returns the drives, each as a path such as "/a/".
	 */
	public static String[] b_2() {
		Vector roots = new Vector();
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				roots.addElement(e.nextElement());
			}
		} catch (Exception e) {
			System.out.println(""+e);
		}
		return toArray(roots, "/");
	}

	/**
	 * True when the file exists.
	 */
	public boolean b() {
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
	public boolean a() {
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
	public void a(String target) {
		byte [] b = a_4();
		if (b != null) {
			new a(target).a(b);
		}
	}

	private static String[] toArray(Vector v, String prefix) {
		String [] s = new String[v.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = prefix + v.elementAt(i);
		}
		return s;
	}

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
