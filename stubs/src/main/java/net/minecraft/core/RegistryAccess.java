// Stand-in for Minecraft's RegistryAccess (caravansconvoys test host): the shared lookup provider levels hand out; it holds no data-driven registries.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one instance every level returns; data-driven registries (enchantments etc.) are absent, so lookups are empty. */
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return Optional.empty();
        }
    };
}
