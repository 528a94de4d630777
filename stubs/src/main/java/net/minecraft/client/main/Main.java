package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's client main, the example: builds one small world (open ground, a pond fed by a
 *  waterfall, sand, trees, a boat on the pond, rain), starts the client through the loader, runs ticks and
 *  frames, then prints the mod's particle count of every category and the fog. */
public final class Main {
    private Main() {}

    /**
     * The arguments are ignored here, unlike Minecraft's Main, which parses them as launch
     * options.
     */
    public static void main(String[] args) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.start();
        ClientLevel level = new ClientLevel();
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                fill(level, x, 58, z, 61, Blocks.STONE.defaultBlockState());
                level.setBlock(new BlockPos(x, 62, z), Blocks.DIRT.defaultBlockState());
                boolean sand = x >= 8 && x <= 16 && Math.abs(z) <= 5;
                level.setBlock(new BlockPos(x, 63, z), (sand ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState());
            }
        }
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) fill(level, x, 61, z, 63, water);
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = 7; z <= 9; z++) fill(level, x, 64, z, 70, Blocks.STONE.defaultBlockState());
        }
        level.setBlock(new BlockPos(0, 71, 8), water);
        level.setBlock(new BlockPos(0, 71, 7), Fluids.FLOWING_WATER.getFlowing(7, false).createLegacyBlock());
        fill(level, 0, 64, 6, 71, Fluids.FLOWING_WATER.getFlowing(8, true).createLegacyBlock());
        for (int[] tree : new int[][] {{-14, -12}, {-12, 14}, {18, 16}}) {
            fill(level, tree[0], 64, tree[1], 68, Blocks.OAK_LOG.defaultBlockState());
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx != 0 || dz != 0) fill(level, tree[0] + dx, 67, tree[1] + dz, 69, Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
        level.setRainLevel(1.0F);
        level.setOverworldClockTime(6000L);
        AbstractBoat boat = new AbstractBoat(level);
        boat.setPos(-4.0, 63.6, 0.0);
        boat.setDeltaMovement(new Vec3(0.2, 0.0, 0.0));
        level.addEntity(boat);
        mc.player = new LocalPlayer(level);
        mc.player.setPos(0.0, 64.0, -12.0);
        level.addEntity(mc.player);
        mc.setLevel(level);

        for (int tick = 0; tick < 300; tick++) {
            if (Math.abs(boat.getX()) > 4.5) boat.setDeltaMovement(boat.getDeltaMovement().scale(-1.0));
            mc.gameRenderer.mainCamera().setup(level, new Vec3(0.0, 67.0, -12.0), 0.0F, 15.0F);
            mc.tick();
            mc.renderFrame(0.5F);
        }

        Class<?> category = Class.forName("com.obderix.fx.FxCategory");
        var count = Class.forName("com.obderix.fx.FxManager").getMethod("count", category);
        for (Object c : category.getEnumConstants()) {
            System.out.println(c + " " + count.invoke(null, c));
        }
        System.out.println("fog start " + mc.gameRenderer.fog().environmentalStart + " end " + mc.gameRenderer.fog().environmentalEnd);
        mc.stop();
    }

    private static void fill(ClientLevel level, int x, int fromY, int z, int toY, BlockState state) {
        for (int y = fromY; y <= toY; y++) level.setBlock(new BlockPos(x, y, z), state);
    }
}
