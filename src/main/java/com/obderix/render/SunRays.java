/*
 * Builds and draws slanted light shafts under water, starting from the caustic field's sunlit
 * surface columns. prepare runs once per frame and returns early unless the option is on, the
 * field is active, caustic light is at least 0.01 and the camera is in water. It rebuilds the
 * cached beam list only when the level, the three-tick bucket or the field origin changes, then
 * writes ribbon vertices and a four-float environment block into ring buffers. drawLate uploads
 * the projection and issues one draw, endFrame rotates the buffers after a prepared frame, and
 * close drops every cached buffer and beam.
 */
package com.obderix.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.obderix.config.ModConfig;
import com.obderix.fx.water.Caustics;
import com.obderix.weather.WeatherClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Underwater light shafts.
 * <p>
 * Beams start at sunlit water surface columns of the caustic field near the camera, slant along the
 * sun direction and stop at the first solid block or non-water space. They are drawn as
 * camera-facing ribbons into the main render target.
 */
public final class SunRays {
    /**
     * The single uniform buffer here is bound by name in draw, so the two strings must stay equal.
     */
    private static final BindGroupLayout ENVIRONMENT =
            BindGroupLayout.builder().withUniform("SunRayEnvironment", UniformType.UNIFORM_BUFFER).build();

    /**
     * Depth is tested but not written, so terrain hides the shafts while overlapping shafts never
     * block each other; POSITION_TEX is three position floats plus two texture floats, the 20-byte
     * stride that vertex writes; culling is off so a ribbon shows from either side.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG)
                    .withBindGroupLayout(ENVIRONMENT)
                    .withLocation(Identifier.fromNamespaceAndPath("obderix", "pipeline/sun_rays"))
                    .withVertexShader(Identifier.fromNamespaceAndPath("obderix", "core/sun_rays"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("obderix", "core/sun_rays"))
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build());

    /**
     * Reused across frames until the rebuild condition in prepare fires, so most frames only
     * regenerate vertices.
     */
    private static final List<Beam> BEAMS = new ArrayList<>();
    private static MappableRingBuffer geometry;
    private static MappableRingBuffer uniforms;
    private static MappableRingBuffer projection;
    private static ClientLevel lastLevel;
    /**
     * Holds game time divided by three; after close, lastLevel is null, so the next prepare
     * rebuilds.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static int originX;
    private static int originZ;
    private static int vertices;
    /**
     * Set by prepare and read by vertex, so vertex positions are only valid relative to the
     * frame's own camera.
     */
    private static Vec3 cameraPosition;
    /**
     * True only when this frame wrote at least one vertex; it gates drawLate, draw and the buffer
     * rotation in endFrame.
     */
    private static boolean prepared;

    private SunRays() {
    }

    public static void init() {
    }

    /**
     * Vertex count produced for the current frame.
     */
    public static int vertices() {
        return vertices;
    }

