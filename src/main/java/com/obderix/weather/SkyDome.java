/*
 * Draws clouds from one static vertex grid, four flat layers of 16 by 16 cells, rewritten only
 * when the camera crosses a cell, the cloud base moves or the world offset changes. Every drawn
 * frame writes eight floats of colour, opacity, time, coverage, darkening and flash into a ring of
 * uniform buffers. sample() refreshes that shared state from the level, weather and StormLightning
 * before each use. endFrame() rotates the uniform ring after a frame that drew. insideDensity()
 * repeats the shader's noise on the CPU at the camera and leaves the cloud colour in INSIDE_COLOR
 * for the fog.
 */
package com.obderix.weather;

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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Volumetric clouds that replace vanilla's: stacked layers of quads over a grid around the camera at the
 * cloud base, shaded by {@code core/clouds} with a coverage from seed-based noise and the weather. The same
 * noise tells how deep the camera is inside a cloud, for the fog.
 */
public final class SkyDome {
    /**
     * The grid is 16 cells of 32 blocks a side, so it covers 512 by 512 blocks around the camera.
     */
    private static final int CELLS = 16;
    private static final int CELL = 32;
    private static final int LAYERS = 4;
    private static final float THICKNESS = 24.0F;
    private static final float SCALE = 256.0F;
    private static final float OPACITY = 0.9F;
    /**
     * Six vertices, two triangles, per cell per layer: 16 * 16 * 4 * 6 = 6144 vertices.
     */
    private static final int VERTICES = CELLS * CELLS * LAYERS * 6;
    private static final BindGroupLayout CLOUDS = BindGroupLayout.builder()
            .withUniform("WakesClouds", UniformType.UNIFORM_BUFFER)
            .build();
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(CLOUDS)
                    .withLocation(Identifier.fromNamespaceAndPath("obderix", "pipeline/clouds"))
                    .withVertexShader(Identifier.fromNamespaceAndPath("obderix", "core/clouds"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("obderix", "core/clouds"))
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build());
    private static final Vector3f COLOR = new Vector3f(1.0F);
    private static final Vector3f INSIDE_COLOR = new Vector3f(1.0F);
    private static MappableRingBuffer geometry;
    private static MappableRingBuffer uniforms;
    private static boolean built;
    private static boolean drawn;
    private static int originX;
    private static int originZ;
    private static float builtBase;
    private static float offsetX;
    private static float offsetZ;
    private static float builtOffsetX;
    private static float time;
    private static float coverage;
    private static float darkening;
    private static float flash;

    private SkyDome() {
    }

    public static void init() {
    }

    /** Whether the dome draws the clouds, so vanilla's are hidden. */
    public static boolean replacesVanillaClouds() {
        return StormSky.active();
    }

