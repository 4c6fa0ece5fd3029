// Stand-in for Minecraft's EntityModel (caravansconvoys test host): the model an entity renderer draws (nothing here).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    protected EntityModel() {}
}
