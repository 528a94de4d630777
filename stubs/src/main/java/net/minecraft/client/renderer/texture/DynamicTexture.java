package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.function.Supplier;

/** Stand-in for Minecraft's DynamicTexture: an image it owns, uploaded to a GPU texture of the same size. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.pixels = image;
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(label.get(), 5, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(), 1, 1);
        this.textureView = device.createTextureView(texture);
        device.createCommandEncoder().writeToTexture(texture, image, 0, 0, 0, 0);
    }

    @Override
    public void close() {
        super.close();
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
