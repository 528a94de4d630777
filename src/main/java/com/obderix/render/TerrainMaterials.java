/*
 * Builds a mask texture that lines up pixel for pixel with the block atlas and tags foliage and
 * light-emitting pixels of vanilla sprites. rebuild walks every atlas region and classifies it by
 * name. For matching sprites it reads the source PNG and writes an encoded pixel at the same atlas
 * coordinates. The result is one static DynamicTexture, returned by texture() and released by
 * close(). texture() returns null until rebuild has run with a prepared atlas.
 */
package com.obderix.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.obderix.core.ObdeRixClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class TerrainMaterials {
    /**
     * Sprite names, without the block/ prefix, that get foliage code 128 unless an earlier leaves
     * or hanging-plant test already matched.
     */
    private static final Set<String> PLANTS = Set.of(
        "short_grass","tall_grass_top","tall_grass_bottom","fern","large_fern_top",
        "large_fern_bottom","dead_bush","dandelion","poppy","blue_orchid","allium",
        "azure_bluet","red_tulip","orange_tulip","white_tulip","pink_tulip",
        "oxeye_daisy","cornflower","lily_of_the_valley","wither_rose",
        "sunflower_front","sunflower_back","sunflower_top","sunflower_bottom",
        "lilac_top","lilac_bottom","rose_bush_top","rose_bush_bottom",
        "peony_top","peony_bottom","vine","weeping_vines","weeping_vines_plant",
        "twisting_vines","twisting_vines_plant","nether_sprouts","crimson_roots",
        "warped_roots","seagrass","tall_seagrass_top","tall_seagrass_bottom",
        "hanging_roots","firefly_bush");
    /**
     * Current mask; null before the first rebuild and after close, and replaced on every rebuild.
     */
    private static DynamicTexture texture;

    private TerrainMaterials() {
    }

    public static DynamicTexture texture() {
        return texture;
    }

    public static void close() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    public static void rebuild(SpriteLoader.Preparations atlas) {
        // Releases the previous mask first so a repeated reload does not keep the old texture
        // alive.
        close();
        CausticField.reloadPattern();
        NativeImage mask = new NativeImage(atlas.width(), atlas.height(), true);
        // Starts fully zero, so any sprite skipped below, or failing to load, stays transparent
        // with every code zero.
        mask.fillRect(0, 0, atlas.width(), atlas.height(), 0);
        for (Map.Entry<Identifier, TextureAtlasSprite> entry : atlas.regions().entrySet()) {
            Identifier id = entry.getKey();
            // Only vanilla sprites are classified; other namespaces keep the zero fill.
            if (!id.getNamespace().equals("minecraft")) {
                continue;
            }
            String name = id.getPath().replace("block/", "");
            // The foliage code goes in bits 16-23 of the output pixel: leaves 64, vine, weeping
            // vines and hanging roots 192, other listed plants 128, everything else 0. The order
            // matters because vine and weeping_vines are also in PLANTS but must resolve to 192.
            int foliage = name.endsWith("_leaves") ? 64
                : name.equals("vine") || name.startsWith("weeping_vines") || name.equals("hanging_roots") ? 192
                : PLANTS.contains(name) ? 128 : 0;
            boolean luminous = name.contains("torch") || name.contains("lantern") || name.startsWith("lava")
                || name.equals("glowstone") || name.contains("froglight") || name.equals("shroomlight")
                || name.startsWith("fire_") || name.startsWith("soul_fire_") || name.equals("redstone_lamp_on")
                || name.equals("jack_o_lantern") || name.equals("crying_obsidian") || name.equals("magma")
                || name.equals("glow_lichen") || name.equals("sea_pickle") || name.equals("cave_vines_lit")
                || name.contains("candle") || name.endsWith("_front_on") || name.equals("end_rod")
                || name.equals("nether_portal") || name.contains("campfire_fire");
            // Sprites with no foliage code and no light-source name get no pixels written, and
            // their PNG is never read.
            if (foliage == 0 && !luminous) {
                continue;
            }
            TextureAtlasSprite sprite = entry.getValue();
            // Reads the unstitched PNG through the resource manager, e.g. block/vine becomes
            // minecraft:textures/block/vine.png; a missing file leaves the sprite zero.
            Identifier path = Identifier.fromNamespaceAndPath("minecraft", "textures/" + id.getPath() + ".png");
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(path);
            if (resource.isEmpty()) {
                continue;
            }
            try (InputStream input = resource.get().open(); NativeImage image = NativeImage.read(input)) {
                int width = sprite.contents().width();
                int height = sprite.contents().height();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Loops over the sprite's frame size; the min calls clamp reads to the
                        // source image, repeating its last row or column when the file is smaller,
                        // while a taller file is read only from its top.
                        int pixel = image.getPixel(Math.min(x, image.getWidth() - 1),
                            Math.min(y, image.getHeight() - 1));
                        int red = pixel >>> 16 & 255;
                        int green = pixel >>> 8 & 255;
                        int blue = pixel & 255;
                        // Glow needs a light-source name, a nonzero top byte and the per-name
                        // colour test, so fully transparent pixels never glow.
                        boolean glow = luminous && (pixel >>> 24) > 0 && glowing(name, red, green, blue);
                        // Anchor is a vertical gradient from 255 on the top row to 0 on the
                        // bottom; with height 16, y 0 gives round(255*15/15)=255 and y 15 gives 0.
                        // max(1, ...) keeps a one-pixel-high sprite from dividing by zero.
                        int anchor = foliage == 0 ? 0 : Math.round(255.0F * (height - 1 - y)
                            / Math.max(1, height - 1));
                        // Two-block plants split the range: a _top half maps to 128..255 (255
                        // stays 255, 0 becomes 128) and a _bottom half to 0..127, so the gradient
                        // runs on across both blocks.
                        if (name.endsWith("_top")) {
                            anchor = 128 + anchor / 2;
                        }
                        if (name.endsWith("_bottom")) {
                            anchor /= 2;
                        }
                        // Hanging plants flip the gradient after the halves are applied, so it is
                        // 0 at the top row and 255 at the bottom.
                        if (foliage == 192) {
                            anchor = 255 - anchor;
                        }
                        // Packs opaque alpha, the foliage code, glow as 255 or 0, and the anchor
                        // into one pixel at the sprite's atlas offset.
                        mask.setPixel(sprite.getX() + x, sprite.getY() + y,
                            0xFF000000 | foliage << 16 | (glow ? 255 : 0) << 8 | anchor);
                    }
                }
            } catch (IOException | RuntimeException cause) {
                // A read or decode failure only logs; pixels already written for this sprite stay,
                // and the remaining sprites continue.
                ObdeRixClient.LOGGER.warn("Cannot build terrain material mask for {}: {}",
                    id, cause.toString());
            }
        }
        texture = new DynamicTexture(() -> "Wakes terrain materials", mask);
    }

    /**
     * Decides glow per pixel from its colour bytes. Names in the first group glow everywhere, and
     * soul_fire_ names match contains("fire_") there before the soul test. Soul, redstone, crying
     * obsidian and glow lichen each test a dominant hue. Anything else must be warm and bright: r
     * 200, g 100, b 50 passes because 200 > 150, 100 > 85 and 200 > 62.5, and near-white pixels
     * with all channels above 180 also pass.
     */
    private static boolean glowing(String name, int r, int g, int b) {
        if (name.startsWith("lava") || name.equals("glowstone") || name.contains("froglight")
            || name.equals("sea_lantern") || name.equals("shroomlight") || name.contains("fire_")
            || name.equals("end_rod") || name.equals("nether_portal")) {
            return true;
        }
        if (name.contains("soul")) {
            return g > r * 1.2 && b > r * 1.2 && g > 90;
        }
        if (name.contains("redstone")) {
            return r > 100 && r > g * 1.5;
        }
        if (name.equals("crying_obsidian")) {
            return b > 90 && b > g * 1.3;
        }
        if (name.equals("glow_lichen")) {
            return g > 100;
        }
        return r > 150 && g > 85 && (r > b * 1.25 || Math.min(r, Math.min(g, b)) > 180);
    }
}
