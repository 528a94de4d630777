package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.MaterialBaker;

/** Stand-in for Minecraft's ModelBaker: what a model bake can resolve. */
public interface ModelBaker {
    MaterialBaker materials();
}
