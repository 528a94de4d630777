package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** Stand-in for Minecraft's client: the one instance holding the level, player, renderer, particles, sounds and resources. */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private ResourceManager resourceManager = new ResourceManager(List.of());
    private final Thread gameThread = Thread.currentThread();
    private int fps = 60;
    private boolean paused;
    private int resourceReloads;

    /** Builds the client on the current thread, which becomes the game thread, and makes it the instance. */
    public Minecraft() {
        this.gameRenderer = new GameRenderer(new Camera(), new RenderTarget("Main", 854, 480, true));
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Switches to another level (null for none), dropping the particles of the old one. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.clearParticles();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Counts the reload; the host does the reloading work. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceReloads++;
        return CompletableFuture.completedFuture(null);
    }

    public int resourceReloads() {
        return resourceReloads;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }
}
