/*
 * Draws the caravan dock panel on the client and turns its three buttons into actions. The first
 * two buttons pass ids 0 and 1 through f_96541_.f_91072_.m_105208_ with the menu's f_38840_, and
 * these ids match the branches in CaravanPanelMenu.m_6366_. The third button sends its own
 * RequestPanelMsg with the dock position and 2. The background is flat fills: a panel with an
 * outline, then one inset well under every slot the menu holds.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.menu.CaravanPanelMenu;
import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.RequestPanelMsg;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Caravan panel screen: a single wagon slot and three buttons.
 *
 * The slot wells are painted with flat fills rather than drawn from a sprite.
 */
public class CaravanPanelScreen extends AbstractContainerScreen<CaravanPanelMenu> {

    private static final int PANEL = 0xCC18120A;   // translucent
    private static final int OUTLINE = 0xFFB9924A;
    private static final int LABEL = 0xFFD7C28A;
    private static final int WELL = 0xFF241A0E;
    private static final int WELL_DARK = 0xFF100A04;
    private static final int WELL_LIGHT = 0xFF6E5A34;

    public CaravanPanelScreen(CaravanPanelMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // m_7286_ reads these two fields back as the width and height of the painted panel, and
        // 172 leaves room for the hotbar row, which ends at y 160.
        this.f_97726_ = 200;
        this.f_97727_ = 172;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button column starts 64 px in, clear of the wagon slot at x 20. Its 128 px width
        // ends at 192, inside the 200 px panel, and rows 21 apart leave a 3 px gap between 18 px
        // buttons.
        int bx = f_97735_ + 64;
        int by = f_97736_ + 22;
        var h = m_142416_(Button
                .m_253074_(Component.m_237115_("gui.caravansconvoys.start_operation"),
                        b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0))
                .m_252987_(bx, by, 128, 18).m_253136_());
        h.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.caravansconvoys.start_tip")));
        var s = m_142416_(Button
                .m_253074_(Component.m_237115_("gui.caravansconvoys.send_now"),
                        b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 1))
                .m_252987_(bx, by + 21, 128, 18).m_253136_());
        s.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.caravansconvoys.send_now_tip")));
        // This button skips the menu-button path, and CaravanPanelMenu.m_6366_ has no branch for
        // 2.
        m_142416_(Button
                .m_253074_(Component.m_237115_("gui.caravansconvoys.find_trades"),
                        b -> Network.toServer(new RequestPanelMsg(f_97732_.dockPos(), 2)))
                .m_252987_(bx, by + 42, 128, 18).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_;
        int y = f_97736_;
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        g.m_280637_(x, y, f_97726_, f_97727_, OUTLINE);
        for (Slot slot : f_97732_.f_38839_)
            well(g, x + slot.f_40220_, y + slot.f_40221_);
    }

    private void well(GuiGraphics g, int sx, int sy) {
        // The 18 px well starts one pixel up and left of the slot position so that it frames the
        // item. For the wagon slot at (20, 30) it spans (19, 29) to (37, 47) relative to the
        // panel, and its dark top and left edges with light bottom and right edges make it look
        // sunken.
        int x = sx - 1;
        int y = sy - 1;
        g.m_280509_(x, y, x + 18, y + 18, WELL);
        g.m_280509_(x, y, x + 18, y + 1, WELL_DARK);
        g.m_280509_(x, y, x + 1, y + 18, WELL_DARK);
        g.m_280509_(x, y + 17, x + 18, y + 18, WELL_LIGHT);
        g.m_280509_(x + 17, y, x + 18, y + 18, WELL_LIGHT);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Coordinates here are relative to the panel, and the title is centred on half its width.
        g.m_280653_(f_96547_, Component.m_237115_("gui.caravansconvoys.caravan")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), f_97726_ / 2, 7, 0xFFFFFF);
        g.m_280614_(f_96547_, Component.m_237115_("gui.caravansconvoys.wagon"), 18, 19, LABEL, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        super.m_88315_(g, mx, my, partial);
        // This runs after super, so its output lands on top of everything super painted.
        m_280072_(g, mx, my);
    }
}
