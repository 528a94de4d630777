package com.mojang.renderpearl.api.pipeline;

/** Stand-in for a blend function: source and destination factors for colour and alpha. */
public record BlendFunction(Factor sourceColor, Factor destColor, Factor sourceAlpha, Factor destAlpha) {
    /** Additive blending weighted by source alpha. */
    public static final BlendFunction LIGHTNING = new BlendFunction(Factor.SRC_ALPHA, Factor.ONE, Factor.ONE, Factor.ZERO);
    /** Alpha blending over what is drawn. */
    public static final BlendFunction TRANSLUCENT = new BlendFunction(Factor.SRC_ALPHA, Factor.ONE_MINUS_SRC_ALPHA,
            Factor.ONE, Factor.ONE_MINUS_SRC_ALPHA);

    /** Blend factors. */
    public enum Factor {
        ZERO,
        ONE,
        SRC_ALPHA,
        ONE_MINUS_SRC_ALPHA
    }
}
