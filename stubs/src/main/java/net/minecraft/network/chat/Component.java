package net.minecraft.network.chat;

import java.util.function.Function;

/** Stand-in for Minecraft's Component: a literal or translatable text; getString() resolves keys through LANGUAGE. */
public final class Component {
    /** Translation lookup the host can replace (key to text); identity until a language is loaded. */
    public static Function<String, String> LANGUAGE = Function.identity();

    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public String getString() {
        return translatable ? LANGUAGE.apply(text) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
