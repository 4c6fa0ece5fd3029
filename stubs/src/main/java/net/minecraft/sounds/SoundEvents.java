// Stand-in for Minecraft's SoundEvents (caravansconvoys test host): the vanilla sounds the mod and stand-ins name, as constants.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ENDER_DRAGON_FLAP = create("entity.ender_dragon.flap");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = create("entity.elder_guardian.curse");
    public static final SoundEvent PLAYER_BURP = create("entity.player.burp");
    public static final SoundEvent GENERIC_EAT = create("entity.generic.eat");

    private SoundEvents() {}

    private static SoundEvent create(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
