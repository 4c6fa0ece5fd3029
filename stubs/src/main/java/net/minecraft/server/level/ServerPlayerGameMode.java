// Stand-in for Minecraft's ServerPlayerGameMode (caravansconvoys test host): the player's game type and the host's use/break/interact/attack entry points.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Holds one player's game type and runs block and entity actions directly, sending no packets;
 * vanilla has no interact or attack here, keeping entity actions on Player instead.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * Sets the abilities directly; vanilla also turns on flying for spectators and broadcasts the
     * change to all players.
     */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        boolean creative = type == GameType.CREATIVE;
        player.getAbilities().instabuild = creative;
        player.getAbilities().mayfly = creative || type == GameType.SPECTATOR;
        player.getAbilities().invulnerable = creative || type == GameType.SPECTATOR;
        player.getAbilities().mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    private ItemStack held(InteractionHand hand) {
        return player.getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Right-click on a block face: the block's own use first (unless sneaking with an item), then placing a held block item. */
    public InteractionResult useItemOn(BlockPos clicked, Direction face, InteractionHand hand) {
        Level level = player.level();
        ItemStack stack = held(hand);
        BlockState clickedState = level.getBlockState(clicked);
        Vec3 at = Vec3.atCenterOf(clicked).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, clicked, false);
        if (player.isSpectator()) return InteractionResult.PASS;
        boolean skipBlock = player.isSecondaryUseActive()
                && (!held(InteractionHand.MAIN_HAND).isEmpty() || !held(InteractionHand.OFF_HAND).isEmpty());
        if (!skipBlock) {
            ItemInteractionResult r = clickedState.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = clickedState.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) return InteractionResult.PASS;
        // Vanilla places through BlockItem.place with a placement-aware state, may replace
        // grass-like blocks and plays a sound; here only the default state goes into air.
        BlockPos target = clickedState.isAir() ? clicked : clicked.relative(face);
        if (!level.getBlockState(target).isAir()) return InteractionResult.FAIL;
        if (!level.setBlock(target, blockItem.getBlock().defaultBlockState(), 3)) return InteractionResult.FAIL;
        BlockState placed = level.getBlockState(target);
        placed.getBlock().setPlacedBy(level, target, placed, player, stack);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Right-click with the held item in the air: posts RightClickItem, then Item.use. */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = held(hand);
        if (stack.isEmpty() || player.isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return InteractionResult.PASS;
        // No item cooldown check is made before use, unlike vanilla, which returns PASS while the
        // item cools down.
        InteractionResultHolder<ItemStack> r = stack.getItem().use(player.level(), player, hand);
        ItemStack out = r.getObject();
        if (out != stack) {
            player.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, out);
        }
        return r.getResult();
    }

    /** Breaks the block as a player would: the level removes it (so onRemove runs); no loot drops. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.isSpectator()) return false;
        // Posts no BreakEvent and ignores adventure-mode break limits, both of which vanilla
        // applies.
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Right-click on an entity: posts EntityInteract and, unless cancelled, lets the entity handle it. */
    public InteractionResult interact(Entity target, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) return InteractionResult.PASS;
        return target.interact(player, hand);
    }

    /** Left-click on an entity: hurts it with a player-attack damage source for the player's attack damage. */
    public boolean attack(Entity target) {
        if (player.isSpectator()) return false;
        float damage;
        try {
            // Bare attribute value, with no crit, sweep, enchantment bonus or cooldown scaling as
            // in Player.attack; 1.0 if the attribute lookup throws.
            damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        } catch (RuntimeException e) {
            damage = 1.0F;
        }
        return target.hurt(player.damageSources().playerAttack(player), damage);
    }
}
