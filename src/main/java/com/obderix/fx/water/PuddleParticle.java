/*
 * Draws a flat, long-lived quad on the top face of a block as a puddle, fading it with a shared
 * wetness level. tick removes it when it is disabled, unloaded or out of range, rechecks the block
 * shape and rain exposure once a second, and lets wetness decay while unexposed. extract mixes a
 * base water colour with the sky colour by a Fresnel-style term, then draws one or two adjacent
 * growth-stage frames. contains, rainImpact and disturb let callers test points against the water
 * and spawn ripples, droplets and wake dashes. Neighbouring puddles are found through
 * PuddleTracker.at.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/** One persistent flat particle for a puddle on top of a block. */
public final class PuddleParticle extends FxParticle {
    private final BlockPos pos;
    private final double localX;
    private final double localZ;
    private final double surfaceY;
    private final float extent;
    /**
     * Collision boxes of the block shape captured at creation; a later mismatch means the block
     * changed, and the puddle is removed.
     */
    private final List<AABB> support;
    /**
     * Noise offsets come from the absolute surface height, so puddles at different heights sample
     * different noise windows.
     */
    private final int noiseX;
    private final int noiseZ;

    /**
     * Follows PuddleTracker.wetness while exposed and decays otherwise; at or below zero the
     * puddle is removed and no longer drawn.
     */
    private float wetness;
    /**
     * Starts true and is recomputed only on validation ticks, so it can lag by up to 19 ticks.
     */
    private boolean exposed;
    /**
     * Written by extract just before each super.extract call and read by the getU/getV overrides.
     */
    private int frame;
    /**
     * floorMod keeps this in 0..19 even for negative hashes, e.g. a hash of -3 gives 17.
     */
    private final int validationOffset;

    public PuddleParticle(ClientLevel level, BlockPos pos, double localX, double localZ, double surfaceY,
            float extent) {
        // Lift the quad slightly above the block top to avoid z-fighting with the terrain.
        super(level, pos.getX() + localX, pos.getY() + surfaceY + 0.006,
                pos.getZ() + localZ, FxSprite.PUDDLE, FxCategory.PUDDLE);
        this.pos = pos;
        this.localX = localX;
        this.localZ = localZ;
        this.surfaceY = surfaceY;
        this.extent = extent;
        this.noiseX = PuddleNoise.offsetX(pos.getY() + surfaceY);
        this.noiseZ = PuddleNoise.offsetZ(pos.getY() + surfaceY);
        this.validationOffset = Math.floorMod(pos.hashCode(), 20);
        this.wetness = PuddleTracker.wetness();
        this.exposed = true;
        this.support = PuddleTracker.shapeBoxes(level.getBlockState(pos).getShape(level, pos));

        flat();
        size(extent, extent);
        // Starts fully transparent; extract sets the real alpha every frame.
        alpha(0.0F, 0.0F);
    }

