/*
 * Builds a client-side replacement for a blast packet's explosion particle out of layered sprite
 * particles, vanilla block crumbs and, underwater, bubbles plus a hand-off to the splash effects.
 * begin runs on the client thread for each packet: it checks config and the packet's particle
 * type, calls play, and only then sets the hiding flag that hideVanillaParticle reads, until end
 * or reset clears it. play chooses the air or underwater variant from the fluid at the centre, and
 * the air variant registers a lingering Plume that tick ages and re-emits smoke from on every
 * later tick. All methods share the static random source, direction buffer and mutable block
 * position, so each caller reads a helper's result before the next call overwrites it.
 */
package com.obderix.fx.explosion;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.fx.water.SplashEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Composite explosion: the vanilla blast particle can be hidden and replaced by a
 * layered sequence — fireball flash/shockwave/fire core + embers + a per-explosion
 * lingering smoke plume, plus vanilla-style debris and underwater bubble/splash
 * variants.
 */
public final class ExplosionFx {

    /** Divisor applied to the end size of the shockwave rings. */
    private static final float RING_RADIUS = 0.72f;
    /**
     * Upper bound on live plumes; once reached, playAir just skips adding smoke, while existing
     * plumes keep ageing.
     */
    private static final int MAX_PLUMES = 64;

    /**
     * Immutable, so tick ages a plume by storing a copy with ticksLeft reduced by one in the same
     * list slot.
     */
    private static final record Plume(double x, double y, double z, float scale, float density, int ticksLeft) {}

    /**
     * Scratch output of randomDirection, reused by every loop; each iteration reads d[0..2] before
     * asking for the next direction.
     */
    private static final double[] DIRECTION = new double[3];
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared scratch position for play, debris, groundY and surfaceAbove; groundY reads POS.getY()
     * before returning, so no later call can change it first.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static final List<Plume> PLUMES = new ArrayList<>();
    /**
     * Set only by begin after play has run, and read by hidingVanilla and hideVanillaParticle.
     */
    private static boolean hiding;

    private ExplosionFx() {}

    /** Clear per-world state (plumes, mid-packet flags). */
    public static void reset() {
        PLUMES.clear();
        hiding = false;
    }

    // ---- Lifecycle ----------------------------------------------------------

    public static void begin(ClientboundExplodePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Off the client thread or with no world, this returns before hiding is touched.
        if (!mc.isSameThread() || mc.level == null) return;
        FxManager.syncLevel(mc);
        // Cleared before the config and particle checks, so a disabled or non-blast packet leaves
        // the vanilla puff visible.
        hiding = false;

        ModConfig cfg = ModConfig.get();
        if (!cfg.masterEnabled || !cfg.explosionsEnabled) return;
        // Only packets whose particle is EXPLOSION or EXPLOSION_EMITTER are replaced.
        if (!isBlastParticle(packet.explosionParticle())) return;

        play(mc.level, packet.center(), packet.radius(), packet.blockCount(), cfg);
        hiding = cfg.explosionHideVanilla;   // only suppress the puff if we made it
    }

    /**
     * Pairs with begin to close the window in which vanilla blast particles are dropped.
     */
    public static void end() {
        hiding = false;
    }

    /** True while we're suppressing the vanilla blast puff for the current packet. */
    public static boolean hidingVanilla() {
        return hiding;
    }

    /** Whether the given particle is a vanilla blast puff that should be suppressed. */
    public static boolean hideVanillaParticle(ParticleOptions options) {
        // Both conditions are needed: other particles spawned while hiding is set still show.
        return hiding && isBlastParticle(options);
    }

    private static boolean isBlastParticle(ParticleOptions options) {
        return options.getType() == ParticleTypes.EXPLOSION
                || options.getType() == ParticleTypes.EXPLOSION_EMITTER;
    }

    // ---- Lingering plumes ---------------------------------------------------

