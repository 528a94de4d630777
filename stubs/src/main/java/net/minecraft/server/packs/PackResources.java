package net.minecraft.server.packs;

import java.nio.file.Path;

/** Stand-in for Minecraft's PackResources: a pack id and the root directory that holds its assets/. */
public record PackResources(String packId, Path root) {
}
