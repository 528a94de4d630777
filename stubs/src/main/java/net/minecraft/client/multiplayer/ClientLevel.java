package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's ClientLevel: the client's level, whose sounds and particles go to the client. */
public class ClientLevel extends Level {
    private final RandomSource random = RandomSource.create();

    public ClientLevel() {
        super();
    }

    /** The players among the level's entities. */
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** Plays a one-shot sound at a position through the client's sound manager. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager()
                .play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** A block change the server sends to the client. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        setBlock(pos, state);
    }

    /** Adds a vanilla particle of the given options to the client's particle engine. */
    public void addParticle(ParticleOptions options, double x, double y, double z,
            double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.add(new ParticleEngine.OptionsParticle(this, options, x, y, z, xd, yd, zd));
    }
}
