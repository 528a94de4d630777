package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/** Stand-in for Minecraft's GameRenderer: the main camera, the main render target and the frame's render state. */
public class GameRenderer {
    private final Camera mainCamera;
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Camera mainCamera, RenderTarget mainRenderTarget) {
        this.mainCamera = mainCamera;
        this.mainRenderTarget = mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }
}
