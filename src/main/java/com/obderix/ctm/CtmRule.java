package com.obderix.ctm;

import net.minecraft.resources.Identifier;

/** A compact connected-texture rule and its five-tile layout. */
public record CtmRule(Identifier sprite, Identifier[] tiles, boolean sameState, boolean builtin) {
    public static final int TILE_COUNT = 5;
}
