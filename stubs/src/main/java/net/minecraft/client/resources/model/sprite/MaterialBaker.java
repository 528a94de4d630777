package net.minecraft.client.resources.model.sprite;

import java.util.function.Supplier;

/** Stand-in for Minecraft's MaterialBaker: resolves materials to atlas sprites; the name is for error messages. */
public interface MaterialBaker {
    Material.Baked get(Material material, Supplier<String> debugName);
}
