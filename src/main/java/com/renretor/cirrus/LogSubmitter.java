/*
 * Writes every file found in the logging folder, plus one app.txt entry holding the given text,
 * into a single zip in the cache folder, overwriting the last bundle. When asked to share, it
 * exposes the zip through a FileProvider URI and starts a send chooser from the given context with
 * read access granted on that URI.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundles the log files and a text from the JavaScript app into one zip, and offers it for
 * sending.
 */
public class LogSubmitter {

    private static final Logger logger = LoggerFactory.getLogger(LogSubmitter.class);

    private static final String BUNDLE_FILE = "icmobile-logs.zip";
    private static final String EXTRA_ENTRY = "app.txt";

    private final Context context;

    public LogSubmitter(Context context) {
        this.context = context;
    }

    /**
     * Writes the zip into the cache folder; with share, starts a chooser to send it. Failures
     * throw.
     */
    public void bundle(String extra, boolean share) throws IOException {
        File zipFile = new File(context.getCacheDir(), BUNDLE_FILE);
        // listFiles gives null when the folder is missing or unreadable, which leaves only the
        // text entry in the zip.
        File[] logFiles = Logging.getDiskCacheDir(context, Logging.LOGGING_DIR).listFiles();
        // Try-with-resources closes the zip, writing out its central directory, before the file is
        // shared.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (logFiles != null) {
                for (File logFile : logFiles) {
                    zip.putNextEntry(new ZipEntry(logFile.getName()));
                    // Each log is read wholly into memory; a folder inside the logging folder
                    // makes readAllBytes throw, which fails the whole bundle.
                    zip.write(Files.readAllBytes(logFile.toPath()));
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry(EXTRA_ENTRY));
            zip.write(StringUtils.defaultString(extra).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        logger.info("Bundled logs into " + zipFile);

        if (share) {
            // The authority must match a provider declared for this package with the .fileprovider
            // suffix, and the file must lie in its paths, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", zipFile);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_SUBJECT, "Logs " + VersionUtil.getVersionString(context))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets the chooser start from a context that is not an activity; the read
            // grant on the chooser too lets the chosen app open the URI.
            Intent chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
        }
    }
}
