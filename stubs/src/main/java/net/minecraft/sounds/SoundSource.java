package net.minecraft.sounds;

/** Stand-in for Minecraft's SoundSource: the volume categories the mod names. */
public enum SoundSource {
    AMBIENT, BLOCKS, WEATHER
}
