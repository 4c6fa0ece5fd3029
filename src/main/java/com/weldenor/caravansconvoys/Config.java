/*
 * Builds one NeoForge config spec holding every tunable for trade runs, wagons, ships, route
 * planning, freight, checkpoints and escorts, and exposes each entry as a public static handle.
 * The static initializer runs once, when the class is first loaded, and walks a single Builder
 * through named sections with push and pop, defining each key with its default and its allowed
 * range or element check. Each key's place in the config file is its section name joined to its
 * key, so the first entry is trade.wagonCargoStacks. SPEC is built only after every section is
 * closed, so it covers all the handles below.
 */
package com.weldenor.caravansconvoys;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds static handles only; the private constructor keeps it from being instantiated.
 */
public final class Config {
    /**
     * Assigned last in the static block, after every define call, so that the built spec contains
     * every entry declared here.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Bounded 1 to 27 with a default of 6, so a wagon run is capped at 6 stacks whatever its own
     * slot count.
     */
    public static final ModConfigSpec.IntValue WAGON_CARGO_STACKS;
    /**
     * Declared among the trade handles but defined inside the seatrade section, so its file key is
     * seatrade.seaCargoStacks, not trade.seaCargoStacks.
     */
    public static final ModConfigSpec.IntValue SEA_CARGO_STACKS;
    public static final ModConfigSpec.IntValue DEFAULT_SURPLUS_FLOOR;
    public static final ModConfigSpec.BooleanValue ALLOW_PARTIAL_SHIPMENTS;
    public static final ModConfigSpec.BooleanValue REQUIRE_MUTUAL_WHITELIST;
    public static final ModConfigSpec.IntValue MAX_LINKS_PER_DOCK;
    public static final ModConfigSpec.BooleanValue STRICT_CARGO_CHECK;
    /**
     * A list handle whose elements only have to be strings; they are not parsed as resource ids
     * here, unlike the wagon and mob lists.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CARGO_CHECK_IGNORED_DATA;

    public static final ModConfigSpec.BooleanValue RENDEZVOUS_ENABLED;
    public static final ModConfigSpec.IntValue MEET_SWAP_SECONDS;
    public static final ModConfigSpec.IntValue SERVICE_SECONDS;
    public static final ModConfigSpec.IntValue STUCK_AFTER_SECONDS;
    /**
     * Although it speaks of wagons as well as ships, it is defined under the seatrade section.
     */
    public static final ModConfigSpec.BooleanValue CANCEL_TRADES_ON_RESTART;
    /**
     * Its lower bound is 2, so unlike scoutTicketRadius, whose lower bound is 0, this ticket
     * cannot be set to zero.
     */
    public static final ModConfigSpec.IntValue CHUNK_TICKET_RADIUS;
    public static final ModConfigSpec.IntValue SCOUT_TICKET_RADIUS;
    public static final ModConfigSpec.IntValue HORSE_RESPAWN_SECONDS;
    public static final ModConfigSpec.IntValue COACH_RESPAWN_SECONDS;
    /**
     * Stored as a plain string with no id check here, so a malformed item id is accepted by the
     * spec as written.
     */
    public static final ModConfigSpec.ConfigValue<String> WAGON_REPAIR_ITEM;
    public static final ModConfigSpec.IntValue WAGON_REPAIR_AMOUNT;
    public static final ModConfigSpec.BooleanValue CARGO_DROPS_ON_WRECK;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_WAGONS;

    // pathfinding
    public static final ModConfigSpec.DoubleValue ROAD_SURFACE_MULT;
    /**
     * Bounded 1.0 to 4.0, so the value can only keep speed the same or raise it, never lower it.
     */
    public static final ModConfigSpec.DoubleValue ROAD_SPEED_MULT;
    public static final ModConfigSpec.DoubleValue ELEVATION_PENALTY;
    public static final ModConfigSpec.DoubleValue DESCENT_PENALTY;
    public static final ModConfigSpec.IntValue MAX_STEP_HEIGHT;
    public static final ModConfigSpec.IntValue ROAD_MIN_RUN;
    public static final ModConfigSpec.DoubleValue WATER_PENALTY;
    public static final ModConfigSpec.BooleanValue DEBUG_ROUTES;

    public static final ModConfigSpec.BooleanValue VIA_ROMANA_ROADS;

