/*
 * An in-memory OutputStream that keeps its bytes in a list of arrays instead of one array that is
 * regrown and copied. Writes fill currentBuffer, and when it is full allocateBuffer appends a
 * larger array. bufferStart is the total length of the earlier arrays, so a byte's position is
 * count minus bufferStart. toByteArray joins the arrays in list order.
 */
package cn.evvinix.run.utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 使用一个列表作为Buffer，并在列表中保存之前所有的缓冲区，减少了每次copy内容的次数，以及缓冲区不够时申请新内存的动作
 */
public class ChunkedByteStream extends OutputStream {
    private static final byte[] EMPTY_BUFFER = new byte[0];
    private final List<byte[]> buffers = new ArrayList<byte[]>();
    /**
     * Array being filled; every array before it in the list is full.
     */
    private byte[] currentBuffer;
    private int currentIndex;
    /**
     * Sum of the lengths of all arrays before currentBuffer.
     */
    private int bufferStart;
    private int count;

    public ChunkedByteStream() {
        this(1024);
    }

    public ChunkedByteStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + size);
        }
        synchronized (this) {
            allocateBuffer(size);
        }
    }

    private void allocateBuffer(int minCapacity) {
        // When currentIndex is below the last list position, it moves to the next stored array
        // instead of allocating.
        if (currentIndex < buffers.size() - 1) {
            //Re-use an old buffer.
            bufferStart += currentBuffer.length;
            currentIndex++;
            currentBuffer = buffers.get(currentIndex);
        } else {
            //Allocate a new buffer
            int newBufferSize = 0;
            if (currentBuffer == null) {
                //Starting bufferStart and size
                bufferStart = 0;
                newBufferSize = minCapacity;
            } else {
                //Start a new buffer
                newBufferSize = currentBuffer.length << 1;
                newBufferSize = Math.max(newBufferSize, minCapacity
                        - bufferStart);
                bufferStart += currentBuffer.length;
            }
            currentIndex++;
            currentBuffer = new byte[newBufferSize];
            buffers.add(currentBuffer);
        }
    }

    @Override
    public void close() {
        //No need to do anything
    }

    @Override
    public String toString() {
        return new String(toByteArray());
    }

    @Override
    public synchronized void write(int oneByte) {
        int newCount = count + 1;
        int index = count - bufferStart;

        // The current array is exactly full, so the next byte starts a fresh array at offset 0.
        if (index == currentBuffer.length) {
            allocateBuffer(newCount);
            index = 0;
        }
        currentBuffer[index] = (byte) oneByte;
        count = newCount;
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        // The check on offset plus length below zero catches int overflow of that sum.
        if ((offset < 0) || (offset > bytes.length) || (length < 0)
                || ((offset + length) > bytes.length)
                || ((offset + length) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0)
            return;

        synchronized (this) {
            int newCount = count + length;
            int remaining = length;
            int inBufferPos = count - bufferStart;

            while (remaining > 0) {
                int copyLength = Math.min(remaining, currentBuffer.length
                        - inBufferPos);
                // offset + length - remaining is the next unread source byte; each pass copies as
                // much as fits.
                System.arraycopy(bytes, offset + length - remaining,
                        currentBuffer, inBufferPos, copyLength);
                remaining -= copyLength;

                if (remaining > 0) {
                    allocateBuffer(newCount);
                    inBufferPos = 0;
                }

            }
            count = newCount;
        }
    }

    public synchronized byte[] toByteArray() {
        int size = count;
        // An empty stream returns one shared zero-length array.
        if (size == 0) {
            return EMPTY_BUFFER;
        }

        byte[] array = new byte[size];
        int index = 0;
        for (byte[] buffer : buffers) {
            // Earlier arrays are full, so it copies whole arrays and then only the filled part of
            // the last, stopping once size bytes are copied.
            int length = Math.min(buffer.length, size);
            System.arraycopy(buffer, 0, array, index, length);
            index += length;
            size -= length;
            if (size == 0)
                break;
        }
        return array;
    }


}
