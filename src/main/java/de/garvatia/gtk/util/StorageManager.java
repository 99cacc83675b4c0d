/*
 * Process-wide singleton, created by init with an Android Context, that chooses and creates the
 * directories where packages are kept. init resolves an internal and an external candidate through
 * resolveDir at once and caches each in a field. getPackagesDir returns the external one only when
 * both static flags are set, and the internal one otherwise. getSubDir and getPictureServiceDir
 * derive their locations from that choice. New directories get a .nomedia marker, and the static
 * helpers copyStream and readFile serve other classes such as ZipUtils.
 */
package de.garvatia.gtk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

@SuppressLint("DefaultLocale")
@SuppressWarnings("WeakerAccess")
public final class StorageManager {

	private final Context context;



	private File internalDir = null;
	private File externalDir = null;

	/**
	 * These flags are static and shared by every instance; resolveDir sets onExternalStorage only
	 * when it rebases the external path onto a matched mount.
	 */
	private static boolean preferExternal = false;
	private static boolean onExternalStorage = false;

	/**
	 * Sorts by descending lastModified, so the newest file comes first; equal timestamps compare
	 * as equal.
	 */
	private static Comparator<File> newestFirst = (f0, f1) -> {
		long v0 = f0.lastModified();
		long v1 = f1.lastModified();
		if (v0 == v1)
			return 0;
		return v0 > v1 ? -1 : 1;
	};

	private static StorageManager instance;

	private StorageManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns null until init has been called.
	 */
	public static StorageManager getInstance() {
		if (instance == null)
			return null;
		return instance;
	}

	public static long copyStream(InputStream src, OutputStream dst) throws IOException {
		return copyBytes(src, dst);
	}

	/**
	 * Copies in 32 KiB chunks until end of stream and returns the total number of bytes; a write
	 * failure logs the bytes already written and is rethrown. Neither stream is closed here, so
	 * callers own them.
	 */
	private static long copyBytes(InputStream src, OutputStream dst) throws IOException {
		long written = 0;
		byte[] buf = new byte[32768];
		while (true) {
			int count = src.read(buf, 0, buf.length);
			if (count == -1) {
				break;
			}
			try {
				dst.write(buf, 0, count);
				written += count;
			} catch (IOException e) {
				Log.e("IOUtil", "Written bytes before IOException : " + written);
				throw e;
			}
		}
		return written;
	}

