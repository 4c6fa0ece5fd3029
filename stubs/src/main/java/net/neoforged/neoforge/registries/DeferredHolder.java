// Stand-in for NeoForge's DeferredHolder (caravansconvoys test host): names a registry entry and resolves it from the registry once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike NeoForge's DeferredHolder, which is also a Holder, this stub is only a Supplier and has
 * no isBound.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    public ResourceLocation getId() { return id; }

    public ResourceKey<R> getKey() { return ResourceKey.create(registryKey, id); }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Looks the value up in the registry on every call instead of binding and caching it as
        // NeoForge does.
        R value = BuiltInRegistries.get(registryKey).get(id);
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + registryKey.location() + " / " + id);
        return (T) value;
    }
}
