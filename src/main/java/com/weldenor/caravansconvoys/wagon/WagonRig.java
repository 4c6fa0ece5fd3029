/*
 * Reflective bridge to an optional wagon mod: the static initializer resolves its classes, side
 * enum, methods and fields once, and every public method checks the handle it needs and swallows
 * failures, so callers get null, false, EMPTY or a no-op instead of an exception. Callers find or
 * spawn a wagon, hitch horses and snap them onto shaft points, and move cargo through an item
 * handler in which a ship hold wins over a wagon inventory. Horse state for rides lives in entity
 * tags: borrow must come before release, and draft horses carry the draft and undead tags.
 */
package com.weldenor.caravansconvoys.wagon;

import com.weldenor.caravansconvoys.bandit.Bandits;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Soft bridge to Trotting Wagons. Every wagon reference is reflective and
 * probe-guarded, so the mod loads and runs without the dependency. Horses
 * attach to the shaft through {@code hitchHorse}, and the whip is Trotting's
 * own item.
 */
public final class WagonRig {

    private static final String AW  = "net.favouriteless.trotting_wagons.common.entities.base.AbstractWagon";
    private static final String AIW = "net.favouriteless.trotting_wagons.common.entities.base.AbstractInventoryWagon";
    /**
     * The nested enum is loaded by its binary name, with '$' separating it from the outer class.
     */
    private static final String SIDE = AW + "$Side";

    /**
     * Null whenever the lookup failed; isPresent and isWagon key only on AW_CLASS, so the other
     * handles are checked on their own before each use.
     */
    @Nullable private static final Class<?> AW_CLASS, AIW_CLASS;
    /**
     * Taken as the enum's first and second constants; hitch and hitchedHorse pass one of them as
     * the side argument.
     */
    @Nullable private static final Object SIDE_LEFT, SIDE_RIGHT;
    @Nullable private static final Method HITCH, GET_ITEMS, GET_HORSE;
    @Nullable private static final Field OWNER, HORSE_X, HORSE_Y;
    @Nullable private static final Method GET_HEALTH, SET_HEALTH;
    @Nullable private static final Field MAX_HEALTH;

    // Entity types that are never used as draft horses.
    private static final java.util.Set<String> NOT_DRAFT;

    static {
        // Locals collect the results so each static final is assigned exactly once, after the try,
        // whatever failed.
        Class<?> aw = null, aiw = null, side = null;
        Object sideLeft = null, sideRight = null;
        Method hitch = null, getHorse = null, getItems = null, getHealth = null, setHealth = null;
        Field owner = null, horseX = null, horseY = null, maxHealth = null;
        try {
            // The lookups run in order and the first failure skips the rest, so earlier handles
            // stay set; for example, if getItems is missing, AW_CLASS, HITCH and OWNER are set but
            // HORSE_X and the health handles stay null.
            aw = Class.forName(AW);
            aiw = Class.forName(AIW);
            side = Class.forName(SIDE);
            Object[] consts = side.getEnumConstants();
            // With fewer than two constants both sides stay null, and hitch and hitchedHorse then
            // pass null as the side.
            if (consts != null && consts.length >= 2) { sideLeft = consts[0]; sideRight = consts[1]; }
            hitch = aw.getDeclaredMethod("hitchHorse", Mob.class, side); hitch.setAccessible(true);
            // getHorse is optional: a missing one just disables side lookups
            // instead of failing the bridge.
            try { getHorse = aw.getDeclaredMethod("getHorse", side); getHorse.setAccessible(true); }
            catch (Throwable ignored) { getHorse = null; }
            // getField finds only public fields; the private ones below use getDeclaredField plus
            // setAccessible.
            owner = aw.getField("owner");
            // getMethod also finds inherited public methods, which getDeclaredMethod would not.
            getItems = aiw.getMethod("getItems");
            horseX = aw.getDeclaredField("horseX"); horseX.setAccessible(true);
            horseY = aw.getDeclaredField("horseY"); horseY.setAccessible(true);
            getHealth = aw.getDeclaredMethod("getHealth"); getHealth.setAccessible(true);
            setHealth = aw.getDeclaredMethod("setHealth", float.class); setHealth.setAccessible(true);
            maxHealth = aw.getDeclaredField("maxHealth"); maxHealth.setAccessible(true);
        } catch (Throwable ignored) { /* dependency absent */ }
        AW_CLASS = aw; AIW_CLASS = aiw; SIDE_LEFT = sideLeft; SIDE_RIGHT = sideRight; HITCH = hitch;
        GET_HORSE = getHorse; GET_ITEMS = getItems; OWNER = owner; HORSE_X = horseX; HORSE_Y = horseY;
        GET_HEALTH = getHealth; SET_HEALTH = setHealth; MAX_HEALTH = maxHealth;
        // Entries are matched against the full "namespace:path" string of an entity type key in
        // isDraftable.
        NOT_DRAFT = java.util.Set.of("dragnlivestock:headless_horseman");
    }

