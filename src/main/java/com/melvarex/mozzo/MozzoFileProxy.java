package com.melvarex.mozzo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File access of the reader engine.
 */
public class MozzoFileProxy {

    /**
     * Folder of the documents, relative to the external storage root and starting with a
     * separator. The document of a content is {@code <external storage><overloadedDir>/<contentId>.mz}.
     */
    public static String overloadedDir;

    /**
     * Writes one zip entry under destDir, creating its folders. An entry whose path leaves destDir
     * is skipped; a failed write is only logged.
     */
    public static void unzipInDir(File destDir, ZipFile zip, ZipEntry entry) {
        try {
            File target = new File(destDir, entry.getName());
            if (!target.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                return;
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                return;
            }
            target.getParentFile().mkdirs();
            InputStream in = zip.getInputStream(entry);
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