    @Override
    public void tick() {
        ModConfig cfg = ModConfig.get();
        // The horizontal limit is the smaller of rainRadius and cullDistance plus two, squared:
        // with 24 and 32 it is 26², that is 676.
        if (!cfg.masterEnabled || !cfg.puddlesEnabled
                || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !FxManager.inRange(x, y, z)
                || horizontalDistanceSqr() > Math.pow(
                Math.min(cfg.rainRadius, cfg.cullDistance) + 2, 2)) {
            remove();
            return;
        }
        // age drives the 12-tick fade-in in extract.
        age++;
        // Revalidate the supporting block once per second, the tick spread by position hash.
        if (PuddleTracker.ticks() % 20 == validationOffset) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getShape(level, pos);
            // An empty shape, a changed box list, or a top that is no longer flat under the
            // footprint all remove the puddle.
            if (!PuddleSurface.allowed(level, pos, state) || shape.isEmpty()
                    || !PuddleTracker.shapeBoxes(shape).equals(support)
                    || !supports(shape)) {
                remove();
                return;
            }
            // Exposure needs both a clear footprint per PuddleTracker and rain, not snow or none,
            // above the block.
            exposed = PuddleTracker.exposed(level, pos, localX, localZ, extent)
                    && level.getPrecipitationAt(pos.above()) == Biome.Precipitation.RAIN;
        }
        // Unexposed puddles lose 1/(seconds·20) per tick: with puddleDryingSeconds 30, a wetness
        // of 1.0 reaches zero after 600 ticks.
        wetness = exposed ? PuddleTracker.wetness()
                : Math.max(0.0F, wetness - 1.0F / (cfg.puddleDryingSeconds * 20.0F));
        if (removed || wetness <= 0.0F) remove();
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float t) {
        if (removed || wetness <= 0.0F) return;
        sprite = FxSprite.PUDDLE.get();
        double dx = camera.position().x - x;
        double dy = Math.abs(camera.position().y - y);
        double dz = camera.position().z - z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double vertical = Math.abs(camera.forwardVector().y());
        double depth = Math.min(1.0, dy / Math.max(0.001, d));
        // Mixes how steeply the camera looks with how far above the puddle it is. Looking straight
        // down gives about 1, so fresnel is near 0; grazing views give fresnel near 1. An angle of
        // 0.5 gives 0.5⁵ ≈ 0.031 and a reflection of about 0.093 at full detail.
        double angle = 0.7 * vertical + 0.3 * depth;
        float fresnel = (float) Math.pow(1.0 - Math.min(1.0, angle), 5.0);
        float reflection = 0.08F + fresnel * (FxManager.simplify() ? 0.18F : 0.42F);
        Vector3fc sky = PuddleTracker.skyColour(level, camera, t);
        // Each channel blends the base colour (0.30, 0.40, 0.44) toward the sky colour by the
        // reflection weight.
        tint(0.30F * (1.0F - reflection) + sky.x() * reflection,
                0.40F * (1.0F - reflection) + sky.y() * reflection,
                0.44F * (1.0F - reflection) + sky.z() * reflection);
        float range = Math.min(ModConfig.get().rainRadius, ModConfig.get().cullDistance);
        // Fades over the last three blocks of range: with range 24 and a horizontal distance of
        // 25, (26-25)/3 ≈ 0.33.
        float borderFade = (float) Math.clamp((range + 2.0F - Math.sqrt(dx * dx + dz * dz)) / 3.0, 0.0, 1.0);
        float appearance = Math.min(1.0F, (age + t) / 12.0F);
        float visible = wetness * (0.30F + fresnel * 0.22F) * borderFade * appearance;
        // Maps wetness times coverage onto stages 0..15: 0.5 × 1.0 × 15 = 7.5 draws frame 7 at
        // half alpha and frame 8 at half alpha.
        float stage = wetness * ModConfig.get().puddleCoverage * 15.0F;
        int first = Math.min(15, (int) stage);
        float blend = stage - first;
        // Crossfade between adjacent growth stages.
        this.frame = first;
        alpha(visible * (1.0F - blend), visible * (1.0F - blend));
        super.extract(state, camera, t);
        // Frame 15 is the last stage, so nothing is blended past it.
        if (blend > 0.0F && first < 15) {
            this.frame = first + 1;
            alpha(visible * blend, visible * blend);
            super.extract(state, camera, t);
        }
    }

    // The sprite is a 4x4 grid of growth stages; each puddle samples its own world-aligned window of a stage.
    @Override protected float getU0() { return sprite.getU((float) ((frame % 4 + (Math.floorMod(pos.getX() + noiseX, PuddleNoise.PERIOD) + localX - extent) / PuddleNoise.PERIOD) / 4.0)); }
    /**
     * Column is frame % 4 and row is frame / 4, so frame 6 uses column 2, row 1. Within the cell
     * the window spans 2·extent world units out of PuddleNoise.PERIOD, offset by the block's
     * wrapped position, so adjacent puddles continue one pattern.
     */
    @Override protected float getU1() { return sprite.getU((float) ((frame % 4 + (Math.floorMod(pos.getX() + noiseX, PuddleNoise.PERIOD) + localX + extent) / PuddleNoise.PERIOD) / 4.0)); }
    @Override protected float getV0() { return sprite.getV((float) ((frame / 4 + (Math.floorMod(pos.getZ() + noiseZ, PuddleNoise.PERIOD) + localZ - extent) / PuddleNoise.PERIOD) / 4.0)); }
    @Override protected float getV1() { return sprite.getV((float) ((frame / 4 + (Math.floorMod(pos.getZ() + noiseZ, PuddleNoise.PERIOD) + localZ + extent) / PuddleNoise.PERIOD) / 4.0)); }

    /**
     * Only horizontal distance counts, so camera height does not affect culling.
     */
    private double horizontalDistanceSqr() {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double dx = x - camera.x;
        double dz = z - camera.z;
        return dx * dx + dz * dz;
    }

    /**
     * Samples a 3×3 grid across the footprint, inset to 99% so the points stay just inside its
     * edges. Every sample's shape top must be within 0.001 of surfaceY, so a quad that overhangs a
     * step or slab edge fails.
     */
    private boolean supports(VoxelShape shape) {
        double inset = extent * 0.99;
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            if (Math.abs(shape.max(Direction.Axis.Y, localX + ox * inset, localZ + oz * inset) - surfaceY)
                    > 0.001) return false;
        }
        return true;
    }

    /** Whether the point lies on visible water of this puddle. */
    public boolean contains(double px, double py, double pz) {
        double dx = px - this.x;
        double dz = pz - this.z;
        if (!isAlive() || wetness <= 0.15F || Math.abs(py - this.y) >= 0.12
                || Math.abs(dx) > extent || Math.abs(dz) > extent) return false;
        // The noise mask decides where water is within the footprint.
        return PuddleNoise.mask(px + noiseX, pz + noiseZ,
                wetness * ModConfig.get().puddleCoverage) > 0.20;
    }

    /**
     * Reports a hit on water even when ripples are turned off in the config.
     */
    public boolean rainImpact(double nx, double nz) {
        if (!exposed || !contains(nx, y, nz)) return false;
        if (ModConfig.get().puddleRipples) ripple(nx, nz);
        return true;
    }

    /**
     * Each spawned effect is gated by PuddleInteractions.claim; a nearby disturbance claims 2 for
     * its rings.
     */
    public void disturb(double nx, double nz, double vx, double vz, float strength,
            boolean nearby, boolean landing, boolean visible) {
        float opening = (float) PuddleNoise.mask(nx + noiseX, nz + noiseZ,
                wetness * ModConfig.get().puddleCoverage);
        // Effect strength scales with wetness and how open the noise mask is at the contact point.
        float water = strength * wetness * opening;
        if (visible && PuddleInteractions.claim(nearby ? 2 : 1)) {
            float radius = Math.min(rippleRadius(nx, nz),
                    0.12F + water * (landing ? 0.30F : 0.15F));
            FxManager.add(new FxParticle(level, nx, y + 0.003, nz, FxSprite.RING_THIN, FxCategory.PUDDLE)
                    .flat().life(14).size(0.02F, radius).alpha(Math.min(0.65F, 0.25F + water * 0.25F), 0.0F)
                    .tint(0.82F, 0.90F, 1.0F));
            if (nearby) FxManager.add(new FxParticle(level, nx, y + 0.005, nz, FxSprite.RING_THICK, FxCategory.PUDDLE)
                    .flat().life(9).size(0.01F, radius * 0.6F)
                    .alpha(Math.min(0.50F, water * 0.40F), 0.0F).tint(0.90F, 0.95F, 1.0F));
        }
        if (nearby && visible) {
            // Droplet count is clamped to 1..8: water 1.0 while landing gives round(5) = 5.
            int count = Math.min(8, Math.max(1, Math.round(water * (landing ? 5 : 3))));
            for (int i = 0; i < count && PuddleInteractions.claim(1); i++) {
                double theta = random.nextDouble() * Math.PI * 2.0;
                double spread = 0.015 + water * 0.025;
                FxManager.add(new DropletParticle(level, nx, y + 0.02, nz, FxCategory.PUDDLE,
                        0.015F + water * 0.008F, landing ? 13 : 9,
                        Math.cos(theta) * spread + vx * water * 0.025,
                        0.035 + water * (landing ? 0.08 : 0.045),
                        Math.sin(theta) * spread + vz * water * 0.025));
            }
        }
        // Trail dashes are placed at 0.12 and 0.24 times the velocity behind the contact. The
        // return ends the method at the first sample without a puddle at the same height, or when
        // a claim fails.
        if (nearby && !landing && strength > 0.6F && ModConfig.get().puddleTrails) {
            for (int i = 1; i <= 2; i++) {
                double sampleX = nx - vx * i * 0.12;
                double sampleZ = nz - vz * i * 0.12;
                PuddleParticle trailing = PuddleTracker.at(sampleX, y, sampleZ);
                if (trailing == null || Math.abs(trailing.y - y) > 0.001
                        || !PuddleInteractions.claim(1)) return;
                float trailRadius = Math.min(0.09F, trailing.rippleRadius(sampleX, sampleZ));
                FxManager.add(new FxParticle(level, sampleX, y + 0.003, sampleZ, FxSprite.WAKE_DASH, FxCategory.PUDDLE)
                        .flat((float) Math.atan2(-vz, vx))
                        .life(10).size(trailRadius, trailRadius).alpha(Math.min(0.35F, water * 0.20F), 0.0F)
                        .tint(0.80F, 0.90F, 1.0F));
            }
        }
    }

    private void ripple(double nx, double nz) {
        RainImpactHandler.spawnRipple(level, nx, y + 0.003, nz, FxCategory.PUDDLE, rippleRadius(nx, nz));
    }

    /** Largest ripple radius whose ring of eight samples still lies on puddle water at the same height. */
    private float rippleRadius(double nx, double nz) {
        // Fallback when even the first ring of samples misses.
        float radius = 0.025F;
        // Tests each radius in turn and stops at the first ring with a missing puddle or one at
        // another height. If every sample at 0.08 and 0.18 is found but one at 0.30 is not, the
        // result is 0.18.
        for (float distance : RIPPLE_RADII) {
            for (int i = 0; i < 8; i++) {
                PuddleParticle neighbour = PuddleTracker.at(
                        nx + DIRECTIONS_X[i] * distance, y, nz + DIRECTIONS_Z[i] * distance);
                if (neighbour == null || Math.abs(neighbour.y - y) > 0.001) return radius;
            }
            radius = distance;
        }
        return radius;
    }

    /**
     * 1.5·extent covers the quad's corners, which sit about 1.414·extent from the centre.
     */
    @Override public double cullRadius() { return extent * 1.5; }

    // Unit directions in 45° steps, x components: 1, √.5, 0, -√.5, -1, -√.5, 0, √.5
    private static final double[] DIRECTIONS_X = {1.0, 0.70710678, 0.0, -0.70710678, -1.0, -0.70710678, 0.0, 0.70710678};
    // z components: 0, √.5, 1, √.5, 0, -√.5, -1, -√.5
    private static final double[] DIRECTIONS_Z = {0.0, 0.70710678, 1.0, 0.70710678, 0.0, -0.70710678, -1.0, -0.70710678};
    // the ripple radii
    private static final float[] RIPPLE_RADII = {0.08F, 0.18F, 0.30F, 0.46F};
}
