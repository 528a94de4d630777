/*
 * Spawns client-side water splash particles when an entity enters, leaves or skims water, and at
 * any surface point a caller supplies. Each public entry point checks for a ClientLevel and the
 * config switches, then finds the water top with WaterSurface.topY; a NaN result means no surface,
 * and nothing spawns. Entry and exit turn velocity() into an energy and hand it to splash(), which
 * layers rings, a smoke puff, foam clumps, an optional spray column and droplets. Skims spawn
 * their own spray instead. Every particle loop stops once FxManager.hasBudget() is false, and one
 * shared RandomSource supplies all jitter.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

/**
 * Water entry, exit and skim splashes: impact rings, a smoke puff, foam clumps, a spray column
 * for strong entries and a bounded number of projected droplets.
 */
public final class SplashEffects {
	/** Radius of the visible ring within the {@code RING_THICK} sprite, relative to its size. */
	private static final float RING_TEXTURE_RADIUS = 0.72F;

	/**
	 * Caps only the droplet fan in splash(); onSkim's count is limited only by the particle
	 * budget.
	 */
	private static final int MAX_DROPLETS = 70;

	private static final RandomSource RANDOM = RandomSource.create();

	private SplashEffects() {
	}

	/**
	 * Handles an entity entering water: disturbs plankton and spawns an entry splash.
	 */
	public static void onEnter(Entity entity) {
		// Anything other than a client level returns before any effect or plankton disturbance.
		if (!(entity.level() instanceof ClientLevel level)) {
			return;
		}
		ModConfig cfg = ModConfig.get();
		// Plankton is disturbed even when splashes are disabled.
		if (cfg.masterEnabled && cfg.plankton) {
			// Disturbance strength is the velocity length clamped to 0.2..2.0, so even a slow drop
			// stirs the plankton.
			double top = WaterSurface.topY(level, entity.getX(), entity.getY(), entity.getZ());
			if (!Double.isNaN(top)) {
				BioluminescentPlankton.disturb(level, entity.getX(), top, entity.getZ(),
						Mth.clamp((float) velocity(entity).length(), 0.2F, 2.0F),
						entity.getBbWidth());
			}
		}
		if (!cfg.masterEnabled || !cfg.splashesEnabled) {
			return;
		}
		double surface = WaterSurface.topY(level, entity.getX(), entity.getY(), entity.getZ());
		if (Double.isNaN(surface)) {
			return;
		}
		Vec3 v = velocity(entity);
		// Vertical speed counts fully and horizontal speed at 35%. For v = (0.3, -0.8, 0.4),
		// horizontal is 0.5, impact = 0.8 + 0.175 = 0.975 and energy = 1.56; a near-still entry is
		// raised to 0.12.
		float impact = (float) (Math.abs(v.y) + 0.35 * Math.sqrt(v.x * v.x + v.z * v.z));
		float energy = Mth.clamp(impact * 1.6F, 0.12F, 2.5F);
		splash(level, cfg, entity.getX(), surface, entity.getZ(), energy, sizeFactor(entity), 1.0F);
	}

	/** Exit spray at reduced strength, scaled by upward speed. */
	public static void onExit(Entity entity) {
		if (!(entity.level() instanceof ClientLevel level)) {
			return;
		}
		ModConfig cfg = ModConfig.get();
		if (cfg.masterEnabled && cfg.plankton) {
			double top = WaterSurface.topY(level, entity.getX(), entity.getY(), entity.getZ());
			if (!Double.isNaN(top)) {
				BioluminescentPlankton.disturb(level, entity.getX(), top, entity.getZ(), 0.3F,
						entity.getBbWidth());
			}
		}
		if (!cfg.masterEnabled || !cfg.splashesEnabled || !cfg.splashExit) {
			return;
		}
		double surface = WaterSurface.topY(level, entity.getX(), entity.getY(), entity.getZ());
		if (Double.isNaN(surface)) {
			return;
		}
		Vec3 v = velocity(entity);
		// Only upward speed adds energy: v.y = 0.5 gives 0.15 + 0.6 = 0.75, while falling or still
		// exits stay at 0.15. Strength 0.6 further shrinks radii, counts and alpha.
		float energy = Mth.clamp(0.15F + (float) Math.max(0.0, v.y) * 1.2F, 0.15F, 1.0F);
		splash(level, cfg, entity.getX(), surface, entity.getZ(), energy, sizeFactor(entity), 0.6F);
	}

