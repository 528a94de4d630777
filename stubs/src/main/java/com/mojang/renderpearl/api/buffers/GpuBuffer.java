package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** Stand-in for the GPU API's buffer: real (direct) memory that mapping writes into. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;

    private final int usage;
    private final ByteBuffer memory;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        if (size < 0 || size > Integer.MAX_VALUE) throw new IllegalArgumentException("Bad buffer size " + size);
        this.usage = usage;
        this.memory = ByteBuffer.allocateDirect((int) size).order(ByteOrder.nativeOrder());
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return memory.capacity();
    }

    /** The whole memory in native order (shared, not a copy). */
    public ByteBuffer data() {
        return memory.duplicate().clear().order(ByteOrder.nativeOrder());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
