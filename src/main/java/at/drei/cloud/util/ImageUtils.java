/*
 * Decodes image bytes into bitmaps that are downsampled, EXIF-rotated and resized, or clipped to
 * an oval, and saves a bitmap as a cache-folder JPEG exposed through a FileProvider URI.
 * getScaledDownBitmap first reads only the bounds to pick a power-of-two sample size, then
 * decodes, rotates by the angle getOrientation parses from the raw JPEG bytes with pack, and
 * resizes via calculateSize. Every method is static and no state is kept.
 */
package at.drei.cloud.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Returns null for null or undecodable bytes. Example with maxSize 500 and a 4000x3000 photo:
     * sample size 4 decodes 1000x750, then calculateSize scales the shorter side to 500, giving
     * 667x500.
     */
    public static Bitmap getScaledDownBitmap(byte[] bitmapData, int maxSize) {
        if(bitmapData == null) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

        if(bitmap == null) return null;

        // rotate image if needed
        int orientation = getOrientation(bitmapData);
        // Rotating before sizing lets calculateSize see the final dimensions, which a 90 or 270
        // turn swaps.
        if(orientation != 0) {
            bitmap = rotateImage(bitmap, orientation);
        }

        // calculate optimal size
        int[] optimizedSize = calculateSize(bitmap.getWidth(), bitmap.getHeight(), maxSize);
        return Bitmap.createScaledBitmap(bitmap, optimizedSize[0], optimizedSize[1], true);
    }

    public static Bitmap getRoundedCroppedBitmap(byte[] bitmapData) {
        if(bitmapData == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

        if(bitmap == null) return null;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final RectF rect = new RectF(new Rect(0, 0, width, height));
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Radii of half the width and height make the rounded rectangle a full oval, a circle for
        // square images; SRC_ATOP then keeps bitmap pixels only inside it, so the corners stay
        // transparent.
        canvas.drawRoundRect(rect, width/2, height/2, paint);

        final Paint bitmapPaint = new Paint();
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        return output;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles while one more halving keeps both sides at or above the request: 4000x3000
        // against 500x500 halves to 2000x1500, goes 1, 2, 4 and stops because 1500/4 is 375,
        // returning 4.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static int[] calculateSize(int width, int height, int maxSize) {
        // Never upscales: if either side is below maxSize the size is kept, so 2000x400 with 500
        // stays 2000x400; otherwise the shorter side becomes maxSize and the other keeps the
        // ratio.
        if(width < maxSize || height < maxSize) return new int[] {width, height};

        double scaleFactor = (double) (width < height ? width : height) / maxSize;
        int scaledWidth = (int) Math.round(width / scaleFactor);
        int scaledHeight = (int)Math.round(height / scaleFactor);

        return new int[] {scaledWidth, scaledHeight};
    }
    private static Bitmap rotateImage(Bitmap originalImage, int rotation) {
        if(originalImage == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
    }

    /*
     * Parses the exif data of the given byte array and recovers the rotation of the image from the exif orientation tag.
     * Returns 0, 90, 180 or 270 depending on the rotation of the image or 0 if no information / nothing to correct could be parsed.
     */
    private static int getOrientation(byte[] jpeg) {
        if(jpeg == null) return 0;

        int offset = 0;
        int length = 0;

        // parse for exif header or exit
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            // offset is already past the 0xFF prefix; a further 0xFF is padding, left unconsumed
            // so the loop test reads it as the next prefix.
            int marker = jpeg[offset] & 0xFF;

            // fill byte, skip it
            if (marker == 0xFF) {
                continue;
            }
            offset++;

            // Skip markers without length information
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            } else if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Read segment length
            length = pack(jpeg, offset, 2, false);
            // The segment length counts its own two bytes, so a value under 2 or one running past
            // the array means malformed data.
            if (length < 2 || offset + length > jpeg.length) {
                return 0;
            }

            // break out when APP1 Exif marker is found, otherwise thrown away
            if (marker == 0xE1 && length >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966 && pack(jpeg, offset + 6, 2, false) == 0) {
                // Skips the length bytes and the 6-byte identifier so offset points at the TIFF
                // header and length counts the bytes left.
                offset += 8;
                length -= 8;
                break;
            }
            offset += length;
            length = 0;
        }

        // didn't find exif segment
        if (length <= 8) {
            return 0;
        }

        // exif segment start
        int o = offset;
        // check Exif header and byte alignment
        int type = pack(jpeg, o, 4, false);
        // The two accepted values are the byte-order marks; the first means every later field is
        // read little-endian.
        if (type != 0x49492A00 && type != 0x4D4D002A) {
            return 0;
        }
        boolean littleEndian = type == 0x49492A00;

        // get first Image File Directory offset
        int ifdOffset = pack(jpeg, o + 4, 4, littleEndian) + 2;
        // The stored offset is relative to the TIFF header; the +2 skips the entry count, so o
        // lands on the first 12-byte entry and the count sits at o - 2. Anything below 10 would
        // overlap the 8-byte header.
        if (ifdOffset < 10 || ifdOffset > length) {
            return 0;
        }
        o += ifdOffset;
        length -= ifdOffset;

        int tags = pack(jpeg, o - 2, 2, littleEndian);
        // Entries are 12 bytes each; for the orientation tag the value is the 2 bytes at offset 8
        // within the entry.
        while (tags-- > 0 && length >= 12) {
            int tag = pack(jpeg, o, 2, littleEndian);
            if (tag == 0x112) {
                int orientation = pack(jpeg, o + 8, 2, littleEndian);
                switch (orientation) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
            o += 12;
            length -= 12;
        }

        return 0;
    }

    /**
     * Joins length bytes into an int, most significant first; little-endian starts at the last
     * byte and walks backward, so bytes 12 34 read as 0x1234 or 0x3412. Callers must keep
     * offset+length inside the array.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    /**
     * Writes a quality-100 JPEG named filename plus .jpg into the cache's qrCodes folder,
     * replacing any same-named file, and returns its content URI. The authority must match a
     * declared provider whose paths cover this folder, or getUriForFile throws; write errors
     * propagate after the stream is closed.
     */
    public static Uri saveBitmapToTempFile(Context context, String filename, Bitmap bitmap) throws IOException {
        // create temp file
        String name = filename + ".jpg";
        File qrCodeFolder = new File(context.getCacheDir(), "qrCodes");
        if(!qrCodeFolder.exists()) qrCodeFolder.mkdirs();
        final File file = new File(qrCodeFolder, name);

        // copy bitmap to temp file
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }

        // get uri for file
        Uri uri = FileProvider.getUriForFile(context, "at.drei.cloud.qrCodes", file);
        context.grantUriPermission("at.drei.cloud", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }
}
