package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's ClientPacketListener: handles the packets a scene sends to the client. */
public class ClientPacketListener {
    /** An explosion: the vanilla blast particle at its centre. */
    public void handleExplosion(ClientboundExplodePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 center = packet.center();
        level.addParticle(packet.explosionParticle(), center.x, center.y, center.z, 1.0, 0.0, 0.0);
    }
}
