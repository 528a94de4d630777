package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's BooleanProperty: a true/false state property. */
public final class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name);
    }
}
