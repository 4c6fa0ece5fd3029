/*
 * Holds a dock's per-block state: two offer sample slots, a one-slot wagon container and the owner
 * UUID, all saved to NBT. A listener pushes every change to the sample container into the dock's
 * DockRegistry record, except while the suppress flag is set during bulk writes and loading. It
 * also finds an item inventory on an adjacent face, which serves as the dock's stock.
 */
package com.weldenor.caravansconvoys.block;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class CaravanDockBlockEntity extends BlockEntity {

    /** Export sample (slot 0) + wanted payment sample (slot 1). */
    private final SimpleContainer offerSamples = new SimpleContainer(2);
    /** Held wagon. */
    private final SimpleContainer wagonSlot = new SimpleContainer(1);

    @Nullable
    private UUID owner;

    public CaravanDockBlockEntity(BlockPos pos, BlockState state) {
        super(CaravansConvoys.CARAVAN_DOCK_BE.get(), pos, state);
        // Mirror every change of the offer samples into the registry immediately.
        offerSamples.addListener(c -> onOfferChanged());
    }

    public SimpleContainer offerSamples() { return offerSamples; }
    public SimpleContainer wagonSlot() { return wagonSlot; }

    @Nullable public UUID getOwner() { return owner; }
    /** Stamp the owner. */
    public void setOwner(UUID id) {
        this.owner = id;
        setChanged();
    }

    /** Set both samples (one item each) without pushing the changes to the registry. */
    public void setOfferSamples(ItemStack export, ItemStack payment) {
        // Suppression is needed because each setItem fires the listener; the registry is not
        // written here.
        suppress = true;
        try {
            // Only the item is copied, as a fresh single stack, so counts and any other stack data
            // are dropped.
            offerSamples.setItem(0, export.isEmpty() ? ItemStack.EMPTY : new ItemStack(export.getItem()));
            offerSamples.setItem(1, payment.isEmpty() ? ItemStack.EMPTY : new ItemStack(payment.getItem()));
        } finally {
            suppress = false;
        }
        setChanged();
    }

    /** First item handler found on any adjacent face. Null if there is none or not on the server. */
    @Nullable
    public IItemHandler neighborInventory() {
        if (!(level instanceof ServerLevel sl)) return null;
        // Faces are tried in Direction.values() order (down, up, north, south, west, east) and the
        // first inventory found wins; each is queried on the neighbour's face that touches the
        // dock.
        for (Direction d : Direction.values()) {
            IItemHandler h = sl.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(d), d.getOpposite());
            if (h != null) return h;
        }
        return null;
    }

    /** Slot count of the adjacent inventory (0 = none), capped at 27. */
    public int stockSlotCount() {
        IItemHandler h = neighborInventory();
        // For example, a double chest with 54 slots reports 27.
        return h == null ? 0 : Math.min(27, h.getSlots());
    }

    /**
     * Set around bulk writes so the listener skips the registry update.
     */
    private boolean suppress = false;

    /** An offer sample changed: unless suppressed, write both sample item ids into this dock's registry record. */
    private void onOfferChanged() {
        // setChanged runs even while suppressed, so the block entity is still saved.
        setChanged();
        if (suppress || !(level instanceof ServerLevel sl)) return;
        DockRegistry reg = DockRegistry.get(sl);
        DockRegistry.Record r = reg.record(worldPosition);
        r.exportId = idOf(offerSamples.getItem(0));
        r.wantId = idOf(offerSamples.getItem(1));
        // Marks the registry for saving because the record was edited in place.
        reg.setDirty();
    }

    private static String idOf(ItemStack s) {
        return s.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }

    /* ------------------------------------------------------------------ NBT */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saved with slot numbers, so a payment sample beside an empty export slot stays in slot 1.
        tag.put("Offer", ContainerHelper.saveAllItems(new CompoundTag(), offerSamples.getItems(), registries));
        tag.put("Wagon", wagonSlot.createTag(registries));
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Suppressed while loading so that reading NBT does not write into the registry.
        suppress = true;
        try {
            if (tag.contains("Offer")) ContainerHelper.loadAllItems(tag.getCompound("Offer"), offerSamples.getItems(), registries);
            if (tag.contains("Wagon")) wagonSlot.fromTag(tag.getList("Wagon", Tag.TAG_COMPOUND), registries);
        } finally {
            suppress = false;
        }
        // A missing Owner key clears any previous owner.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

}
