package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Stand-in for Minecraft's LevelRenderer: opens the solid pass on the target and sets each chunk layer's pipeline,
 *  then extracts the particles the frustum sees; no drawing. */
public class LevelRenderer {
    private final LevelRenderState levelRenderState;

    public LevelRenderer(LevelRenderState levelRenderState) {
        this.levelRenderState = levelRenderState;
    }

    public void render(RenderTarget target) {
        ChunkSectionsToRender chunks = new ChunkSectionsToRender(
                List.of(RenderPipelines.SOLID_TERRAIN, RenderPipelines.CUTOUT_TERRAIN));
        FeatureRenderDispatcher.PreparedFrame frame = new FeatureRenderDispatcher.PreparedFrame();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Solid", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            executeSolid(chunks, frame, pass);
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        levelRenderState.particlesRenderState.clear();
        // Culls with a fixed 90-degree frustum from the camera, not Minecraft's projection and FOV
        // setting.
        mc.particleEngine.quadParticles().extractRenderState(levelRenderState.particlesRenderState,
                new Frustum(camera.position(), camera.forwardVector(), 90.0F), camera,
                mc.deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    public void executeSolid(ChunkSectionsToRender chunks, FeatureRenderDispatcher.PreparedFrame frame, RenderPass pass) {
        for (RenderPipeline layer : chunks.layers()) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(layer));
            RenderSystem.bindDefaultUniforms(pass);
        }
    }

    public void endFrame() {
    }
}
