package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** Stand-in for Minecraft's client: the one instance holding the level, player, renderer, particles, sounds and
 *  resources, and the host's loop: start, client tick, frame, stop. */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    public final DeltaTracker deltaTracker = new DeltaTracker();
    private ResourceManager resourceManager = new ResourceManager(List.of());
    private final Thread gameThread = Thread.currentThread();
    /**
     * A value set by the host here; Minecraft measures its frames per second.
     */
    private int fps = 60;
    private boolean paused;
    private int resourceReloads;

    /** Builds the client on the current thread, which becomes the game thread, and makes it the instance. */
    public Minecraft() {
        this.gameRenderer = new GameRenderer(new Camera(), new RenderTarget("Main", 854, 480, true));
        instance = this;
    }

    public static Minecraft getInstance() {
        // Creates a client on first use here, where Minecraft's getInstance only returns the
        // instance its constructor set.
        if (instance == null) new Minecraft();
        return instance;
    }

    /** The host's start: the classpath's assets as packs, the client entrypoints, then the first resource reload. */
    public static Minecraft start() {
        Minecraft mc = new Minecraft();
        List<PackResources> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("assets"))) {
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI()).getParent();
                    packs.add(new PackResources(root.getFileName().toString(), root));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        mc.setResourceManager(new ResourceManager(packs));
        FabricLoaderImpl.INSTANCE.invokeClient();
        mc.reloadResourcePacks();
        return mc;
    }

    /** Switches to another level (null for none), dropping the particles of the old one; its chunks load. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.clearParticles();
        if (level != null) {
            level.chunks().forEach(chunk -> ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk));
        }
    }

    /** One client tick: the level and its entities, the particle engine, sounds, then the end-of-tick event. */
    public void tick() {
        if (level != null && !paused) level.tick();
        if (!paused) particleEngine.tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame at a partial tick: fog, extraction, the level, post effects, frame end. */
    public void renderFrame(float partialTick) {
        deltaTracker.setPartialTick(partialTick);
        if (level != null) gameRenderer.renderLevel(deltaTracker);
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Reloads the language, the particle and block atlases and the block models from the packs. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceReloads++;
        loadResources();
        // The reload runs synchronously here, so the returned future is already complete;
        // Minecraft's reload finishes later, after the call returns.
        return CompletableFuture.completedFuture(null);
    }

    private void loadResources() {
        Map<String, String> language = new HashMap<>();
        // Only en_us files are read here; Minecraft loads the selected language over en_us.
        resourceManager.listResources("lang", id -> id.getPath().endsWith("/en_us.json")).values().forEach(resource -> {
            try (Reader reader = resource.openAsReader()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    language.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Component.LANGUAGE = key -> language.getOrDefault(key, key);
        atlasManager.add(stitch(AtlasIds.PARTICLES, "textures/particle/", "particle"));
        atlasManager.add(stitch(AtlasIds.BLOCKS, "textures/block/", "block"));
        modelManager.reload(resourceManager, atlasManager.getAtlasOrThrow(AtlasIds.BLOCKS));
    }

    /** Builds an atlas of every PNG under a folder, each sprite named {@code ns:<prefix>/<path>}. */
    private TextureAtlas stitch(Identifier id, String folder, String prefix) {
        Map<Identifier, NativeImage> images = new HashMap<>();
        // Every PNG under the folder is stitched here; Minecraft picks sprites from the atlas
        // definitions under atlases/.
        resourceManager.listResources(folder.substring(0, folder.length() - 1), f -> f.getPath().endsWith(".png"))
                .forEach((file, resource) -> {
                    String path = file.getPath().substring(folder.length(), file.getPath().length() - 4);
                    try (var in = resource.open()) {
                        images.put(Identifier.fromNamespaceAndPath(file.getNamespace(),
                                prefix.equals("particle") ? path : prefix + "/" + path), NativeImage.read(in));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        TextureAtlas atlas = new TextureAtlas(id);
        atlas.upload(SpriteLoader.stitch(images));
        return atlas;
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
