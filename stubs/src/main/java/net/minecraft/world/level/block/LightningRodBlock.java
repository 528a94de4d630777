package net.minecraft.world.level.block;

/** Stand-in for Minecraft's LightningRodBlock: a thin copper rod. */
public class LightningRodBlock extends Block {
    public LightningRodBlock(Properties properties) {
        super(properties);
    }
}