    /** Advance plumes and spawn their puffs. */
    public static void tick(Minecraft mc) {
        // Returns before reading config when nothing is live.
        if (PLUMES.isEmpty()) return;
        ClientLevel level = mc.level;
        ModConfig cfg = ModConfig.get();
        // Turning smoke or explosions off mid-flight, or losing the world, clears every plume at
        // once through reset.
        if (level == null || !cfg.masterEnabled || !cfg.explosionsEnabled || !cfg.explosionSmoke) {
            reset();   // disabled or no world: drop leftovers
            return;
        }
        // Walks backwards so remove(i) only shifts entries that were already visited.
        for (int i = PLUMES.size() - 1; i >= 0; i--) {
            Plume p = PLUMES.get(i);
            // A plume created with 40 ticks gets the immediate wave in playAir and then spawns on
            // 39 ticks; on the 40th tick left reaches 0 and it is removed.
            int left = p.ticksLeft - 1;
            // Leaving range removes the plume for good rather than pausing it.
            if (left <= 0 || !FxManager.inRange(p.x, p.y, p.z)) {
                PLUMES.remove(i);
                continue;
            }
            // Plumes age every tick; only spawning is budget gated.
            PLUMES.set(i, new Plume(p.x, p.y, p.z, p.scale, p.density, left));
            spawnPlumePuffs(level, p);
        }
    }

    // ---- Orchestration ------------------------------------------------------

    private static void play(ClientLevel level, Vec3 c, float radius, int blockCount, ModConfig cfg) {
        // Effect scale from radius, for example explosionScale 1 and radius 4 give 1.0, radius 1
        // gives 0.25 clamped to 0.4, and radius 30 gives 7.5 clamped to 5.0.
        float s = Mth.clamp(cfg.explosionScale * radius / 4.0f, 0.4f, 5.0f);
        float density = cfg.explosionDensity * (FxManager.simplify() ? 0.6f : 1.0f);
        // Setting POS from doubles picks the block containing the centre, so only a water fluid
        // state in that block selects the underwater variant.
        boolean underwater = cfg.explosionUnderwater
                && level.getFluidState(POS.set(c.x, c.y, c.z)).is(FluidTags.WATER);
        if (underwater) {
            playUnderwater(level, c, s, density, cfg);
        } else {
            playAir(level, c, s, density, cfg);
        }
        // Debris runs for both variants and uses the raw radius rather than the clamped scale.
        if (cfg.explosionDebris) {
            debris(level, c, radius, blockCount, density);
        }
    }

    private static void playAir(ClientLevel level, Vec3 c, float s, float density, ModConfig cfg) {
        // Looks at most 6 blocks down; NaN means nothing solid below, and the ground-hugging
        // shockwave is then skipped.
        double gy = groundY(level, c, 6);
        if (cfg.explosionFlash) flash(level, c, s);
        if (cfg.explosionShockwave && !Double.isNaN(gy)) shockwave(level, c, gy, s, density);
        if (cfg.explosionFireCore) fireCore(level, c, s, density);
        if (cfg.explosionEmbers) embers(level, c, s, density);
        // The plume stores the raw config density, because spawnPlumePuffs applies the simplify
        // factor itself on every wave.
        if (cfg.explosionSmoke && PLUMES.size() < MAX_PLUMES && FxManager.inRange(c.x, c.y, c.z)) {
            PLUMES.add(new Plume(c.x, c.y, c.z, s, cfg.explosionDensity, 40));
            spawnPlumePuffs(level, PLUMES.get(PLUMES.size() - 1));   // immediate first wave
        }
    }

    // ---- Sub-effects --------------------------------------------------------

