/*
 * Client-to-server save of the code stored on a placed Creative Endplate. The handler accepts only
 * players that CreativeDockBlock.mayConfigure allows, and only positions that hold an endplate
 * block. It normalizes the code, stores it in EndplateRegistry and tells the player whether a dock
 * with that code exists. It then sends the stored code back in an OpenEndplateMsg so the editor
 * shows what was saved.
 */
package com.weldenor.caravansconvoys.net;

import com.weldenor.caravansconvoys.block.CreativeDockBlock;
import com.weldenor.caravansconvoys.block.CreativeEndplateBlock;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import com.weldenor.caravansconvoys.trade.EndplateRegistry;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C->S: save the code on a placed Creative Endplate. */
public record SaveEndplateMsg(BlockPos plate, String code) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SaveEndplateMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "save_endplate"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveEndplateMsg> STREAM_CODEC =
            StreamCodec.ofMember(SaveEndplateMsg::write, SaveEndplateMsg::decode);

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(plate);
        buf.writeUtf(code);
    }

    public static SaveEndplateMsg decode(RegistryFriendlyByteBuf buf) {
        return new SaveEndplateMsg(buf.readBlockPos(), buf.readUtf());
    }

    @Override
    public Type<SaveEndplateMsg> type() {
        return TYPE;
    }

    public static void handleServer(SaveEndplateMsg m, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            // A refused player gets a red message, and nothing is stored or echoed.
            if (!CreativeDockBlock.mayConfigure(sp)) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.creative_only")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Only an actual endplate block can be configured.
            if (!(level.getBlockState(m.plate).getBlock() instanceof CreativeEndplateBlock)) return;

            // Trimmed and upper-cased with Locale.ROOT so matching does not depend on the server's
            // locale; for example " ab12 " becomes "AB12". A null code is treated as empty.
            String normalized = m.code == null ? "" : m.code.trim().toUpperCase(Locale.ROOT);
            // The code is stored before any lookup, so a code with no matching dock is still saved
            // on the plate.
            EndplateRegistry.get(level).setCode(m.plate, normalized);
            // Looks up a dock by its own code; the lookup is skipped for an empty code, which only
            // produces the cleared message.
            BlockPos target = normalized.isEmpty() ? null
                    : DockRegistry.get(level).findByOtp(normalized);
            if (normalized.isEmpty()) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.endplate_cleared")
                        .withStyle(ChatFormatting.YELLOW));
            } else if (target != null) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.endplate_linked",
                        target.getX() + ", " + target.getY() + ", " + target.getZ())
                        .withStyle(ChatFormatting.GREEN));
            } else {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.endplate_no_dock", normalized)
                        .withStyle(ChatFormatting.RED));
            }
            // Sent after every accepted save, with the normalized code rather than what the client
            // typed.
            Network.toClient(sp, new OpenEndplateMsg(m.plate, normalized));
        });
    }
}
