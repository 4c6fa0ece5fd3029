// Stand-in for MCA's VillagerBrain (caravansconvoys test host): a villager's move orders, kept in its move state and the player-following memory.
package net.conczin.mca.entity;

import javax.annotation.Nullable;

import net.conczin.mca.entity.ai.MemoryModuleTypeMCA;
import net.conczin.mca.entity.ai.MoveState;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

public class VillagerBrain<E extends VillagerEntityMCA> {
    private final E entity;
    private MoveState moveState = MoveState.MOVE;

    public VillagerBrain(E entity) {
        this.entity = entity;
    }

    public MoveState getMoveState() { return moveState; }

    /** FOLLOW with a player remembers that player; any other state forgets the followed player, and STAY also stops walking. */
    public void setMoveState(MoveState state, @Nullable Player player) {
        this.moveState = state;
        if (state == MoveState.FOLLOW && player != null) {
            entity.getBrain().setMemory(MemoryModuleTypeMCA.PLAYER_FOLLOWING, player);
        } else {
            entity.getBrain().eraseMemory(MemoryModuleTypeMCA.PLAYER_FOLLOWING);
        }
        if (state == MoveState.STAY) {
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            entity.getNavigation().stop();
        }
    }
}