    private WagonRig() {}

    /** True only if the dependency's probe succeeded. */
    public static boolean isPresent() { return AW_CLASS != null; }

    /** Whether {@code e} is a real Trotting Wagon. */
    public static boolean isWagon(@Nullable Entity e) { return AW_CLASS != null && AW_CLASS.isInstance(e); }

    /** Trotting's own whip item, or EMPTY when the mod is absent. */
    public static ItemStack whip() {
        // Looked up in the item registry on every call; an unregistered id yields EMPTY.
        Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trotting_wagons", "horse_whip")).orElse(null);
        return it == null ? ItemStack.EMPTY : new ItemStack(it);
    }

    /** Whether {@code stack} is a non-banned Trotting Wagon item, or a ship
     * item recognised by the sea compat. */
    public static boolean isWagonItem(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A matching item is judged by the ban list alone, so a banned wagon returns false without
        // reaching the sea compat.
        if (id != null && "trotting_wagons".equals(id.getNamespace()) && id.getPath().contains("wagon"))
            return !isBannedWagon(id);
        // Defer to the sea compat for mod ships.
        return com.weldenor.caravansconvoys.sea.SeaCompat.isShipItem(stack);
    }

    /** Whether {@code id} is in the configured banned wagon list. */
    public static boolean isBannedWagon(@Nullable net.minecraft.resources.ResourceLocation id) {
        if (id == null) return false;
        // The whole id string is compared case-insensitively against each entry, and the config
        // list is read fresh on every call.
        String s = id.toString();
        for (String ban : com.weldenor.caravansconvoys.Config.BANNED_WAGONS.get()) {
            if (s.equalsIgnoreCase(ban)) return true;
        }
        return false;
    }

    /** Whether {@code stack} is a BANNED Trotting Wagon item. */
    public static boolean isBannedWagonItem(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Uses the same match as isWagonItem, but non-wagon items, ships included, are never
        // reported banned.
        if (id != null && "trotting_wagons".equals(id.getNamespace()) && id.getPath().contains("wagon"))
            return isBannedWagon(id);
        return false;
    }

    /** Any wagon item, or EMPTY when none is registered. */
    public static ItemStack anyWagonItem() {
        // Walks the registry in its iteration order and returns the first match, which may be a
        // ship item, because isWagonItem also consults the sea compat.
        for (Item it : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            ItemStack s = new ItemStack(it);
            if (isWagonItem(s)) return s;
        }
        return ItemStack.EMPTY;
    }

    /** Place the wagon entity matching {@code wagonItem} at the given position. */
    @Nullable
    public static Entity spawnWagon(net.minecraft.server.level.ServerLevel sl, ItemStack wagonItem,
                                     double x, double y, double z, float yaw) {
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(wagonItem.getItem());
        if (id == null) return null;
        // The entity type id reuses the item's path under the wagon namespace, so an item resolves
        // only if an entity type with that same path exists there; otherwise null.
        net.minecraft.world.entity.EntityType<?> type =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trotting_wagons", id.getPath())).orElse(null);
        if (type == null) return null;
        try {
            Entity e = type.create(sl);
            if (e == null) return null;
            // Sets position and yaw with pitch 0 before the entity joins the level.
            e.moveTo(x, y, z, yaw, 0);
            e.setNoGravity(true);      // hover statically
            e.setInvulnerable(true);
            sl.addFreshEntity(e);
            return e;
        } catch (Throwable ignored) { return null; }
    }

