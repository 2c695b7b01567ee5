/*
 * Growable byte array: append writes one byte at a time and reallocates with a step that grows
 * with capacity, and toByteArray returns a right-sized copy of the bytes written.
 */
package com.cyreno.advertising;

public class MWByteArrayBuffer
{
    byte[] buffer;
    int length;

    public MWByteArrayBuffer(int capacity)
    {
        buffer = new byte[capacity];
        length = 0;
    }

    public MWByteArrayBuffer(byte[] buf)
    {
        // The array is used as is and counted as full, so the first append reallocates.
        buffer = buf;
        length = buf.length;
    }

    public void append(byte b)
    {
        // Growth triggers one slot early, when length+1 reaches capacity; for example, capacity
        // 4096 holding 4095 bytes grows to 5119.
        if(length+1 >= buffer.length)
        {
            byte[] newBuffer;

            if(buffer.length > 81920)
                newBuffer = new byte[length+8192];
            else if(buffer.length >= 40960)
                newBuffer = new byte[length+4096];
            else if(buffer.length >= 4096)
                newBuffer = new byte[length+1024];
            else
                newBuffer = new byte[length+512];

            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }

        buffer[length] = b;
        length++;
    }

    public byte[] toByteArray()
    {
        byte[] data = new byte[length];

        if(length > 0)
            System.arraycopy(buffer, 0, data, 0, length);

        return data;
    }
}
