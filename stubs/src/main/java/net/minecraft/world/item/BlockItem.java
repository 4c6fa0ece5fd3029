// Stand-in for Minecraft's BlockItem (caravansconvoys test host): the item of a block; it registers itself in Item.BY_BLOCK.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** Uses the block's key, as vanilla does. */
    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
