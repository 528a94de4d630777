package com.mojang.renderpearl.api.pipeline;

/** Stand-in for a blend function: source and destination factors for colour and alpha. */
public record BlendFunction(Factor sourceColor, Factor destColor, Factor sourceAlpha, Factor destAlpha) {
    /** Additive blending weighted by source alpha. */
    public static final BlendFunction LIGHTNING = new BlendFunction(Factor.SRC_ALPHA, Factor.ONE, Factor.ONE, Factor.ZERO);

    /** Blend factors. */
    public enum Factor {
        ZERO,
        ONE,
        SRC_ALPHA
    }
}
