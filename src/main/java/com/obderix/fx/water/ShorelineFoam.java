/*
 * Keeps a cache of open-surface water source blocks that border sturdy banks and spawns foam
 * particles along those banks. Each tick, tick first moves the scan centre if needed and prunes
 * far entries. It then scans part of a fixed volume through edges, which records or drops each
 * block's bank mask. Last, within the particle cap and ambient budget, it walks up to 96 cached
 * entries, resuming where the previous tick stopped. reset clears every piece of shared state.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Foam along the waterline: water source blocks near the camera that border solid banks are
 * tracked, and foam particles are spawned on their shore-facing sides within an ambient budget.
 */
public final class ShorelineFoam {
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * Maps each water block to a bitmask with one bit per horizontal direction ordinal that has a
	 * bank. Insertion order gives the spawn pass a stable order to rotate through.
	 */
	private static final Map<BlockPos, Integer> EDGES = new LinkedHashMap<>();

	/**
	 * Scratch position for the scan, so it must be copied with immutable before it is stored as a
	 * key.
	 */
	private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

	private static BlockPos centre;

	private static int cursor;

	private static int rotation;

	private ShorelineFoam() {
	}

	public static void reset() {
		EDGES.clear();
		centre = null;
		rotation = 0;
		cursor = 0;
	}

	public static void tick(Minecraft mc) {
		ModConfig cfg = ModConfig.get();
		if (mc.level == null || !cfg.masterEnabled || !cfg.shorelineFoam) {
			reset();
			return;
		}
		if (!mc.gameRenderer.mainCamera().isInitialized() || WeatherClock.elapsed() == 0) {
			return;
		}
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		BlockPos next = BlockPos.containing(camera.x, camera.y, camera.z);
		// The centre moves only once the camera is more than 4 blocks away, and entries beyond 32
		// blocks (1024 squared) are then dropped.
		if (centre == null || centre.distSqr(next) > 16.0) {
			centre = next;
			EDGES.keySet().removeIf(pos -> pos.distSqr(next) > 1024.0);
		}

		// Strided scan through a 48x24x48 volume around the centre, a slice per tick.
		int inspections = Math.max(128, Math.round(768.0F * Perf.quality()));
		for (int i = 0; i < inspections; i++) {
			int index = cursor;
			// The stride 997 is coprime to 55296 (2^11 times 27), so the cursor visits every cell
			// before repeating, e.g. 0, 997, 1994.
			cursor = (cursor + 997) % (48 * 24 * 48);
			// Index 997 gives x offset 37 - 24 = 13, z offset 20 - 24 = -4 and y offset 0 - 12 =
			// -12.
			POS.set(centre.getX() + index % 48 - 24, centre.getY() + index / 2304 - 12,
					centre.getZ() + index / 48 % 48 - 24);
			int mask = edges(mc.level, POS);
			if (mask == 0) {
				EDGES.remove(POS);
			} else if (EDGES.size() < 1024 || EDGES.containsKey(POS)) {
				EDGES.put(POS.immutable(), mask);
			}
		}
		int cap = Math.max(12, Math.round(180.0F * Perf.quality()));
		if (EDGES.isEmpty() || FxManager.count(FxCategory.SHORE) >= cap || !FxManager.hasAmbientBudget()) {
			return;
		}

		// Entries before start are skipped, so successive ticks cover different parts of the map.
		int start = Math.floorMod(rotation, EDGES.size());
		int visited = 0;
		int index = 0;
		Iterator<Map.Entry<BlockPos, Integer>> iterator = EDGES.entrySet().iterator();
		while (iterator.hasNext() && visited < 96) {
			Map.Entry<BlockPos, Integer> entry = iterator.next();
			if (index++ < start) {
				continue;
			}
			visited++;
			BlockPos pos = entry.getKey();
			int mask = edges(mc.level, pos);
			if (mask == 0 || pos.distSqr(next) > 1024.0) {
				iterator.remove();
				continue;
			}

			// Gives a travelling wave from 0 to 1. The modulo keeps the float argument small
			// enough to stay precise.
			float wave = 0.5F + 0.5F * Mth.sin(mc.level.getGameTime() % 100000L * 0.075F
					+ pos.getX() * 0.12F + pos.getZ() * 0.10F);
			// At density 1, chance ranges from 0.025 at a trough to 0.1 at a crest, and is halved
			// when simplify is on.
			float chance = cfg.shorelineDensity * (0.025F + 0.075F * wave)
					* (FxManager.simplify() ? 0.5F : 1.0F);
			if (RANDOM.nextFloat() > chance) {
				continue;
			}
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				if ((mask & 1 << direction.ordinal()) == 0 || !FxManager.hasAmbientBudget()
						|| FxManager.count(FxCategory.SHORE) >= cap) {
					continue;
				}
				double along = (RANDOM.nextDouble() - 0.5) * 0.8;
				// Foam sits 0.30 toward the bank and up to 0.4 along it. For east this gives x +
				// 0.8 and z + 0.5 - along.
				double x = pos.getX() + 0.5 + direction.getStepX() * 0.30 + direction.getStepZ() * along;
				double z = pos.getZ() + 0.5 + direction.getStepZ() * 0.30 - direction.getStepX() * along;
				double y = pos.getY() + mc.level.getFluidState(pos).getHeight(mc.level, pos) + 0.015;
				if (FxManager.canSpawn(x, y, z)) {
					FxManager.add(new ShoreFoamParticle(mc.level, x, y, z, direction, wave));
				}
			}
		}
		// Max guarantees the rotation advances even if nothing was visited.
		rotation = start + Math.max(1, visited);
	}

	private static int edges(ClientLevel level, BlockPos pos) {
		if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
			return 0;
		}
		FluidState fluid = level.getFluidState(pos);
		if (!fluid.is(FluidTags.WATER) || !fluid.isSource()) {
			return 0;
		}
		BlockPos above = pos.above();
		// Blocks under any fluid or a collidable block are not open surface, so they get no foam.
		if (!level.getFluidState(above).isEmpty()
				|| !level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
			return 0;
		}
		int mask = 0;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos bank = pos.relative(direction);
			if (!level.hasChunk(bank.getX() >> 4, bank.getZ() >> 4)) {
				continue;
			}
			BlockState state = level.getBlockState(bank);
			// A bank must hold no fluid and show a sturdy face toward the water.
			if (state.getFluidState().isEmpty() && state.isFaceSturdy(level, bank, direction.getOpposite())) {
				mask |= 1 << direction.ordinal();
			}
		}
		return mask;
	}
}
