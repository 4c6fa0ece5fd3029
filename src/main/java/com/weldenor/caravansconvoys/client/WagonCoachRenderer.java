/*
 * Supplies the client renderer for WagonCoachEntity: a humanoid renderer on the wide-arm player
 * model with a 0.5 shadow radius and a layer that draws held items. getTextureLocation picks the
 * texture from the coach's current state on each call, so a coach can change skin without a new
 * renderer.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.entity.WagonCoachEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the coach as a player model wearing one of its skins, with held items. A submerged coach
 * shows the drowned skin instead.
 */
public class WagonCoachRenderer extends HumanoidMobRenderer<WagonCoachEntity, PlayerModel<WagonCoachEntity>> {
    /**
     * Indexed by the coach's skin value after wrapping, so the number of entries sets how many
     * distinct skins appear.
     */
    private static final ResourceLocation[] SKINS = {
            skin("coach_0"), skin("coach_1"), skin("coach_2"), skin("coach_3"), skin("coach_4")
    };
    private static final ResourceLocation DROWNED = skin("coach_drowned");

    private static ResourceLocation skin(String name) {
        // For example, skin("coach_2") resolves to textures/entity/coach/coach_2.png under the
        // caravansconvoys namespace.
        return ResourceLocation.fromNamespaceAndPath("caravansconvoys", "textures/entity/coach/" + name + ".png");
    }

    public WagonCoachRenderer(EntityRendererProvider.Context context) {
        // slim=false: the wide-arm player model.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /**
     * isSubmerged is checked first and overrides any skin. With five skins, a skin value of -1
     * maps to 4 and 7 maps to 2.
     */
    @Override
    public ResourceLocation getTextureLocation(WagonCoachEntity coach) {
        // positiveModulo keeps a negative or out-of-range skin index inside the array.
        return coach.isSubmerged() ? DROWNED : SKINS[Mth.positiveModulo(coach.skin(), SKINS.length)];
    }
}
