package net.minecraft.network.chat;

import java.util.function.Function;

/** Stand-in for Minecraft's Component: a translatable text; getString() resolves its key through LANGUAGE. */
public final class Component {
    /** Translation lookup the host can replace (key to text); identity until a language is loaded. */
    public static Function<String, String> LANGUAGE = Function.identity();

    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    public String getString() {
        return LANGUAGE.apply(key);
    }
}
