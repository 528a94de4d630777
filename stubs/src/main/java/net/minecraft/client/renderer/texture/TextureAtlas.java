package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's TextureAtlas: sprites by id, a missing sprite, and the stitched pixels in its GPU texture. */
public class TextureAtlas extends AbstractTexture {
    private final Identifier location;
    private Map<Identifier, TextureAtlasSprite> sprites;
    private TextureAtlasSprite missing;

    /** An atlas holding only its missing sprite until the first upload. */
    public TextureAtlas(Identifier location) {
        this.location = location;
        SpriteLoader.Preparations empty = SpriteLoader.stitch(Map.of());
        this.sprites = empty.regions();
        this.missing = empty.missing();
    }

    public Identifier location() {
        return location;
    }

    /** Takes the stitched layout: copies every sprite into the atlas image and writes it to a new GPU texture. */
    public void upload(SpriteLoader.Preparations preparations) {
        close();
        NativeImage image = new NativeImage(preparations.width(), preparations.height(), true);
        for (TextureAtlasSprite sprite : preparations.regions().values()) {
            NativeImage source = sprite.contents().image();
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    image.setPixel(sprite.getX() + x, sprite.getY() + y, source.getPixel(x, y));
                }
            }
        }
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(location.toString(), 5, GpuFormat.RGBA8_UNORM,
                preparations.width(), preparations.height(), 1, 1);
        this.textureView = device.createTextureView(texture);
        device.createCommandEncoder().writeToTexture(texture, image, 0, 0, 0, 0);
        image.close();
        this.sprites = Map.copyOf(preparations.regions());
        this.missing = preparations.missing();
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.getOrDefault(id, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
