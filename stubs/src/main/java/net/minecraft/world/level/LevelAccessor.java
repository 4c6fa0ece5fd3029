// Stand-in for Minecraft's LevelAccessor (caravansconvoys test host): a level as seen by world-changing code.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

public interface LevelAccessor extends BlockGetter {
    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();
}
