/*
 * Gathers per-frame terrain shader inputs and binds them for terrain draws. tick smooths a foliage
 * sway level and a player brush strength and advances the light and caustic fields; it needs
 * mc.level to be set. prepare uploads the light field, then fills one 144-byte block of nine
 * four-float groups in a ring buffer. bind attaches that slice and the field and material textures
 * to a pass and returns whether it did, and endFrame rotates the buffer. reset closes this buffer
 * and those of several related renderers, and close additionally releases materials.
 */
package com.obderix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;
import com.obderix.weather.NetherStorm;
import com.obderix.weather.WeatherClock;
import com.obderix.weather.WeatherWind;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared per-frame uniform upload for terrain lighting, emissive blocks and foliage wind.
 * <p>
 * This class gathers the per-frame inputs, uploads one uniform slice, and binds it together with the
 * light field and material textures during terrain draw submission.
 */
public final class TerrainEffects {
    private static MappableRingBuffer uniforms;
    private static boolean prepared;
    /**
     * Smoothed sway strength, eased toward the target computed in tick.
     */
    private static float foliage;
    private static float brush;
    private static final float CALM_SWAY = 0.9F;
    private static final int NEARBY = 4;
    private static final double NEARBY_RANGE_SQR = 32D * 32D;
    /**
     * Squared camera distances, one per slot of nearby.
     */
    private static final float[] nearbyDistance = new float[NEARBY];
    /**
     * Four floats per slot: position relative to the light field origin, then movement strength.
     */
    private static final float[] nearby = new float[NEARBY * 4];

    private TerrainEffects() {
    }

    /**
     * Requires a level, the master switch, Compat.shadersActive() false and at least one terrain
     * feature enabled.
     */
    public static boolean allowed() {
        ModConfig cfg = ModConfig.get();
        return Minecraft.getInstance().level != null && cfg.masterEnabled && !Compat.shadersActive()
                && (cfg.coloredLighting || cfg.emissiveBlocks || cfg.foliageWind || cfg.bloomLevel > 0);
    }

    public static void tick(Minecraft mc) {
        ModConfig cfg = ModConfig.get();
        // Foliage keeps a calm sway even when no storm is running.
        float target = cfg.foliageWind && cfg.weatherWind
                ? Math.max(Math.max(Math.max(mc.level.getRainLevel(1) * 0.55F, mc.level.getThunderLevel(1)),
                        NetherStorm.intensity(mc.level, 1)), CALM_SWAY)
                : 0F;
        // Eases toward the target at rate elapsed × 0.05, capped at 1; e.g. elapsed 2 closes 10%
        // of the gap.
        foliage += (target - foliage) * Math.min(1F, WeatherClock.elapsed() * 0.05F);
        float moving = 0F;
        if (mc.player != null && !mc.player.isSpectator()) {
            Vec3 motion = mc.player.getDeltaMovement();
            // Horizontal speed × 8, capped at 1, so 0.125 blocks per tick already gives full
            // strength.
            moving = Math.min(1F, (float)Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 8F);
        }
        // Movement raises the brush strength quickly; without movement it decays each tick.
        brush = moving > brush ? brush + (moving - brush) * 0.5F : brush * 0.93F;
        ColoredLightField.tick(mc);
        CausticField.tick(mc);
    }

