package com.obderix.fx;

import com.obderix.fx.water.BubblePops;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/** One particle with size/alpha/tint curves over its lifespan and a configurable facing mode.
 *  Counted against its category's share of the budget. */
public class FxParticle extends SingleQuadParticle {
    private static final float QUARTER_TURN = (float) (Math.PI / 2.0);
    /**
     * A -90° turn about X lays the quad flat instead of facing the camera.
     */
    private static final FacingCameraMode FLAT_FACING =
            (target, camera, tickDelta) -> target.rotationX(-QUARTER_TURN);
    // Particles are only built on the client thread, so one scratch serves all.
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();

    private final FxCategory category;
    // Bubble sprites used outside the BUBBLE category are removed when BubblePops reports a crossing.
    private final boolean waterBubble;
    private boolean counted;
    private long generation;
    private float size0 = 0.1f;
    private float size1 = 0.1f;
    private float alpha0 = 1.0f;
    private float alpha1 = 0.0f;
    private float fadeIn = 0.0f;
    private float r0 = 1.0f, g0 = 1.0f, b0 = 1.0f, r1 = 1.0f, g1 = 1.0f, b1 = 1.0f;
    private float rMid, gMid, bMid, tintMidAt;
    private boolean hasMid;
    private FacingCameraMode facing = FacingCameraMode.LOOKAT_XYZ;
    private boolean fullbright;
    private float fullbrightFraction = 1.0f;
    private int shrinkTicks;

    public FxParticle(ClientLevel level, double x, double y, double z, FxSprite sprite, FxCategory category) {
        super(level, x, y, z, sprite.get());
        this.category = category;
        this.waterBubble = sprite == FxSprite.BUBBLE && category != FxCategory.BUBBLE;
        // Defaults are no collision, no velocity loss (friction 1) and a 20-tick life.
        this.hasPhysics = false;
        this.friction = 1.0f;
        this.lifetime = 20;
        this.setSize(0.02f, 0.02f);
    }

    public FxParticle life(int ticks) {
        // At least 1 tick, so normalizedAge never divides by zero.
        this.lifetime = Math.max(1, ticks);
        return this;
    }

    public FxParticle motion(double dx, double dy, double dz) {
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        return this;
    }

    public FxParticle gravityFactor(float g) {
        this.gravity = g;
        return this;
    }

    public FxParticle drag(float f) {
        this.friction = f;
        return this;
    }

    public FxParticle collide() {
        this.hasPhysics = true;
        return this;
    }

    public FxParticle flat() {
        this.facing = FLAT_FACING;
        return this;
    }

    /** Like flat, but lying along a horizontal direction with the given yaw. */
    public FxParticle flat(float yaw) {
        // Yaw is applied before the tilt, so the flat quad is turned about the vertical axis.
        this.facing = (target, camera, tickDelta) -> target.rotationY(yaw).rotateX(-QUARTER_TURN);
        return this;
    }

    /** Linearly shrinks to nothing over the last ticks of life. */
    public FxParticle shrinkOut(int ticks) {
        // Zero or a negative value disables shrinking.
        this.shrinkTicks = ticks;
        return this;
    }

    /** Renders at full light. */
    public FxParticle bright() {
        this.fullbright = true;
        return this;
    }

    public FxParticle spin(float roll) {
        this.roll = roll;
        this.oRoll = roll;
        return this;
    }

    /** Size grows (or shrinks) over the lifespan, world units. */
    public FxParticle size(float start, float end) {
        this.size0 = start;
        this.size1 = end;
        return this;
    }

    /** Opacity curve over the lifespan. */
    public FxParticle alpha(float start, float end) {
        this.alpha0 = start;
        this.alpha1 = end;
        return this;
    }

    /** Fades in over the given fraction of the lifespan. */
    public FxParticle fadeIn(float fraction) {
        this.fadeIn = fraction;
        return this;
    }

    /** Color curve over the lifespan. */
    public FxParticle tint(float r0, float g0, float b0, float r1, float g1, float b1) {
        this.r0 = r0;
        this.g0 = g0;
        this.b0 = b0;
        this.r1 = r1;
        this.g1 = g1;
        this.b1 = b1;
        return this;
    }

    public FxParticle tint(float r, float g, float b) {
        return tint(r, g, b, r, g, b);
    }

