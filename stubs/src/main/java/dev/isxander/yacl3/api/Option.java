package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for YACL's Option: a named value bound to a getter/setter, with a pending value applied on save. */
public final class Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final T defaultValue;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final ControllerBuilder<T> controller;
    private T pendingValue;

    private Option(Builder<T> builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.defaultValue = builder.defaultValue;
        this.getter = builder.getter;
        this.setter = builder.setter;
        this.pendingValue = getter.get();
        // A missing controller is accepted here and gives null, whereas YACL's builder rejects an
        // option built without a controller.
        this.controller = builder.controller == null ? null : builder.controller.apply(this);
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    public Component name() {
        return name;
    }

    /** The tooltip, or null when the option has none. */
    public OptionDescription description() {
        return description;
    }

    public ControllerBuilder<T> controller() {
        return controller;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public T pendingValue() {
        return pendingValue;
    }

    public void requestSet(T value) {
        this.pendingValue = value;
    }

    public boolean changed() {
        return !Objects.equals(pendingValue, getter.get());
    }

    /** Writes the pending value through the binding's setter when it differs from the bound value. */
    public void applyValue() {
        // Returns nothing here, while YACL's applyValue reports whether a value was written.
        if (changed()) setter.accept(pendingValue);
    }

    /** Drops the pending value in favour of the bound one. */
    public void forgetPendingValue() {
        this.pendingValue = getter.get();
    }

    /** Collects an option's name, binding, controller and description. */
    public static final class Builder<T> {
        private Component name;
        private OptionDescription description;
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ? extends ControllerBuilder<T>> controller;

        private Builder() {}

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ? extends ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Option<T> build() {
            if (name == null) throw new IllegalStateException("Option needs a name");
            if (getter == null || setter == null) throw new IllegalStateException("Option needs a binding");
            return new Option<>(this);
        }
    }
}
