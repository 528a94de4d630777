package com.obderix.weather;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Volumetric clouds that replace vanilla's. */
public final class SkyDome {
    private static final Vector3f INSIDE_COLOR = new Vector3f(0.8F, 0.82F, 0.86F);

    private SkyDome() {}

    public static boolean replacesVanillaClouds() {
        return StormSky.active();
    }

    public static void drawWorldClouds(RenderPass pass, CameraRenderState camera) {
    }

    public static float insideDensity() {
        return 0.0F;
    }

    public static Vector3fc insideColor() {
        return INSIDE_COLOR;
    }

    public static void endFrame() {
    }
}