	/**
	 * Spray and a small ring for a living, non-boat entity moving fast along the surface.
	 * Returns whether anything spawned.
	 */
	public static boolean onSkim(Entity entity) {
		// Boats, dead entities, fully submerged entities and non-client levels never skim.
		if (entity instanceof AbstractBoat
				|| !entity.isAlive() || entity.isUnderWater()
				|| !(entity.level() instanceof ClientLevel level)) {
			return false;
		}
		ModConfig cfg = ModConfig.get();
		if (!cfg.masterEnabled || !cfg.splashesEnabled || !cfg.splashExit) {
			return false;
		}
		Vec3 v = velocity(entity);
		double horizontalSq = v.x * v.x + v.z * v.z;
		// 0.0144 is 0.12 squared, so horizontal speeds under 0.12 per tick produce nothing.
		if (horizontalSq < 0.0144) {
			return false;
		}
		double surface = WaterSurface.topY(level, entity.getX(), entity.getY(), entity.getZ());
		if (Double.isNaN(surface)) {
			return false;
		}
		float speed = (float) Math.sqrt(horizontalSq);
		float sf = sizeFactor(entity);
		float scale = cfg.splashScale;
		// At speed 0.3 this is 2 + 3 = 5 droplets times the multiplier, halved when
		// FxManager.simplify() is on.
		int count = Math.round((2.0F + speed * 10.0F) * cfg.splashDropletMultiplier
				* (FxManager.simplify() ? 0.5F : 1.0F));
		boolean spawned = false;
		// Positions rejected by canSpawn still use up an iteration, so fewer than count droplets
		// may appear.
		for (int i = 0; i < count && FxManager.hasBudget(); i++) {
			double ox = (RANDOM.nextDouble() - 0.5) * entity.getBbWidth();
			double oz = (RANDOM.nextDouble() - 0.5) * entity.getBbWidth();
			if (!FxManager.canSpawn(entity.getX() + ox, surface, entity.getZ() + oz)) {
				continue;
			}
			// Fan out behind the motion so the spray trails the object.
			double lat = (RANDOM.nextDouble() - 0.5) * 0.12;
			// The horizontal velocity is 35% of the motion reversed, plus the perpendicular (-v.z,
			// v.x) scaled by lat in ±0.06. spawned becomes true once any add succeeds.
			spawned |= FxManager.add(new DropletParticle(level, entity.getX() + ox,
					surface + 0.03, entity.getZ() + oz, FxCategory.SPLASH,
					dropletSize(scale, sf) * 0.8F, 8 + RANDOM.nextInt(6),
					-v.x * 0.35 - v.z * lat, 0.10 + RANDOM.nextDouble() * 0.12,
					-v.z * 0.35 + v.x * lat));
		}
		// A small ring at the entity's position.
		if (cfg.splashRipple) {
			// The ring radius follows body size and config scale, not speed.
			spawned |= ring(level, entity.getX(), surface + 0.01, entity.getZ(),
					0.20F * sf * scale, 16, 0.4F);
		}
		// True if at least one droplet or the ring was added.
		return spawned;
	}

	/** Spawns a full-strength splash at the given surface point. */
	public static void splashAt(ClientLevel level, double x, double surface, double z,
			float energy, float sizeFactor) {
		ModConfig cfg = ModConfig.get();
		if (!cfg.masterEnabled || !cfg.splashesEnabled) {
			return;
		}
		splash(level, cfg, x, surface, z, energy, sizeFactor, 1.0F);
	}

