// Stand-in for MCA's MemoryModuleTypeMCA (caravansconvoys test host): MCA's own brain memories.
package net.conczin.mca.entity.ai;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

public final class MemoryModuleTypeMCA {
    /** The player a villager follows. */
    public static final MemoryModuleType<Player> PLAYER_FOLLOWING = new MemoryModuleType<>("mca:player_following");

    private MemoryModuleTypeMCA() {}
}
