package dev.isxander.yacl3.api;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for YACL's OptionDescription: the tooltip lines of an option. */
public final class OptionDescription {
    private final List<Component> text;

    private OptionDescription(List<Component> text) {
        this.text = text;
    }

    public static OptionDescription of(Component... text) {
        return new OptionDescription(List.of(text));
    }

    public List<Component> text() {
        return text;
    }
}
