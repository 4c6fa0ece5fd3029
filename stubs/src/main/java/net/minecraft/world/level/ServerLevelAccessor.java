// Stand-in for Minecraft's ServerLevelAccessor (caravansconvoys test host): a level accessor that can give its ServerLevel (used by finalizeSpawn).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