    /** The living horse hitched on the {@code left} or right side of
     * {@code wagon}, or null. */
    @Nullable
    public static Mob hitchedHorse(Entity wagon, boolean left) {
        if (GET_HORSE == null) return null;
        try {
            // Which side constant is passed depends only on the flag; a null side constant is
            // passed as null.
            // A dead or non-Mob result is reported as null, so callers see only living horses.
            return GET_HORSE.invoke(wagon, left ? SIDE_LEFT : SIDE_RIGHT) instanceof Mob m && m.isAlive() ? m : null;
        } catch (Throwable e) { return null; }
    }

    /** The UUID that owns {@code wagon} (null when ownerless or absent). */
    @Nullable
    public static UUID ownerOf(Entity wagon) {
        if (OWNER == null) return null;
        try {
            // Anything other than a UUID, null included, reads as ownerless.
            return OWNER.get(wagon) instanceof UUID id ? id : null;
        } catch (Throwable e) { return null; }
    }

    public static final String DRAFT_TAG = "caravansconvoys_draft";
    public static final String UNDEAD_TAG = "caravansconvoys_draft_undead";

    /** Set on a horse made invulnerable for a ride; {@code KEPT_INVULNERABLE_TAG}
     * remembers that it was already invulnerable before. */
    public static final String BORROWED_TAG = "caravansconvoys_borrowed";
    private static final String KEPT_INVULNERABLE_TAG = "caravansconvoys_borrowed_inv";

    public static boolean isBorrowed(@Nullable Entity horse) {
        return horse != null && horse.getTags().contains(BORROWED_TAG);
    }

    /** Make {@code horse} invulnerable for the ride, remembering its previous
     * invulnerability on the horse so {@link #release} can restore it. */
    public static void borrow(final Mob horse) {
        // The kept tag must be recorded before setInvulnerable(true), or every borrowed horse
        // would look as if it had already been invulnerable.
        if (horse.isInvulnerable()) horse.addTag(KEPT_INVULNERABLE_TAG);
        horse.setInvulnerable(true);
        horse.addTag(BORROWED_TAG);
    }

    /** End a {@link #borrow}: restore invulnerability, drop the tags, and
     * re-enable the AI when the wagon goes. */
    public static void release(Mob horse, boolean wagonGoes) {
        // A horse that was invulnerable before borrow stays invulnerable; any other becomes
        // vulnerable again, even one never borrowed.
        horse.setInvulnerable(horse.getTags().contains(KEPT_INVULNERABLE_TAG));
        horse.removeTag(BORROWED_TAG);
        horse.removeTag(KEPT_INVULNERABLE_TAG);
        horse.removeTag("caravansconvoys_rig");

        // When the wagon stays, the horse's no-AI state is left exactly as it was.
        if (wagonGoes) horse.setNoAi(false);
    }

