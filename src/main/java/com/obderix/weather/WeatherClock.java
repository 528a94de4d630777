package com.obderix.weather;

import it.unimi.dsi.fastutil.HashCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/** The weather's own clock: game ticks advanced since the last client tick, a per-world seed and the
 *  cloud base. Advanced first in each client tick. */
public final class WeatherClock {
    private static final float CLOUD_BASE = 192.0F;
    private static ClientLevel lastLevel;
    private static long lastTime;
    private static int elapsed;

    private WeatherClock() {}

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        long now = level == null ? 0L : level.getGameTime();
        boolean running = level != null && level == lastLevel && !mc.isPaused();
        elapsed = running ? (int) Math.clamp(now - lastTime, 0L, 40L) : 0;
        lastLevel = level;
        lastTime = now;
    }

    /** Game ticks the weather advanced since the last client tick; 0 while paused or frozen. */
    public static int elapsed() {
        return elapsed;
    }

    /** The render partial tick as the weather sees it: held at 0 while paused. */
    public static float partial(float partialTick) {
        return Minecraft.getInstance().isPaused() ? 0.0F : Mth.clamp(partialTick, 0.0F, 1.0F);
    }

    /** A value that stays the same for one world. */
    public static long seed(ClientLevel level) {
        return HashCommon.murmurHash3((long) System.identityHashCode(level));
    }

    /** A stable number in [0, 1) drawn from a seed and a salt. */
    public static float unit(long seed, int salt) {
        return (HashCommon.murmurHash3(seed ^ HashCommon.murmurHash3((long) salt)) >>> 40) * 0x1.0p-24F;
    }

    /** The height of the cloud base. */
    public static float cloudBase(ClientLevel level) {
        return CLOUD_BASE;
    }
}
