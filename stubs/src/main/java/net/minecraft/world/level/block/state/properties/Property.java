package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's Property: a named state property with values of one type. */
public abstract class Property<T> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
