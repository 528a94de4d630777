package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SpriteContents: a sprite's id and its pixels. */
public record SpriteContents(Identifier name, NativeImage image) {
    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }
}
