package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's PreparableReloadListener: only its shared reload state is used. */
public interface PreparableReloadListener {
    /** What a reload hands to its listeners. */
    record SharedState(ResourceManager resourceManager) {
    }
}