    private static void flash(ClientLevel level, Vec3 c, float s) {
        // One range check gates both flash layers together.
        if (!FxManager.canSpawn(c.x, c.y, c.z)) return;
        // Hot core: white-yellow -> orange, growing as it fades.
        FxManager.add(new FxParticle(level, c.x, c.y, c.z, FxSprite.SOFT_CIRCLE, FxCategory.EXPLOSION)
                .life(8).size(1.0f * s, 5.2f * s).alpha(1.0f, 0.0f)
                .tint(1.0f, 0.97f, 0.85f, 1.0f, 0.55f, 0.2f).bright());
        // Brief hard white burst for shape
        FxManager.add(new FxParticle(level, c.x, c.y, c.z, FxSprite.HARD_CIRCLE, FxCategory.EXPLOSION)
                .life(5).size(0.7f * s, 3.0f * s).alpha(1.0f, 0.0f)
                .tint(1.0f, 1.0f, 1.0f).bright());
    }

    private static void shockwave(ClientLevel level, Vec3 c, double groundY, float s, float density) {
        double y = groundY + 0.06;   // hug the ground without z-fighting it
        if (FxManager.canSpawn(c.x, y, c.z)) {
            // Fast bright front
            FxManager.add(new FxParticle(level, c.x, y, c.z, FxSprite.RING_THICK, FxCategory.EXPLOSION)
                    .life(16).flat().size(0.4f * s, 8.5f * s / RING_RADIUS).alpha(1.0f, 0.0f)
                    .tint(1.0f, 0.85f, 0.6f, 0.7f, 0.65f, 0.6f).bright());
            // Slower trailing dust ring
            FxManager.add(new FxParticle(level, c.x, y + 0.01, c.z, FxSprite.RING_THICK, FxCategory.EXPLOSION)
                    .life(22).flat().size(0.3f * s, 11.0f * s / RING_RADIUS).alpha(0.5f, 0.0f)
                    .tint(0.9f, 0.85f, 0.8f));
        }
        // Horizontal dust fan
        int puffs = count(30, density);
        // The loop ends as soon as the budget runs out, while a failed canSpawn only skips that
        // puff after its random values were already drawn.
        for (int i = 0; i < puffs && FxManager.hasBudget(); i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double speed = (0.18 + RANDOM.nextDouble() * 0.20) * s;
            if (!FxManager.canSpawn(c.x, y, c.z)) continue;
            FxManager.add(new FxParticle(level, c.x, y + 0.1, c.z, FxSprite.SMOKE_PUFF, FxCategory.EXPLOSION)
                    .life(28 + RANDOM.nextInt(14))
                    .motion(Math.cos(angle) * speed, 0.01 + RANDOM.nextDouble() * 0.03, Math.sin(angle) * speed)
                    .drag(0.90f).size(0.8f * s, 2.0f * s).alpha(0.7f, 0.0f)
                    .spin(RANDOM.nextFloat() * 6.28f)
                    .tint(0.62f, 0.55f, 0.45f, 0.40f, 0.38f, 0.36f));
        }
    }

    private static void fireCore(ClientLevel level, Vec3 c, float s, float density) {
        // For example, base 64 at density 1 gives 64 puffs, and at density 0.6 gives round(38.4) =
        // 38.
        int n = count(64, density);
        // Square root makes speed grow slower than size: s = 4 doubles the speed but quadruples
        // the size.
        float root = (float) Math.sqrt(s);
        for (int i = 0; i < n && FxManager.hasBudget(); i++) {
            double[] d = randomDirection(DIRECTION);
            double speed = (0.07 + RANDOM.nextDouble() * 0.30) * root;
            // Puffs start on a sphere of radius 0.6 * s around the centre, moving outward along
            // the same direction.
            double px = c.x + d[0] * 0.6 * s;
            double py = c.y + d[1] * 0.6 * s;
            double pz = c.z + d[2] * 0.6 * s;
            if (!FxManager.canSpawn(px, py, pz)) continue;
            // Per-puff multiplier in 0.6 to 1.2 applied to both start and end size so the cloud is
            // not uniform.
            float growth = 0.6f + RANDOM.nextFloat() * 0.6f;
            FxManager.add(new FxParticle(level, px, py, pz, FxSprite.SMOKE_PUFF, FxCategory.EXPLOSION)
                    .life(14 + RANDOM.nextInt(13))
                    .motion(d[0] * speed, d[1] * speed + 0.03, d[2] * speed)
                    .drag(0.86f).size(0.9f * s * growth, 2.4f * s * growth)
                    .alpha(1.0f, 0.0f).spin(RANDOM.nextFloat() * 6.28f)
                    .tint(1.0f, 0.97f, 0.85f, 0.14f, 0.12f, 0.11f)     // flash -> flame -> ash
                    .tintMid(1.0f, 0.55f, 0.12f, 0.30f)
                    .brightUntil(0.45f));
        }
    }

