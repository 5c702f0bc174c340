/*
 * Computes the MD5 digest of a stream or a file and returns it as lowercase hex, 32 characters for
 * MD5's 16 bytes. The file overload opens a stream and passes it to the stream overload, which
 * closes it whether hashing succeeds or throws.
 */
package com.lorrilio.smartbook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumUtil {

    private static String getStringChecksum(byte[] digest) {
        String strChecksum = "";
        for (int i=0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to keep a
            // leading zero: 0x0a gives "10a", then "0a".
            strChecksum += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return strChecksum;
    }

    public static String getMD5Checksum(InputStream fileIn) throws Exception {
        String strChecksum = "";
        // A null stream yields the empty string without any hashing.
        if(fileIn != null) {
            try {
                byte[] buffer = new byte[1024];
                MessageDigest md5Digest = MessageDigest.getInstance("MD5");
                int numRead;

                do {
                    numRead = fileIn.read(buffer);
                    if (numRead > 0) {
                        md5Digest.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
                fileIn.close();
                // Nulling the reference after a successful close stops finally from closing it
                // again. If reading throws, finally closes quietly and the exception propagates.
                fileIn = null;
                byte[] digest = md5Digest.digest();
                strChecksum = getStringChecksum(digest);
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return strChecksum;
    }

    public static String getMD5Checksum(File inputFile) throws Exception {
        // A missing file makes FileInputStream throw FileNotFoundException before any hashing
        // starts.
        return getMD5Checksum(new FileInputStream(inputFile));
    }
}
