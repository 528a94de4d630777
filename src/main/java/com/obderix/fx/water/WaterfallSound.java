/*
 * Plays a looping water ambient sound at a position that callers move with update(), easing its
 * volume each tick toward a target built from config volume, strength and camera distance. It
 * stops itself when the client's level changes or config turns it off.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping water ambience at a waterfall that fades with distance and waterfall strength.
 */
public final class WaterfallSound extends AbstractTickableSoundInstance {

    private final ClientLevel level;
    private float strength = 1.0F;

    public WaterfallSound(ClientLevel level, double x, double y, double z) {
        super(SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, RandomSource.create());
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.looping = true;
        this.delay = 0;
        // No built-in falloff, because tick applies its own linear falloff over 24 blocks.
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.pitch = 0.85F;
        // Starts near silent so tick fades it in.
        this.volume = 0.01F;
    }

    public void update(double x, double y, double z, float strength) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Strength counts at half weight, capped at 1, so 2 or more gives full volume.
        this.strength = strength;
    }

    public void finish() {
        stop();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        ModConfig cfg = ModConfig.get();
        if (mc.level != this.level || !cfg.masterEnabled || !cfg.waterfallsEnabled || !cfg.waterfallSound) {
            stop();
            return;
        }

        double distance = mc.gameRenderer.mainCamera().position().distanceTo(new Vec3(this.x, this.y, this.z));
        // Example: config volume 1, strength 1, distance 12 gives 1 × 0.5 × 0.5 = 0.25, and 24
        // blocks or more gives 0.
        float target = cfg.waterfallSoundVolume
                * Math.min(1.0F, this.strength * 0.5F)
                * Mth.clamp(1.0F - (float) distance / 24.0F, 0.0F, 1.0F);
        // Smooth volume changes toward the target.
        this.volume += (target - this.volume) * 0.15F;
    }
}
