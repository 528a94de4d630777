package com.obderix.fx;

import com.obderix.config.ModConfig;

import net.minecraft.client.Minecraft;

/** Adaptive quality: when the frame rate drops, the particle budget and spawn chances shrink,
 *  then recover slowly once performance returns. */
public final class Perf {
    private static final int TARGET_FPS = 50;
    private static final float MIN_QUALITY = 0.25f;
    private static float quality = 1.0f;

    private Perf() {}

    public static float quality() {
        return quality;
    }

    public static void tick(Minecraft mc) {
        if (!ModConfig.get().adaptiveQuality || mc.isPaused()) {
            quality = 1.0f;
            return;
        }
        int fps = mc.getFps();
        if (fps <= 0) return;
        if (fps < TARGET_FPS) {
            quality = Math.max(MIN_QUALITY, quality - 0.0015f * (TARGET_FPS - fps));
        } else if (fps > TARGET_FPS + 10) {
            quality = Math.min(1.0f, quality + 0.01f);
        }
    }
}