    public static void prepare(ClientLevel level, Camera camera, float partial) {
        // Cleared first so every early return below leaves nothing to draw.
        prepared = false;
        vertices = 0;
        if (!ModConfig.get().underwaterSunRays || !CausticField.active() || Caustics.light() < 0.01F
                || camera.getFluidInCamera() != FogType.WATER) return;
        cameraPosition = camera.position();

        // Beams are rebuilt every third tick, or when the level or the field origin changes.
        if (lastLevel != level || level.getGameTime() / 3 != lastTick
                || originX != CausticField.x() || originZ != CausticField.z()) {
            lastLevel = level;
            lastTick = level.getGameTime() / 3;
            originX = CausticField.x();
            originZ = CausticField.z();
            BEAMS.clear();
            // x and z step 1, 4, …, 61, so at most 21 × 21 = 441 columns and therefore 441 beams.
            for (int z = 1; z < 63; z += 3) {
                for (int x = 1; x < 63; x += 3) {
                    int surface = CausticField.surface(x, z);
                    int floor = CausticField.floor(x, z);
                    // Skips columns with no surface (the MIN_VALUE marker) or with fewer than two
                    // blocks of water above the floor.
                    if (surface == Integer.MIN_VALUE || surface - floor < 2) continue;
                    // Mixes world column coordinates with wrapping int arithmetic; its three low
                    // bytes drive the x offset, z offset and width, so a column keeps the same
                    // shaft while the origin moves.
                    int hash = (originX + x) * 73428767 ^ (originZ + z) * 912931;
                    // Spread each shaft inside its column with a stable per-column offset.
                    double dx = 0.2 + ((hash & 255) / 255D) * 0.6;
                    // Each byte maps to 0.2..0.8, e.g. byte 0 gives 0.2 and byte 255 gives 0.8,
                    // keeping the shaft away from column edges.
                    double dz = 0.2 + (((hash >>> 8) & 255) / 255D) * 0.6;
                    Vec3 start = new Vec3(originX + x + dx, surface - 0.04, originZ + z + dz);
                    // Drops shafts more than 28 blocks from the camera; the sunlit test probes
                    // 0.08 up, just above the surface level.
                    if (start.distanceToSqr(cameraPosition) > 28D * 28D
                            || !Caustics.surfaceSunlit(level, start.add(0, 0.08, 0))) continue;

                    // Length is capped at 16 blocks; e.g. surface 70 and floor 60 give 9.95.
                    double depth = Math.min(16D, (surface - floor) - 0.05D);
                    // The shaft slants only along −x, by slope × depth, and never along z.
                    Vec3 end = start.add(-Caustics.slope() * depth, -depth, 0);
                    // Clips against block colliders while ignoring fluids, so the shaft ends on
                    // the first solid surface.
                    BlockHitResult hit = level.clip(new ClipContext(
                            start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            CollisionContext.empty()));
                    if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
                    // Stop the shaft at the first air pocket below the waterline: rays should sink
                    // in the water, never cut visually across a cave void.
                    Vec3 direction = end.subtract(start);
                    // Two samples per block, at least one; e.g. length 5.2 gives 11 samples, and a
                    // miss on the first sample pulls end back to start.
                    int samples = Math.max(1, (int)Math.ceil(direction.length() * 2D));
                    for (int i = 1; i <= samples; i++) {
                        Vec3 sample = start.add(direction.scale(i / (double)samples));
                        if (!level.getFluidState(BlockPos.containing(sample)).is(FluidTags.WATER)) {
                            end = start.add(direction.scale((i - 1) / (double)samples));
                            break;
                        }
                    }
                    // Shafts shorter than one block are dropped.
                    if (end.distanceToSqr(start) < 1D) continue;
                    // Width runs from 0.35 to 0.70 from the third hash byte.
                    BEAMS.add(new Beam(start, end, 0.35F + ((hash >>> 16) & 255) / 255F * 0.35F));
                }
            }
        }
        // With no beams, prepared stays false and nothing is uploaded or drawn.
        if (BEAMS.isEmpty()) return;

        if (geometry == null) {
            // 20 × 3072 bytes hold 3072 vertices; 441 beams × 6 vertices = 2646 always fits.
            geometry = new MappableRingBuffer(() -> "Wakes underwater rays", 34, 20 * 3072);
        }
        if (uniforms == null) {
            // 16 bytes hold exactly the four floats written below.
            uniforms = new MappableRingBuffer(() -> "Wakes sun ray environment", 130, 16);
        }
        try (var view = geometry.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            for (Beam beam : BEAMS) {
                Vec3 direction = beam.end.subtract(beam.start);
                Vec3 midpoint = beam.start.add(direction.scale(0.5));
                // Perpendicular to both the shaft and the line to the camera, so each ribbon faces
                // the viewer.
                Vec3 across = direction.cross(cameraPosition.subtract(midpoint)).normalize();
                float width = beam.width;
                // The ribbon tapers: 0.2 × width at the start and full width at the end, drawn as
                // triangles a‑b‑c and a‑c‑d.
                Vec3 a = beam.start.add(across.scale(-width * 0.2));
                Vec3 b = beam.start.add(across.scale(width * 0.2));
                Vec3 c = beam.end.add(across.scale(width));
                Vec3 d = beam.end.add(across.scale(-width));
                vertex(data, a, -1, 0);
                vertex(data, b, 1, 0);
                vertex(data, c, 1, 1);
                vertex(data, a, -1, 0);
                vertex(data, c, 1, 1);
                vertex(data, d, -1, 1);
            }
            // Bytes written divided by the 20-byte stride.
            vertices = data.position() / 20;
        }

        Vector3f forward = new Vector3f(0, 0, -1).rotate(camera.rotation());
        // Only the x and y parts of the sun direction enter this dot product, clamped at zero when
        // facing away.
        float towardSun = Math.max(0F, forward.x * Caustics.sunX() + forward.y * Caustics.sunY());
        try (var view = uniforms.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            // Intensity is light × (0.4 + 0.6t²), e.g. t = 0.5 gives 0.55 × light; time wraps
            // every 10000 ticks, then sun height and one padding float.
            data.putFloat(Caustics.light() * (0.4F + 0.6F * towardSun * towardSun))
                    .putFloat((level.getGameTime() % 10000) + WeatherClock.partial(partial))
                    .putFloat(Caustics.sunY()).putFloat(0);
        }
        prepared = vertices > 0;
    }

