package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Registry: a plain two-way map between ids and values. */
public final class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public T register(Identifier id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }

    /**
     * This iterates in hash order, unlike Minecraft's registries, which follow registration order.
     */
    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
