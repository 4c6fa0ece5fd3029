/*
 * Client-to-server save of a dock's settings from the editor. The handler checks the dock block
 * and ownership, and makes the sender the owner of a dock that has none. It rebuilds the whitelist
 * from names and applies creative-only and freight fields only where the record allows them. It
 * marks the registry changed, then sends a fresh OpenSettingsMsg built from the record so the
 * editor shows what was actually stored.
 */
package com.weldenor.caravansconvoys.net;

import com.mojang.authlib.GameProfile;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.block.CreativeDockBlock;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C->S: save edited settings. Whitelist is comma-separated player names. */
public record SaveSettingsMsg(BlockPos dock, String whitelist, boolean selfTrade,
                              boolean banditMode, int sendInterval, String destCode) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SaveSettingsMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "save_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveSettingsMsg> STREAM_CODEC =
            StreamCodec.ofMember(SaveSettingsMsg::write, SaveSettingsMsg::decode);

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(dock);
        buf.writeUtf(whitelist);
        buf.writeBoolean(selfTrade);
        buf.writeBoolean(banditMode);
        buf.writeVarInt(sendInterval);
        buf.writeUtf(destCode);
    }

    public static SaveSettingsMsg decode(RegistryFriendlyByteBuf buf) {
        // destCode is read with a 16-character limit, so a longer code fails to decode.
        return new SaveSettingsMsg(buf.readBlockPos(), buf.readUtf(), buf.readBoolean(),
                buf.readBoolean(), buf.readVarInt(), buf.readUtf(16));
    }

    @Override
    public Type<SaveSettingsMsg> type() {
        return TYPE;
    }

    public static void handleServer(SaveSettingsMsg m, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            MinecraftServer server = sp.getServer();
            // The server is needed below to look up players and cached profiles by name.
            if (server == null) return;
            // Only an actual dock block can be configured.
            if (!(level.getBlockEntity(m.dock) instanceof CaravanDockBlockEntity)) return;

            DockRegistry reg = DockRegistry.get(level);
            DockRegistry.Record r = reg.record(m.dock);
            if (r.owner != null && !r.owner.equals(sp.getUUID())) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.not_owner").withStyle(
                        ChatFormatting.RED));
                return;
            }
            // The first player to save a dock with no owner becomes its owner, so later panel
            // requests and saves from anyone else are refused.
            if (r.owner == null) {
                r.owner = sp.getUUID();
                r.ownerName = sp.getGameProfile().getName();
            }

            r.selfTrade = m.selfTrade;

            // Resolve whitelist names via online players first, then the profile cache.
            r.whitelist.clear();
            // Both lists are cleared so the submitted string replaces the whole whitelist; an
            // empty string splits into one blank entry, which is skipped, leaving the whitelist
            // empty.
            r.whitelistNames.clear();
            List<String> unresolved = new ArrayList<>();
            // Example: "Alex, ,Steve,Alex" skips the blank entry and adds Alex only once, because
            // the second Alex resolves to an ID already present.
            for (String raw : m.whitelist.split(",")) {
                String name = raw.trim();
                if (name.isEmpty()) continue;
                UUID id = null;
                ServerPlayer target = server.getPlayerList().getPlayerByName(name);
                if (target != null) {
                    id = target.getUUID();
                } else if (server.getProfileCache() != null) {
                    Optional<GameProfile> prof = server.getProfileCache().get(name);
                    if (prof.isPresent()) id = prof.get().getId();
                }
                // Names that resolve to nothing are reported together after saving. The owner's
                // own ID is never added. whitelist and whitelistNames stay index-aligned because
                // entries are always added to both together.
                if (id == null) unresolved.add(name);
                else if (!id.equals(r.owner) && !r.whitelist.contains(id)) {
                    r.whitelist.add(id);
                    r.whitelistNames.add(name);
                }
            }

            // Creative-only settings apply only to creative docks and players allowed to configure them.
            if (r.creative && CreativeDockBlock.mayConfigure(sp)) {
                r.banditMode = m.banditMode;
                // Clamp to between 1 second and 1 day (in ticks).
                r.sendInterval = Math.max(20, Math.min(m.sendInterval, 20 * 60 * 60 * 24));
                // A running timer above the new interval is pulled down to it; a timer of 600 with
                // a new interval of 200 becomes 200.
                if (r.sendTimer > r.sendInterval) r.sendTimer = r.sendInterval;
            }
            // Freight destination code. The dock's own code is cleared; an unknown code only warns.
            if (r.freight) {
                String code = m.destCode.trim().toUpperCase(Locale.ROOT);
                // A destination equal to the dock's own code is stored as empty, so a dock cannot
                // name itself.
                r.destCode = code.equals(r.otp) ? "" : code;
                if (!r.destCode.isEmpty()
                        && reg.freightTarget(r.destCode, m.dock) == null) {
                    sp.sendSystemMessage(Component.translatable(
                            "message.caravansconvoys.freight_code_unknown", r.destCode)
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
            // Marks the registry changed once, after all edits, including any new owner.
            reg.setDirty();

            if (!unresolved.isEmpty()) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.whitelist_failed",
                        String.join(", ", unresolved)).withStyle(ChatFormatting.RED));
            }
            sp.sendSystemMessage(Component.translatable(
                    r.selfTrade ? "message.caravansconvoys.settings_saved_self" : "message.caravansconvoys.settings_saved")
                    .withStyle(ChatFormatting.GOLD));
            // Echo the editor back so it can refresh (e.g. cleared destination code).
            Network.toClient(sp, new OpenSettingsMsg(m.dock, String.join(",", r.whitelistNames),
                    r.selfTrade, r.creative, r.banditMode, r.sendInterval, r.otp, r.freight, r.destCode));
        });
    }
}
