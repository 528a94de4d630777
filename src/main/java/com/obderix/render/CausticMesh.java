/*
 * Turns the cached water grid of CausticField into a triangle buffer and draws it with a shader
 * that samples the caustic texture. `prepare` rebuilds the vertices only when the field's revision
 * changes, and it writes eight environment floats every frame. `draw` then binds both buffers with
 * a camera-relative transform, and `endFrame` advances the uniform ring. The three must be called
 * in that order each frame, since `draw` does nothing unless `prepare` set `prepared`. Vertices
 * are stored in grid-local x/z with absolute y, so moving the camera alone needs no rebuild.
 */
package com.obderix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.obderix.config.ModConfig;
import com.obderix.fx.water.Caustics;
import com.obderix.weather.WeatherClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Builds caustic geometry from the cached water columns of {@link CausticField}: sunlit quarter
 * quads on each floor plus side faces towards lower neighbouring floors, drawn additively.
 */
public final class CausticMesh {
    private static final int SIZE = 64;
    /**
     * Allows 48 vertices of 20 bytes (five floats) per column. A column emits at most four floor
     * quads and one side quad of six vertices each, since the two side tests need opposite signs
     * of sunX.
     */
    private static final int CAPACITY = SIZE * SIZE * 48 * 20;
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static final BindGroupLayout EFFECTS = BindGroupLayout.builder()
            .withUniform("CausticPattern", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("CausticEnvironment", UniformType.UNIFORM_BUFFER)
            .build();
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.FOG)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(EFFECTS)
                    .withLocation(Identifier.fromNamespaceAndPath("obderix", "pipeline/caustics"))
                    .withVertexShader(Identifier.fromNamespaceAndPath("obderix", "core/caustics"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("obderix", "core/caustics"))
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build());
    private static MappableRingBuffer geometry;
    private static MappableRingBuffer uniforms;
    /**
     * Starts at a value the field's counter never holds after initialization, so the first prepare
     * always builds.
     */
    private static long revision = Long.MIN_VALUE;
    private static int vertices;
    /**
     * True only between a successful `prepare` and the next `endFrame`; `draw` uses it as its
     * guard.
     */
    private static boolean prepared;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;

    private CausticMesh() {
    }

    public static void init() {
    }

    public static int vertices() {
        return vertices;
    }

    public static void close() {
        if (geometry != null) {
            geometry.close();
            geometry = null;
        }
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        revision = Long.MIN_VALUE;
        vertices = 0;
        prepared = false;
    }

