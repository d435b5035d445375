/*
 * Extracts every entry of a zip archive under a directory. It reads the entries in order from one
 * ZipInputStream and copies each file's bytes through a 1024-byte buffer. Directories are created
 * both for directory entries and for each file's parent, so archives without folder entries still
 * extract.
 */
package cylero.com.bastappchicosNUEVO.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips every entry of a zip file, folders included, under a location.
 */
public class ZipExtractor {

    private String zipFile;
    private String location;

    public ZipExtractor(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[1024];
            ZipEntry entry;
            // getNextEntry moves to the next entry, so the inner read loop ends at the end of the
            // current entry's data, not the archive's.
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
            }
        } finally {
            // Closed in finally, so the archive is released even when a read or write throws.
            in.close();
        }
    }
}