    public static void drawWorldClouds(RenderPass pass, CameraRenderState camera) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!sample(level)) return;
        if (geometry == null) {
            // Created on the first draw. Each vertex is 20 bytes, five floats (position xyz and
            // uv) as vertex() writes them, so the geometry buffer is 6144 * 20 = 122880 bytes; the
            // uniform buffer holds the eight floats written below.
            geometry = new MappableRingBuffer(() -> "Wakes clouds", 34, VERTICES * 20);
            uniforms = new MappableRingBuffer(() -> "Wakes cloud parameters", 130, 32);
        }
        // The camera is snapped down to a cell boundary, then moved back half the grid so the grid
        // is centred. Camera x = 100: floorDiv(100, 32) = 3, 3 * 32 = 96, 96 - 256 = -160, so the
        // grid spans x -160 to 352.
        int x0 = Math.floorDiv(Mth.floor(camera.pos.x), CELL) * CELL - CELLS * CELL / 2;
        int z0 = Math.floorDiv(Mth.floor(camera.pos.z), CELL) * CELL - CELLS * CELL / 2;
        float base = WeatherClock.cloudBase(level);
        // The geometry is rewritten only when one of these values differs from the last build.
        // Otherwise the last written buffer is drawn again.
        if (!built || x0 != originX || z0 != originZ || base != builtBase || offsetX != builtOffsetX) {
            originX = x0;
            originZ = z0;
            builtBase = base;
            builtOffsetX = offsetX;
            built = true;
            // Rotating first makes the writes go to the next buffer in the ring rather than the
            // one the last build filled.
            geometry.rotate();
            try (var view = geometry.currentBuffer().map(false, true)) {
                ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
                for (int layer = 0; layer < LAYERS; layer++) {
                    // Layers sit at the middle of four equal slices of the 24-block slab: y = 3,
                    // 9, 15 and 21 above the cloud base.
                    float y = THICKNESS * (layer + 0.5F) / LAYERS;
                    for (int z = 0; z < CELLS * CELL; z += CELL) for (int x = 0; x < CELLS * CELL; x += CELL) {
                        vertex(data, x, y, z);
                        vertex(data, x + CELL, y, z);
                        vertex(data, x + CELL, y, z + CELL);
                        vertex(data, x, y, z);
                        vertex(data, x + CELL, y, z + CELL);
                        vertex(data, x, y, z + CELL);
                    }
                }
            }
        }
        // Written every drawn frame, in the order colour rgb, opacity, time, coverage, darkening,
        // flash; this order is the layout the uniform block in core/clouds reads.
        try (var view = uniforms.currentBuffer().map(false, true)) {
            view.data().order(ByteOrder.nativeOrder())
                    .putFloat(COLOR.x).putFloat(COLOR.y).putFloat(COLOR.z).putFloat(OPACITY)
                    .putFloat(time).putFloat(coverage).putFloat(darkening).putFloat(flash);
        }
        // The vertices are local to the grid origin, so the transform shifts them by origin minus
        // camera in x and z and by cloud base minus camera in y, after the view rotation.
        Matrix4f matrix = new Matrix4f(camera.viewRotationMatrix).translate((float) (x0 - camera.pos.x),
                (float) (base - camera.pos.y), (float) (z0 - camera.pos.z));
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(matrix, new Vector4f(1.0F)));
        pass.setUniform("WakesClouds", uniforms.currentBuffer().slice());
        pass.setVertexBuffer(0, geometry.currentBuffer().slice());
        pass.draw(VERTICES, 1, 0, 0);
        // Marks that this frame wrote the current uniform buffer, so endFrame() knows to rotate to
        // the next one.
        drawn = true;
    }

    /** How deep the camera is inside a cloud, 0 outside to 1 deep in a thick one. */
    public static float insideDensity() {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        if (!camera.isInitialized() || !sample(mc.level)) return 0.0F;
        Vec3 at = camera.position();
        // The same uv as vertex() gives, (world + offset) / SCALE, then scaled by 4 and drifted
        // with time on both axes.
        float u = (float) ((at.x + offsetX) / SCALE) * 4.0F + time * 0.01F;
        float v = (float) ((at.z + offsetZ) / SCALE) * 4.0F + time * 0.004F;
        // Three octaves weighted 0.5, 0.3 and 0.2. Each noise call lies in [0, 1), so n does too.
        float n = noise(u, v) * 0.5F + noise(u * 2.0F, v * 2.0F) * 0.3F + noise(u * 4.0F, v * 4.0F) * 0.2F;
        // Darkening dims the colour by up to 60% where the noise is dense; the lightning flash
        // then adds up to 0.8 to each channel.
        INSIDE_COLOR.set(COLOR).mul(1.0F - darkening * 0.6F * n).add(flash * 0.8F, flash * 0.8F, flash * 0.8F);
        float height = (float) (at.y - WeatherClock.cloudBase(mc.level)) / THICKNESS;
        // Depth rises over the outer quarter of the slab and is 1 in the middle half. Height 0.125
        // gives min(0.125, 0.875) * 4 = 0.5; below the base or above the top the value turns
        // negative and clamps to 0.
        float depth = Mth.clamp(Math.min(height, 1.0F - height) * 4.0F, 0.0F, 1.0F);
        // Cloud starts where n exceeds 1 - coverage and is full 0.3 later. Coverage 0.3 needs n of
        // at least 0.7 and is full at 1.0; full rain's 1.15 is already full at n = 0.15.
        return depth * Mth.smoothstep(Mth.clamp((n - 1.0F + coverage) / 0.3F, 0.0F, 1.0F)) * OPACITY;
    }

    /** The colour of the cloud around the camera. */
    public static Vector3fc insideColor() {
        // The density call is made for its side effect of refreshing INSIDE_COLOR. When it returns
        // early, the vector keeps the colour from the last successful call. The returned vector is
        // the shared static one, not a copy.
        insideDensity();
        return INSIDE_COLOR;
    }

    public static void endFrame() {
        // Rotating only after a drawing frame means a frame without clouds leaves the uniform ring
        // where it was.
        if (drawn) uniforms.rotate();
        drawn = false;
    }

    /** Reads time, weather, flashes and daylight for this frame; false when no clouds show. */
    private static boolean sample(ClientLevel level) {
        // Besides the result, this sets every static field that drawWorldClouds and insideDensity
        // read, so each of them calls it first.
        if (level == null || !replacesVanillaClouds() || !level.canHaveWeather()) return false;
        Minecraft mc = Minecraft.getInstance();
        float partial = WeatherClock.partial(mc.deltaTracker.getGameTimeDeltaPartialTick(false));
        long seed = WeatherClock.seed(level);
        // Per-world offsets in [0, 4096) shift the noise so different worlds show different
        // clouds.
        offsetX = WeatherClock.unit(seed, 11) * 4096.0F;
        offsetZ = WeatherClock.unit(seed, 12) * 4096.0F;
        // Game time modulo 2,000,000 keeps the float small enough for sub-tick precision; dividing
        // by 20 turns ticks into seconds.
        time = (level.getGameTime() % 2_000_000L + partial) / 20.0F;
        // Fair-weather coverage drifts over the days by seed noise; rain closes the sky.
        float day = (level.getGameTime() + partial) / 24000.0F;
        int whole = Mth.floor(day);
        // Each day gets a seed value and the sky eases between today's and tomorrow's. At game
        // time 36000, day is 1.5, smoothstep(0.5) = 0.5, so fair is the average of unit(seed, 1)
        // and unit(seed, 2).
        float fair = Mth.lerp(Mth.smoothstep(day - whole), WeatherClock.unit(seed, whole), WeatherClock.unit(seed, whole + 1));
        float rain = StormSky.rain(level, partial);
        // Fair coverage ranges from 0.3 to 0.65; full rain lerps it to 1.15, which fills the sky.
        coverage = Mth.lerp(rain, 0.3F + 0.35F * fair, 1.15F);
        darkening = StormSky.storm(rain, StormSky.thunder(level, partial)) * ModConfig.get().stormDarkening;
        flash = StormLightning.flash();
        float sun = Mth.cos(mc.gameRenderer.mainCamera().attributeProbe()
                .getValue(EnvironmentAttributes.SUN_ANGLE, partial) * Mth.DEG_TO_RAD);
        // Brightness is cos(sun angle) * 2 + 0.5, clamped: a cosine of 1 gives 1, a cosine of 0
        // gives 0.5, anything below about -0.19 holds at the 0.12 floor. Full rain takes off
        // another 30%.
        COLOR.set(0.94F, 0.95F, 0.98F).mul(Mth.clamp(sun * 2.0F + 0.5F, 0.12F, 1.0F) * (1.0F - rain * 0.3F));
        return true;
    }

    private static void vertex(ByteBuffer data, float x, float y, float z) {
        // The uv is the world position plus the per-world offset divided by SCALE, so the texture
        // stays fixed to the world as the grid moves.
        data.putFloat(x).putFloat(y).putFloat(z)
                .putFloat((originX + x + offsetX) / SCALE).putFloat((originZ + z + offsetZ) / SCALE);
    }

    /** Value noise with the shader's integer hash, so both see the same clouds. */
    private static float noise(float x, float y) {
        // Value noise: hashes at the four corners of the unit cell, blended bilinearly with
        // smoothstep weights, giving a result in [0, 1).
        int ix = Mth.floor(x);
        int iy = Mth.floor(y);
        float ux = Mth.smoothstep(x - ix);
        float uy = Mth.smoothstep(y - iy);
        return Mth.lerp(uy, Mth.lerp(ux, hash(ix, iy), hash(ix + 1, iy)),
                Mth.lerp(ux, hash(ix, iy + 1), hash(ix + 1, iy + 1)));
    }

    private static float hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // After the mixing, the top 24 bits are kept and scaled by 2^-24, so the result lies in
        // [0, 1). The int multiplications overflow and wrap, which is part of the hash.
        return ((h ^ (h >>> 16)) >>> 8) * 0x1.0p-24F;
    }
}
