package com.qualcomm.qti.snpe;

/**
 * Stand-in for an SNPE float tensor: its values, row by row, with the last dimension innermost.
 */
public class FloatTensor {
    private final int[] shape;
    private final float[] data;

    FloatTensor(int... shape) {
        this.shape = shape;
        int size = 1;
        for (int d : shape) size *= d;
        data = new float[size];
    }

    public int[] getShape() {
        return shape;
    }

    public int getSize() {
        return data.length;
    }

    public void write(float[] src, int srcOffset, int size) {
        System.arraycopy(src, srcOffset, data, 0, size);
    }

    /** Writes at the element that the leading coordinates (such as row, column) name. */
    public void write(float[] src, int srcOffset, int size, int... coordinates) {
        int index = 0;
        for (int i = 0; i < coordinates.length; i++) {
            index = index * shape[i + 1] + coordinates[i];
        }
        for (int i = coordinates.length + 1; i < shape.length; i++) index *= shape[i];
        System.arraycopy(src, srcOffset, data, index, size);
    }

    public int read(float[] dst, int dstOffset, int size) {
        System.arraycopy(data, 0, dst, dstOffset, size);
        return size;
    }

    /** Frees the tensor's memory; here it is plain Java memory, so there is nothing to free. */
    public void release() {
    }
}
