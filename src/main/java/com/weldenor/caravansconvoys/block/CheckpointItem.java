/*
 * The checkpoint's own item: it places the checkpoint block, whose placement registers the point.
 */
package com.weldenor.caravansconvoys.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class CheckpointItem extends BlockItem {

    public CheckpointItem(Block block, Properties props) {
        super(block, props);
    }
}
