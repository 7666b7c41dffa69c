/*
 * Wraps one android.media.ExifInterface read from JPEG bytes held in memory. Until readExif
 * succeeds, getTagIntValue returns null and writeExif writes the bytes with no tags. writeExif
 * saves the new JPEG to its file first, since the platform class edits tags in a file, and then
 * copies the listed tags across and saves a second time. getRotationForOrientationValue is static
 * and needs no read.
 */
package net.ralnelio.kxopencvlib.exif;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The EXIF tags of a camera JPEG, kept so that they can be written into another JPEG made from
 * the same picture. Reading and writing are done by android.media.ExifInterface.
 */
public class ExifInterface {
    /**
     * Callers pass the platform's own tag names, so this constant is taken straight from the
     * platform.
     */
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    /**
     * The tags carried over by writeExif: the picture's orientation, when and with what it was
     * taken, and where (the camera writes the GPS tags when it is given a location).
     */
    private static final String[] COPIED_TAGS = {
            android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_DATETIME,
            android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_FLASH,
            android.media.ExifInterface.TAG_WHITE_BALANCE,
            android.media.ExifInterface.TAG_GPS_LATITUDE,
            android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE,
            android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
            android.media.ExifInterface.TAG_GPS_ALTITUDE,
            android.media.ExifInterface.TAG_GPS_ALTITUDE_REF,
            android.media.ExifInterface.TAG_GPS_TIMESTAMP,
            android.media.ExifInterface.TAG_GPS_DATESTAMP,
            android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    /**
     * Null until readExif succeeds; a read that throws leaves the previous value in place.
     */
    private android.media.ExifInterface mExif;

    public void readExif(byte[] jpeg) throws IOException {
        mExif = new android.media.ExifInterface(new ByteArrayInputStream(jpeg));
    }

    /**
     * The tag's value, or null when the tag is not there.
     */
    public Integer getTagIntValue(String tag) {
        // Checking getAttribute first tells a missing tag apart from a real 0, because
        // getAttributeInt returns its default for both.
        if (mExif == null || mExif.getAttribute(tag) == null) {
            return null;
        }
        // A tag that is present but not numeric also gives the default 0.
        return mExif.getAttributeInt(tag, 0);
    }

    /**
     * Degrees clockwise for an EXIF orientation value; values other than the four turns give 0.
     */
    public static int getRotationForOrientationValue(short orientation) {
        // Example: 6 (ROTATE_90) gives 90. Flipped and transposed codes fall through to 0.
        switch (orientation) {
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Writes the JPEG to the file, then the tags read by readExif into it.
     */
    public void writeExif(byte[] jpeg, String exifOutFileName) throws IOException {
        // Creates or truncates the file. The bytes are written and the stream closed before the
        // platform class reopens the file.
        OutputStream out = new FileOutputStream(exifOutFileName);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        // With no tags read, the output is the plain JPEG.
        if (mExif == null) {
            return;
        }
        // Opens the file just written, so the copied tags are added to the new picture's own EXIF.
        android.media.ExifInterface written = new android.media.ExifInterface(exifOutFileName);
        for (String tag : COPIED_TAGS) {
            String value = mExif.getAttribute(tag);
            // Tags missing from the source are skipped, so the written file keeps its own values
            // for them.
            if (value != null) {
                written.setAttribute(tag, value);
            }
        }
        // An IOException from here is thrown after the JPEG itself has already been written.
        written.saveAttributes();
    }
}
