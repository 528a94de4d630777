/*
 * Computes wind vector components and a gust factor from slow sine waves of game time plus partial
 * tick, all returning zero when the weatherWind option is off.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;

import net.minecraft.client.multiplayer.ClientLevel;

public final class WeatherWind {
  private WeatherWind() {}

  public static double x(ClientLevel level, float partial) {
    if (!ModConfig.get().weatherWind) return 0.0;
    double time = level.getGameTime() + WeatherClock.partial(partial);
    return (Math.sin(time * 0.0021) * 0.6 + 0.4) * 0.012 * strength(level, partial);
  }

  public static double z(ClientLevel level, float partial) {
    if (!ModConfig.get().weatherWind) return 0.0;
    double time = level.getGameTime() + WeatherClock.partial(partial);
    return Math.cos(time * 0.0017) * 0.009 * strength(level, partial);
  }

  public static float gust(ClientLevel level, float partial) {
    if (!ModConfig.get().weatherWind) return 0.0f;
    double time = level.getGameTime() + WeatherClock.partial(partial);
    double gust = Math.sin(time * 0.0107) * Math.sin(time * 0.0031 + 1.3);
    // Gust is zero while the wave product is at or below 0.35 and saturates at 1 from about 0.80.
    return (float) Math.max(0.0, Math.min(1.0, (gust - 0.35) * 2.2));
  }

  private static double strength(ClientLevel level, float partial) {
    // Scales wind from 0.6 with no thunder to 2.0 at thunder level 1.
    return 0.6 + StormSky.thunder(level, WeatherClock.partial(partial)) * 1.4;
  }
}
