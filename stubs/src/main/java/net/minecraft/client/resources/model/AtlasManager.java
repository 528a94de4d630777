package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's AtlasManager: the loaded atlases by id. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    /** Keeps the atlas under its location, replacing any previous one. */
    public void add(TextureAtlas atlas) {
        atlases.put(atlas.location(), atlas);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalStateException("No atlas " + id);
        return atlas;
    }
}