	/**
	 * strength scales radius, alpha and most counts. root is the square root of sizeFactor, so a
	 * body three times wider gives about 1.73 times the spread. With energy 1.56, and size, scale
	 * and strength all 1, radius is 0.45 + 1.092 = 1.542.
	 */
	private static void splash(ClientLevel level, ModConfig cfg, double x, double surface,
			double z, float energy, float sizeFactor, float strength) {
		float scale = cfg.splashScale;
		float root = (float) Math.sqrt(sizeFactor);
		float radius = (0.45F + 0.7F * energy) * root * scale * strength;

		// 1. Impact ring(s) at the waterline.
		if (cfg.splashRipple) {
			// Ring life grows with energy: energy 1.56 gives 16 + 9 = 25 ticks.
			ring(level, x, surface + 0.01, z, radius, 16 + Math.round(energy * 6.0F), 0.9F * strength);
			// The inner ring sits at 60% radius, slightly above the first so the two flat sprites
			// are not in one plane.
			if (energy > 0.3F) {
				ring(level, x, surface + 0.012, z, radius * 0.6F, 12 + Math.round(energy * 4.0F),
						0.75F * strength);
			}
		}

		// 2. Impact smoke puff.
		if (FxManager.canSpawn(x, surface, z)) {
			// The puff grows from 0.15 times root to this size while fading to zero alpha.
			float puff = (0.35F + energy * 0.35F) * root * scale * strength;
			FxManager.add(new FxParticle(level, x, surface + 0.1, z, FxSprite.SMOKE_PUFF, FxCategory.SPLASH)
					.life(12 + Math.round(energy * 6.0F)).motion(0, 0.03, 0)
					.size(0.15F * root, puff).alpha(0.6F * strength, 0.0F)
					.spin(RANDOM.nextFloat() * 6.28F).tint(1.0F, 1.0F, 1.0F));
		}

		// 3. Foam knots at the impact centre.
		int clumps = Math.round((4.0F + energy * 6.0F) * strength
				* (FxManager.simplify() ? 0.5F : 1.0F));
		// Energy 1.56 at full strength gives round(13.36) = 13 clumps, or 7 when simplified.
		for (int i = 0; i < clumps && FxManager.hasBudget(); i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			// Clumps start within 30% of the ring radius and drift outward along their angle.
			double dist = radius * 0.3 * RANDOM.nextDouble();
			double px = x + Math.cos(angle) * dist;
			double pz = z + Math.sin(angle) * dist;
			if (!FxManager.canSpawn(px, surface, pz)) {
				continue;
			}
			double out = (0.02 + 0.04 * RANDOM.nextDouble()) * (0.6 + energy * 0.5) * root;
			float size = (0.12F + RANDOM.nextFloat() * 0.1F) * root * scale;
			FxManager.add(new FxParticle(level, px, surface + 0.05, pz, FxSprite.FOAM, FxCategory.SPLASH)
					.life(16 + RANDOM.nextInt(10))
					.motion(Math.cos(angle) * out, 0.025 + RANDOM.nextDouble() * 0.03, Math.sin(angle) * out)
					.drag(0.92F)
					.size(size * 0.7F, size * 1.5F).alpha(0.85F * strength, 0.0F)
					.spin(RANDOM.nextFloat() * 6.28F).tint(1.0F, 1.0F, 1.0F));
		}

		// 4. A small vertical spray column for firm entries.
		if (energy > 0.35F) {
			// Energy 1.56 gives round(9.24) = 9 column particles. Each one rechecks canSpawn at
			// the centre.
			int column = Math.round((3.0F + energy * 4.0F) * strength);
			for (int i = 0; i < column && FxManager.hasBudget(); i++) {
				if (FxManager.canSpawn(x, surface, z)) {
					float size = (0.10F + RANDOM.nextFloat() * 0.08F) * root * scale;
					FxManager.add(new FxParticle(level, x + (RANDOM.nextDouble() - 0.5) * 0.2 * root,
							surface + 0.1, z + (RANDOM.nextDouble() - 0.5) * 0.2 * root,
							FxSprite.FOAM, FxCategory.SPLASH)
							.life(14 + RANDOM.nextInt(10))
							.motion((RANDOM.nextDouble() - 0.5) * 0.04, (0.12 + RANDOM.nextDouble() * 0.16)
											* (0.6 + energy * 0.5), (RANDOM.nextDouble() - 0.5) * 0.04)
							.gravityFactor(0.5F).drag(0.95F)
							.size(size, size * 1.6F).alpha(0.9F * strength, 0.0F)
							.spin(RANDOM.nextFloat() * 6.28F).tint(1.0F, 1.0F, 1.0F));
				}
			}
		}

		// 5. Projected droplets: an energy-scaled fan, capped at MAX_DROPLETS.
		float shaderFactor = FxManager.simplify() ? 0.6F : 1.0F;
		// With energy 1.56 and everything else at 1 this is round(42.32) = 42, or 25 when
		// simplified. Energy 2.5 with sizeFactor 3 would reach about 103 and is cut to
		// MAX_DROPLETS.
		int droplets = Math.round((8.0F + 22.0F * energy * root) * cfg.splashDropletMultiplier
				* (float) Math.sqrt(scale) * strength * shaderFactor);
		droplets = Math.min(droplets, MAX_DROPLETS);
		for (int i = 0; i < droplets && FxManager.hasBudget(); i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0;
			double dist = radius * 0.3 * RANDOM.nextDouble();
			double px = x + Math.cos(angle) * dist;
			double pz = z + Math.sin(angle) * dist;
			if (!FxManager.canSpawn(px, surface, pz)) {
				continue;
			}
			float outward = (0.04F + 0.10F * RANDOM.nextFloat()) * (0.6F + 0.6F * energy) * root;
			double up = (0.26 + 0.36 * RANDOM.nextDouble() * (0.6 + energy * 0.8)) * Math.sqrt(strength);
			// Every fourth droplet flies higher and less outward.
			if (i % 4 == 0) {
				up += 0.35 * energy;
				outward *= 0.4F;
			}
			// Caps upward speed so lofted droplets from high-energy splashes stay bounded.
			up = Math.min(up, 0.95);
			FxManager.add(new DropletParticle(level, px, surface + 0.03, pz, FxCategory.SPLASH,
					dropletSize(scale, sizeFactor), 16 + RANDOM.nextInt(12),
					Math.cos(angle) * outward, up, Math.sin(angle) * outward));
		}
	}