    /** The nearest unridden, non-bandit, non-banned, empty wagon within 16
     * blocks of {@code dock} whose owner (if any) passes {@code mayUse}. */
    @Nullable
    public static Entity findParkedWagon(ServerLevel sl, BlockPos dock, Predicate<UUID> mayUse) {
        // Also returns null when the side lookup handle is unavailable.
        if (!isPresent() || GET_HORSE == null) return null;
        Vec3 centre = Vec3.atCenterOf(dock);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The dock block's box grows 16 blocks in every direction, a cube rather than a sphere,
        // and candidates are ranked by squared distance to the block centre.
        for (Entity e : sl.getEntities((Entity) null, new AABB(dock).inflate(16.0), WagonRig::isWagon)) {
            // Skips dead wagons, wagons with passengers and wagons Bandits.isRig reports.
            if (!e.isAlive() || !e.getPassengers().isEmpty() || Bandits.isRig(e)) continue;
            if (isBannedWagon(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))) continue;
            // Wagons without a cargo handler pass; wagons with one must hold zero items.
            if (hasCargoBed(e) && cargoCount(e) > 0) continue;
            UUID owner = ownerOf(e);
            // Ownerless wagons always pass; owned ones only when mayUse accepts the owner.
            if (owner != null && !mayUse.test(owner)) continue;
            double distance = e.distanceToSqr(centre);
            if (distance < bestDistance) { best = e; bestDistance = distance; }
        }
        return best;
    }

    /** Attach {@code horse} to the given side of {@code wagon}. */
    public static void hitch(Entity wagon, Mob horse, boolean left) {
        if (HITCH == null) return;
        try {
            // Invoke failures, such as a null side or a horse the method rejects, are swallowed,
            // so the caller cannot tell whether the hitch took.
            HITCH.invoke(wagon, horse, left ? SIDE_LEFT : SIDE_RIGHT);
        } catch (Throwable ignored) { }
    }

    /** Move {@code horse} onto its shaft point, facing the wagon's heading. */
    public static void snapHorse(Entity wagon, @Nullable Mob horse, boolean left) {
        if (horse == null) return;
        Vec3 p = shaftPoint(wagon, left);
        // Null when the offset fields are unavailable or the read failed; the horse is left where
        // it is.
        if (p == null) return;
        try {
            float yaw = wagon.getYRot();
            horse.setPos(p.x, p.y, p.z);
            // Body and head yaw are set as well as entity yaw so the horse faces the wagon's
            // heading at once.
            horse.setYRot(yaw);
            horse.setYBodyRot(yaw);
            horse.setYHeadRot(yaw);
            // Clearing motion keeps the horse from drifting off the point on its next tick.
            horse.setDeltaMovement(Vec3.ZERO);
        } catch (Throwable ignored) { }
    }

    /** World position of the wagon's shaft on the given side, rotated by the
     * wagon's yaw and dropped to the ground. */
    @Nullable
    public static Vec3 shaftPoint(Entity wagon, boolean left) {
        if (HORSE_X == null || HORSE_Y == null) return null;
        try {
            double hx = HORSE_X.getDouble(wagon);
            double hy = HORSE_Y.getDouble(wagon);
            // horseX is the sideways offset, mirrored for the left side; horseY is the forward
            // offset in the wagon's local frame.
            double localX = left ? -hx : hx;
            double a = Math.toRadians(wagon.getYRot());
            double sin = Math.sin(a);
            double cos = Math.cos(a);
            // Rotates the local offset by the yaw: with hx 1, hy 2, right side and yaw 90, sin is
            // 1 and cos 0, giving wx -2 and wz 1.
            double wx = localX * cos - hy * sin;
            double wz = hy * cos + localX * sin;
            double px = wagon.getX() + wx;
            double pz = wagon.getZ() + wz;
            return new Vec3(px, groundY(wagon.level(), px, pz, wagon.getY()), pz);
        } catch (Throwable ignored) { return null; }
    }

    /** Spawn a draft horse (skeleton horse when {@code undead}). If the spawn
     * is refused, a freshly spawned replacement nearby is taken instead, and
     * refused non-draftable spawns are cleared before retrying. */
    @Nullable
    public static AbstractHorse spawnDraftHorse(ServerLevel sl, double x, double y, double z, float yaw, boolean undead) {
        Vec3 at = new Vec3(x, y, z);
        // At most eight rounds of spawning, adopting or clearing before giving up with null.
        for (int attempt = 0; attempt < 8; attempt++) {
            // Returns null at once if create yields null or something that isn't an AbstractHorse.
            if (!((undead ? EntityType.SKELETON_HORSE : EntityType.HORSE).create(sl) instanceof AbstractHorse h)) {
                return null;
            }
            h.moveTo(x, y, z, yaw, 0.0F);
            prepareDraft(h, undead);
            sl.addFreshEntity(h);
            // A horse already removed right after addFreshEntity was refused, for example replaced
            // by another entity during its spawn.
            if (!h.isRemoved()) return h;
            AbstractHorse stand = findReplacement(sl, at);
            // The adopted horse is moved and prepared but not added again, since it is already in
            // the level.
            if (stand != null) {
                stand.moveTo(x, y, z, yaw, 0.0F);
                prepareDraft(stand, undead);
                return stand;
            }
            // Clearing non-draftable fresh horses keeps them from blocking or being mistaken for
            // the next attempt.
            clearRefused(sl, at);
        }
        return null;
    }

    private static boolean isDraftable(Entity e) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // A type with no registry key counts as draftable.
        return id == null || !NOT_DRAFT.contains(id.toString());
    }

    /** Discard freshly spawned, non-draftable horses near {@code at}. */
    public static void clearRefused(ServerLevel sl, Vec3 at) {
        // The box around a single point grows 2.5 each way, a five-block cube; tickCount under 40
        // limits this to horses from the last 40 ticks.
        for (AbstractHorse h : sl.getEntitiesOfClass(AbstractHorse.class, new AABB(at, at).inflate(2.5),
                c -> !c.isRemoved() && c.tickCount < 40 && !isDraftable(c))) {
            h.discard();
        }
    }

    /** The nearest freshly spawned, unridden, ownerless, draftable horse near
     * {@code at} that isn't already a draft horse, or null. */
    @Nullable
    public static AbstractHorse findReplacement(ServerLevel sl, Vec3 at) {
        AbstractHorse best = null;
        double bestSq = Double.MAX_VALUE;
        for (AbstractHorse h : sl.getEntitiesOfClass(AbstractHorse.class, new AABB(at, at).inflate(2.5),
                c -> !c.isRemoved() && c.tickCount < 40 && !c.isVehicle() && c.getVehicle() == null
                        && c.getOwnerUUID() == null && !c.getTags().contains(DRAFT_TAG) && isDraftable(c))) {
            double d = h.distanceToSqr(at);
            // Squared distance keeps the same order as true distance without a square root.
            if (d < bestSq) { bestSq = d; best = h; }
        }
        return best;
    }

    public static boolean isUndeadDraft(Entity horse) {
        // Skeleton horses count as undead even without the tag.
        return horse.getTags().contains(UNDEAD_TAG) || horse.getType() == EntityType.SKELETON_HORSE;
    }

    public static void prepareDraft(AbstractHorse h, boolean undead) {
        // Persistence keeps the horse from despawning when no player is near.
        h.setPersistenceRequired();
        h.setTamed(true);
        h.setInvulnerable(true);
        h.setSilent(true);
        h.addTag(DRAFT_TAG);
        if (undead) h.addTag(UNDEAD_TAG);
        else h.removeTag(UNDEAD_TAG);
    }

    /** Top of the first collidable block below the wagon's level at (x, z),
     * clamped near the wagon's height; the wagon's Y when nothing is found. */
    private static double groundY(Level level, double x, double z, double wagonY) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans seven blocks, from two above the wagon's block down to four below it.
        int top = Mth.floor(wagonY) + 2;
        for (int y = top; y >= top - 6; y--) {
            m.set(bx, y, bz);
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            if (!shape.isEmpty()) {
                // Adds the shape's top, so a bottom slab at y 63 gives 63.5.
                double surface = y + shape.max(Direction.Axis.Y);
                // Keeps the horse near the wagon: with wagonY 64 and a full block at y 60 the
                // surface 61 is clamped up to 62.4.
                return Mth.clamp(surface, wagonY - 1.6, wagonY + 1.0);
            }
        }
        // With no collidable block in the seven-block column the horse stays at the wagon's
        // height.
        return wagonY;
    }

    /** The wagon's item handler, or null when it has none. Ship holds take
     * precedence over Trotting's inventory wagons. */
    @Nullable
    public static net.neoforged.neoforge.items.IItemHandler cargoHandler(@Nullable Entity wagon) {
        net.neoforged.neoforge.items.IItemHandler shipHold = com.weldenor.caravansconvoys.sea.SeaCompat.shipHold(wagon);
        // A ship hold is taken first, so a ship never reaches the inventory-wagon check.
        if (shipHold != null) return shipHold;
        if (GET_ITEMS == null || AIW_CLASS == null || wagon == null
                || !AIW_CLASS.isInstance(wagon)) return null;
        try {
            // A getItems result that isn't an IItemHandler, or a failed invoke, counts as no
            // handler.
            return GET_ITEMS.invoke(wagon) instanceof net.neoforged.neoforge.items.IItemHandler ih ? ih : null;
        } catch (Throwable ignored) { return null; }
    }

    /** Whether {@code wagon} has a cargo handler. */
    public static boolean hasCargoBed(@Nullable Entity wagon) {
        return cargoHandler(wagon) != null;
    }

    /** Copies of the non-empty stacks in a wagon's cargo. Empty when the
     * wagon carries nothing or has no handler. */
    public static java.util.List<ItemStack> cargoStacks(Entity wagon) {
        var out = new ArrayList<ItemStack>();
        var h = cargoHandler(wagon);
        if (h == null) return out;
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            // Stacks are copied, so callers can change the list without touching the hold.
            if (!s.isEmpty()) out.add(s.copy());
        }
        return out;
    }

    /** Total item count aboard. */
    public static int cargoCount(Entity wagon) {
        var h = cargoHandler(wagon);
        if (h == null) return 0;
        int n = 0;
        // Sums raw stack counts, so 64 cobblestone and one sword give 65.
        for (int i = 0; i < h.getSlots(); i++) n += h.getStackInSlot(i).getCount();
        return n;
    }

    /** Empty the wagon's hold and return what was drained. */
    public static java.util.List<ItemStack> drainCargo(Entity wagon) {
        var out = new ArrayList<ItemStack>();
        var h = cargoHandler(wagon);
        if (h == null) return out;
        for (int i = 0; i < h.getSlots(); i++) {
            // Extracting with simulate false removes the whole slot; slots that refuse extraction
            // contribute nothing.
            ItemStack s = h.extractItem(i, Integer.MAX_VALUE, false);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Insert {@code stack} into a wagon's cargo; returns whatever didn't fit. */
    public static ItemStack depositCargo(Entity wagon, ItemStack stack) {
        var h = cargoHandler(wagon);
        if (h == null || stack.isEmpty()) return stack;
        // Works on a copy so the caller's stack is left unchanged; each insertItem returns the
        // remainder that goes on to the next slot.
        ItemStack rem = stack.copy();
        for (int i = 0; i < h.getSlots() && !rem.isEmpty(); i++) rem = h.insertItem(i, rem, false);
        return rem;
    }

    /** Whether {@code wagon} is a Trotting Wagon below its max health.
     * Always false where Trotting Wagons is absent. */
    public static boolean isDamaged(Entity wagon) {
        if (GET_HEALTH == null || MAX_HEALTH == null || !isWagon(wagon)) return false;
        try {
            // Health and max health are read through Number, so any numeric box works; a failed
            // call or cast reads as undamaged.
            return ((Number) GET_HEALTH.invoke(wagon)).floatValue()
                    < ((Number) MAX_HEALTH.get(wagon)).floatValue();
        } catch (Throwable ignored) { return false; }
    }

    /** Top a wagon back to full health. No-op for a non-wagon. */
    public static void repairFully(Entity wagon) {
        if (SET_HEALTH == null || MAX_HEALTH == null || !isWagon(wagon)) return;
        try {
            float max = ((Number) MAX_HEALTH.get(wagon)).floatValue();
            // The max is read first, then written back as the current health.
            SET_HEALTH.invoke(wagon, max);
        } catch (Throwable ignored) { }
    }

    /** Set a wagon's owner UUID. No-op when the mod is absent or the write fails. */
    public static void setOwner(Entity wagon, @Nullable UUID owner) {
        if (OWNER == null) return;
        try {
            // Passing null clears the owner, which findParkedWagon then treats as usable by
            // anyone.
            OWNER.set(wagon, owner);
        } catch (Throwable ignored) { }
    }
}
