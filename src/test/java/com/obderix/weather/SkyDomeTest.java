/*
 * Tests the volumetric cloud dome over whole runs of a test client. When the dome is active, the
 * Solid pass holds a clouds-pipeline draw carrying the WakesClouds uniform, and the level render
 * state's cloud colour is 0. With the camera inside the cloud layer, fog starts at 0, ends closer
 * and takes the cloud colour. The dome must stay off, leaving a non-zero cloud colour, when
 * volumetricClouds is false or a mod with id iris is loaded, and in the Nether.
 */
package com.obderix.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.obderix.Scenes;
import com.obderix.config.ModConfig;

import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class SkyDomeTest {
    private static final Minecraft MC = Scenes.client();

    /** Runs a tick and frame; whether that frame drew the clouds in the solid pass. */
    private static boolean drawsClouds() {
        List<RenderPass> passes = RenderSystem.getDevice().createCommandEncoder().renderPasses();
        // The list is read again after the run, so starting at its current size skips passes
        // recorded by earlier frames.
        int from = passes.size();
        Scenes.run(1);
        return passes.subList(from, passes.size()).stream()
                .filter(pass -> pass.label().equals("Solid"))
                .flatMap(pass -> pass.draws().stream())
                .anyMatch(draw -> draw.pipeline().getLocation().getPath().equals("pipeline/clouds")
                        && draw.vertexCount() > 0 && draw.uniforms().containsKey("WakesClouds"));
    }

    private static int cloudColor() {
        return MC.gameRenderer.gameRenderState().levelRenderState.cloudColor;
    }

    @Test
    void cloudsReplaceVanillaAndCloseTheFogInside() {
        ClientLevel level = Scenes.level(new Vec3(0, 70, 0), 0, -30);
        level.setRainLevel(1);
        assertTrue(drawsClouds(), "clouds drawn");
        assertEquals(0, cloudColor());
        float belowEnd = MC.gameRenderer.fog().environmentalEnd;
        Vector3f belowColor = new Vector3f(MC.gameRenderer.fogColor());
        // Puts the camera 12 blocks above the cloud base, so the next run renders from inside the
        // clouds.
        MC.gameRenderer.mainCamera().setup(level, new Vec3(0, WeatherClock.cloudBase(level) + 12, 0), 0, 0);
        Scenes.run(1);
        assertTrue(SkyDome.insideDensity() > 0.3F);
        assertEquals(0, MC.gameRenderer.fog().environmentalStart);
        assertTrue(MC.gameRenderer.fog().environmentalEnd < belowEnd * 0.5F, "fog closes in");
        assertTrue(MC.gameRenderer.fogColor().distance(SkyDome.insideColor())
                < belowColor.distance(SkyDome.insideColor()) * 0.5F, "fog takes the cloud colour");
    }

    @Test
    void vanillaCloudsStayWhenTheDomeIsOffOrHasNoSky() {
        Scenes.level(new Vec3(0, 70, 0), 0, -30);
        ModConfig.get().volumetricClouds = false;
        assertFalse(drawsClouds());
        assertNotEquals(0, cloudColor());
        ModConfig.get().volumetricClouds = true;
        // A loaded mod with id iris must also keep the dome off; the finally removes it so it does
        // not reach the later checks or other tests.
        FabricLoaderImpl.INSTANCE.addMod("iris");
        try {
            assertFalse(drawsClouds());
            assertNotEquals(0, cloudColor());
        } finally {
            FabricLoaderImpl.INSTANCE.removeMod("iris");
        }
        // In the Nether the dome neither draws nor reports any inside density, even at height 200.
        Scenes.level(new Vec3(0, 200, 0), 0, 0).setDimension(Level.NETHER);
        assertFalse(drawsClouds());
        assertEquals(0, SkyDome.insideDensity());
    }
}
