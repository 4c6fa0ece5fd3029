// Stand-in for Hundred Years War's BaseCombatSupport (caravansconvoys test host): what every HYW combat unit offers (owner by UUID).
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.UUID;

import javax.annotation.Nullable;

public interface BaseCombatSupport {
    @Nullable
    UUID getOwnerUUID();

    void setOwnerUUID(@Nullable UUID owner);
}
