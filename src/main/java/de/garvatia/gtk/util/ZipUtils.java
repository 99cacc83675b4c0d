/*
 * Extracts ZIP archives into a directory and can drop a .nomedia marker into each directory it
 * creates. unzipWithNoMedia reads entries through ZipFile. If opening the archive throws
 * ZipException, the whole extraction goes to unzipFallback, which streams the entries with
 * ZipInputStream. Both paths resolve every entry through entryFile, which rejects names whose
 * canonical path leaves the target directory, and both copy data with StorageManager.copyStream.
 * Checked exceptions escape through sneakyThrow, so unzipWithNoMedia needs no throws clause.
 */
package de.garvatia.gtk.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@SuppressWarnings("WeakerAccess")
public final class ZipUtils {

    /**
     * Extracts a ZIP file to the specified <strong>dir</strong>.
     *
     * @param file     The file to extract
     * @param dir The destination folder
     */
    public static void unzip(File file, File dir) throws IOException {
        // This public entry point always writes .nomedia markers, while the download path in
        // HttpUtils passes false.
        unzipWithNoMedia(file, dir, true);
    }

    static void unzipWithNoMedia(File file, File dir, boolean noMedia) {
        try {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(file);
            } catch (ZipException e) {
                // try again
                unzipFallback(file, dir, noMedia);
            }
            // After a fallback extraction zipFile is still null, so the method returns without
            // reading the entries a second time.
            if (zipFile == null)
                return;
            Enumeration<? extends ZipEntry> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry ze = enu.nextElement();
                // Names are normalized to NFC so composed and decomposed accents map to the same
                // file name; only this path normalizes, and the fallback uses the raw names.
                String name = Normalizer.normalize(ze.getName(), Normalizer.Form.NFC);
                File tf = entryFile(dir, name);
                // An entry counts as a directory when it is flagged as one or when its name ends
                // with a double slash.
                if (ze.isDirectory() || name.endsWith("//")) {
                    tf.mkdirs();
                    if (noMedia)
                        try {
                            new File(tf, ".nomedia").createNewFile();
                        } catch (IOException e) {
                        }
                } else {
                    File parentFile = tf.getParentFile();
                    // Parents are created on demand because an entry need not follow its directory
                    // entry; the marker goes only into the immediate parent, not into intermediate
                    // directories that mkdirs also creates.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                        if (noMedia)
                            try {
                                new File(parentFile, ".nomedia").createNewFile();
                            } catch (IOException e) {
                            }
                    }
                    InputStream in = zipFile.getInputStream(ze);
                    try {
                        tf.createNewFile();
                    } catch (IOException e) {
                        Log.e("ZipUtil", "File: '" + tf + "' [file.createNewFile()] caused:");
                        throw e;
                    }
                    // The output stream is closed in finally even when copying fails; the entry
                    // input stream is not closed on its own.
                    OutputStream out = new FileOutputStream(tf);
                    try {
                        StorageManager.copyStream(in, out);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    // Timestamps are restored only when known, since -1 means the archive stored
                    // none.
                    if (ze.getTime() != -1) {
                        tf.setLastModified(ze.getTime());
                    }
                }
            }
            // By this point every entry is written, so a close failure is only printed.
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void unzipFallback(File file, File dir, boolean noMedia) throws IOException {
        // Runs only when ZipFile rejects the archive, reading entries one after another from their
        // local headers.
        Log.d("ZipUtil", "ZIP file [" + file + "] seams to be corrupted! - using alternative unzip");
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            String name = entry.getName();
            // Once we get the entry from the stream, the stream is
            // positioned to read the entry's raw data.
            File tf = entryFile(dir, name);
            if (entry.isDirectory() || name.endsWith("//")) {
                tf.mkdirs();
                if (noMedia)
                    try {
                        new File(tf, ".nomedia").createNewFile();
                    } catch (IOException e) {

                    }
                continue;
            } else {
                File parentFile = tf.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                    if (noMedia)
                        try {
                            new File(parentFile, ".nomedia").createNewFile();
                        } catch (IOException e) {
                        }
                }
            }
            // Runs for file entries only; the copy reads only the current entry's data.
            tf.createNewFile();
            // This path does not restore entry timestamps.
            FileOutputStream fos = new FileOutputStream(tf);
            // IOUtil's helper function
            StorageManager.copyStream(zipStream, fos);
            fos.close();
        }
        // we are done with all the files
        // close the zip file
        zipStream.close();
    }

    /**
     * Compares canonical paths so that names with .. segments or symbolic links cannot resolve
     * outside dir, e.g. with dir /d the entry ../x becomes /x, which lacks the /d/ prefix and
     * throws ZipException. The separator appended to base keeps a sibling such as /d2 from passing
     * the prefix test.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File tf = new File(dir, name);
        String base = dir.getCanonicalPath();
        String target = tf.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix))
            throw new ZipException("Entry '" + name + "' is outside of target directory");
        return tf;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The same erased cast as in HttpUtils throws the original exception unchanged.
        throw (T) thrown;
    }

}
