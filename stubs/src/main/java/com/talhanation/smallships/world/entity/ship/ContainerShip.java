// Stand-in for Small Ships' ContainerShip (caravansconvoys test host): a ship with a hold of item slots, saved with the ship.
package com.talhanation.smallships.world.entity.ship;

import com.talhanation.smallships.SmallShips;
import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ContainerShip extends Ship implements Container {
    private final ItemStack[] hold;

    protected ContainerShip(EntityType<? extends ContainerShip> type, Level level, List<ShipPartEntity.Definition> parts,
                            int seats, boolean sails, boolean oars, int cannons, float maxDamage, int slots) {
        super(type, level, parts, seats, sails, oars, cannons, maxDamage);
        this.hold = new ItemStack[slots];
        Arrays.fill(this.hold, ItemStack.EMPTY);
    }

    public int getCannonBallCount() {
        int count = 0;
        for (ItemStack stack : this.hold) if (!stack.isEmpty() && stack.getItem() == SmallShips.CANNON_BALL.get()) count += stack.getCount();
        return count;
    }

    /** Sneaking right-click opens the hold. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!player.isSecondaryUseActive()) return super.interact(player, hand);
        this.openCustomInventoryScreen(player);
        return InteractionResult.CONSUME;
    }

    /** The inventory key pressed aboard (vanilla HasCustomInventoryScreen): opens a menu over the hold. */
    public void openCustomInventoryScreen(Player player) {
        if (player instanceof ServerPlayer sp) sp.openMenu(new SimpleMenuProvider((id, inventory, p) -> new HoldMenu(id, this), this.getDisplayName()),
                buf -> buf.writeVarInt(this.getContainerSize()));
    }

    /** The hold's slots, as Small Ships' container menu shows them; the client's twin holds as many slots as the server sent. */
    public static final class HoldMenu extends AbstractContainerMenu {
        private final Container hold;

        HoldMenu(int id, Container hold) {
            super(SmallShips.SHIP_CONTAINER.get(), id);
            this.hold = hold;
            // Only the hold's slots are added, with none for the player's inventory, unlike Small
            // Ships' menu, so items cannot be moved between hold and player in this stub.
            for (int i = 0; i < hold.getContainerSize(); i++) this.addSlot(new Slot(hold, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }

        public HoldMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
            this(id, new SimpleContainer(buf.readVarInt()));
        }

        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        public boolean stillValid(Player player) {
            return this.hold.stillValid(player);
        }
    }

    public int getContainerSize() {
        return this.hold.length;
    }

    public boolean isEmpty() {
        for (ItemStack stack : this.hold) if (!stack.isEmpty()) return false;
        return true;
    }

    public ItemStack getItem(int slot) {
        return this.hold[slot];
    }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = this.hold[slot].isEmpty() || amount <= 0 ? ItemStack.EMPTY : this.hold[slot].split(amount);
        if (this.hold[slot].isEmpty()) this.hold[slot] = ItemStack.EMPTY;
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = this.hold[slot];
        this.hold[slot] = ItemStack.EMPTY;
        return taken;
    }

    public void setItem(int slot, ItemStack stack) {
        this.hold[slot] = stack;
    }

    public void setChanged() {
    }

    public boolean stillValid(Player player) {
        return !this.isRemoved() && player.distanceToSqr(this) <= 64.0;
    }

    public void clearContent() {
        Arrays.fill(this.hold, ItemStack.EMPTY);
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < this.hold.length; i++) {
            if (this.hold[i].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            entry.put("Item", this.hold[i].save(this.registryAccess()));
            items.add(entry);
        }
        tag.put("Items", items);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        Arrays.fill(this.hold, ItemStack.EMPTY);
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < this.hold.length) {
                this.hold[slot] = ItemStack.parseOptional(this.registryAccess(), entry.getCompound("Item"));
            }
        }
    }
}