	/**
	 * The sprite grows from 0.1 to radius / RING_TEXTURE_RADIUS so its visible ring ends at
	 * radius. Returns false when canSpawn rejects the point; otherwise returns the result of
	 * FxManager.add.
	 */
	private static boolean ring(ClientLevel level, double x, double y, double z, float radius,
			int life, float alpha) {
		if (!FxManager.canSpawn(x, y, z)) return false;
		return FxManager.add(new FxParticle(level, x, y, z, FxSprite.RING_THICK, FxCategory.SPLASH)
				.life(life).flat()
				.size(0.1F, radius / RING_TEXTURE_RADIUS)
				.alpha(alpha, 0.0F).tint(0.9F, 0.97F, 1.0F));
	}

	private static float dropletSize(float scale, float sizeFactor) {
		// At scale and sizeFactor 1 this ranges from 0.055 to 0.105, times 1.1.
		return (0.055F + RANDOM.nextFloat() * 0.05F) * (0.8F + 0.3F * scale)
				* (0.7F + 0.3F * sizeFactor);
	}

	/** Relative body size scales splash and droplet radius. */
	private static float sizeFactor(Entity entity) {
		// A width of 0.6 maps to 1.0. Widths are clamped to 0.35..3.0 so tiny or huge hitboxes
		// stay in range.
		return Mth.clamp(entity.getBbWidth() / 0.6F, 0.35F, 3.0F);
	}

	/**
	 * The entity's velocity: whichever is longer of the reported delta movement and the
	 * position change since the previous tick.
	 */
	private static Vec3 velocity(Entity entity) {
		Vec3 reported = entity.getDeltaMovement();
		double dx = entity.getX() - entity.xo;
		double dy = entity.getY() - entity.yo;
		double dz = entity.getZ() - entity.zo;
		// Ties keep the reported delta. The position fallback covers entities whose delta movement
		// understates how far they actually moved since xo/yo/zo.
		return reported.lengthSqr() >= dx * dx + dy * dy + dz * dz
				? reported : new Vec3(dx, dy, dz);
	}
}
