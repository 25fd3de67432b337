/*
 * Splits names into base and extension, classifies extensions into media types, looks up MIME
 * types, and reads, writes and copies files through 2048-byte buffers. Rooms and folders are
 * treated as having no extension. Streams opened here are closed in finally blocks through
 * StreamUtils, while the stream-to-stream copy leaves closing to its caller.
 */
package at.drei.cloud.util;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    private static final int BLOCK_SIZE = 2048;

    /**
     * Appends the extension only for entries other than "room" or "folder" that have one, so
     * ("file", "report", "pdf") gives "report.pdf". entryType must not be null.
     */
    public static String buildName(String entryType, String name, String extension) {
        String result;
        if (entryType.equals("room") || entryType.equals("folder") || extension == null) {
            result = name;

        } else {
            result = name + "." + extension;
        }

        return result;
    }

    public static String[] getNameAndExtension(String entryType, String name) {
        if (entryType.equals("room") || entryType.equals("folder")) {
            return new String[] { name, null };

        } else {
            return getNameAndExtension(name);
        }
    }

    /**
     * Splits at the last dot and lowercases the extension, so "Archive.TAR.GZ" gives
     * ["Archive.TAR", "gz"]. A leading or trailing dot, as in ".bashrc" or "file.", or no dot at
     * all, keeps the whole name with a null extension. A null name gives [null, null].
     */
    public static String[] getNameAndExtension(String name) {
        String fileName = null;
        String fileExtension = null;

        if (name != null) {
            int extensionIdx = name.lastIndexOf(".");
            if (extensionIdx != -1 && extensionIdx != 0 && extensionIdx != name.length() - 1) {
                fileName = name.substring(0, extensionIdx);
                fileExtension = name.substring(extensionIdx + 1, name.length()).toLowerCase(Locale.ROOT);

            } else {
                fileName = name;
            }
        }

        return new String[] { fileName, fileExtension };
    }

    /**
     * Same dot rule as getNameAndExtension, but returns only the lowercased extension, or null
     * when there is none.
     */
    public static String getExtensionFromName(String name) {
        String fileExtension = null;

        if (name != null) {
            int extensionIdx = name.lastIndexOf(".");
            if (extensionIdx > 0 && extensionIdx < name.length() - 1) {
                fileExtension = name.substring(extensionIdx + 1).toLowerCase(Locale.ROOT);
            }
        }

        return fileExtension;
    }

    public static String getExtensionFromMimeType(String mimeType) {
        String extension = null;

        if (mimeType != null) {
            // MimeTypeMap returns null for MIME types it does not know.
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        return extension;
    }

    /**
     * Checks the audio, image and video lists in that order and returns the first match. Null or
     * unlisted extensions give UNKNOWN, since null list entries are skipped and equals(null) is
     * false.
     */
    public static DreiCloudConstants.FileType getFileTypeFromExtension(String extension) {
        DreiCloudConstants.FileType fileType;

        for (String audioExtension : DreiCloudConstants.SupportedFileExtensions.AUDIO) {
            if (audioExtension != null && audioExtension.equals(extension)) {
                fileType = DreiCloudConstants.FileType.AUDIO;
                return fileType;
            }
        }

        for (String imageExtension : DreiCloudConstants.SupportedFileExtensions.IMAGE) {
            if (imageExtension != null && imageExtension.equals(extension)) {
                fileType = DreiCloudConstants.FileType.IMAGE;
                return fileType;
            }
        }

        for (String videoExtension : DreiCloudConstants.SupportedFileExtensions.VIDEO) {
            if (videoExtension != null && videoExtension.equals(extension)) {
                fileType = DreiCloudConstants.FileType.VIDEO;
                return fileType;
            }
        }

        return DreiCloudConstants.FileType.UNKNOWN;
    }

    public static DreiCloudConstants.FileType getFileTypeFromMimeType(String mimeType) {
        return getFileTypeFromExtension(getExtensionFromMimeType(mimeType));
    }

    /**
     * Returns the part after the last slash, or the input itself when there is no slash, or null
     * when the path ends with a slash. For example, "/a/b.txt" gives "b.txt" and "/a/" gives null.
     */
    public static String getFileNameFromPath(String path) {
        String name = path;

        int lastSlashPosition = name.lastIndexOf("/");
        if (lastSlashPosition >= 0) {
            if (lastSlashPosition < name.length() - 1) {
                name = name.substring(lastSlashPosition + 1);

            } else {
                name = null;
            }
        }

        return name;
    }

    /**
     * Scans the raw mime_types resource line by line, each line being "extension,mimeType", and
     * returns the second field of the first line whose first field equals the extension exactly.
     * Returns null when nothing matches or when reading fails; a failure is logged.
     */
    public static String determineMimeTypeFromExtension(Context context, String extension) {
        String mimeType = null;
        BufferedReader reader = null;

        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.mime_types);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
            String line;

            while ((line = reader.readLine()) != null) {
                String[] record = line.split(",");
                if (record[0].equals(extension)) {
                    mimeType = record[1];
                    break;
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "File system IO error occurred at reading MIME types map.", e);

        } finally {
            StreamUtils.closeReader(reader);
        }

        return mimeType;
    }

    /**
     * Loads the whole file into memory; failures to open or read reach the caller.
     */
    public static byte[] read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            final byte[] buffer = new byte[BLOCK_SIZE];
            int count;

            while ((count = in.read(buffer)) > -1) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();

        } finally {
            StreamUtils.closeStream(out);
            StreamUtils.closeStream(in);
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        OutputStream output = new FileOutputStream(file);

        try {
            // Closing inside the try lets an error from close reach the caller; the later close in
            // finally covers the case where the write itself fails.
            output.write(data);
            output.close();

        } finally {
            StreamUtils.closeStream(output);
        }
    }

    public static void copy(File fromFile, File toFile) throws IOException {
        InputStream inputStream = new FileInputStream(fromFile);
        OutputStream outputStream;
        // If opening the target fails, the source is closed here, because the finally below is not
        // yet in effect.
        try {
            outputStream = new FileOutputStream(toFile);
        } catch (IOException e) {
            StreamUtils.closeStream(inputStream);
            throw e;
        }

        try {
            copy(inputStream, outputStream);

        } finally {
            StreamUtils.closeStream(outputStream);
            StreamUtils.closeStream(inputStream);
        }
    }

    /**
     * Copies until end of stream without flushing or closing either stream; the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        final byte[] buffer = new byte[BLOCK_SIZE];
        int count;

        while ((count = input.read(buffer)) > -1) {
            output.write(buffer, 0, count);
        }
    }

}
