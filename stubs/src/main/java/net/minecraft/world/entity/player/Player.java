// Stand-in for Minecraft's Player (caravansconvoys test host): profile, inventory, abilities, open menu and a record of messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final Map<EquipmentSlot, ItemStack> otherSlots = new HashMap<>();
    /** The menu of the player's own inventory: open whenever no other menu is. */
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Every system, chat and action-bar message sent to this player, oldest first. */
    public final List<Component> messages = new ArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) setUUID(gameProfile.getId());
        this.inventoryMenu = new AbstractContainerMenu(null, 0) {
            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player player) {
                return true;
            }
        };
        this.containerMenu = this.inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean hasPermissions(int level) {
        // Always false here, while in Minecraft a server player's operator level decides.
        return false;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // Ignores the action-bar flag, so both kinds of message share one list.
        messages.add(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Sneaking (isShiftKeyDown) makes a right-click skip the clicked block's own use. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelected();
        if (slot == EquipmentSlot.OFFHAND) return inventory.offhand.get(0);
        // Armor and other slots live in a separate map here, apart from Inventory's armor list, so
        // Inventory slots 36 to 39 never show them. Minecraft reads armor slots from that list.
        return otherSlots.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, stack);
        else otherSlots.put(slot, stack);
    }
}
