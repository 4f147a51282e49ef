package com.ixsarex.services.common.client.jersey;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.ProcessingException;

import lombok.Getter;

/**
 * Count bytes read and throw <code>ProcessingException</code> if <code>limit</code> is exceeded.
 */
public class LimitedSizeInputStream extends FilterInputStream {

    private final long limit;

    @Getter
    private long readPos = 0;

    /**
     * Creates a <code>LimitedSizeInputStream</code> by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as  to remember it for later use.
     *
     * @param in    the underlying input stream.
     * @param limit the limit value.
     * @throws IllegalArgumentException if the limit parameter is not greater than 0.
     */
    public LimitedSizeInputStream(InputStream in, long limit) {
        super(in);
        // The limit is inclusive: with limit 100 a 100-byte body passes, and the 101st byte
        // throws.
        if (limit <= 0) {
            throw new IllegalArgumentException(String.format("Parameter 'limit' value must be greater than 0, current is %d!", limit));
        }
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        // End of stream (-1) is not counted.
        if (result != -1) {
            readPos += 1;
        }
        checkLimit();
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The check comes after the read, so the bytes over the limit are already in b when the
        // exception is thrown. Example: limit 10, a read returning 16 gives readPos 16 and throws.
        int result = super.read(b, off, len);
        if (result != -1) {
            readPos += result;
        }
        checkLimit();
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = super.skip(n);
        // Skipped bytes count as consumed, so skipping past the limit also throws.
        readPos += result;
        checkLimit();
        return result;
    }

    private void checkLimit() {
        if (readPos > limit) {
            throw new ProcessingException(String.format("Response size limit %d bytes was exceeded!", limit));
        }
    }
}
