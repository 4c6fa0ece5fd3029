// Stand-in for Minecraft's ModelPart (caravansconvoys test host): a baked model part (holds nothing here).
package net.minecraft.client.model.geom;

public final class ModelPart {
    public ModelPart(ModelLayerLocation layer) {}
}
