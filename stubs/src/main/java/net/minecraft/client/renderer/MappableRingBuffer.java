package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

/** Stand-in for Minecraft's MappableRingBuffer: three same-size GPU buffers used in turn, one per frame. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int COUNT = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < COUNT; i++) {
            int index = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + index, usage, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    /**
     * Minecraft's ring buffer also fences each buffer on rotate and waits on that fence before
     * handing it out again; this stub does neither.
     */
    public void rotate() {
        current = (current + 1) % COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) buffer.close();
    }
}
