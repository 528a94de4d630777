package com.obderix.fx;

/** Effect channels; the particle budget counts particles per channel. */
public enum FxCategory {
    RAIN,
    SNOW,
    SANDSTORM,
    PUDDLE,
    SPLASH,
    WAKE,
    WATERFALL,
    BUBBLE,
    FIREFLY,
    NETHER_STORM,
    EXPLOSION,
    LEAF,
    TUMBLEWEED,
    FISH,
    CAUSTIC,
    SHORE,
    LAVA,
    PLANKTON
}
