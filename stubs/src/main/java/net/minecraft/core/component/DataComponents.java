// Stand-in for Minecraft's DataComponents (caravansconvoys test host): the few vanilla component types the stand-ins use, registered by id.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");

    private DataComponents() {}

    public static <T> DataComponentType<T> register(String path) {
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, path, type);
        return type;
    }
}