    /** Writes one vertex as a camera-relative position followed by the ribbon coordinates. */
    private static void vertex(ByteBuffer data, Vec3 position, float across, float along) {
        // Subtracting in double before the float cast keeps precision far from the world origin.
        data.putFloat((float)(position.x - cameraPosition.x))
                .putFloat((float)(position.y - cameraPosition.y))
                .putFloat((float)(position.z - cameraPosition.z))
                .putFloat(across).putFloat(along);
    }

    /** Draws the prepared shafts into the main render target. */
    public static void drawLate(CameraRenderState camera) {
        if (!prepared) return;
        // 64 bytes hold one 4×4 float matrix.
        if (projection == null) projection = new MappableRingBuffer(() -> "Wakes ray projection", 130, 64);
        try (var view = projection.currentBuffer().map(false, true)) {
            camera.projectionMatrix.get(0, view.data().order(ByteOrder.nativeOrder()));
        }
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Renders into the main color target and tests against its depth texture.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Wakes underwater sun rays", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            draw(pass, camera);
        }
    }

    /**
     * Only the view rotation is applied, because vertex positions are already relative to the
     * camera.
     */
    private static void draw(RenderPass pass, CameraRenderState camera) {
        if (!prepared) return;
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(camera.viewRotationMatrix), new Vector4f(1)));
        pass.setUniform("Projection", projection.currentBuffer().slice());
        pass.setUniform("SunRayEnvironment", uniforms.currentBuffer().slice());
        pass.setVertexBuffer(0, geometry.currentBuffer().slice());
        pass.draw(vertices, 1, 0, 0);
    }

    /**
     * Rotates only after a prepared frame, so the slices read by this frame's draw are not
     * overwritten next frame; projection exists only once drawLate has run.
     */
    public static void endFrame() {
        if (prepared) {
            geometry.rotate();
            uniforms.rotate();
            if (projection != null) projection.rotate();
        }
        prepared = false;
    }

    /**
     * After this, the next prepare recreates the buffers and rebuilds beams from scratch.
     */
    public static void close() {
        if (geometry != null) {
            geometry.close();
            geometry = null;
        }
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        if (projection != null) {
            projection.close();
            projection = null;
        }
        BEAMS.clear();
        lastLevel = null;
        lastTick = Long.MIN_VALUE;
        vertices = 0;
        prepared = false;
    }

    /**
     * width is the half-width at the end point; the start uses a fifth of it.
     */
    private record Beam(Vec3 start, Vec3 end, float width) {
    }
}