    private static void embers(ClientLevel level, Vec3 c, float s, float density) {
        // Count scales with the square root of s, for example s = 4 gives 44 * 2 = 88 embers at
        // density 1, s = 1 gives 44.
        int n = count((int) (44 * Math.sqrt(s)), density);
        float root = (float) Math.sqrt(s);
        for (int i = 0; i < n && FxManager.hasBudget(); i++) {
            double[] d = randomDirection(DIRECTION);
            double speed = (0.25 + RANDOM.nextDouble() * 0.45) * root;
            if (!FxManager.canSpawn(c.x, c.y, c.z)) continue;
            FxManager.add(new EmberParticle(level, c.x, c.y, c.z,
                    0.11f + RANDOM.nextFloat() * 0.10f,
                    26 + RANDOM.nextInt(24),
                    d[0] * speed,
                    Math.abs(d[1]) * speed + 0.2 + RANDOM.nextDouble() * 0.3,   // bias upward
                    d[2] * speed));
        }
    }

    private static void spawnPlumePuffs(ClientLevel level, Plume p) {
        // Stochastic rounding of the expected puff count: 2.5 at density 1 gives n = 2, raised to
        // 3 half the time, averaging 2.5 puffs per tick.
        float expected = 2.5f * p.density * (FxManager.simplify() ? 0.6f : 1.0f);
        int n = (int) expected;
        if (RANDOM.nextFloat() < expected - n) n += 1;
        for (int i = 0; i < n && FxManager.hasBudget(); i++) {
            // Horizontal jitter within plus or minus 0.4 * scale; every puff starts at the plume's
            // fixed height.
            double spreadX = (RANDOM.nextDouble() - 0.5) * 0.8 * p.scale;
            double spreadZ = (RANDOM.nextDouble() - 0.5) * 0.8 * p.scale;
            double px = p.x + spreadX;
            double pz = p.z + spreadZ;
            if (!FxManager.canSpawn(px, p.y, pz)) continue;
            float shade = 0.20f + RANDOM.nextFloat() * 0.15f;
            FxManager.add(new FxParticle(level, px, p.y, pz, FxSprite.SMOKE_PUFF, FxCategory.EXPLOSION)
                    .life(70 + RANDOM.nextInt(40))
                    .motion((RANDOM.nextDouble() - 0.5) * 0.02,
                            0.08 + RANDOM.nextDouble() * 0.06,
                            (RANDOM.nextDouble() - 0.5) * 0.02)
                    .drag(0.97f).size(0.8f * p.scale, 2.6f * p.scale)
                    .alpha(0.65f, 0.0f).fadeIn(0.12f)
                    .spin(RANDOM.nextFloat() * 6.28f)
                    .tint(shade, shade, shade, 0.45f, 0.45f, 0.45f));
        }
    }

