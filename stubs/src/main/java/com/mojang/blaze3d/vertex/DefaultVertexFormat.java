package com.mojang.blaze3d.vertex;

import java.util.List;

/** Stand-in for Minecraft's DefaultVertexFormat: the formats the mod names. */
public final class DefaultVertexFormat {
    /** Position (3 floats) and texture coordinate (2 floats). */
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", List.of("Position", "UV0"), 20);

    private DefaultVertexFormat() {
    }
}
