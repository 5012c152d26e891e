/*
 * Stand-in for the APK expansion zip library (it can't be had here): reads a zip file (an
 * expansion file) through java.util.zip: its entries with their names, sizes and CRCs, and each
 * entry's uncompressed data.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    /** One entry of the zip: its name, uncompressed size and CRC-32 (-1 where the zip gives none). */
    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mUncompressedLength;
        public final long mCRC32;

        ZipEntryRO(ZipEntry entry) {
            mFileName = entry.getName();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }
    }

    private final ZipFile mZipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (ZipEntry entry : Collections.list(mZipFile.entries())) {
            entries.add(new ZipEntryRO(entry));
        }
        return entries.toArray(new ZipEntryRO[entries.size()]);
    }

    /** The entry's uncompressed data, or null if the zip has no entry of that name. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
