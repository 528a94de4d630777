/*
 * Picks water or atmospheric fog by the fluid at the camera, then extracts and draws the level and
 * ends the frame. The game has further fog environments, such as lava, powder snow and blindness,
 * which here all fall to the atmospheric branch.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's GameRenderer: the main camera, the main render target, the frame's render state,
 *  and the host's frame: fog, extraction, the level, post effects, frame end. */
public class GameRenderer {
    private final Camera mainCamera;
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final LevelExtractor levelExtractor = new LevelExtractor();
    private final LevelRenderer levelRenderer = new LevelRenderer(gameRenderState.levelRenderState);
    private final AtmosphericFogEnvironment atmosphericFog = new AtmosphericFogEnvironment();
    private final WaterFogEnvironment waterFog = new WaterFogEnvironment();
    private FogData fog = new FogData();
    private Vector3fc fogColor = new Vector3f();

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

    /** The fog of the last frame. */
    public FogData fog() {
        return fog;
    }

    public Vector3fc fogColor() {
        return fogColor;
    }

    /** Draws the level for one frame. */
    public void renderLevel(DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        int distance = mc.options.getEffectiveRenderDistance();
        fog = new FogData();
        if (mainCamera.getFluidInCamera() == FogType.WATER) {
            fogColor = waterFog.getBaseColor(mc.level, mainCamera, distance, partialTick);
            waterFog.setupFog(fog, mainCamera, mc.level, distance * 16.0F, delta);
        } else {
            fogColor = atmosphericFog.getBaseColor(mc.level, mainCamera, distance, partialTick);
            atmosphericFog.setupFog(fog, mainCamera, mc.level, distance * 16.0F, delta);
        }
        levelExtractor.extract(mc.level, mainCamera, partialTick,
                (float) mainRenderTarget.width / mainRenderTarget.height, gameRenderState.levelRenderState);
        levelRenderer.render(mainRenderTarget);
        renderPostEffects();
        levelRenderer.endFrame();
    }

    /** Runs the post effects after the level draws; the host has none of its own. */
    public void renderPostEffects() {
    }
}
