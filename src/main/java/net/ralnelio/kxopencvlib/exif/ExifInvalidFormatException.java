/*
 * Checked exception that only carries a message string to its caller.
 */
package net.ralnelio.kxopencvlib.exif;

public class ExifInvalidFormatException extends Exception {
    public ExifInvalidFormatException(String meg) {
        super(meg);
    }
}