    /** A middle color for start to mid to end fades. */
    public FxParticle tintMid(float r, float g, float b, float at) {
        this.hasMid = true;
        this.rMid = r;
        this.gMid = g;
        this.bMid = b;
        // The clamp keeps both fade segments non-empty, so neither division in extract hits zero.
        // For example, at = 1 becomes 0.99.
        this.tintMidAt = Mth.clamp(at, 0.01f, 0.99f);
        return this;
    }

    /** Fullbright only for the first fraction of the lifespan. */
    public FxParticle brightUntil(float fraction) {
        this.fullbright = true;
        this.fullbrightFraction = fraction;
        return this;
    }

    public FxCategory category() {
        return category;
    }

    /** Radius used for culling, with margin over the largest quad size. */
    public double cullRadius() {
        // For example, size(0.2, 0.4) gives a radius of 0.6.
        return Math.max(size0, size1) * 1.5;
    }

    boolean belongsTo(ClientLevel level) {
        return this.level == level;
    }

    /**
     * The generation is passed back to FxManager on removal, paired with the category.
     */
    void markCounted(long particleGeneration) {
        this.counted = true;
        this.generation = particleGeneration;
    }

    @Override
    public void tick() {
        super.tick();
        // Checking from the previous y to the current y catches a surface crossed during this
        // tick.
        if (waterBubble && BubblePops.crossed(level, x, yo, y, z)) {
            remove();
        }
    }

    @Override
    public void remove() {
        // The flag is cleared first, so a repeated remove reports to FxManager only once.
        if (counted) {
            counted = false;
            FxManager.onRemoved(category, generation);
        }
        super.remove();
    }

    /** The fluid at this particle's own cell. Reused scratch keeps per-tick checks allocation-free. */
    protected final FluidState fluidHere() {
        return level.getFluidState(SCRATCH.set(x, y, z));
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public FacingCameraMode getFacingCameraMode() {
        return facing;
    }

    private float normalizedAge(float tickDelta) {
        // Clamped so a final partial tick never extrapolates the curves past their end values.
        return Mth.clamp((age + tickDelta) / lifetime, 0.0f, 1.0f);
    }

    /** Extra translucency multiplier for subclasses, 1 by default. */
    protected float alphaScale(float tickDelta) {
        return 1.0f;
    }

    @Override
    public void extract(QuadParticleRenderState renderer, Camera camera, float tickDelta) {
        float t = normalizedAge(tickDelta);
        float a = Mth.lerp(t, alpha0, alpha1) * alphaScale(tickDelta);
        // For example, with fadeIn 0.2 and t 0.1, alpha is halved.
        if (fadeIn > 0 && t < fadeIn) a *= t / fadeIn;
        this.alpha = Mth.clamp(a, 0.0f, 1.0f);
        if (hasMid) {
            if (t < tintMidAt) {
                float seg = t / tintMidAt;
                this.rCol = Mth.lerp(seg, r0, rMid);
                this.gCol = Mth.lerp(seg, g0, gMid);
                this.bCol = Mth.lerp(seg, b0, bMid);
            } else {
                // The second segment is rescaled to 0..1. With tintMidAt 0.5 and t 0.75, seg is
                // 0.5.
                float seg = (t - tintMidAt) / (1.0f - tintMidAt);
                this.rCol = Mth.lerp(seg, rMid, r1);
                this.gCol = Mth.lerp(seg, gMid, g1);
                this.bCol = Mth.lerp(seg, bMid, b1);
            }
        } else {
            this.rCol = Mth.lerp(t, r0, r1);
            this.gCol = Mth.lerp(t, g0, g1);
            this.bCol = Mth.lerp(t, b0, b1);
        }
        super.extract(renderer, camera, tickDelta);
    }

    @Override
    public float getQuadSize(float tickDelta) {
        float s = Mth.lerp(normalizedAge(tickDelta), size0, size1);
        if (shrinkTicks > 0) {
            // For example, lifetime 40, shrinkTicks 10, age 35 and tickDelta 0 give half size. The
            // factor is 0 at the end of life.
            s *= Mth.clamp((lifetime - age - tickDelta) / shrinkTicks, 0.0f, 1.0f);
        }
        return s;
    }

    @Override
    protected int getLightCoords(float tickDelta) {
        // Full brightness only while the particle is within its bright fraction of the lifespan.
        boolean bright = fullbright && age < lifetime * fullbrightFraction;
        return bright ? 15728880 : super.getLightCoords(tickDelta);
    }
}
