/*
 * Client-side snow or sand particle that drives itself through a wind field, replays one movement
 * step per elapsed game tick, and removes itself when its weather ends, its path is blocked or it
 * lands. Each step sets velocity from WeatherWind plus a per-particle sine wobble, ray-clips that
 * motion against blocks and fluids, and on a hit passes the hit to WeatherImpactHandler instead of
 * moving.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class WeatherParticle extends FxParticle {
  private final boolean snow;
  private final double phase;
  private final double fallSpeed;
  private long lastTick;

  public WeatherParticle(ClientLevel level, double x, double y, double z, boolean snow, float quadSize) {
    super(level, x, y, z, snow ? FxSprite.SNOWFLAKE : FxSprite.SAND_GRAIN, snow ? FxCategory.SNOW : FxCategory.SANDSTORM);
    this.snow = snow;
    this.phase = random.nextDouble() * Math.PI * 2.0;
    // Snow falls at 0.07 to 0.11 per tick, sand only 0.006 to 0.018, so sand mostly rides the
    // wind.
    this.fallSpeed = snow ? 0.07 + random.nextDouble() * 0.04 : 0.006 + random.nextDouble() * 0.012;
    this.lastTick = level.getGameTime();
    life(snow ? 160 + random.nextInt(80) : 55 + random.nextInt(45));
    size(quadSize, quadSize * 0.8f).alpha(snow ? 0.9f : 0.75f, 0).fadeIn(0.08f);
    if (snow) {
      tint(0.95f, 0.98f, 1.0f);
    } else {
      float sand = 0.65f + random.nextFloat() * 0.3f;
      tint(sand, sand * 0.72f, sand * 0.4f);
    }
  }

  @Override
  public void tick() {
    if (snow ? !FallingSnow.active() : !Sandstorm.active()) { remove(); return; }
    long now = level.getGameTime();
    if (Minecraft.getInstance().isPaused() || now == lastTick) return;
    // Time running backwards or a gap of more than 40 ticks discards the particle rather than
    // replaying a long catch-up.
    if (now < lastTick || now - lastTick > 40) { remove(); return; }
    int steps = (int) (now - lastTick);
    lastTick = now;
    for (int step = 0; step < steps && !removed; step++) {
      // Each step uses its own tick: with lastTick 100 and now 105 the loop runs five steps for
      // ticks 100 through 104.
      double time = (now - steps + step) * 0.09 + phase;
      float thunder = level.getThunderLevel(1);
      double wind = snow ? 5.0f + thunder * 16.0f : 25.0f + thunder * 20.0f;
      boolean windOn = ModConfig.get().weatherWind;
      xd = windOn ? WeatherWind.x(level, 1) * wind + Math.sin(time) * (snow ? 0.018 : 0.025) : 0;
      zd = windOn ? WeatherWind.z(level, 1) * wind + Math.cos(time * 0.8) * (snow ? 0.018 : 0.025) : 0;
      yd = -fallSpeed + (snow ? -thunder * 0.08 : Math.sin(time * 0.5) * 0.018);
      if (!level.hasChunk(Mth.floor(x + xd) >> 4, Mth.floor(z + zd) >> 4)) { remove(); return; }
      Vec3 from = new Vec3(x, y, z);
      Vec3 move = new Vec3(xd, yd, zd);
      // Clipping this step's motion first catches any block collider or fluid on the path before
      // super.tick applies the same motion.
      BlockHitResult hit = level.clip(new ClipContext(from, from.add(move), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
      if (hit.getType() != HitResult.Type.MISS) {
        remove();
        WeatherImpactHandler.impact(level, hit, from, move, snow);
        return;
      }
      oRoll = roll;
      roll += snow ? 0.025f : 0.06f;
      super.tick();
      if (onGround || !fluidHere().isEmpty() || level.getRainLevel(1) <= 0.01f) remove();
    }
  }
}
