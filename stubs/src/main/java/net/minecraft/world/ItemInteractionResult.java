// Stand-in for Minecraft's ItemInteractionResult (caravansconvoys test host): outcome of using an item on a block.
package net.minecraft.world;

/**
 * PASS_TO_DEFAULT_BLOCK_INTERACTION and SKIP_DEFAULT_BLOCK_INTERACTION both map to PASS, so
 * neither consumes the action.
 */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public boolean consumesAction() {
        return result().consumesAction();
    }

    public InteractionResult result() {
        switch (this) {
            case SUCCESS: return InteractionResult.SUCCESS;
            case CONSUME: return InteractionResult.CONSUME;
            case CONSUME_PARTIAL: return InteractionResult.CONSUME_PARTIAL;
            case FAIL: return InteractionResult.FAIL;
            default: return InteractionResult.PASS;
        }
    }

    public static ItemInteractionResult sidedSuccess(boolean isClientSide) {
        return isClientSide ? SUCCESS : CONSUME;
    }
}
