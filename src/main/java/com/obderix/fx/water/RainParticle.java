/*
 * A raindrop particle that advances once per game tick and takes its horizontal drift from the
 * wind while airborne. Near the camera, each step is ray-cast so that hits go to
 * RainImpactHandler.impact for splashes. On entering water it switches to a short sinking phase,
 * tracked by waterSurface and waterAge, and fades out over five ticks. Rendering fades drops
 * toward the edge of the rain radius, hides drops close to the camera, can add a three-quad
 * trailing streak, and turns each quad along the drop's on-screen motion.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.weather.WeatherClock;
import com.obderix.weather.WeatherWind;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RainParticle extends FxParticle {
    /**
     * Game time of the last processed step. It lets tick ignore repeated calls in one game tick
     * and catch up several steps after a gap.
     */
    private long lastTick;
    private final boolean streak;
    /**
     * NaN while airborne; after the drop enters water it holds the surface y.
     */
    private double waterSurface = Double.NaN;
    private int waterAge;
    /**
     * Depth below the surface, between 0.25 and 0.45, at which a sinking drop is removed.
     */
    private final float penetration;

    public RainParticle(ClientLevel level, double x, double y, double z, float size, double dx, double dy, double dz) {
        super(level, x, y, z, FxSprite.DROPLET, FxCategory.RAIN);
        this.lastTick = level.getGameTime();
        this.streak = random.nextBoolean();
        this.penetration = 0.25f + random.nextFloat() * 0.20f;
        life(96).motion(dx, dy, dz).size(size, size).alpha(0.65f, 0.25f).fadeIn(0.035f).tint(0.82f, 0.90f, 1f).collide();
    }

    @Override
    public void tick() {
        if (!FallingRain.active()) {
            remove();
            return;
        }

        long now = level.getGameTime();
        if (Minecraft.getInstance().isPaused() || now == lastTick) {
            return;
        }
        // A clock that runs backwards, or a gap of more than 40 ticks, removes the drop instead of
        // replaying the missed steps.
        if (now < lastTick || now - lastTick > 40L) {
            remove();
            return;
        }

        int steps = (int) (now - lastTick);
        lastTick = now;
        if (Double.isNaN(waterSurface)) {
            // Drift with the current wind while still falling through air
            xd = WeatherWind.x(level, 1f) * 8;
            zd = WeatherWind.z(level, 1f) * 8;
        }
        for (int i = 0; i < steps && !removed; i++) {
            if (!Double.isNaN(waterSurface)) {
                waterAge++;
                // In water the motion is damped every step. The drop is removed after 5 water
                // ticks, at its penetration depth, on the ground, or once it leaves water.
                xd *= 0.55;
                zd *= 0.55;
                yd *= 0.65;
                super.tick();
                if (waterAge >= 5 || waterSurface - y >= penetration || onGround || !fluidHere().is(FluidTags.WATER)) {
                    remove();
                }
                continue;
            }

            Vec3 from = new Vec3(x, y, z);
            Vec3 to = from.add(xd, yd, zd);
            if (!level.hasChunk(Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4)) {
                remove();
                return;
            }
            // Exact ray casts run only within the radius where RainImpactHandler skips its own
            // sampled impacts. Fluid.ANY lets water surfaces stop the ray.
            if (RainImpactHandler.tracksImpacts(Minecraft.getInstance().gameRenderer.mainCamera().position(), to.x, to.z)) {
                BlockHitResult hit = level.clip(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
                if (hit.getType() != HitResult.Type.MISS) {
                    // Spawn the splash at the hit, then sink into water or vanish
                    RainImpactHandler.impact(level, hit);
                    // impact already spawned the ripple, so the drop only sinks from the hit
                    // height.
                    if (level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
                        enterWater(hit.getLocation().y);
                    } else {
                        remove();
                    }
                    return;
                }
            }

            super.tick();
            // Outside the ray-cast radius, collision physics finds the landing, and WaterSurface
            // supplies the water level.
            if (fluidHere().is(FluidTags.WATER)) {
                double surface = WaterSurface.topY(level, x, y, z);
                if (Double.isNaN(surface)) {
                    remove();
                } else {
                    enterWater(surface);
                }
            } else if (onGround || !fluidHere().isEmpty()) {
                remove();
            }
        }
    }

    private void enterWater(double surface) {
        waterSurface = surface;
        waterAge = 0;
        setPos(x, surface - 0.02, z);
        // Sinks at a quarter of the fall speed, capped at 0.16: a yd of -0.8 becomes -0.16, and
        // -0.4 becomes -0.1.
        yd = -Math.min(0.16, Math.abs(yd) * 0.25);
    }

    @Override
    protected float alphaScale(float partial) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double distance = Math.sqrt((x - camera.x) * (x - camera.x) + (z - camera.z) * (z - camera.z));
        float radius = Math.min(ModConfig.get().rainRadius, ModConfig.get().cullDistance);
        // Full alpha out to 65% of the radius, then a smooth fade to zero at the radius. For
        // radius 20, the fade runs from 13 to 20 blocks.
        float edge = 1f - Mth.smoothstep((float) Mth.clamp((distance - radius * 0.65) / (radius * 0.35), 0, 1));
        float water = Double.isNaN(waterSurface) ? 1f : Math.max(0f, 1f - (waterAge + partial) / 5f);
        return edge * water;
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partial) {
        // 0.64 is 0.8 squared, so drops within 0.8 blocks of the camera are not drawn.
        if (camera.position().distanceToSqr(x, y, z) < 0.64) {
            return;
        }
        partial = WeatherClock.partial(partial);
        super.extract(state, camera, partial);
        if (streak) {
            Quaternionf rotation = new Quaternionf(camera.rotation());
            float originalAlpha = alpha;
            for (int i = 1; i <= 3; i++) {
                // Copies at 80%, 60% and 40% alpha trail behind, each offset backward by 0.07 of
                // the velocity per step.
                alpha = originalAlpha * (1f - i * 0.2f);
                extractRotatedQuad(state, rotation,
                        (float) (Mth.lerp(partial, xo, x) - camera.position().x - xd * i * 0.07),
                        (float) (Mth.lerp(partial, yo, y) - camera.position().y - yd * i * 0.07),
                        (float) (Mth.lerp(partial, zo, z) - camera.position().z - zd * i * 0.07), partial);
            }
            alpha = originalAlpha;
        }
    }

    @Override
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        return (rotation, camera, partial) -> {
            // Velocity in camera space, so the quad is turned along the drop's
            // on-screen motion
            Vector3f velocity = new Vector3f((float) xd, (float) yd, (float) zd);
            new Quaternionf(camera.rotation()).conjugate().transform(velocity);
            // Taking atan2 of the negated camera-space velocity turns the quad's long axis along
            // the drop's on-screen direction.
            rotation.set(camera.rotation()).rotateZ((float) Math.atan2(-velocity.x, -velocity.y));
        };
    }
}
