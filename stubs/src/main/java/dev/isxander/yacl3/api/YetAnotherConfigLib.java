package dev.isxander.yacl3.api;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.gui.YACLScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for YACL's YetAnotherConfigLib: a titled set of categories with a save callback. */
public final class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    private YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = List.copyOf(categories);
        this.saveFunction = saveFunction;
    }

    /** Builds a config over a handler's defaults and live instance. */
    public static <T> YetAnotherConfigLib create(ConfigClassHandler<T> handler, ConfigBackedBuilder<T> builder) {
        return builder.build(handler.defaults(), handler.instance(), new Builder()).build();
    }

    public Component title() {
        return title;
    }

    public List<ConfigCategory> categories() {
        return categories;
    }

    /** Applies every option's pending value through its binding, then runs the save callback. */
    public void save() {
        for (ConfigCategory category : categories) {
            for (Option<?> option : category.options()) option.applyValue();
        }
        saveFunction.run();
        for (ConfigCategory category : categories) {
            for (Option<?> option : category.options()) option.forgetPendingValue();
        }
    }

    public Screen generateScreen(Screen parent) {
        return new YACLScreen(this, parent);
    }

    /** Fills a builder from a config's defaults and live instance. */
    @FunctionalInterface
    public interface ConfigBackedBuilder<T> {
        Builder build(T defaults, T config, Builder builder);
    }

    /** Collects the title, categories and save callback. */
    public static final class Builder {
        private Component title;
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable saveFunction = () -> {};

        private Builder() {}

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = saveFunction;
            return this;
        }

        public YetAnotherConfigLib build() {
            if (title == null) throw new IllegalStateException("Config needs a title");
            return new YetAnotherConfigLib(title, categories, saveFunction);
        }
    }
}
