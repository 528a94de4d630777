package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Stand-in for Fabric API's PreparableModelLoadingPlugin: registrations are kept for the host to run. */
@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    List<Registration<?>> REGISTERED = new CopyOnWriteArrayList<>();

    void initialize(T data, ModelLoadingPlugin.Context context);

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        REGISTERED.add(new Registration<>(loader, plugin));
    }

    /** Runs every registered loader on the reload's resources and hands its data to its plugin (at each reload). */
    static void loadAll(PreparableReloadListener.SharedState state, ModelLoadingPlugin.Context context) {
        for (Registration<?> registration : REGISTERED) registration.run(state, context);
    }

    /** Loads the plugin's data off the resources before the models load. */
    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(PreparableReloadListener.SharedState state, Executor executor);
    }

    /** One registered loader with its plugin. */
    record Registration<T>(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        void run(PreparableReloadListener.SharedState state, ModelLoadingPlugin.Context context) {
            plugin.initialize(loader.load(state, Runnable::run).join(), context);
        }
    }
}
