package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Stand-in for Minecraft's SoundManager: keeps the sounds played and ticks the tickable ones until they stop. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
            ticking.add(tickable);
        }
    }

    /** Ticks every playing tickable sound and drops the stopped ones. */
    public void tick() {
        for (AbstractTickableSoundInstance sound : new ArrayList<>(ticking)) {
            if (!sound.isStopped()) sound.tick();
        }
        ticking.removeIf(AbstractTickableSoundInstance::isStopped);
    }

    /** Every sound played so far, in order. */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }

    /** The tickable sounds still playing. */
    public List<AbstractTickableSoundInstance> ticking() {
        return Collections.unmodifiableList(ticking);
    }
}
