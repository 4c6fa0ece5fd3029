package com.weldenor.caravansconvoys.bandit;

import static org.junit.jupiter.api.Assertions.*;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.SaveEndplateMsg;
import com.weldenor.caravansconvoys.net.SaveSettingsMsg;
import com.weldenor.caravansconvoys.net.SetAmountMsg;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class BanditRunTest {
    static final BlockPos DOCK = new BlockPos(0, 64, 0), PLATE = new BlockPos(32, 64, 0);

    static void place(ServerPlayer p, BlockPos at, Item item) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.gameMode.useItemOn(at.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    @Test
    void explore() {
        Launcher host = Launcher.boot();
        ServerPlayer p = host.join("Alice");
        p.setGameMode(GameType.CREATIVE);
        place(p, DOCK, CaravansConvoys.CREATIVE_DOCK_ITEM.get());
        place(p, DOCK.north(), Items.CHEST);
        place(p, PLATE, CaravansConvoys.CREATIVE_ENDPLATE_ITEM.get());
        System.out.println("block " + host.overworld().getBlockState(DOCK).getBlock() + " plate " + host.overworld().getBlockState(PLATE).getBlock());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.gameMode.useItemOn(DOCK, Direction.UP, InteractionHand.MAIN_HAND);
        CaravanDockMenu menu = (CaravanDockMenu) p.containerMenu;
        System.out.println("stock " + menu.stockCount());
        menu.setCarried(new ItemStack(Items.BREAD));
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.PICKUP, p);
        menu.setCarried(new ItemStack(Items.PILLAGER_SPAWN_EGG));
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, 3, 0, ClickType.PICKUP, p);
        Network.toServer(new SetAmountMsg(DOCK, 0, 5));
        DockRegistry.Record r = DockRegistry.get(host.overworld()).record(DOCK);
        System.out.println("rec " + r.exportId + " " + r.exportAmt + " otp " + r.otp + " creative " + r.creative);
        Network.toServer(new SaveSettingsMsg(DOCK, "", false, true, 40, ""));
        Network.toServer(new SaveEndplateMsg(PLATE, r.otp));
        System.out.println("bandit " + r.banditMode + " " + r.sendInterval);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, CaravanDockMenu.BUTTON_START);
        p.messages.forEach(m -> System.out.println("MSG " + m.getString()));
        host.tick(20);
        System.out.println("wagon " + r.wagonId);
        host.tick(45);
        System.out.println("wagon " + r.wagonId);
        for (Entity e : host.overworld().getEntitiesOfClass(Entity.class, new AABB(DOCK).inflate(60)))
            System.out.println("E " + e.getType() + " " + e.position() + " " + e.getTags());
        for (int i = 0; i < 30; i++) {
            host.tick(20);
            Entity c = r.wagonId == null ? null : host.overworld().getEntity(r.wagonId);
            System.out.println("t " + i + " coach " + (c == null ? null : c.position()));
        }
        p.messages.forEach(m -> System.out.println("MSG " + m.getString()));
    }
}
