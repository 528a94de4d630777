package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FogType: what the camera is inside of. */
public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
