// Stand-in for Minecraft's ModelLayerLocation (caravansconvoys test host): the id of a model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    public ResourceLocation getModel() {
        return model;
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