    /**
     * Vanilla "block destruction" shred: sample random points spread evenly
     * through the blast sphere and emit crumbs of the solid blocks found there.
     */
    private static void debris(ClientLevel level, Vec3 c, float radius, int blockCount, float density) {
        // The block count caps debris but never below 8: blockCount 3 at density 1 gives min(30,
        // 8) = 8, blockCount 100 gives 30.
        int n = Math.min(count(30, density), Math.max(blockCount, 8));
        for (int i = 0; i < n && FxManager.hasBudget(); i++) {
            double[] d = randomDirection(DIRECTION);
            // Cube root of a uniform value spreads samples evenly through the sphere's volume
            // instead of crowding the centre.
            double dist = Math.cbrt(RANDOM.nextDouble()) * radius;
            double px = c.x + d[0] * dist;
            double py = c.y + d[1] * dist;
            double pz = c.z + d[2] * dist;
            BlockState state = level.getBlockState(POS.set(px, py, pz));
            // Air and blocks holding any fluid yield no crumbs; such samples still use up an
            // iteration.
            if (state.isAir() || !state.getFluidState().isEmpty() || !FxManager.canSpawn(px, py, pz)) continue;
            double speed = 0.15 + RANDOM.nextDouble() * 0.45;
            // Crumbs go through the level's vanilla particle engine rather than FxManager.add,
            // after the same canSpawn check.
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), px, py, pz,
                    d[0] * speed, d[1] * speed + 0.1, d[2] * speed);
        }
    }

    // ---- Underwater variant -------------------------------------------------

    private static void playUnderwater(ClientLevel level, Vec3 c, float s, float density, ModConfig cfg) {
        if (cfg.explosionFlash && FxManager.canSpawn(c.x, c.y, c.z)) {
            // Cyan flash that cools to deep blue
            FxManager.add(new FxParticle(level, c.x, c.y, c.z, FxSprite.SOFT_CIRCLE, FxCategory.EXPLOSION)
                    .life(8).size(0.6f * s, 2.6f * s).alpha(0.9f, 0.0f)
                    .tint(0.85f, 0.97f, 1.0f, 0.25f, 0.55f, 0.85f).bright());
        }
        // Unlike the air ring, this one is not flat and sits at the blast centre with no ground
        // search.
        if (cfg.explosionShockwave && FxManager.canSpawn(c.x, c.y, c.z)) {
            FxManager.add(new FxParticle(level, c.x, c.y, c.z, FxSprite.RING_THICK, FxCategory.EXPLOSION)
                    .life(14).size(0.3f * s, 4.5f * s / RING_RADIUS).alpha(0.8f, 0.0f)
                    .tint(0.85f, 0.97f, 1.0f).bright());
        }
        // Bubble burst — lots of slow risers
        int bubbles = count(26 + (int) (14 * s), density);
        // With s = 1 and density 1 this is 26 + 14 = 40 bubbles.
        for (int i = 0; i < bubbles && FxManager.hasBudget(); i++) {
            double[] d = randomDirection(DIRECTION);
            // A linearly random distance, unlike debris, packs bubbles more densely near the
            // centre.
            double dist = RANDOM.nextDouble() * 0.9 * s;
            double speed = 0.04 + RANDOM.nextDouble() * 0.10;
            double px = c.x + d[0] * dist;
            double py = c.y + d[1] * dist;
            double pz = c.z + d[2] * dist;
            if (!FxManager.canSpawn(px, py, pz)) continue;
            float size = 0.07f + RANDOM.nextFloat() * 0.12f;
            FxManager.add(new FxParticle(level, px, py, pz, FxSprite.BUBBLE, FxCategory.EXPLOSION)
                    .life(40 + RANDOM.nextInt(40))
                    .motion(d[0] * speed, d[1] * speed, d[2] * speed)
                    .drag(0.93f).gravityFactor(-0.06f)
                    .size(size, size * 1.2f).alpha(0.9f, 0.0f)
                    .tint(0.85f, 0.95f, 1.0f));
        }
        // A few slow churning puffs
        int churn = count(14, density);
        for (int i = 0; i < churn && FxManager.hasBudget(); i++) {
            double[] d = randomDirection(DIRECTION);
            // Churn speed also follows the square root of s, as in the fire core.
            double speed = (0.03 + RANDOM.nextDouble() * 0.08) * Math.sqrt(s);
            if (!FxManager.canSpawn(c.x, c.y, c.z)) continue;
            FxManager.add(new FxParticle(level, c.x, c.y, c.z, FxSprite.SMOKE_PUFF, FxCategory.EXPLOSION)
                    .life(20 + RANDOM.nextInt(12))
                    .motion(d[0] * speed, d[1] * speed, d[2] * speed)
                    .drag(0.90f).size(0.4f * s, 1.1f * s).alpha(0.5f, 0.0f)
                    .tint(0.8f, 0.9f, 1.0f));
        }
        // Hand off to the splash engine when the surface is above and close —
        // reads as the water column shooting up.
        double surfaceY = surfaceAbove(level, c);
        // The splash fires only when the surface was found within 2.5 * s + 1 blocks, 3.5 blocks
        // for s = 1.
        if (!Double.isNaN(surfaceY) && surfaceY - c.y < 2.5 * s + 1.0) {
            // Energy falls with depth, for example s = 1 at depth 2 gives 1.8 / 1.6 = 1.125, and s
            // = 2 at depth 0.5 gives about 3.13, clamped to 2.5.
            float energy = Mth.clamp(1.8f * s / (1.0f + (float) (surfaceY - c.y) * 0.3f), 0.8f, 2.5f);
            SplashEffects.splashAt(level, c.x, surfaceY, c.z, energy, 2.2f);
        }
    }

    // ---- Helpers ------------------------------------------------------------

    /** Density-scaled count, rounded and never below one. */
    private static int count(int base, float density) {
        // Rounds to nearest, and the floor of one keeps an effect from vanishing, so count(30,
        // 0.01) gives round(0.3) = 0, raised to 1.
        return Math.max(1, Math.round(base * density));
    }

    /** Uniformly random unit vector written into dst, returned for chaining. */
    private static double[] randomDirection(double[] dst) {
        // A uniform height in [-1, 1] paired with a uniform angle around the vertical axis yields
        // a uniform point on the unit sphere.
        double z = RANDOM.nextDouble() * 2.0 - 1.0;
        double t = RANDOM.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - z * z);
        dst[0] = Math.cos(t) * r;
        dst[1] = z;
        dst[2] = Math.sin(t) * r;
        return dst;
    }

    /** Highest solid surface at or below the blast, or NaN if none near. */
    private static double groundY(ClientLevel level, Vec3 c, int maxDepth) {
        int x = Mth.floor(c.x);
        int z = Mth.floor(c.z);
        int y0 = Mth.floor(c.y);
        // Checks the centre's own block plus maxDepth below it, 7 blocks for maxDepth 6.
        for (int dy = 0; dy <= maxDepth; dy++) {
            POS.set(x, y0 - dy, z);
            VoxelShape shape = level.getBlockState(POS).getCollisionShape(level, POS);
            // Returns the top of the collision shape, so a bottom slab in block 63 gives 63.5.
            if (!shape.isEmpty()) return POS.getY() + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /** Walk up the water column from the blast point; its top surface, or NaN. */
    private static double surfaceAbove(ClientLevel level, Vec3 c) {
        int x = Mth.floor(c.x);
        int z = Mth.floor(c.z);
        int y = Mth.floor(c.y);
        // Each step tests the block above; when that is not water, the current block is the
        // topmost water block and its fluid height is added to its y.
        for (int i = 0; i < 16; i++) {
            if (!level.getFluidState(POS.set(x, y + 1, z)).is(FluidTags.WATER)) {
                POS.set(x, y, z);
                return y + level.getFluidState(POS).getHeight(level, POS);
            }
            y++;
        }
        // NaN when water continues for more than 16 blocks, and the splash is then skipped.
        return Double.NaN;
    }
}
