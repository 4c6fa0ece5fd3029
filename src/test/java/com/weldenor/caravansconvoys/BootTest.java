/*
 * Boots the mod through the Launcher and checks what the boot leaves behind. Each of the five
 * block items must resolve to its block, with blockstate, item model and loot table resources. The
 * one dock block entity type must accept the three dock blocks but not the checkpoint. The menu,
 * entity type, attribute and payload ids must be registered, and the functional blocks tab must
 * list the five items in order. A second test runs the forgetroutes command from the console and
 * from a permission-0 source, and a third writes a common config file before booting to see its
 * values reach Config. Each test boots its own host.
 */
package com.weldenor.caravansconvoys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldenor.caravansconvoys.entity.WagonCoachEntity;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The launcher boots the mod: registrations, the creative tab and the console command. */
class BootTest {

    /**
     * Builds an id in the mod's namespace, so every registry and payload lookup below uses the
     * same MODID prefix as the registrations.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(CaravansConvoys.MODID, path);
    }

    @Test
    void bootRegistersBlocksItemsTypesAndPayloads() throws Exception {
        Launcher host = Launcher.boot();
        ClassLoader resources = BootTest.class.getClassLoader();
        // Each name serves as block id, item id and resource file stem alike; any mismatch fails
        // with the name as the assertion message.
        for (String name : List.of("caravan_dock", "freight_dock", "checkpoint", "creative_dock", "creative_endplate")) {
            Item item = BuiltInRegistries.ITEM.get(id(name));
            // The pattern binding requires the item to be a BlockItem whose block is the very
            // block registered under the same id, compared by identity.
            assertTrue(item instanceof BlockItem bi && bi.getBlock() == BuiltInRegistries.BLOCK.get(id(name)), name);
            assertNotNull(resources.getResource("assets/caravansconvoys/blockstates/" + name + ".json"), name);
            assertNotNull(resources.getResource("assets/caravansconvoys/models/item/" + name + ".json"), name);
            // survival blocks drop their own item; the creative ones drop nothing
            try (InputStream loot = resources.getResourceAsStream("data/caravansconvoys/loot_table/blocks/" + name + ".json")) {
                // A table counts as dropping the block only when the file exists and its text
                // quotes the namespaced item id. For the creative names the expected value is
                // false, so either a missing file or one without the id passes.
                assertEquals(!name.startsWith("creative"),
                        loot != null && new String(loot.readAllBytes()).contains("\"caravansconvoys:" + name + "\""), name);
            }
        }
        // One block entity type serves all docks: it is registered under caravan_dock and must
        // accept the caravan, freight and creative dock states.
        var dockBe = CaravansConvoys.CARAVAN_DOCK_BE.get();
        assertSame(dockBe, BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("caravan_dock")));
        assertTrue(dockBe.isValid(CaravansConvoys.CARAVAN_DOCK.get().defaultBlockState()));
        assertTrue(dockBe.isValid(CaravansConvoys.FREIGHT_DOCK.get().defaultBlockState()));
        assertTrue(dockBe.isValid(CaravansConvoys.CREATIVE_DOCK.get().defaultBlockState()));
        // The checkpoint block has no block entity of this type, so isValid must reject its
        // default state.
        assertTrue(!dockBe.isValid(CaravansConvoys.CHECKPOINT.get().defaultBlockState()));
        assertSame(CaravansConvoys.CARAVAN_DOCK_MENU.get(), BuiltInRegistries.MENU.get(id("caravan_dock")));
        assertSame(CaravansConvoys.WAGON_COACH.get(), BuiltInRegistries.ENTITY_TYPE.get(id("wagon_coach")));
        // The coach's default attribute supplier must carry a follow range of 64.
        assertEquals(64.0, DefaultAttributes.getSupplier(CaravansConvoys.WAGON_COACH.get()).getBaseValue(Attributes.FOLLOW_RANGE));
        // Payload ids are split by direction: these four must be registered for client to server
        // and the three below for server to client, each in its own registrar map.
        for (String p : List.of("request_panel", "set_amount", "save_settings", "save_endplate")) {
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(id(p)), p);
        }
        for (String p : List.of("open_settings", "open_matchmaking", "open_endplate")) {
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(id(p)), p);
        }
        // List equality checks both membership and order of the tab's entries, so an extra item or
        // a reordering fails here.
        assertEquals(List.of(CaravansConvoys.CARAVAN_DOCK_ITEM.get(), CaravansConvoys.FREIGHT_DOCK_ITEM.get(),
                        CaravansConvoys.CHECKPOINT_ITEM.get(), CaravansConvoys.CREATIVE_DOCK_ITEM.get(),
                        CaravansConvoys.CREATIVE_ENDPLATE_ITEM.get()),
                host.tabContents(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        // Creating the registered entity type in the overworld must yield a WagonCoachEntity.
        assertTrue(WagonCoachEntity.class.isInstance(CaravansConvoys.WAGON_COACH.get().create(host.overworld())));
    }

    @Test
    void forgetRoutesAnswersOperatorsOnly() {
        Launcher host = Launcher.boot();
        // From the host console the command answers with a single line, and a fresh boot has no
        // remembered routes, so the count is 0.
        assertEquals(List.of("Forgot 0 remembered sea route(s)"), host.command("caravans forgetroutes"));

        List<String> said = new ArrayList<>();
        // Permission level 0 is a plain player's level; the lambda collects every message the
        // command would send to this source.
        CommandSourceStack player = new CommandSourceStack(host.server(), 0, c -> said.add(c.getString()));
        int result;
        try {
            // Brigadier reports a command whose requirement fails by throwing
            // CommandSyntaxException instead of returning a result, so the catch maps that refusal
            // to -1.
            result = host.dispatcher().execute("caravans forgetroutes", player);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException refused) {
            result = -1;
        }
        assertEquals(-1, result);
        // The refused source must have been sent nothing at all.
        assertTrue(said.isEmpty());
    }

    @Test
    void configFileValuesReachTheConfig() throws Exception {
        Path file = Path.of("config", "caravansconvoys-common.toml");
        Files.createDirectories(file.getParent());
        // checkpointCorridor 8.0 is accepted and must arrive as written; checkpointMaxPerRoute 100
        // lies outside its range, so the config must keep the default of 8.
        Files.writeString(file, "[checkpoints]\ncheckpointCorridor = 8.0\ncheckpointMaxPerRoute = 100\n");
        try {
            Launcher.boot();
            assertEquals(8.0, Config.CHECKPOINT_CORRIDOR.get());
            assertEquals(8, Config.CHECKPOINT_MAX_PER_ROUTE.get(), "out of range keeps the default");
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the file behind for the
            // boot below and for later tests.
            Files.delete(file);
        }
        // Booting again without the file must bring the corridor back to its default of 48.0.
        Launcher.boot();
        assertEquals(48.0, Config.CHECKPOINT_CORRIDOR.get());
    }
}