    /**
     * Clears `prepared` first, so any early return leaves `draw` inactive for this frame.
     */
    public static void prepare(ClientLevel level, Camera camera, float partial) {
        prepared = false;
        if (!ModConfig.get().caustics || !CausticField.active() || !camera.isInitialized()
                || Caustics.light() < 0.01f || !CausticField.upload()) return;
        if (geometry == null) {
            geometry = new MappableRingBuffer(() -> "Wakes caustic terrain", 34, CAPACITY);
        }
        if (uniforms == null) {
            uniforms = new MappableRingBuffer(() -> "Wakes caustic environment", 130, 32);
        }
        // Rebuilds only on a new field revision. Otherwise the previously filled geometry buffer
        // is drawn again.
        if (revision != CausticField.revision()) {
            geometry.rotate();
            try (var view = geometry.currentBuffer().map(false, true)) {
                ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
                for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
                    int floor = CausticField.floor(x, z);
                    int surface = CausticField.surface(x, z);
                    // Empty cells are skipped. The block under the floor is then re-checked
                    // because the cached column may predate a world change.
                    if (floor == Integer.MIN_VALUE) continue;
                    POS.set(CausticField.x() + x, floor - 1, CausticField.z() + z);
                    BlockState state = level.getBlockState(POS);
                    if (!Block.isFaceFull(state.getCollisionShape(level, POS), Direction.UP)) continue;
                    // Lifts the floor quads slightly above the block top so they do not coincide
                    // with its face in depth.
                    float y = floor + 0.006f;
                    float depth = surface - floor;
                    int sunlight = CausticField.sunlight(x, z);
                    if (sunlight != 0) {
                        for (int sz = 0; sz < 2; sz++) for (int sx = 0; sx < 2; sx++) {
                            if ((sunlight & (1 << (sx + sz * 2))) == 0) continue;
                            float x0 = x + sx * 0.5f;
                            float z0 = z + sz * 0.5f;
                            quad(data, x0, y, z0, x0 + 0.5f, y, z0, x0 + 0.5f, y, z0 + 0.5f,
                                    x0, y, z0 + 0.5f, depth, 1f);
                        }
                        // Side faces towards a lower neighbouring floor, on the side facing the sun.
                        if (Caustics.sunX() < -0.05f && lower(x - 1, z, floor)) {
                            quad(data, x - 0.006f, floor - 1, z, x - 0.006f, floor, z,
                                    x - 0.006f, floor, z + 1, x - 0.006f, floor - 1, z + 1,
                                    depth + 1f, Math.abs(Caustics.sunX()) * 0.45f);
                        }
                        if (Caustics.sunX() > 0.05f && lower(x + 1, z, floor)) {
                            quad(data, x + 1.006f, floor - 1, z, x + 1.006f, floor, z,
                                    x + 1.006f, floor, z + 1, x + 1.006f, floor - 1, z + 1,
                                    depth + 1f, Math.abs(Caustics.sunX()) * 0.45f);
                        }
                    }
                }
                // Every vertex is 20 bytes, so the write position gives the vertex count.
                vertices = data.position() / 20;
            }
            revision = CausticField.revision();
        }
        Vec3 position = camera.position();
        cameraX = position.x;
        cameraY = position.y;
        cameraZ = position.z;
        try (var view = uniforms.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            // Eight floats fill the 32-byte uniform block. The first two are the origin modulo 8,
            // and floorMod keeps negatives in range (-3 becomes 5). The third is animation time,
            // which wraps every 256 ticks and is scaled to 0–64.
            data.putFloat(Math.floorMod(CausticField.x(), 8))
                    .putFloat(Math.floorMod(CausticField.z(), 8))
                    .putFloat((level.getGameTime() % 256L + WeatherClock.partial(partial)) * 0.25f)
                    .putFloat(camera.getFluidInCamera() == FogType.WATER ? 1f : 0.88f);
            data.putFloat(Caustics.slope())
                    .putFloat(Caustics.light())
                    .putFloat((float) (cameraX - CausticField.x()))
                    .putFloat((float) (cameraZ - CausticField.z()));
        }
        prepared = vertices > 0;
    }

    /**
     * True when the neighbouring column has a lower floor and its water reaches at least this
     * floor's height, so the step between them is submerged.
     */
    private static boolean lower(int x, int z, int floor) {
        int neighbour = CausticField.floor(x, z);
        return neighbour != Integer.MIN_VALUE && neighbour < floor
                && CausticField.surface(x, z) >= floor;
    }

    private static void vertex(ByteBuffer data, float x, float y, float z, float depth, float facing) {
        data.putFloat(x).putFloat(y).putFloat(z).putFloat(depth).putFloat(facing);
    }

    /**
     * Emits two triangles (0,1,2) and (0,2,3). Each vertex's depth is shifted by y0 - y, so it
     * measures the water above that vertex. For a side quad starting at floor-1 with depth+1, the
     * vertices at floor get exactly depth. Floor quads are level, so their depth stays constant.
     */
    private static void quad(ByteBuffer data, float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3, float depth, float facing) {
        vertex(data, x0, y0, z0, depth, facing);
        vertex(data, x1, y1, z1, depth + y0 - y1, facing);
        vertex(data, x2, y2, z2, depth + y0 - y2, facing);
        vertex(data, x0, y0, z0, depth, facing);
        vertex(data, x2, y2, z2, depth + y0 - y2, facing);
        vertex(data, x3, y3, z3, depth + y0 - y3, facing);
    }

    public static void draw(RenderPass pass, CameraRenderState camera) {
        if (!prepared || !CausticField.active()) return;
        // Translating by the origin minus the camera, and by -cameraY, turns grid-local x/z and
        // absolute y into camera-relative space. This is why the camera position was saved during
        // prepare.
        Matrix4f matrix = new Matrix4f(camera.viewRotationMatrix)
                .translate((float) (CausticField.x() - cameraX), (float) -cameraY,
                        (float) (CausticField.z() - cameraZ));
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(matrix, new Vector4f(1f));
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transforms);
        pass.setUniform("CausticPattern", CausticField.pattern().getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setUniform("CausticEnvironment", uniforms.currentBuffer().slice());
        pass.setVertexBuffer(0, geometry.currentBuffer().slice());
        pass.draw(vertices, 1, 0, 0);
    }

    public static void endFrame() {
        // Advances the uniform ring only when this frame wrote it, so the next prepare writes a
        // different buffer.
        if (prepared && uniforms != null) uniforms.rotate();
        prepared = false;
    }

}