    public static void prepare(ClientLevel level, float partial) {
        prepared = false;
        // Leaves prepared false, so bind refuses, when disallowed, without materials or before the
        // light field is ready.
        if (!allowed() || TerrainMaterials.texture() == null || !ColoredLightField.ready()) return;
        ColoredLightField.upload();
        if (uniforms == null) {
            // Nine four-float groups: three fixed, player, camera and four nearby entities.
            uniforms = new MappableRingBuffer(() -> "Wakes terrain environment", 130, 9 * 16);
        }
        ModConfig cfg = ModConfig.get();
        try (var view = uniforms.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            data.putFloat(ColoredLightField.x()).putFloat(ColoredLightField.y()).putFloat(ColoredLightField.z())
                    .putFloat(cfg.lightingRadius);
            // Wind, time wrapped at 100000 ticks with partial added, and foliage scaled by the
            // configured strength.
            data.putFloat((float)WeatherWind.x(level, partial)).putFloat((float)WeatherWind.z(level, partial))
                    .putFloat((level.getGameTime() % 100000L) + WeatherClock.partial(partial))
                    .putFloat(foliage * cfg.foliageStrength);
            // Lighting strength is zeroed when colored lighting is off, and emissive is a 0/1
            // flag.
            data.putFloat(cfg.coloredLighting ? cfg.lightingStrength : 0F)
                    .putFloat(cfg.emissiveBlocks ? 1F : 0F)
                    .putFloat(ColoredLightField.diameter())
                    .putFloat(ColoredLightField.height());
            // Player position relative to the light field, followed by the current brush strength.
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && cfg.foliageWind) {
                // Positions blend the previous and current tick by partial.
                data.putFloat((float) (Mth.lerp(partial, player.xo, player.getX())
                                - ColoredLightField.x()))
                        .putFloat((float) (Mth.lerp(partial, player.yo, player.getY())
                                - ColoredLightField.y()))
                        .putFloat((float) (Mth.lerp(partial, player.zo, player.getZ())
                                - ColoredLightField.z()))
                        .putFloat(brush);
            } else {
                // Zeros keep the block at a fixed layout when there is no player or wind is off.
                data.putFloat(0F).putFloat(0F).putFloat(0F).putFloat(0F);
            }
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            data.putFloat((float)(camera.x - ColoredLightField.x()))
                    .putFloat((float)(camera.y - ColoredLightField.y()))
                    .putFloat((float)(camera.z - ColoredLightField.z()))
                    .putFloat(ColoredLightField.rows());
            // Always writes all four slots; unused or disabled slots are zero.
            gatherNearby(level, player, partial, cfg.foliageWind);
            for (int i = 0; i < NEARBY * 4; i++) data.putFloat(nearby[i]);
        }
        prepared = true;
    }

    /** Keeps the closest moving living entities within range, up to {@link #NEARBY} of them. */
    private static void gatherNearby(ClientLevel level, Entity local, float partial, boolean enabled) {
        // Cleared every frame so entities from the previous frame never linger.
        Arrays.fill(nearby, 0F);
        if (!enabled) return;
        Arrays.fill(nearbyDistance, Float.MAX_VALUE);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == local || !(entity instanceof LivingEntity) || entity.isSpectator()
                    || entity.isPassenger() || entity.isInvisible()) continue;
            double distance = entity.distanceToSqr(camera);
            // Squared distance, compared against 32 blocks squared.
            if (distance > NEARBY_RANGE_SQR) continue;
            double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
            // Uses movement since the previous tick; below 0.05 strength (about 0.006 blocks per
            // tick) the entity is ignored.
            float strength = Math.min(1F, (float)Math.sqrt(dx * dx + dz * dz) * 8F);
            if (strength < 0.05F) continue;
            int slot = -1;
            float worst = (float)distance;
            // E.g. slots at 100, 400, 50 and 900 with a candidate at 300 replace the 900 slot; at
            // 1000 none is replaced.
            for (int i = 0; i < NEARBY; i++) if (nearbyDistance[i] > worst) {
                worst = nearbyDistance[i];
                slot = i;
            }
            if (slot < 0) continue;
            nearbyDistance[slot] = (float)distance;
            nearby[slot * 4] = (float)(Mth.lerp(partial, entity.xo, entity.getX()) - ColoredLightField.x());
            nearby[slot * 4 + 1] = (float)(Mth.lerp(partial, entity.yo, entity.getY()) - ColoredLightField.y());
            nearby[slot * 4 + 2] = (float)(Mth.lerp(partial, entity.zo, entity.getZ()) - ColoredLightField.z());
            nearby[slot * 4 + 3] = strength;
        }
    }

    public static boolean bind(RenderPass pass) {
        if (!prepared || !allowed() || uniforms == null || ColoredLightField.texture() == null
                || TerrainMaterials.texture() == null) return false;
        // Nearest, clamp-to-edge sampling for both the field and material textures.
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        pass.setUniform("WakesField", ColoredLightField.texture().getTextureView(), sampler);
        pass.setUniform("WakesMaterials", TerrainMaterials.texture().getTextureView(), sampler);
        pass.setUniform("WakesEnvironment", uniforms.currentBuffer().slice());
        return true;
    }

    public static void endFrame() {
        // Rotates only after a prepared frame so the bound slice is not rewritten while in use.
        if (prepared && uniforms != null) uniforms.rotate();
        prepared = false;
    }

    /**
     * Resets smoothing state and closes the light field, caustics, caustic mesh, sun rays, bloom
     * and this buffer; materials survive until close.
     */
    public static void reset() {
        prepared = false;
        foliage = 0F;
        brush = 0F;
        ColoredLightField.close();
        CausticField.close();
        CausticMesh.close();
        SunRays.close();
        Bloom.close();
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
    }

    public static void close() {
        reset();
        TerrainMaterials.close();
    }
}
