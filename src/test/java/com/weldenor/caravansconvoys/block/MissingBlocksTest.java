/*
 * Places, uses and breaks the checkpoint and the creative endplate as joined players, and reads
 * the results back from CheckpointRegistry and EndplateRegistry. The checkpoint test calls
 * routeThrough between two fixed points with owner predicates that accept the placer, nobody or
 * everyone. The endplate test checks that the editor opens for a creative player but not for a
 * survival one, and that breaking the plate removes it from both the code lookup and the saved
 * data.
 */
package com.weldenor.caravansconvoys.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.client.EndplateScreen;
import com.weldenor.caravansconvoys.trade.CheckpointRegistry;
import com.weldenor.caravansconvoys.trade.EndplateRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Checkpoint and creative endplate placed, used and broken by players. */
class MissingBlocksTest {

    /**
     * Uses the held item on the top face of the block below, so the block lands at pos and
     * setPlacedBy runs with the player as placer.
     */
    static void place(ServerPlayer player, ItemLike item, BlockPos pos) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        player.gameMode.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    @Test
    void checkpointJoinsTheRouteWhilePlaced() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerLevel level = host.overworld();
        // mid lies halfway between from and to along x, 10 blocks off the straight line between
        // them.
        BlockPos from = new BlockPos(0, 64, 0), to = new BlockPos(100, 64, 0), mid = new BlockPos(50, 64, 10);

        place(alice, CaravansConvoys.CHECKPOINT_ITEM.get(), mid);
        CheckpointRegistry reg = CheckpointRegistry.get(level);
        // A predicate that accepts only the placer's UUID gives a route through mid alone.
        assertEquals(List.of(mid), reg.routeThrough(from, to, alice.getUUID()::equals));
        assertEquals(List.of(), reg.routeThrough(from, to, owner -> false), "the placer owns the point");

        alice.gameMode.destroyBlock(mid);
        // Breaking the block replaces it with a different one, so onRemove drops the point and
        // even a predicate that accepts every owner finds nothing.
        assertEquals(List.of(), reg.routeThrough(from, to, owner -> true));
    }

    @Test
    void endplateOpensItsEditorForCreativePlayersOnly() {
        Launcher host = Launcher.boot();
        ServerLevel level = host.overworld();
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        carol.setGameMode(GameType.CREATIVE);
        BlockPos plate = new BlockPos(5, 64, 5);

        place(carol, CaravansConvoys.CREATIVE_ENDPLATE_ITEM.get(), plate);
        EndplateRegistry reg = EndplateRegistry.get(level);
        // The code is set straight on the registry in lower case, while the lookups below query in
        // upper case.
        reg.setCode(plate, "ab12");
        carol.gameMode.useItemOn(plate, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(Minecraft.getInstance().screen instanceof EndplateScreen);

        // playAs switches the client to the survival player, and the screen is cleared so that
        // only this use could open one.
        host.playAs(bob);
        Minecraft.getInstance().setScreen(null);
        bob.gameMode.useItemOn(plate, Direction.UP, InteractionHand.MAIN_HAND);
        assertNull(Minecraft.getInstance().screen);
        assertEquals("Only creative players or operators may configure this.", bob.messages.get(0).getString());

        // findByCode must find the plate from the upper-case query, although the code was set in
        // lower case.
        assertEquals(plate, reg.findByCode("AB12"));
        bob.gameMode.destroyBlock(plate);
        assertNull(reg.findByCode("AB12"));
        // Plates are saved as a Plates list of compound tags, tag type 10, and after the break
        // that list must be empty.
        assertEquals(0, reg.save(new CompoundTag(), level.registryAccess()).getList("Plates", 10).size());
    }
}
