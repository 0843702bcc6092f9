// Stand-in for the APK expansion zip library (not served by any registry): the entries of one or
// more zip files over java.util.zip, a later file's entry replacing an earlier one of the same
// name. Only the members that the code calls.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mUncompressedLength;
        private final ZipFile zipFile;
        private final ZipEntry zipEntry;

        ZipEntryRO(ZipFile zipFile, ZipEntry zipEntry) {
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
            this.mFileName = zipEntry.getName();
            this.mUncompressedLength = zipEntry.getSize();
        }
    }

    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();

    ZipResourceFile(List<File> zipFiles) throws IOException {
        for (File file : zipFiles) {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (!zipEntry.isDirectory()) {
                    entries.put(zipEntry.getName(), new ZipEntryRO(zipFile, zipEntry));
                }
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[0]);
    }

    /** @return the entry's uncompressed content, or null when there is no such entry */
    public InputStream getInputStream(String fileName) throws IOException {
        ZipEntryRO entry = entries.get(fileName);
        return entry == null ? null : entry.zipFile.getInputStream(entry.zipEntry);
    }
}