	/**
	 * Any error from the platform query counts as non-removable storage.
	 */
	private static boolean isRemovableStorage() {
		try {
			return Environment.isExternalStorageRemovable();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sizes the buffer from f.length() and makes a single read, then decodes with the platform
	 * default charset; I/O errors are printed, not thrown.
	 */
	public static String readFile(File f) {
		byte[] buffer = new byte[(int) f.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			fis.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return new String(buffer);
	}

	/**
	 * Only the first call takes effect and later calls keep the original Context; resolving both
	 * directories here creates them at startup.
	 */
	public static void init(Context context) {
		if (instance == null) {
			StorageManager sm = new StorageManager(context);
			instance = sm;
			sm.getInternalDir();
			sm.getExternalDir();
		}
	}

	/**
	 * A dir that is already set is returned unchanged. External storage counts only in the
	 * MEDIA_MOUNTED state. Removable storage then uses packages under the app's external files
	 * directory. Non-removable storage rebases the external request onto a matched mount and sends
	 * the internal request to the external files directory. A null result falls back to the
	 * internal files directory, which is also used when no storage is mounted.
	 */
	private File resolveDir(File dir, String packages, boolean external) {
		if (dir == null) {
			String state = Environment.getExternalStorageState();
			boolean isExternalStorageState = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			if (isExternalStorageState && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if(isRemovableStorage())
					dir = new File(
							context.getExternalFilesDir(null),
							packages);
				else {
					if (external) {
						dir = context.getExternalFilesDir(packages);
						if(dir != null) {
							String path = dir.getAbsolutePath();
							String[] splitPaths = StorageVolumes.Mounts.paths;
							// Strips the first mount prefix found, e.g. with a mount /m and a path
							// /m/x/packages, the rest /x/packages is appended to the mount chosen
							// by the next loop.
							for (String s : splitPaths) {
								if (path.startsWith(s)) {
									path = path.substring(s.length());
									break;
								}
							}
							splitPaths = StorageVolumes.Mounts.paths;
							for (String splitPath : splitPaths) {
								String sp = splitPath.toLowerCase();
								// The match is case-insensitive and substring-based; if no mount
								// matches, dir keeps the unrebased path and onExternalStorage
								// stays false.
								if (sp.indexOf("ex") >= 0 || sp.indexOf("card1") >= 0) {
									dir = new File(splitPath, path);
									onExternalStorage = true;
									break;
								}
							}
						}
					} else {
						dir = new File(
								context.getExternalFilesDir(null),
								packages);
					}
				}
				if(dir == null) {
					dir = new File(
							context.getFilesDir(),
							packages);
				}
				if (dir != null) {
					if (!dir.exists()) {
						// A failed mkdirs is only logged and the path is still returned; the
						// .nomedia marker is created only when mkdirs succeeds.
						if (!dir.mkdirs())
							Log.e("de.garvatia.gtk.io.IOUtis", "Directory not created");
						else
							try {
								new File(dir, ".nomedia").createNewFile();
							} catch (IOException e) {
							}
					}
					return dir;
				}
				dir = null;
			} else {
				dir = new File(context.getFilesDir(), packages);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Log.e("de.garvatia.gtk.io.IOUtis", "Directory not created");
						return dir;
					}
					try {
						new File(dir, ".nomedia").createNewFile();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return dir;
	}

	/**
	 * Each OutOfMemoryError doubles the sample size, e.g. 2, 4, 8, so each retry decodes about a
	 * quarter of the pixels of the attempt before; the loop ends only when a decode returns.
	 */
	public Bitmap decodeResource(int resId, int scaleFactor) {
		int inSampleSize = scaleFactor;
		while (true) {
			try {
				InputStream is = context.getResources().openRawResource(resId);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = inSampleSize;
				return BitmapFactory.decodeStream(is, null, opts);
			} catch (OutOfMemoryError e) {
				inSampleSize = inSampleSize * 2;
			}
		}
	}

	/**
	 * A plain file with this name is deleted and replaced by a directory; a .nomedia marker is
	 * added whenever the directory did not already exist.
	 */
	public final File getSubDir(String name) {
		File file = new File(getPackagesDir(), name);
		if (file.exists() && file.isDirectory())
			return file;
		if (file.exists() && !file.isDirectory())
			file.delete();
		file.mkdirs();
		try {
			new File(file, ".nomedia").createNewFile();
		} catch (IOException e) {
		}
		return file;
	}

	private File getInternalDir() {
		if (internalDir == null) {
				internalDir = resolveDir(internalDir, "packages", false);
		}
		return internalDir;
	}

	public File getPackagesDir() {
		if (onExternalStorage && preferExternal)
			return getExternalDir();
		return getInternalDir();
	}

	private File getExternalDir() {
		if (externalDir == null) {
			externalDir = resolveDir(externalDir, "packages", true);
		}
		return externalDir;
	}

	/**
	 * Deletes contents depth-first and then the directory itself; unlike the helper in HttpUtils,
	 * it also removes .nomedia files, and a plain file argument is left untouched.
	 */
	public void deleteRecursively(File file) {
		if (file.isDirectory()) {
			String files[] = file.list();
			for (int i = 0; i < files.length; i++) {
				File temp = new File(file, files[i]);
				if (temp.isDirectory())
					deleteRecursively(temp);
				temp.delete();
			}
			file.delete();
		}
	}

	// sibling directory of the packages directory
	public File getPictureServiceDir() {
		// The directory is only named here, not created.
		return new File(getPackagesDir().getParentFile(), "PictureService");
	}

}
