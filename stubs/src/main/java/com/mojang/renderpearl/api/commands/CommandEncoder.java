package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Stand-in for the GPU command encoder: creates recording render passes and copies images into textures. */
public class CommandEncoder {
    private final List<RenderPass> renderPasses = new ArrayList<>();

    /** Every render pass created so far, oldest first (the host may clear it). */
    public List<RenderPass> renderPasses() {
        return renderPasses;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Integer> clearColor,
            GpuTextureView depthTarget, OptionalDouble clearDepth) {
        clearColor.ifPresent(argb -> fill(colorTarget, argb));
        if (depthTarget != null && clearDepth.isPresent()) {
            int bits = Float.floatToRawIntBits((float) clearDepth.getAsDouble());
            fill(depthTarget, bits);
        }
        RenderPass pass = new RenderPass(label.get(), colorTarget, depthTarget);
        renderPasses.add(pass);
        return pass;
    }

    private static void fill(GpuTextureView view, int value) {
        GpuTexture texture = view.texture();
        ByteBuffer data = texture.data(view.baseMipLevel());
        while (data.remaining() >= 4) {
            if (texture.getFormat() == GpuFormat.RGBA8_UNORM) putRgba(data, value);
            else data.putInt(value);
        }
    }

    private static void putRgba(ByteBuffer data, int argb) {
        data.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb).put((byte) (argb >>> 24));
    }

    /** Copies the whole image into the texture at (x, y) of the given mip level and layer, as RGBA8 bytes. */
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int layer, int x, int y) {
        if (texture.isClosed()) throw new IllegalStateException("Texture is closed: " + texture);
        if (texture.getFormat() != GpuFormat.RGBA8_UNORM) {
            throw new IllegalArgumentException("Cannot write an image to " + texture);
        }
        int width = texture.getWidth(mipLevel);
        int height = texture.getHeight(mipLevel);
        if (layer < 0 || layer >= texture.getDepthOrLayers() || x < 0 || y < 0
                || x + image.getWidth() > width || y + image.getHeight() > height) {
            throw new IllegalArgumentException("Image of " + image.getWidth() + "x" + image.getHeight()
                    + " at " + x + "," + y + " does not fit " + texture);
        }
        ByteBuffer data = texture.data(mipLevel);
        for (int row = 0; row < image.getHeight(); row++) {
            data.position(((layer * height + y + row) * width + x) * 4);
            for (int column = 0; column < image.getWidth(); column++) {
                putRgba(data, image.getPixel(column, row));
            }
        }
    }
}
