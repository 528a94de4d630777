package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Stand-in for Minecraft's BlockStateModelPart: the quads of one part, by face (null = not culled by a face). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);
}
