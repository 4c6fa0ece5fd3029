/*
 * Hooks three server-side NeoForge events into the caravan rules. After every server tick, each
 * level's DockRegistry works through its pending entries. A right-click on a wagon part goes to
 * the nearby WagonCoachEntity that controls it, which either records an owner touch or handles a
 * theft. Incoming damage runs a fixed chain: bandit immunity first, then convoy alarms, then the
 * recruit and shared-owner guards that can cancel the hit.
 */
package com.weldenor.caravansconvoys;

import com.weldenor.caravansconvoys.bandit.Bandits;
import com.weldenor.caravansconvoys.compat.RecruitsCompat;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.hyw.HywGuards;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import com.weldenor.caravansconvoys.wagon.WagonRig;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game events: dock ticking, wagon ownership and theft, and damage rules between bandits and caravans. */
@EventBusSubscriber(modid = CaravansConvoys.MODID)
public final class CCEvents {

    private CCEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Covers every loaded dimension, so each level's registry advances once per server tick,
        // in the Post phase after the world has updated.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            DockRegistry.get(level).tickPending(level);
        }
    }

    /**
     * A non-owner right-clicking a rigged wagon part triggers the theft response (the event is
     * cancelled so nothing is opened or put away). The owner touching it is recorded; a wagon with
     * no cargo bed prompts them to seal the hold. Derelict and bandit-run wagons are left alone.
     */
    @SubscribeEvent
    public static void onWagonInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires on both logical sides; only the server copy acts, and it needs
        // the ServerLevel for game time and entity lookups.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        Entity target = event.getTarget();
        if (!WagonRig.isWagon(target)) return;

        WagonCoachEntity coach = coachFor(sl, target);
        // With no controlling coach, or a derelict or bandit-run one, the click goes ahead
        // normally and is not treated as theft.
        if (coach == null || coach.isDerelict() || coach.isBanditRun()) return;

        Player player = event.getEntity();
        UUID owner = coach.getOwner();
        // A coach whose owner is null falls through to the theft branch, so every player counts as
        // a non-owner there.
        if (owner != null && owner.equals(player.getUUID())) {
            // Record when the owner last handled the wagon.
            coach.noteOwnerTouch(sl.getGameTime());
            // Without a cargo bed, remind the owner to seal the hold.
            if (!WagonRig.hasCargoBed(target)) {
                player.displayClientMessage(Component.translatable("message.caravansconvoys.sealed_hold"), true);
            }
            return;
        }
        // Anyone else is treated as a thief.
        event.setCanceled(true);
        // The cancel comes first, so the wagon's own interaction stays blocked however onThief
        // responds.
        coach.onThief(sl, player);
    }

    @Nullable
    private static WagonCoachEntity coachFor(ServerLevel sl, Entity wagon) {
        // Only coaches whose box meets the wagon's box grown by 4 blocks on every side are
        // searched; a coach farther away is not found, and the wagon is ignored.
        for (WagonCoachEntity c : sl.getEntitiesOfClass(WagonCoachEntity.class,
                wagon.getBoundingBox().inflate(4.0))) {
            // Returns the first coach that claims this wagon's UUID; null means no nearby coach
            // controls it.
            if (c.controls(wagon.getUUID())) return c;
        }
        return null;
    }

    /**
     * Bandits never hurt other bandits, bandit rigs or coaches. Hits on a live coach, or on a draft
     * animal or guard near one, alarm that convoy (see {@link WagonCoachEntity#alarm}).
     *
     * <p>Also runs the caravan allegiance guard: a recruit hitting a coach or HYW entity of its own
     * owner (or being hit by one) is cancelled, as is any hit between entities of the same caravan owner.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        // Damage with no entity source, and self-inflicted damage, skip every rule below.
        if (attacker == null || attacker == victim) return;

        // Because this branch returns early, a bandit hitting a coach is cancelled before any
        // alarm can fire.
        if (Bandits.isBandit(attacker)
                && (Bandits.isRig(victim) || Bandits.isBandit(victim)
                        || victim instanceof WagonCoachEntity)) {
            // Bandits never damage each other, their rigs or a coach.
            event.setCanceled(true);
            return;
        }

        // A live coach that is struck raises the alarm against its attacker.
        if (victim instanceof WagonCoachEntity coach && !coach.isDerelict()
                && attacker instanceof LivingEntity foe && victim.level() instanceof ServerLevel lvl) {
            coach.alarm(lvl, foe);
        }

        // A struck draft animal alarms any live coach within 16 blocks; a struck HYW guard alarms
        // a live coach escorting it within 64 blocks. Only the first coach found is alarmed.
        if (attacker instanceof LivingEntity foe && victim.level() instanceof ServerLevel lvl
                && !(victim instanceof WagonCoachEntity) && !Bandits.isBandit(victim)) {
            boolean draft = victim.getTags().contains("caravansconvoys_draft")
                    || WagonRig.isBorrowed(victim);
            if (draft || HywGuards.ownerUuid(victim) != null) {
                // Example: a tagged horse that is hit searches its box grown 16 blocks, and any
                // live coach qualifies; a guard uses 64 blocks, and the coach must escort that
                // guard's UUID.
                double r = draft ? 16 : 64;
                for (WagonCoachEntity c : lvl.getEntitiesOfClass(WagonCoachEntity.class,
                        victim.getBoundingBox().inflate(r),
                        cx -> !cx.isDerelict() && (draft || cx.escorts(victim.getUUID())))) {
                    c.alarm(lvl, foe);
                    break;
                }
            }
        }

        if (RecruitsCompat.present()) {
            // A recruit never hurts, nor is hurt by, a caravan entity of its own owner.
            java.util.UUID recruitOwner = null, other = null;
            // Only one direction is tested per hit: a recruit attacking a caravan entity takes the
            // first branch, otherwise the victim is tested as the recruit.
            if (RecruitsCompat.isRecruit(attacker)
                    && (victim instanceof WagonCoachEntity || HywGuards.ownerUuid(victim) != null)) {
                recruitOwner = RecruitsCompat.ownerUuid(attacker);
                other = caravanOwner(victim);
            } else if (RecruitsCompat.isRecruit(victim)
                    && (attacker instanceof WagonCoachEntity || HywGuards.ownerUuid(attacker) != null)) {
                recruitOwner = RecruitsCompat.ownerUuid(victim);
                other = caravanOwner(attacker);
            }
            // Both owners must be known and equal; a recruit with no owner, or a caravan entity
            // with none, never cancels here. Alarms raised above are not undone by this cancel.
            if (recruitOwner != null && recruitOwner.equals(other)) { event.setCanceled(true); return; }
        }
        if (HywGuards.present()) {
            // Entities sharing one caravan owner never hurt each other.
            UUID vOwner = caravanOwner(victim);
            // Applies to any pair, not just recruits: two coaches, a coach and a guard, or two
            // guards with the same owner. A victim with no caravan owner is never protected here.
            if (vOwner != null && vOwner.equals(caravanOwner(attacker))) {
                event.setCanceled(true);
            }
        }
    }

    /** The caravan-allegiance identity: the coach's owner, or the HYW owner. */
    @Nullable private static java.util.UUID caravanOwner(Entity e) {
        // A coach is never passed to HywGuards, even when its own owner is null.
        return e instanceof WagonCoachEntity coach ? coach.getOwner() : HywGuards.ownerUuid(e);
    }
}
