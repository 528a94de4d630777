/*
 * Draws one flat caustic patch on a water floor block and keeps it alive until its column stops
 * qualifying. On construction its block key goes into the shared active set, which stops Caustics
 * from spawning a second patch on the same column, and remove() takes it back out. Each tick it
 * drops itself when settings, range or sunlight turn it off, and it re-reads its strength about
 * once a second. Rendering crossfades two consecutive frames of the atlas and maps each block to
 * its own slice of the frame.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.weather.WeatherClock;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;

/**
 * A caustic patch lying flat on one water floor block, animated through an
 * 8x8 frame atlas. Each block shows its own 1/8 slice of the frame, so
 * neighbouring blocks tile into one continuous pattern.
 */
@SuppressWarnings("deprecation")
public final class CausticParticle extends FxParticle {
    private static final int PERIOD = 8;
    private static final int FRAMES = PERIOD * PERIOD;
    private final long key;
    private final Set<Long> active;
    private final int blockX;
    private final int floor;
    private final int blockZ;
    private final int validationOffset;
    private float strength;
    private int frame;

    public CausticParticle(ClientLevel level, int x, int floor, int z, long key, Set<Long> active, float strength) {
        super(level, x + 0.5, floor + 0.006, z + 0.5, FxSprite.CAUSTIC, FxCategory.CAUSTIC);
        this.key = key;
        this.active = active;
        this.blockX = x;
        this.floor = floor;
        this.blockZ = z;
        // Spreads the once-a-second re-checks over 20 tick slots, so neighbouring patches don't
        // all query the world on the same tick.
        validationOffset = Math.floorMod(Long.hashCode(key), 20);
        this.strength = strength;
        // Lifetime is effectively unlimited, so only tick() or an outside remove() ends the patch.
        life(Integer.MAX_VALUE).flat().size(0.50f, 0.50f).bright();
        active.add(key);
    }

    @Override public void remove() {
        // When the level has changed, Caustics.tick has already cleared the set for the new level,
        // so the key is left alone.
        if (Minecraft.getInstance().level == level) active.remove(key);
        super.remove();
    }

    @Override public void tick() {
        ModConfig c = ModConfig.get();
        if (Minecraft.getInstance().level != level || !c.masterEnabled || !c.caustics
                || FxManager.shaderPackActive() || !FxManager.inRange(x, y, z)
                || Caustics.light() < 0.05f || Caustics.visibility(x, z) <= 0f) { remove(); return; }
        // Age stops at 20, which is enough for the 12-tick fade-in in extract.
        age = Math.min(age + 1, 20);
        // Re-check the column once a second, staggered per block.
        if ((level.getGameTime() % 20L) == validationOffset) {
            strength = Caustics.strength(level, blockX, floor, blockZ);
            if (strength < 0.05f) remove();
        }
    }

    @Override public void extract(QuadParticleRenderState out, Camera cam, float pt) {
        if (removed || Caustics.light() < 0.05f) return;
        sprite = FxSprite.CAUSTIC.get();
        // Advances one frame every 4 ticks, so 256 ticks cover all 64 frames exactly once before
        // wrapping.
        float framePos = ((level.getGameTime() % 256L) + WeatherClock.partial(pt)) * 0.25f;
        int frame0 = (int)framePos;
        float blend = framePos - frame0;
        float fade = Mth.clamp((age + pt) / 12f, 0f, 1f);
        float base = strength * Caustics.light() * fade * Caustics.visibility(x, z) * 0.34f;
        // Crossfade between two consecutive atlas frames.
        frame = frame0 % FRAMES;
        // The two passes' alphas add up to base, so brightness stays even across the blend.
        alpha(base * (1f - blend), base * (1f - blend));
        super.extract(out, cam, pt);
        if (blend > 0f) {
            frame = (frame0 + 1) % FRAMES;
            alpha(base * blend, base * blend);
            super.extract(out, cam, pt);
        }
    }

    @Override protected float getU0() {
        // For example, with blockX = -3 the slice index is 5; at frame 10 (column 2) U runs from
        // (2 + 5/8)/8 ≈ 0.328 to (2 + 6/8)/8 ≈ 0.344.
        return sprite.getU((frame % PERIOD + Math.floorMod(blockX, PERIOD) / (float)PERIOD) / PERIOD);
    }
    @Override protected float getU1() {
        return sprite.getU((frame % PERIOD + (Math.floorMod(blockX, PERIOD) + 1) / (float)PERIOD) / PERIOD);
    }
    @Override protected float getV0() {
        return sprite.getV((frame / PERIOD + Math.floorMod(blockZ, PERIOD) / (float)PERIOD) / PERIOD);
    }
    @Override protected float getV1() {
        return sprite.getV((frame / PERIOD + (Math.floorMod(blockZ, PERIOD) + 1) / (float)PERIOD) / PERIOD);
    }
}
