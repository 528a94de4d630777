package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SpriteLoader: stitches named images into one atlas layout, plus a missing sprite. */
public class SpriteLoader {
    public static final Identifier MISSING = Identifier.fromNamespaceAndPath("minecraft", "missingno");

    /** A stitched atlas: its size, its missing sprite and every sprite (missing included) by id. */
    public record Preparations(int width, int height, TextureAtlasSprite missing,
            Map<Identifier, TextureAtlasSprite> regions) {
    }

    private SpriteLoader() {
    }

    /** A 16x16 magenta/black checkerboard. */
    public static NativeImage missingImage() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixel(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    /** Shelf-packs the images (largest first) into a power-of-two atlas; each call makes a new missing sprite. */
    public static Preparations stitch(Map<Identifier, NativeImage> images) {
        List<SpriteContents> contents = new ArrayList<>();
        contents.add(new SpriteContents(MISSING, missingImage()));
        images.forEach((id, image) -> {
            if (!id.equals(MISSING)) contents.add(new SpriteContents(id, image));
        });
        contents.sort(Comparator.comparingInt(SpriteContents::height).reversed()
                .thenComparing(Comparator.comparingInt(SpriteContents::width).reversed())
                .thenComparing(c -> c.name().toString()));
        long area = 0;
        int widest = 1;
        for (SpriteContents c : contents) {
            area += (long) c.width() * c.height();
            widest = Math.max(widest, c.width());
        }
        // The atlas size has no cap in this stub. Minecraft's stitcher fails when the sprites do
        // not fit within the largest texture size the GPU supports.
        int width = powerOfTwo(Math.max(widest, (int) Math.ceil(Math.sqrt(area))));
        int[][] placed = new int[contents.size()][];
        int x = 0, y = 0, row = 0;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents c = contents.get(i);
            if (x + c.width() > width) {
                x = 0;
                y += row;
                row = 0;
            }
            placed[i] = new int[] {x, y};
            x += c.width();
            row = Math.max(row, c.height());
        }
        int height = powerOfTwo(y + row);
        Map<Identifier, TextureAtlasSprite> regions = new LinkedHashMap<>();
        TextureAtlasSprite missing = null;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents c = contents.get(i);
            TextureAtlasSprite sprite = new TextureAtlasSprite(c, width, height, placed[i][0], placed[i][1]);
            regions.put(c.name(), sprite);
            if (c.name().equals(MISSING)) missing = sprite;
        }
        return new Preparations(width, height, missing, regions);
    }

    private static int powerOfTwo(int value) {
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }
}
