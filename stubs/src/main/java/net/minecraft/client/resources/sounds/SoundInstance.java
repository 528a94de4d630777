package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Stand-in for Minecraft's SoundInstance: what a played sound tells the sound manager. */
public interface SoundInstance {
    SoundEvent getSoundEvent();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    float getVolume();

    float getPitch();

    boolean isLooping();

    int getDelay();

    Attenuation getAttenuation();

    /** How the volume falls off with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
