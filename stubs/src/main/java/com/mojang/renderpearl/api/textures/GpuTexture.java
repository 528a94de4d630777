package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stand-in for the GPU API's texture: holds its pixel bytes per mip level (all layers, row-major). */
public class GpuTexture implements AutoCloseable {
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private final ByteBuffer[] levels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        if (width <= 0 || height <= 0 || depthOrLayers <= 0 || mipLevels <= 0) {
            throw new IllegalArgumentException("Bad texture size for " + label);
        }
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
        this.levels = new ByteBuffer[mipLevels];
        for (int mip = 0; mip < mipLevels; mip++) {
            long bytes = (long) getWidth(mip) * getHeight(mip) * depthOrLayers * format.pixelSize();
            levels[mip] = ByteBuffer.allocate(Math.toIntExact(bytes));
        }
    }

    public int usage() {
        return usage;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    /** The bytes of one mip level (layer after layer, rows top to bottom), shared, in native order. */
    public ByteBuffer data(int mipLevel) {
        return levels[mipLevel].duplicate().clear().order(ByteOrder.nativeOrder());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
