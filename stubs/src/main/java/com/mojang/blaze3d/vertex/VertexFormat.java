package com.mojang.blaze3d.vertex;

import java.util.List;

/** Stand-in for Minecraft's VertexFormat: its name, element names and bytes per vertex. */
public record VertexFormat(String name, List<String> elements, int vertexSize) {
}
