/*
 * ExoPlayer data source that decrypts AES/CTR content read through the content resolver, wrapping
 * each I/O failure in its own exception type. open creates the stream, skips to the requested
 * position and then computes the remaining length, in that order, because the stream's reported
 * availability only drops during the skip. read serves decrypted bytes within that length. close
 * releases the stream so that a later open starts afresh.
 */
package com.lorrilio.smartbook.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.orhanobut.logger.Logger;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link DataSource} that decrypts AES/CTR content opened through the content resolver.
 */
public final class EncryptedFileDataSource implements DataSource {

    /**
     * Wraps IOExceptions so that open, read and close throw a single type.
     */
    public static final class EncryptedFileDataSourceException extends IOException {

        public EncryptedFileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private Cipher mCipher;
    private Context context;

    private Uri mUri;

    private long mBytesRemaining;
    private boolean mOpened;

    private StreamingCipherInputStream mInputStream;

    public EncryptedFileDataSource(Context context, String secretKeyString) {
        this.context = context;
        try {
            mCipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(secretKeyString.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            // If cipher setup fails, the error is only logged and mCipher stays null.
            mCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch(Exception e) {
            Logger.e(e, "Error init cipher");
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws EncryptedFileDataSourceException {
        // A second open without a close returns the current remaining count and keeps the existing
        // stream and position.
        if (mOpened) return mBytesRemaining;
        mUri = dataSpec.uri;
        try {
            setupInputStream();
            skipToPosition(dataSpec);
            // This must follow the skip, since available() is reduced by the skipped bytes only
            // inside forceSkip.
            computeBytesRemaining(dataSpec);
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        }
        mOpened = true;
        return mBytesRemaining;
    }

    private void setupInputStream() throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(mUri);
        mInputStream = new StreamingCipherInputStream(inputStream, mCipher);
    }

    private void skipToPosition(DataSpec dataSpec) throws IOException {
        mInputStream.forceSkip(dataSpec.position);
    }

    private void computeBytesRemaining(DataSpec dataSpec) throws IOException {
        if (dataSpec.length != -1) {
            mBytesRemaining = dataSpec.length;
        } else {
            // With 1000 raw bytes and position 200, this gives 800.
            mBytesRemaining = mInputStream.available();
            if(mBytesRemaining == Integer.MAX_VALUE) {
                // treat this value as an unknown length
                mBytesRemaining = -1;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws EncryptedFileDataSourceException {
        // A zero-length request returns 0 even when no bytes remain.
        if (readLength == 0) {
            return 0;
        } else if (mBytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesToRead = getBytesToRead(readLength);

        int bytesRead;
        try {
            bytesRead = mInputStream.read(buffer, offset, bytesToRead);
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        }

        if (bytesRead == -1) {
            if (mBytesRemaining != -1) {
                // With a known length, running out early means the source is shorter than
                // promised, which is an error. With an unknown length, -1 is the normal end.
                throw new EncryptedFileDataSourceException(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        }

        if (mBytesRemaining != -1) {
            // Only a known length is counted down, so the -1 marker for unknown length stays
            // intact.
            mBytesRemaining -= bytesRead;
        }

        return bytesRead;
    }

    private int getBytesToRead(int readLength) {
        if (mBytesRemaining == -1) {
            return readLength;
        }
        // With 50 bytes remaining, a request for 4096 reads at most 50.
        return (int) Math.min(mBytesRemaining, readLength);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void close() throws EncryptedFileDataSourceException {
        mUri = null;

        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        } finally {
            mInputStream = null;
            if (mOpened) {
                mOpened = false;
            }
        }
    }

    /**
     * No listener is stored or notified.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    public static class StreamingCipherInputStream extends CipherInputStream {

        /**
         * The raw byte count seen at construction. Reads never change it; only forceSkip reduces
         * it.
         */
        private int mBytesAvailable;

        public StreamingCipherInputStream(InputStream inputStream, Cipher cipher) {
            super(inputStream, cipher);
            // If available() fails, the count stays 0, so an open without a requested length
            // reports zero bytes and the first read ends input.
            try {
                mBytesAvailable = inputStream.available();

            } catch (IOException ignored) {
                // mBytesAvailable stays 0
            }
        }

        /**
         * Skips exactly bytesToSkip decrypted bytes or throws EOFException; a position of 0 skips
         * nothing.
         */
        public long forceSkip(long bytesToSkip) throws IOException {

            long bytesSkipped = 0;

            while (bytesSkipped < bytesToSkip) {
                long skippedThisTime = skip(bytesToSkip - bytesSkipped);

                // skip() may return 0 before EOF; try reading a byte before giving up.
                if (skippedThisTime == 0) {
                    if (read() == -1) {
                        throw new EOFException();
                    }
                    // Reading one byte counts as skipping one, so each pass of the loop makes
                    // progress.
                    skippedThisTime = 1;
                }

                bytesSkipped += skippedThisTime;
            }
            // what is left after the skip
            mBytesAvailable -= bytesSkipped;

            return bytesSkipped;
        }

        @Override
        public int available() throws IOException {
            return mBytesAvailable;
        }
    }
}