    // freight
    public static final ModConfigSpec.IntValue FREIGHT_MIN_ITEMS;
    public static final ModConfigSpec.IntValue FREIGHT_MAX_WAIT_SECONDS;

    // checkpoint
    public static final ModConfigSpec.DoubleValue CHECKPOINT_CORRIDOR;
    public static final ModConfigSpec.IntValue CHECKPOINT_MAX_PER_ROUTE;
    public static final ModConfigSpec.IntValue CHECKPOINT_ARRIVE_RADIUS;

    // guards
    public static final ModConfigSpec.BooleanValue ESCORTS_ENABLED;
    public static final ModConfigSpec.IntValue GUARD_SLOTS;
    public static final ModConfigSpec.BooleanValue GUARD_HOSTILE_ON_THEFT;
    public static final ModConfigSpec.IntValue GUARD_REPOST_SECONDS;
    public static final ModConfigSpec.IntValue BANDIT_SLOTS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANDIT_DEFAULT_MOBS;
    public static final ModConfigSpec.BooleanValue ANNOUNCE_SHIPMENT_ESCAPED;
    public static final ModConfigSpec.IntValue RECRUIT_ESCORT_MAX;
    public static final ModConfigSpec.IntValue RECRUIT_ENLIST_RADIUS;

    static {
        // A single builder serves every section; the order of the define calls below is the order
        // in which keys are written to the file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Every define until the matching pop lands under trade; each push here is closed by a pop
        // before the next push, otherwise the following section would nest inside this one, giving
        // keys such as trade.wagon.chunkTicketRadius.
        b.push("trade");
        // defineInRange takes the key, the default, then the minimum and maximum; the default of 6
        // must lie inside 1 to 27, and a value outside that range is not accepted by the spec.
        WAGON_CARGO_STACKS = b.comment("Max stacks a single run can carry, regardless of wagon slots")
                .defineInRange("wagonCargoStacks", 6, 1, 27);
        DEFAULT_SURPLUS_FLOOR = b.comment("Items of each type always left in the exported chest before loading")
                .defineInRange("defaultSurplusFloor", 64, 0, 100000);
        // A plain boolean define; the only accepted values are true and false, with false as the
        // default.
        ALLOW_PARTIAL_SHIPMENTS = b.comment("Off by design: a route always ships the full agreed bundle or nothing")
                .define("allowPartialShipments", false);
        REQUIRE_MUTUAL_WHITELIST = b.comment("Cross-player routes need both owners to whitelist each other")
                .define("requireMutualWhitelist", true);
        MAX_LINKS_PER_DOCK = b.comment("Cap on simultaneous trade links from one Dock")
                .defineInRange("maxLinksPerDock", 4, 1, 64);
        STRICT_CARGO_CHECK = b.comment("Compare cargo by item and item data while a run is under way. Turn off if goods whose data changes by itself in a hold (some food mods) get a run called off for skimming; it then compares the item only")
                .define("strictCargoCheck", true);
        // The element check accepts any String, so an empty string or a non-id entry still passes;
        // the default list holds two entries.
        CARGO_CHECK_IGNORED_DATA = b.comment("Item data that changes by itself while goods sit in a hold (TerraFirmaCraft food freshness and heat) and is left out of the cargo comparison, so freshness never reads as skimming. Only used while strictCargoCheck is on")
                .defineList("cargoCheckIgnoredData", List.of("tfc:food", "tfc:heat"), o -> o instanceof String);
        // Closes trade so that the wagon keys below start from the top level again.
        b.pop();

        b.push("wagon");
        // The default of 3 lies inside the 2 to 4 range; values outside it are not accepted.
        CHUNK_TICKET_RADIUS = b.comment("Chunk ticket radius that keeps a travelling wagon loaded (2 keeps only the wagon chunk ticking, 3 also keeps its neighbours ticking)")
                .defineInRange("chunkTicketRadius", 3, 2, 4);
        SCOUT_TICKET_RADIUS = b.comment("Chunk ticket radius around the point scouts ride ahead to (0 turns the forward ticket off)")
                .defineInRange("scoutTicketRadius", 3, 0, 4);
        RENDEZVOUS_ENABLED = b.comment("Main mode: two wagons meet and swap. If false, always use the single-wagon failsafe")
                .define("rendezvousEnabled", true);
        MEET_SWAP_SECONDS = b.comment("Seconds the wagons stand still to visibly swap cargo when they meet")
                .defineInRange("meetSwapSeconds", 5, 0, 120);
        SERVICE_SECONDS = b.comment("Seconds a wagon parks at a dock to load/unload (it repairs, the driver eats and heals) before turning around")
                .defineInRange("serviceSeconds", 5, 0, 120);
        // The lower bound of 3 seconds means the stuck timer can never be set to zero.
        STUCK_AFTER_SECONDS = b.comment("No-progress time before a wagon flags itself STUCK and trips the failsafe")
                .defineInRange("stuckAfterSeconds", 20, 3, 600);
        HORSE_RESPAWN_SECONDS = b.comment("Cooldown before a dead draft horse respawns (the ambush window)")
                .defineInRange("horseRespawnSeconds", 45, 0, 600);
        COACH_RESPAWN_SECONDS = b.comment("Cooldown before a killed Coach is replaced at the wagon")
                .defineInRange("coachRespawnSeconds", 30, 0, 600);
        WAGON_REPAIR_ITEM = b.comment("Item charged to rebuild a wrecked wagon")
                .define("wagonRepairItem", "minecraft:iron_ingot");
        // Zero lies inside the range, so a repair cost of nothing is a valid setting and not an
        // error.
        WAGON_REPAIR_AMOUNT = b.comment("How many of that item a repair costs (0 = free redeploy)")
                .defineInRange("wagonRepairAmount", 16, 0, 6400);
        CARGO_DROPS_ON_WRECK = b.comment("A destroyed wagon spills its cargo as items at the wreck")
                .define("cargoDropsOnWreck", true);
        // Defaults to a one-element list, so an empty list is the way to ban no wagon types at
        // all.
        BANNED_WAGONS = b.comment(
                "Wagon types a Caravan Dock refuses to send out. The royal wagon is a passenger coach "
                + "rather than a freight cart, so it is barred by default. Wagons with no inventory of "
                + "their own (the armoured wagon) are NOT banned: they carry their load in a sealed hold "
                + "that can only be got at by destroying the wagon.")
                .defineList("bannedWagons", List.of("trotting_wagons:royal_wagon"),
                        o -> {
                            // The pattern match binds s only when o is a String, so a number fails
                            // before parsing; tryParse returns null rather than throwing, so
                            // "trotting_wagons:royal_wagon" passes while "Royal Wagon", with its
                            // capitals and space, returns null and the element is rejected.
                            if (o instanceof String s && ResourceLocation.tryParse(s) != null) return true;
                            return false;
                        });
        b.pop();

        b.push("seatrade");
        CANCEL_TRADES_ON_RESTART = b.comment(
                "Call off every trade run (wagon or ship) still under way when the server stops or starts: "
                + "goods go back to the dock they came from, partner payments go back to the partner, and "
                + "the wagon or ship is put back at its home dock")
                .define("cancelTradesOnRestart", true);
        // The upper bound of 216 matches the largest ship slot count named in the key's own
        // comment, so the cap can be raised as far as the biggest hold.
        SEA_CARGO_STACKS = b.comment("Max stacks a single ship run can carry. Ships hold far more than "
                        + "wagons (54 to 216 slots by default), so this is what limits a haul. Wagons use wagonCargoStacks")
                .defineInRange("seaCargoStacks", 6, 1, 216);
        // Closes seatrade before the pathfinding section opens.
        b.pop();

        b.push("pathfinding");
        // Bounds of 0.05 and 1.0 keep the multiplier above zero and never above 1.
        ROAD_SURFACE_MULT = b.comment("Path-cost multiplier on a road (lower = more strongly preferred)")
                .defineInRange("roadSurfaceMult", 0.25, 0.05, 1.0);
        ROAD_SPEED_MULT = b.comment("Speed multiplier while the wagon drives on a player-made road (1.0 = no bonus). "
                        + "Pairs with roadSurfaceMult: roads are both preferred by the planner and faster to drive, "
                        + "so building a road always pays off. The planner also treats this bonus as a travel-time "
                        + "saving, so a longer route that stays on roads can rightly win over a shorter dirt shortcut.")
                .defineInRange("roadSpeedMult", 1.6, 1.0, 4.0);
        // A double range from 0.0 to 100.0 with a default of 6.0; zero is allowed.
        ELEVATION_PENALTY = b.comment("Path cost added per block of climb (higher = hates hills more)")
                .defineInRange("elevationPenalty", 6.0, 0.0, 100.0);
        // Capped at 1.0, the largest share the spec accepts, with that same value as the default.
        DESCENT_PENALTY = b.comment("Share of elevationPenalty charged per block of DESCENT. Taxing only the "
                        + "climb made routes asymmetric: a hill the wagon detoured around on the way out "
                        + "was a free drop on the way back, so the return leg abandoned the road and went "
                        + "straight over. 1.0 = fully symmetric, so a caravan retraces the road it came "
                        + "out on; lower lets it take gentler downhill shortcuts home.")
                .defineInRange("descentPenalty", 1.0, 0.0, 1.0);
        // Both ends of the range are whole blocks, from 1 to 4, with a default of 1.
        MAX_STEP_HEIGHT = b.comment("Tallest step a wagon may climb without a ramp/road")
                .defineInRange("maxStepHeight", 1, 1, 4);
        // A run of at least 1 and at most 16 blocks; the default is 3.
        ROAD_MIN_RUN = b.comment("Contiguous uniform blocks needed to count as a road")
                .defineInRange("roadMinRun", 3, 1, 16);
        // Its default of 12.0 is twice the default elevationPenalty of 6.0; both share the same
        // 0.0 to 100.0 range.
        WATER_PENALTY = b.comment("Path cost added per block of water the route would cross. Deliberately "
                        + "higher than the off-road tax, so a caravan takes a bridge or goes the long way "
                        + "round the shore whenever either exists, and only walks the seabed when there is "
                        + "genuinely no dry route to the destination. Additive like every other cost here, "
                        + "so water is never made impassable: an island dock is still reachable, it is just "
                        + "the last resort.")
                .defineInRange("waterPenalty", 12.0, 0.0, 100.0);
        // Defaults to false, so the route logging stays off unless turned on.
        DEBUG_ROUTES = b.comment("Log every route a caravan plans: whether a path was found at all, how much "
                        + "of it runs on road, and whether the wagon is actually on the road it planned. "
                        + "Diagnostic for 'the wagon ignores my road', which has three different causes that "
                        + "look identical in game - no path at all (the driver falls back to steering straight "
                        + "at the destination), a path that avoids the road (a cost problem), or a path along "
                        + "the road that the driver then cuts corners off (a steering problem). Writes to the "
                        + "server log; leave off in normal play.")
                .define("debugRoutes", false);
        // Defaults to true; as a plain boolean it needs no range.
        VIA_ROMANA_ROADS = b.comment("When Via Romana is installed, every block it counts as a path block "
                        + "(its via_romana:path_block tag, which follows its own config) is also a road to "
                        + "caravans: preferred by the route planner and driven at road speed. Does nothing "
                        + "when Via Romana is not installed.")
                .define("viaRomanaRoads", true);
        b.pop();

        b.push("freight");
        // The lower bound of 1 means a zero threshold cannot be set.
        FREIGHT_MIN_ITEMS = b.comment(
                "Items that must be waiting in a sending Freight Dock's chest before its wagon sets off, "
                        + "so it does not make a trip for a single block. The Send now button ignores this.")
                .defineInRange("freightMinItems", 64, 1, 100000);
        // The upper bound of 86400 seconds is 24 hours, so a small load waits at most one day, and
        // 0 lies inside the range.
        FREIGHT_MAX_WAIT_SECONDS = b.comment(
                "A smaller load than freightMinItems still goes once nothing has been added to the chest "
                        + "for this many seconds. 0 = wait for freightMinItems no matter how long.")
                .defineInRange("freightMaxWaitSeconds", 60, 0, 86400);
        b.pop();

        b.push("checkpoints");
        // A double range from 4.0 to 512.0 blocks with a default of 48.0; values outside it are
        // not accepted.
        CHECKPOINT_CORRIDOR = b.comment(
                "How far to either side of the straight dock-to-dock line a Caravan Checkpoint may sit "
                        + "and still count as 'on the way'. A checkpoint outside this corridor, or behind "
                        + "either dock, is ignored so caravans never detour to one that is nowhere near "
                        + "their route.")
                .defineInRange("checkpointCorridor", 48.0, 4.0, 512.0);
        // At least 1 checkpoint per leg, so a setting of zero cannot be used to turn checkpoints
        // off.
        CHECKPOINT_MAX_PER_ROUTE = b.comment(
                "Most checkpoints a single leg will drive through. A longer chain is sampled evenly along "
                        + "the route, so a road paved with checkpoints keeps its shape without the wagon "
                        + "stopping at every one.")
                .defineInRange("checkpointMaxPerRoute", 8, 1, 64);
        // Measured as an integer distance bounded 2 to 32 with a default of 5.
        CHECKPOINT_ARRIVE_RADIUS = b.comment(
                "How close the wagon must get to a checkpoint to count as having passed it. Generous on "
                        + "purpose: a checkpoint is normally buried under a road, so the rig drives over "
                        + "it rather than onto it.")
                .defineInRange("checkpointArriveRadius", 5, 2, 32);
        b.pop();

        b.push("guards");
        // A plain boolean defaulting to true.
        ESCORTS_ENABLED = b.comment("Allow posting HYW soldiers as escorts (ignored if HYW absent)")
                .define("escortsEnabled", true);
        // Bounded 1 to 9, so every wagon keeps at least one slot.
        GUARD_SLOTS = b.comment("Max scrolls/escorts a single wagon (or dock, in Milestone 1) can carry")
                .defineInRange("guardSlots", 4, 1, 9);
        GUARD_HOSTILE_ON_THEFT = b.comment("A non-owner opening the wagon turns posted guards hostile to them")
                .define("guardHostileOnTheft", true);
        GUARD_REPOST_SECONDS = b.comment("Cooldown to repost a fallen guard from remaining scrolls")
                .defineInRange("guardRepostSeconds", 90, 0, 600);
        // Zero lies inside the range, so a bandit convoy can be set to leave with no escorts.
        BANDIT_SLOTS = b.comment("Escorts a bandit-mode convoy leaves with. This is the difficulty dial "
                        + "for the intercept minigame: raise it to make a shipment worth bringing friends for.")
                .defineInRange("banditSlots", 6, 0, 32);
        // Defaults to two vanilla mob ids, each of which passes the check below.
        BANDIT_DEFAULT_MOBS = b.comment(
                "What a bandit convoy is escorted by when no spawn eggs are in the dock's chest, which is "
                        + "the normal case: a bandit run should work the moment it is switched on. Drop spawn "
                        + "eggs in the chest to override this per-dock.")
                .defineList("banditDefaultMobs", List.of("minecraft:pillager", "minecraft:vindicator"),
                        o -> {
                            // The same id check as bannedWagons, repeated here as its own lambda,
                            // so a change to the id rule has to be made in both places; for
                            // example "minecraft:vindicator" passes while a non-string element is
                            // rejected.
                            if (o instanceof String s && ResourceLocation.tryParse(s) != null) return true;
                            return false;
                        });
        ANNOUNCE_SHIPMENT_ESCAPED = b.comment(
                "Announce to nearby players when a bandit shipment reaches its Endplate and is lost. "
                        + "Off by default: a route ticking over in the background should be silent, and "
                        + "anyone building or testing one does not want a message every time a convoy "
                        + "completes. Turn it on when you are running the route as a live event and want "
                        + "players told they lost the chase.")
                .define("announceShipmentEscaped", false);
        // A range of 0 to 64 with a default of 10, so zero is an allowed setting.
        RECRUIT_ESCORT_MAX = b.comment(
                "Most of your own soldiers that can join one caravan's escort: Villager Recruits, plus "
                        + "Guard Villagers guards and MCA Reborn guards and archers. They join when you press "
                        + "Start Operation (or press it again while the wagon waits at home) with them near "
                        + "the dock: recruits standing there, village guards following you. Does nothing when "
                        + "none of those mods is installed.")
                .defineInRange("recruitEscortMax", 10, 0, 64);
        // A radius bounded 2 to 48 blocks with a default of 12.
        RECRUIT_ENLIST_RADIUS = b.comment(
                "How close to the dock your recruits and village guards must be to join the escort when "
                        + "you press Start Operation.")
                .defineInRange("recruitEnlistRadius", 12, 2, 48);
        // The final pop returns the builder to the top level, which must happen before build.
        b.pop();

        // Called once, after all sections are closed; any define made after this point would not
        // be part of SPEC.
        SPEC = b.build();
    }

    /**
     * Private with no body, so no instance of the class can be made.
     */
    private Config() {}
}
