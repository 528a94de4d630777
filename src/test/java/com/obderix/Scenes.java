package com.obderix;

import com.obderix.config.ModConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Starts the stand-in client once per test run, as the example does, and builds small scenes for it. */
public final class Scenes {
    /** Old and out-of-range settings the first start has to migrate and clamp. */
    public static final String SEEDED_CONFIG = """
            {"snowRadius": 20, "snowStormMultiplier": 2.0, "puddleDryingSeconds": 90,
             "rainRadius": 999, "particleCap": 5, "wakeOpacity": "NaN"}""";

    /** The settings as the start left them, before any scene restored the defaults. */
    public static final ModConfig AFTER_START = new ModConfig();

    /**
     * Stays null until the first client() call; run() uses it directly, so client() or level()
     * must come first.
     */
    private static Minecraft mc;

    private Scenes() {}

    /** The started client; the first call seeds {@code config/obderix.json} before the start. */
    public static Minecraft client() {
        // The config file is only seeded on the first call, so the start migrates SEEDED_CONFIG
        // once per test run.
        if (mc == null) {
            try {
                Files.createDirectories(Path.of("config"));
                // This has to be written before Minecraft.start(), which loads the settings.
                Files.writeString(Path.of("config", "obderix.json"), SEEDED_CONFIG);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mc = Minecraft.start();
            // The snapshot is taken before defaults() overwrites the shared settings, so tests
            // read the start's result from AFTER_START.
            copy(ModConfig.get(), AFTER_START);
        }
        return mc;
    }

    /** A new current level of grass on stone over x, z in [-24, 24] (top at y 64), default settings, the game
     *  running at 60 fps, and the camera at {@code eye} looking along yaw (0 = +Z) and pitch (down > 0). */
    public static ClientLevel level(Vec3 eye, float yaw, float pitch) {
        Minecraft client = client();
        // Settings changed by an earlier test would otherwise carry into this scene.
        defaults();
        client.setPaused(false);
        client.setFps(60);
        ClientLevel level = new ClientLevel();
        // Stone fills y 60 to 62 and grass y 63, so the walkable top is y 64.
        fill(level, -24, 60, -24, 24, 62, 24, Blocks.STONE.defaultBlockState());
        fill(level, -24, 63, -24, 24, 63, 24, Blocks.GRASS_BLOCK.defaultBlockState());
        client.setLevel(level);
        client.gameRenderer.mainCamera().setup(level, eye, yaw, pitch);
        return level;
    }

    /**
     * Both corners are inclusive; -24 to 24 covers 49 blocks on each axis.
     */
    public static void fill(ClientLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), state);
            }
        }
    }

    /** Client ticks, each followed by a frame. */
    public static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            mc.renderFrame(0.5F);
        }
    }

    /** Puts every setting back to its default. */
    public static void defaults() {
        // Copies into the live instance instead of replacing it, so every holder of
        // ModConfig.get() sees the defaults.
        copy(new ModConfig(), ModConfig.get());
    }

    private static void copy(ModConfig from, ModConfig to) {
        try {
            // getFields lists only public fields; static ones are skipped so that only
            // per-instance settings are copied.
            for (Field field : ModConfig.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
