package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's ModelLoadingPlugin: the context a plugin registers its model hooks on. */
public interface ModelLoadingPlugin {
    /** What a plugin gets when the models load. */
    interface Context {
        /**
         * Fabric API's ModelLoadingPlugin declares initialize(Context) and a static register
         * method, but this stub declares neither. Only this one hook of the context exists here.
         */
        Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
    }
}
