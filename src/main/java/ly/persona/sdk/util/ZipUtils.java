/*
 * Extracts a zip archive by streaming its entries one at a time into the destination tree, copying
 * each file through one shared buffer. Directory entries only create folders, and file entries
 * first create their parent folders. The archive and each output file are closed in finally
 * blocks, so a failure partway keeps the files already written but leaves no stream open.
 */
package ly.persona.sdk.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes every entry of the archive under the destination folder, keeping its path. An entry
     * whose path leads out of the folder fails the whole call.
     */
    public static void unzip(String zipPath, String destinationPath) throws IOException {
        File destination = new File(destinationPath);
        // The trailing separator makes the prefix test exact. With destination /data/out, an entry
        // resolving to /data/output/a does not start with /data/out/ and is refused, even though
        // it starts with /data/out.
        String root = destination.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside of the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
