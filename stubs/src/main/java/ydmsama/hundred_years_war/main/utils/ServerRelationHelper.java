// Stand-in for Hundred Years War's ServerRelationHelper (caravansconvoys test host): who is whose enemy, by owner and by monster kind.
package ydmsama.hundred_years_war.main.utils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class ServerRelationHelper {
    private ServerRelationHelper() {}

    /** Enemies: exactly one of the two is a monster, or both have owners (a player owns itself) and they differ. */
    public static boolean isEnemyRelation(Entity a, Entity b) {
        if (a == null || b == null || a == b) return false;
        if ((a instanceof Enemy) != (b instanceof Enemy)) return true;
        UUID oa = ownerOf(a);
        UUID ob = ownerOf(b);
        return oa != null && ob != null && !oa.equals(ob);
    }

    @Nullable
    private static UUID ownerOf(Entity e) {
        if (e instanceof Player p) return p.getUUID();
        return e instanceof OwnableEntity o ? o.getOwnerUUID() : null;
    }
}
