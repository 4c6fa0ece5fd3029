/*
 * Checks that the renderer created for the wagon coach entity type picks its texture from the
 * coach's assigned skin number, and switches to the drowned texture once the coach is flagged as
 * submerged.
 */
package com.weldenor.caravansconvoys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;

import java.util.UUID;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The coach renderer registered by CCClient picks the coach's skin, or the drowned one under water. */
class WagonCoachRendererTest {

    @Test
    void texturesFollowSkinAndSubmersion() {
        Launcher host = Launcher.boot();
        EntityRenderer<WagonCoachEntity> renderer = EntityRenderers.create(CaravansConvoys.WAGON_COACH.get());
        WagonCoachEntity coach = CaravansConvoys.WAGON_COACH.get().create(host.overworld());
        String dir = "caravansconvoys:textures/entity/coach/";

        // Skin 3 maps straight to coach_3.png, while the next assertion expects a negative skin
        // (-1) to fall back to coach_4.png.
        coach.assign(UUID.randomUUID(), BlockPos.ZERO, 3);
        assertEquals(dir + "coach_3.png", renderer.getTextureLocation(coach).toString());
        coach.assign(UUID.randomUUID(), BlockPos.ZERO, -1);
        assertEquals(dir + "coach_4.png", renderer.getTextureLocation(coach).toString());

        // Submersion is set by round-tripping the coach's own NBT with "Submerged" forced true, so
        // load sees every other saved field unchanged.
        CompoundTag saved = coach.saveWithoutId(new CompoundTag());
        saved.putBoolean("Submerged", true);
        coach.load(saved);
        assertEquals(dir + "coach_drowned.png", renderer.getTextureLocation(coach).toString());
    }
}
