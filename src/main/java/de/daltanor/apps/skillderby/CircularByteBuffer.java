package de.daltanor.apps.skillderby;

/**
 * FIFO ring of received bytes between the socket reads and the frame decoder in MyOnlineGame.
 * It starts with room for more than one full read (MAXDATALEN * 6 + 2 bytes) and doubles when
 * added bytes would not fit, so no received byte is lost.
 */
class CircularByteBuffer {
    private byte[] data = new byte[1024];
    private int start = 0;
    private int count = 0;

    void add(byte[] b, int offset, int len) {
        if (count + len > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, count + len)];
            int kept = count;
            read(bigger, 0, kept);
            data = bigger;
            start = 0;
            count = kept;
        }
        for (int i = 0; i < len; i++)
            data[(start + count + i) % data.length] = b[offset + i];
        count += len;
    }

    /** Takes the oldest byte; the buffer must not be empty. */
    byte read() {
        byte b = data[start];
        start = (start + 1) % data.length;
        count--;
        return b;
    }

    /** The byte at index from the oldest on, left in the buffer; index must be below the bytes held. */
    byte peek(int index) {
        return data[(start + index) % data.length];
    }

    /** Takes the oldest len bytes into b from offset on; len must not exceed the bytes held. */
    void read(byte[] b, int offset, int len) {
        for (int i = 0; i < len; i++)
            b[offset + i] = read();
    }

    int getCurrentNumberOfBytes() {
        return count;
    }

    void clear() {
        start = 0;
        count = 0;
    }
}
