/*
 * Checks that the mod's render resources load on a set-up client: three pipelines must be
 * registered under the obderix namespace, the cutout terrain pipeline must be swapped for another
 * object, and each of five post effects must load with at least one pass.
 */
package com.obderix.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class RenderResourcesTest {
    @Test
    void theModsPipelinesAreRegistered() {
        Scenes.client();
        for (String path : new String[] {"pipeline/caustics", "pipeline/sun_rays", "pipeline/minecraft/pipeline/solid_terrain"}) {
            assertTrue(RenderPipelines.get(Identifier.fromNamespaceAndPath("obderix", path)).isPresent(), path);
        }
        // TerrainPipelines.get must hand back a different object for the vanilla cutout pipeline,
        // so a lookup through it never yields the vanilla one itself.
        assertNotSame(RenderPipelines.CUTOUT_TERRAIN, TerrainPipelines.get(RenderPipelines.CUTOUT_TERRAIN));
    }

    @Test
    void everyPostEffectLoads() {
        Scenes.client();
        for (String id : new String[] {"bloom_subtle", "bloom_normal", "bloom_strong", "color_grading", "outline_glow"}) {
            assertFalse(PostChain.load(Identifier.fromNamespaceAndPath("obderix", id)).passes().isEmpty(), id);
        }
    }
}
