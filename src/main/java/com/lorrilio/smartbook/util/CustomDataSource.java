/*
 * ExoPlayer data source that reads content URIs through the content resolver and decrypts them
 * with AES in CTR mode, using a string-derived key and an all-zero IV. open wraps the stream in a
 * decrypting stream, skips to the requested position and works out how many bytes remain. read
 * then hands out decrypted bytes capped by that count, and close releases the stream. The cipher
 * is set up once in the constructor and reused by every open.
 */
package com.lorrilio.smartbook.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.orhanobut.logger.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomDataSource extends BaseDataSource {

    private CipherInputStream clearInputStream = null;
    private Cipher cipher = null;
    private boolean opened = true;
    private long bytesRemaining = 0;
    private Uri uriFile;
    private Context context;

    public CustomDataSource(Context context, String secretKeyString) {
        // false tells BaseDataSource this is not a network source.
        super(false);
        this.context = context;
        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Key bytes come from the string in the platform default charset. If cipher setup
            // fails, the error is only logged and cipher stays null.
            SecretKeySpec secretKey = new SecretKeySpec(secretKeyString.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch(Exception e) {
            Logger.e(e, "Error init cipher");
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try {
            uriFile = dataSpec.uri;
            InputStream inputStream = context.getContentResolver().openInputStream(uriFile);
            clearInputStream = new CipherInputStream(inputStream, cipher) {
                @Override
                public int available() throws IOException {
                    return in.available();
                }
            };

            // This is measured before skipping, which is why the skipped count is subtracted
            // below.
            long available = clearInputStream.available();
            long skipped = 0;
            // The cipher stream skips only bytes it has already deciphered, so the rest is read.
            while (skipped < dataSpec.position) {
                long n = clearInputStream.skip(dataSpec.position - skipped);
                if (n == 0 && clearInputStream.read() == -1) break;
                skipped += Math.max(n, 1);
            }
            // A stream that ends before the requested position is reported as EOFException, logged
            // and rethrown.
            if(skipped < dataSpec.position)
                throw new EOFException();
            // A requested length is used as is. Without one, 1000 available bytes and position 200
            // leave 800.
            if(dataSpec.length != -1) {
                bytesRemaining = dataSpec.length;
            } else {
                // what is left after the skip
                bytesRemaining = available - skipped;
                if(available == Integer.MAX_VALUE) {
                    // treat this value as an unknown length
                    bytesRemaining = -1;
                }
            }

        } catch(EOFException e) {
            Logger.e(e, "Error end of file");
            throw e;
        } catch (IOException e) {
            Logger.e(e, "Error open data");
            throw e;
        }
        opened = true;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {

        // -1 means unknown length, so only an exact 0 ends reading here. With an unknown length,
        // the end comes from the stream returning -1, the same value as C.RESULT_END_OF_INPUT.
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead = 0;
        if(bytesRemaining != -1)
            length = (int) Math.min(bytesRemaining, length);
        try {
            bytesRead = clearInputStream.read(bytes, offset, length);
        } catch (IOException e) {
            Logger.e(e, "Error read bytes");
            throw e;
        }
        if (bytesRead > 0 && bytesRemaining != -1) bytesRemaining -= bytesRead;
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uriFile;
    }

    @Override
    public void close() throws IOException {
        if (clearInputStream != null) {
            clearInputStream.close();
            // Nulling the stream makes a second close do nothing.
            clearInputStream = null;
        }
        opened = false;
    }
}
