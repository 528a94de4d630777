package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stand-in for the GPU API's buffer slice: a range of a GpuBuffer that can be mapped. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice {
        if (offset < 0 || length < 0 || offset + length > buffer.size()) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside " + buffer);
        }
    }

    /** The slice's bytes in native order, sharing the buffer's memory. */
    public ByteBuffer data() {
        return buffer.data().position((int) offset).limit((int) (offset + length)).slice()
                .order(ByteOrder.nativeOrder());
    }

    public MappedView map(boolean read, boolean write) {
        if (buffer.isClosed()) throw new IllegalStateException("Buffer is closed: " + buffer);
        if (read && (buffer.usage() & GpuBuffer.USAGE_MAP_READ) == 0
                || write && (buffer.usage() & GpuBuffer.USAGE_MAP_WRITE) == 0) {
            throw new IllegalStateException("Buffer usage " + buffer.usage() + " does not allow this mapping: " + buffer);
        }
        ByteBuffer data = data();
        return new MappedView(write ? data : data.asReadOnlyBuffer().order(ByteOrder.nativeOrder()));
    }

    /** Stand-in for a mapped range: writes to data() land in the buffer's memory. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;
        private boolean closed;

        MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            if (closed) throw new IllegalStateException("Mapped view is closed");
            return data;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
