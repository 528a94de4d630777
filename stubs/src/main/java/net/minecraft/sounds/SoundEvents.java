package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's SoundEvents: the sounds the mod names. */
public final class SoundEvents {
    public static final SoundEvent WATER_AMBIENT = new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "block.water.ambient"));
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "entity.lightning_bolt.thunder"));
    public static final Holder.Reference<SoundEvent> AMBIENT_BASALT_DELTAS_ADDITIONS = holder("ambient.basalt_deltas.additions");
    public static final Holder.Reference<SoundEvent> AMBIENT_CRIMSON_FOREST_ADDITIONS = holder("ambient.crimson_forest.additions");
    public static final Holder.Reference<SoundEvent> AMBIENT_NETHER_WASTES_ADDITIONS = holder("ambient.nether_wastes.additions");
    public static final Holder.Reference<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_ADDITIONS = holder("ambient.soul_sand_valley.additions");
    public static final Holder.Reference<SoundEvent> AMBIENT_WARPED_FOREST_ADDITIONS = holder("ambient.warped_forest.additions");

    private SoundEvents() {}

    /**
     * This makes a holder outside any registry. Minecraft instead registers each of these sounds
     * in its sound event registry.
     */
    private static Holder.Reference<SoundEvent> holder(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, id), new SoundEvent(id));
    }
}
