/*
 * Checks each render job of the mod by building a scene, ticking it and inspecting what the
 * command encoder recorded: render passes, their draws, pipelines, uniform buffers and bound
 * textures. Some tests read GPU textures back directly, decoding the coloured light field and the
 * terrain material mask texel by texel through light, material and rgb. The scene and pool helpers
 * clear the recorded pass list before a test starts. draw and last then find the newest matching
 * draw or pass, so assertions see what the latest frames produced. A second group of tests pins
 * down the rules the jobs rest on: light spread, material marking, variant fallback, grade targets
 * and when post effects step aside.
 */
package com.obderix.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RenderJobsTest {
    /** Ticks the caustic field takes to read its whole square. */
    private static final int FILL = 20;

    // --- one test per job -------------------------------------------------------------------

    @Test
    void causticsLieOnSunlitShallowFloors() {
        // The camera sits above the pond looking down at pitch 20 at clock 6000, and FILL ticks
        // let the caustic field cover its square.
        pool(new Vec3(0, 68, -10), 20, 6000);
        Scenes.run(FILL);
        assertTrue(CausticMesh.vertices() > 0);
        // The Solid pass must draw exactly the mesh's vertices with the caustics pipeline.
        assertEquals(CausticMesh.vertices(), draw("Solid", "pipeline/caustics").vertexCount());
        Compat.CANVAS = true; // no mesh under Canvas: caustic particles instead
        try {
            Scenes.run(5);
            assertTrue(FxManager.count(FxCategory.CAUSTIC) > 0);
        } finally {
            // The flag is reset in finally so later tests run with it off even when the assertion
            // fails.
            Compat.CANVAS = false;
        }
    }

    @Test
    void sunRaysShineDownToACameraUnderWater() {
        // Negative pitch looks up, so the submerged camera faces the surface.
        pool(new Vec3(0, 62.5, 0), -30, 6000);
        Scenes.run(FILL);
        assertTrue(SunRays.vertices() > 0);
        assertEquals(SunRays.vertices(), draw("Wakes underwater sun rays", "pipeline/sun_rays").vertexCount());
    }

    @Test
    void torchesAndLavaLightTheTerrain() {
        ClientLevel level = scene(new Vec3(0, 66, -6), 20);
        level.setBlock(new BlockPos(2, 64, 2), Blocks.TORCH.defaultBlockState());
        Scenes.fill(level, -8, 63, 3, -6, 63, 5, Blocks.LAVA.defaultBlockState());
        Scenes.run(10);
        // The three checks read the torch block, the lava pool and the block above the torch. That
        // last block is one block of air away and sits 17 lower per channel than the torch block
        // (0xEE to 0xDD).
        assertEquals(0xEEDBBF, light(2, 64, 2));
        assertEquals(0xFF852F, light(-7, 63, 4));
        assertEquals(0xDDCAAE, light(2, 65, 2));
        RenderPass solid = last("Solid");
        assertEquals("obderix:pipeline/minecraft/pipeline/cutout_terrain", solid.pipeline().getLocation().toString());
        // The terrain pass must bind the same texture views that the light field and the material
        // mask expose.
        assertSame(ColoredLightField.texture().getTextureView(), texture(solid, "WakesField"));
        assertSame(TerrainMaterials.texture().getTextureView(), texture(solid, "WakesMaterials"));
        ByteBuffer environment = ((GpuBufferSlice) solid.uniforms().get("WakesEnvironment")).data();
        // The environment uniform starts with the field's x origin as a float.
        assertEquals(ColoredLightField.x(), environment.getFloat(0));
        assertEquals(32F, environment.getFloat(12));
    }

    @Test
    void bloomLevelPicksItsEffect() {
        scene(new Vec3(0, 66, -6), 20).setBlock(new BlockPos(2, 64, 2), Blocks.TORCH.defaultBlockState());
        String[] effects = {null, "bloom_subtle", "bloom_normal", "bloom_strong"};
        // Level 0 selects no effect, so its array slot is null and no bloom pass may appear.
        for (int level = 0; level < 4; level++) {
            ModConfig.get().bloomLevel = level;
            // Clearing before each frame makes draw see only this level's passes.
            passes().clear();
            Scenes.run(1);
            if (level == 0) {
                assertTrue(passes().stream().noneMatch(pass -> pass.label().contains("bloom")));
                continue;
            }
            RenderPass.Draw draw = draw(null, "post/" + effects[level] + "/0");
            ByteBuffer scene = ((GpuBufferSlice) draw.uniforms().get("WakesBloomScene")).data();
            // The float at byte 72 is the camera's z (-6) relative to the field's z origin.
            assertEquals(-6F - ColoredLightField.z(), scene.getFloat(72));
            assertEquals(1F, scene.getFloat(92));
            assertSame(ColoredLightField.texture().getTextureView(),
                    ((RenderPass.TextureBinding) draw.uniforms().get("BloomFieldSampler")).view());
        }
    }

    @Test
    void colourGradeEasesTowardItsTarget() {
        ClientLevel level = scene(new Vec3(0, 66, -6), 20);
        level.setOverworldClockTime(6000);
        Scenes.run(2);
        assertEquals(1F, grade(0), 1e-3F);
        assertEquals(0.5F, grade(4));
        level.setOverworldClockTime(18000);
        Scenes.run(1);
        // At night the channel-0 target is 0.965, which is 0.035 below the day value, and one tick
        // closes 4% of that gap.
        assertEquals(1F - 0.035F * 0.04F, grade(0), 1e-4F);
    }

    @Test
    void outlineGlowRunsWithItsStrength() {
        scene(new Vec3(0, 66, -6), 20);
        ModConfig.get().outlineStrength = 1.2F;
        Scenes.run(1);
        // The strength reaches the first outline pass at byte 64; at 0 that pass is not drawn at
        // all.
        assertEquals(1.2F, uniform("post/outline_glow/0", "WakesOutlineScene").getFloat(64));
        ModConfig.get().outlineStrength = 0;
        passes().clear();
        Scenes.run(1);
        assertNull(draw(null, "post/outline_glow/0"));
    }

    // --- the rules they rest on ---------------------------------------------------------------

    @Test
    void lightFieldSpreadsColouredLightAroundOpaqueBlocksAndFollowsBlockChanges() {
        ClientLevel level = scene(new Vec3(0, 66, -6), 20);
        // A torch with stone just north of it at z 5, and a soul torch far off at (-10, 64, -10).
        level.setBlock(new BlockPos(6, 64, 6), Blocks.TORCH.defaultBlockState());
        level.setBlock(new BlockPos(6, 64, 5), Blocks.STONE.defaultBlockState());
        level.setBlock(new BlockPos(-10, 64, -10), Blocks.SOUL_TORCH.defaultBlockState());
        Scenes.run(10);
        assertEquals(0xBBA88C, light(6, 64, 9)); // three blocks of air: 17 less per block and channel
        // The opaque stone itself holds no light.
        assertEquals(0, light(6, 64, 5));
        assertEquals(0xAA977B, light(6, 64, 4)); // around the stone: four blocks
        assertEquals(0x2B8AAA, light(-10, 64, -10));
        // Removing the torch must clear both its own light and its spread within five ticks, while
        // the new lantern lights its own block.
        level.setServerVerifiedBlockState(new BlockPos(6, 64, 6), Blocks.AIR.defaultBlockState(), 0);
        level.setServerVerifiedBlockState(new BlockPos(-10, 64, 10), Blocks.LANTERN.defaultBlockState(), 0);
        Scenes.run(5);
        assertEquals(0, light(6, 64, 6));
        assertEquals(0, light(6, 64, 9));
        assertEquals(0xFFCC85, light(-10, 64, 10));
    }

    @Test
    void materialMaskMarksFoliageAndGlowingTexelsOfTheBlockAtlas() {
        // Only the client is needed, since the material mask is built from the block atlas.
        Scenes.client();
        assertEquals(0x00FF00, material("torch", 7, 6));   // bright flame glows
        assertEquals(0, material("torch", 7, 10));         // dark stick does not
        assertEquals(0, material("torch", 0, 0));          // nor clear texels
        assertEquals(0x00FF00, material("lava_still", 3, 12));
        assertEquals(0x4000FF, material("oak_leaves", 5, 0)); // leaves, anchored at their foot
        assertEquals(0x400000, material("oak_leaves", 5, 15));
    }

    @Test
    void terrainVariantsMatchTheirShaderAndGiveWayToTheBaseWhenTheyCannotBind() throws IOException {
        // The shader sources are checked against the variant first. Then a frame with every
        // terrain feature off must fall back to the base pipeline.
        assertVariantDeclaresTheTerrainShaderUniforms();
        scene(new Vec3(0, 66, -6), 20);
        ModConfig cfg = ModConfig.get();
        // Every feature that would need the lit variant is off, bloom included.
        cfg.coloredLighting = cfg.emissiveBlocks = cfg.foliageWind = false;
        cfg.bloomLevel = 0;
        Scenes.run(2);
        assertEquals("minecraft:pipeline/cutout_terrain", last("Solid").pipeline().getLocation().toString());
    }

    @Test
    void gradeTargetsFollowTimeWeatherAndDimension() {
        // The arguments are the clock, the rain level and the dimension, followed by the four
        // expected grade channels.
        assertGrade(6000, 0, Level.OVERWORLD, 1F, 1F, 1F, 1.04F);
        assertGrade(12000, 0, Level.OVERWORLD, 1.065F, 1.02F, 0.955F, 1.04F);
        assertGrade(18000, 0, Level.OVERWORLD, 0.965F, 0.99F, 1.06F, 1F);
        assertGrade(6000, 1, Level.OVERWORLD, 0.98375F, 0.9935F, 1.01625F, 1.00425F);
        assertGrade(6000, 0, Level.NETHER, 1.025F, 1F, 0.98F, 1.04F);
    }

    @Test
    void postEffectsStepAsideForShaderPacksAndTheMasterSwitch() {
        scene(new Vec3(0, 66, -6), 20);
        // The loader briefly reports a mod with the id iris; it is removed in finally so it cannot
        // leak into other tests.
        FabricLoaderImpl.INSTANCE.addMod("iris");
        try {
            Scenes.run(1);
        } finally {
            FabricLoaderImpl.INSTANCE.removeMod("iris");
        }
        ModConfig.get().masterEnabled = false;
        Scenes.run(1);
        // The pass list was not cleared between the two frames, so neither frame may hold a post
        // pass.
        assertTrue(passes().stream().noneMatch(pass -> pass.label().startsWith("Post pass")));
    }

    @Test
    void waterLightNeedsTheSunAndOpenSky() {
        pool(new Vec3(0, 62.5, 0), -30, 18000);
        Scenes.run(FILL);
        // At clock 18000 neither caustics nor rays are drawn, and a stone roof at y 70 over the
        // pool blocks them at midday too.
        assertNull(draw("Solid", "pipeline/caustics"));
        assertNull(draw(null, "pipeline/sun_rays"));
        ClientLevel roofed = pool(new Vec3(0, 62.5, 0), -30, 6000);
        Scenes.fill(roofed, -24, 70, -24, 24, 70, 24, Blocks.STONE.defaultBlockState());
        Scenes.run(FILL);
        assertNull(draw("Solid", "pipeline/caustics"));
        assertNull(draw(null, "pipeline/sun_rays"));
        pool(new Vec3(0, 68, 0), 30, 6000); // camera above the water: no rays
        Scenes.run(FILL);
        assertEquals(0, SunRays.vertices());
    }

    // --- helpers -----------------------------------------------------------------------------

    private static ClientLevel scene(Vec3 eye, float pitch) {
        ClientLevel level = Scenes.level(eye, 0, pitch);
        ModConfig.get().volumetricClouds = false; // the clouds would set the solid pass's pipeline last
        // Passes from earlier tests are dropped, so each test inspects only its own frames.
        passes().clear();
        return level;
    }

    /** A sunlit pond three blocks deep over stone, x and z in [-6, 6], the camera placed after filling. */
    private static ClientLevel pool(Vec3 eye, float pitch, long clock) {
        ClientLevel level = scene(eye, pitch);
        // The clock is set before the pool is filled, and the camera is set up last, once the
        // water is in place.
        level.setOverworldClockTime(clock);
        Scenes.fill(level, -6, 61, -6, 6, 63, 6, Blocks.WATER.defaultBlockState());
        Minecraft.getInstance().gameRenderer.mainCamera().setup(level, eye, 0, pitch);
        return level;
    }

    private static void assertGrade(long clock, float rain, ResourceKey<Level> dimension,
            float... expected) {
        ClientLevel level = scene(new Vec3(0, 66, -6), 20);
        level.setOverworldClockTime(clock);
        level.setRainLevel(rain);
        level.setDimension(dimension);
        Scenes.run(1);
        // Each channel is a float 4 bytes apart, compared with a tolerance of 2e-3.
        for (int i = 0; i < 4; i++) assertEquals(expected[i], grade(i), 2e-3F, "channel " + i + " at " + clock);
    }

    private static List<RenderPass> passes() {
        // The encoder keeps the passes it recorded, and tests clear this list to start fresh.
        return RenderSystem.getDevice().createCommandEncoder().renderPasses();
    }

    private static RenderPass last(String label) {
        // Returns the newest pass with this label and throws if there is none.
        return passes().reversed().stream().filter(pass -> pass.label().equals(label)).findFirst().orElseThrow();
    }

    /** The last draw with this pipeline path, in passes of this label (any when null). */
    private static RenderPass.Draw draw(String label, String pipeline) {
        RenderPass.Draw found = null;
        for (RenderPass pass : passes()) {
            // A null label matches every pass.
            if (label != null && !pass.label().equals(label)) continue;
            for (RenderPass.Draw draw : pass.draws()) {
                // Only the path is compared, so the pipeline's namespace does not matter; a later
                // match replaces an earlier one.
                if (draw.pipeline().getLocation().getPath().equals(pipeline)) found = draw;
            }
        }
        // Returns null when nothing matched, which the assertNull checks rely on.
        return found;
    }

    private static ByteBuffer uniform(String pipeline, String name) {
        return ((GpuBufferSlice) draw(null, pipeline).uniforms().get(name)).data();
    }

    private static float grade(int index) {
        // The grade channel index times 4 bytes per float gives the byte offset.
        return uniform("post/color_grading/0", "WakesGradeConfig").getFloat(index * 4);
    }

    private static Object texture(RenderPass pass, String name) {
        return ((RenderPass.TextureBinding) pass.uniforms().get(name)).view();
    }

    /** The RGB light at a block, looked up in the field texture as the terrain shader does. */
    private static int light(int x, int y, int z) {
        GpuTexture field = ColoredLightField.texture().getTexture();
        int size = field.getWidth(0);
        // Block coordinates relative to the field's origin.
        int dx = x - ColoredLightField.x(), dy = y - ColoredLightField.y(), dz = z - ColoredLightField.z();
        int diameter = ColoredLightField.diameter();
        // Section index with x fastest, then z, then y, each axis diameter sections long. For
        // example, dx 18, dz 3 and dy 5 lie in section 1.
        int section = (dx >> 4) + (dz >> 4) * diameter + (dy >> 4) * diameter * diameter;
        // The table rows hold one texel per section, each storing a 1-based slot number. A value
        // of 0 means no slot, and the light is then 0.
        int slot = rgb(field, section % size, section / size) - 1;
        if (slot < 0) return 0;
        // Index within the section's 4096 blocks, with x fastest, then z, then y.
        int j = (dx & 15) + (dz & 15) * 16 + (dy & 15) * 256;
        int columns = size / 64;
        // Each slot is a 64 by 64 tile below the table rows, with columns tiles per texture row,
        // and the 4096 indices fill it 64 per row. For example, with size 256 there are 4 columns,
        // so slot 5 sits in tile column 1, tile row 1.
        return rgb(field, slot % columns * 64 + j % 64, ColoredLightField.rows() + slot / columns * 64 + j / 64);
    }

    private static int material(String sprite, int x, int y) {
        var region = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
                .getSprite(Identifier.fromNamespaceAndPath("minecraft", "block/" + sprite));
        // The sprite's atlas position plus the texel offset inside the sprite.
        return rgb(TerrainMaterials.texture().getTexture(), region.getX() + x, region.getY() + y);
    }

    private static int rgb(GpuTexture texture, int x, int y) {
        ByteBuffer data = texture.data(0);
        // Four bytes per texel, row-major at mip level 0; the fourth byte is ignored.
        int offset = (y * texture.getWidth(0) + x) * 4;
        // The & 255 masks undo the sign extension of Java's signed bytes.
        return (data.get(offset) & 255) << 16 | (data.get(offset + 1) & 255) << 8 | data.get(offset + 2) & 255;
    }

    /** The lit terrain variants declare every uniform block and sampler their shaders read. */
    private static void assertVariantDeclaresTheTerrainShaderUniforms() throws IOException {
        // Collects every uniform name declared by the bind group layouts of the solid terrain
        // variant.
        List<String> declared = TerrainPipelines.get(RenderPipelines.SOLID_TERRAIN).getBindGroupLayouts().stream()
                .flatMap(layout -> layout.uniforms().keySet().stream()).toList();
        for (String stage : new String[] {"vsh", "fsh"}) {
            try (InputStream in = RenderJobsTest.class.getResourceAsStream("/assets/obderix/shaders/core/terrain." + stage)) {
                // Captures the name after "uniform", skipping an optional sampler2D type; each
                // captured name must appear among the declared names.
                Matcher uniform = Pattern.compile("uniform (?:sampler2D )?(\\w+)")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (uniform.find()) assertTrue(declared.contains(uniform.group(1)), uniform.group(1));
            }
        }
    }
}
