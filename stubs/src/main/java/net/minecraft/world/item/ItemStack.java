// Stand-in for Minecraft's ItemStack (caravansconvoys test host): an item, a count and a component map, saved to NBT by registry id.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

/**
 * A mutable stack whose component map starts empty, not from the item's default components as in
 * Minecraft, and whose enchantments sit in a separate map outside the components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    private PatchedDataComponentMap components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count);
    }

    private ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(this.count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public int getMaxStackSize() {
        Integer size = components.get(DataComponents.MAX_STACK_SIZE);
        return size != null ? size : getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.components = components.copy();
        out.enchantments.putAll(enchantments);
        return out;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    // ---- components

    public DataComponentMap getComponents() {
        return components;
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return components.set(type, value);
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    // ---- enchantments (recorded only)

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // These enchantments are neither compared by isSameItemSameComponents nor written by save,
        // unlike Minecraft, where they live in the enchantments component.
        if (!isEmpty()) enchantments.merge(enchantment, level, Math::max);
    }

    // ---- names

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    // ---- comparisons

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    // ---- NBT: {id:"ns:path", count:int, components:{"ns:path": value}}

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        // Minecraft throws when saving an empty stack; here an empty stack is written as
        // minecraft:air with count 0.
        CompoundTag tag = (CompoundTag) into;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", getCount());
        CompoundTag comps = new CompoundTag();
        // Only Tag, text, String, Integer and Boolean values are written and any other component
        // value is left out; text keeps only its plain string, not the full component Minecraft
        // saves.
        for (DataComponentType<?> type : components.keySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            Object v = components.get(type);
            if (key == null) continue;
            if (v instanceof Tag t) comps.put(key.toString(), t.copy());
            else if (v instanceof Component c) comps.putString(key.toString(), c.getString());
            else if (v instanceof String s) comps.putString(key.toString(), s);
            else if (v instanceof Integer i) comps.putInt(key.toString(), i);
            else if (v instanceof Boolean b) comps.putBoolean(key.toString(), b);
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        if (c.contains("components")) {
            CompoundTag comps = c.getCompound("components");
            for (String key : comps.getAllKeys()) {
                ResourceLocation rl = ResourceLocation.tryParse(key);
                DataComponentType<?> type = rl == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(rl);
                if (type == null) continue;
                Tag v = comps.get(key);
                Object value;
                // A custom name comes back as literal text, so a translatable or styled name
                // reloads as its plain string, unlike in Minecraft.
                if (type == DataComponents.CUSTOM_NAME) {
                    stack.components.set(DataComponents.CUSTOM_NAME, Component.literal(comps.getString(key)));
                    continue;
                }
                switch (v.getId()) {
                    case Tag.TAG_STRING -> value = comps.getString(key);
                    case Tag.TAG_INT -> value = comps.getInt(key);
                    case Tag.TAG_BYTE -> value = comps.getBoolean(key);
                    default -> value = v.copy();
                }
                stack.components.set(rawType(type), value);
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static DataComponentType<Object> rawType(DataComponentType<?> type) {
        return (DataComponentType<Object>) type;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
