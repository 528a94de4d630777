package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Stand-in for Minecraft's GameRenderState: the render state of a frame. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
