package com.weldenor.caravansconvoys.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The freight variant of the caravan dock; behaves like the general dock.
 */
public class FreightDockBlock extends CaravanDockBlock {

    /**
     * Only the constructor is defined; all behaviour is inherited from CaravanDockBlock.
     */
    public FreightDockBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
