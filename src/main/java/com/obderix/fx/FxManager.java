package com.obderix.fx;

import com.obderix.config.ModConfig;
import com.obderix.core.Compat;
import com.obderix.fx.ambient.FoliageRustle;
import com.obderix.fx.ambient.LeafParticle;
import com.obderix.fx.explosion.ExplosionFx;
import com.obderix.fx.water.BioluminescentPlankton;
import com.obderix.fx.water.PlayerWakeTracker;
import com.obderix.fx.water.PuddleTracker;
import com.obderix.fx.water.ShorelineFoam;
import com.obderix.fx.water.WakeTracker;
import com.obderix.fx.water.WaterfallTracker;
import com.obderix.render.ColorGrading;
import com.obderix.render.TerrainEffects;
import com.obderix.weather.NetherStorm;
import com.obderix.weather.StormLightning;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/** Owns the shared particle budget and the distance/frustum culling used by every FX source. */
public final class FxManager {
    private static final RandomSource RANDOM = RandomSource.create();

    private static final int[] COUNTS = new int[FxCategory.values().length];
    private static int total;
    private static long generation;
    private static ClientLevel lastLevel;

    private FxManager() {}

    /** Notices a world change and starts a new budget generation before new particles exist. */
    public static void syncLevel(Minecraft mc) {
        if (mc.level == lastLevel) return;
        lastLevel = mc.level;
        generation++;
        Arrays.fill(COUNTS, 0);
        total = 0;
        LeafParticle.resetBrief();
        FoliageRustle.reset();
        ExplosionFx.reset();
        WakeTracker.reset();
        PlayerWakeTracker.reset();
        PuddleTracker.reset();
        WaterfallTracker.reset();
        ShorelineFoam.reset();
        BioluminescentPlankton.reset();
        ColorGrading.reset();
        StormLightning.reset();
        TerrainEffects.reset();
        NetherStorm.reset();
    }

    /** Once per client tick: refreshes the adaptive quality level for this tick. */
    public static void tick(Minecraft mc) {
        syncLevel(mc);
        Perf.tick(mc);
    }

    /** Whether anything may spawn at all right now. */
    public static boolean hasBudget() {
        Minecraft mc = Minecraft.getInstance();
        syncLevel(mc);
        ModConfig cfg = ModConfig.get();
        return mc.level != null
                && cfg.masterEnabled
                && total < cfg.particleCap * Perf.quality();
    }

    /** Budget for optional ambience, which leaves a small reserve of the full budget unused. */
    public static boolean hasAmbientBudget() {
        if (!hasBudget()) return false;
        ModConfig cfg = ModConfig.get();
        int reserve = Math.min(96, cfg.particleCap / 10);
        return total < cfg.particleCap * Perf.quality() - reserve;
    }

    /** Distance-only check, without the frustum and LOD culling of canSpawn. */
    public static boolean inRange(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        if (mc.level == null || !camera.isInitialized()) return false;
        Vec3 cam = camera.position();
        double dx = x - cam.x;
        double dy = y - cam.y;
        double dz = z - cam.z;
        double cull = ModConfig.get().cullDistance;
        return dx * dx + dy * dy + dz * dz <= cull * cull;
    }

    /** Whether a shader pack is active. */
    public static boolean shaderPackActive() {
        return Compat.shadersActive();
    }

    /** Whether effects should be simplified because a shader pack is active and the config asks for it. */
    public static boolean simplify() {
        return Compat.shadersActive() && ModConfig.get().simplifyWithShaders;
    }

    public static boolean canSpawn(double x, double y, double z) {
        ModConfig cfg = ModConfig.get();
        if (!hasBudget()) return false;
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        if (!camera.isInitialized()) return false;

        Vec3 cam = camera.position();
        double dx = x - cam.x;
        double dy = y - cam.y;
        double dz = z - cam.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        double cull = cfg.cullDistance;
        if (d2 > cull * cull) return false;
        // Always let very close FX appear; rotation can make a strict dot-product test pop them out early.
        if (d2 < 16.0) return true;

        double dist = Math.sqrt(d2);
        if (cfg.frustumCulling) {
            Vector3fc f = camera.forwardVector();
            double dot = dx * f.x() + dy * f.y() + dz * f.z();
            // Loose cone (~110 degrees from the view direction) for margin on camera rotation.
            if (dot < -0.35 * dist) return false;
        }

        if (cfg.lodEnabled || Perf.quality() < 1.0f) {
            double near = cfg.lodEnabled ? cull * 0.4 : 0.0;
            if (dist > near) {
                double keep = cfg.lodEnabled ? 1.0 - (dist - near) / (cull - near) : 1.0;
                keep *= Perf.quality();
                if (RANDOM.nextFloat() > keep) return false;
            }
        }
        return true;
    }

    /** The one way an effect source may put a particle in the world. Anything the budget (or a
     *  stale level) rejects is removed on the spot. */
    public static boolean add(FxParticle particle) {
        if (hasBudget() && particle.belongsTo(lastLevel)) {
            particle.markCounted(generation);
            COUNTS[particle.category().ordinal()]++;
            total++;
            Minecraft.getInstance().particleEngine.add(particle);
            return true;
        }
        particle.remove();
        return false;
    }

    // Removal always goes through FxParticle.remove; spawns through FxManager.add: the counters
    // stay balanced and late removals after a world change are ignored.
    static void onRemoved(FxCategory category, long particleGeneration) {
        if (particleGeneration == generation && COUNTS[category.ordinal()] > 0) {
            COUNTS[category.ordinal()]--;
            total--;
        }
    }

    public static int count(FxCategory category) {
        return COUNTS[category.ordinal()];
    }

    public static int total() {
        return total;
    }
}
