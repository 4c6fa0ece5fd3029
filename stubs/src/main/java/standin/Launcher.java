// Stand-in for FML's loader and the game's start (caravansconvoys test host): loads the @Mod classes, posts the setup events and runs a server with an integrated client.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelStorage;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

public final class Launcher {
    private static Launcher instance;

    static {
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<ResourceKey<CreativeModeTab>, List<Item>> tabs = new LinkedHashMap<>();
    private LevelStorage storage;
    private MinecraftServer server;
    private Commands commands;

    private Launcher() {}

    /** Loads the mods once per JVM, then starts a server on a fresh world (stopping the previous one). */
    public static synchronized Launcher boot() {
        if (instance == null) {
            instance = new Launcher();
            instance.loadMods();
        } else {
            instance.loadConfigs();
        }
        if (instance.server != null) instance.stop();
        instance.storage = new LevelStorage();
        instance.startServer();
        return instance;
    }

    private void loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // vanilla bootstrap: these register their own entries in static init
        for (String vanilla : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.inventory.MenuType")) {
            try {
                Class.forName(vanilla, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        // FML finds @Mod and @EventBusSubscriber classes through its annotation scan of each mod
        // file. This stub instead matches the two annotation descriptors in the raw class bytes,
        // and silently skips any such class that fails to load.
        for (String name : annotatedClassNames(loader)) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(Mod.class)) modClasses.put(c.getAnnotation(Mod.class).value(), c);
                if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
            } catch (Throwable unloadable) {
                // classes left out of the build (or needing absent mods) are skipped
            }
        }
        ModList.set(modClasses.keySet());
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> mod : modClasses.entrySet()) {
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(mod.getKey(), bus);
            buses.put(mod.getKey(), bus);
            mods.add(container);
            construct(mod.getValue(), bus, container);
        }
        for (Class<?> c : subscribers) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? buses.get(sub.modid()) : NeoForge.EVENT_BUS;
            // When no bus matches the subscriber's modid, this falls back to the sole mod bus if
            // exactly one mod is loaded, and otherwise fails. FML instead defaults an empty modid
            // to the mod that owns the subscriber's file.
            if (bus == null && buses.size() == 1) bus = buses.values().iterator().next();
            if (bus == null) throw new IllegalStateException("No mod bus for " + c.getName());
            bus.register(c);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            postModBus(new net.neoforged.neoforge.registries.RegisterEvent(registry.key(), registry));
        }
        postModBus(new EntityAttributeCreationEvent(DefaultAttributes.SUPPLIERS));
        // Only the vanilla tabs get BuildCreativeModeTabContentsEvent, and only once per JVM.
        // NeoForge posts it for every tab, modded ones included, each time the creative tab
        // contents are built.
        for (ResourceKey<CreativeModeTab> tab : vanillaTabs(loader)) {
            List<Item> items = new ArrayList<>();
            tabs.put(tab, items);
            postModBus(new BuildCreativeModeTabContentsEvent(tab, items));
        }
        postModBus(new RegisterPayloadHandlersEvent());
        loadConfigs();
        // These client-side registration events are posted on every run, with no physical-side
        // check as FML makes.
        postModBus(new RegisterMenuScreensEvent());
        postModBus(new EntityRenderersEvent.RegisterRenderers());
    }

    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container) {
        try {
            try {
                modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
            } catch (NoSuchMethodException e) {
                modClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + modClass.getName(), e);
        }
    }

    private void postModBus(Event event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event);
    }

    @SuppressWarnings("unchecked")
    private static List<ResourceKey<CreativeModeTab>> vanillaTabs(ClassLoader loader) {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        try {
            for (java.lang.reflect.Field f : Class.forName("net.minecraft.world.item.CreativeModeTabs", true, loader).getFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) {
                    keys.add((ResourceKey<CreativeModeTab>) f.get(null));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    /** Each boot reads the mods' config files again, as a fresh start of the game would. */
    private void loadConfigs() {
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) loadConfig(config);
        }
    }

    /** config/<file> relative to the working directory when it exists, else every value keeps its default. */
    private static void loadConfig(ModConfig config) {
        Path file = Path.of("config", config.getFileName());
        TomlParseResult toml = null;
        if (Files.exists(file)) {
            try {
                toml = Toml.parse(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            toml.errors().forEach(err -> System.err.println("Config " + file + ": " + err));
        }
        config.getSpec().load(toml);
    }

    /** Names of the classes in classpath directories and mod jars whose bytes mention @Mod or @EventBusSubscriber. */
    private static Set<String> annotatedClassNames(ClassLoader loader) {
        Set<String> roots = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) {
                    if ("file".equals(url.getProtocol())) roots.add(new File(url.getPath()).getPath());
                }
            }
        }
        Set<String> names = new LinkedHashSet<>();
        for (String root : roots) {
            Path path = Path.of(root);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> walk = Files.walk(path)) {
                        for (Path p : (Iterable<Path>) walk.filter(x -> x.toString().endsWith(".class"))::iterator) {
                            if (mentionsAnnotation(Files.readAllBytes(p))) names.add(className(path.relativize(p).toString()));
                        }
                    }
                } else if (root.endsWith(".jar") && Files.exists(path)) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        if (jar.getEntry("META-INF/neoforge.mods.toml") == null) continue; // as FML: only mod jars
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            if (!entry.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (mentionsAnnotation(in.readAllBytes())) names.add(className(entry.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not scan " + root, e);
            }
        }
        return names;
    }

    private static final byte[] MOD = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private static boolean mentionsAnnotation(byte[] bytes) {
        return indexOf(bytes, MOD) >= 0 || indexOf(bytes, SUBSCRIBER) >= 0;
    }

    private static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
    }

    private void startServer() {
        server = new MinecraftServer(storage);
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        // Only ServerStartedEvent is posted; NeoForge also posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public MinecraftServer server() { return server; }

    public ServerLevel overworld() { return server.overworld(); }

    public CommandDispatcher<CommandSourceStack> dispatcher() { return commands.getDispatcher(); }

    /** The items the mods put in a vanilla creative tab, in order. */
    public List<Item> tabContents(ResourceKey<CreativeModeTab> tab) { return tabs.getOrDefault(tab, List.of()); }

    /** Joins a survival player at the world spawn; the integrated client now plays as this player. */
    public ServerPlayer join(String name) { return join(name, 0); }

    public ServerPlayer join(String name, int permissionLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.permissionLevel = permissionLevel;
        // The player is always placed at this fixed spot, while vanilla searches for a position
        // around the level's spawn point.
        player.moveTo(0.5, 64, 0.5, 0.0F, 0.0F);
        server.getPlayerList().add(player);
        playAs(player);
        return player;
    }

    public void op(ServerPlayer player, int permissionLevel) { player.permissionLevel = permissionLevel; }

    public void playAs(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.player = player;
        mc.level = player == null ? null : player.level();
    }

    /** Runs n server ticks (ServerTickEvent.Pre, level ticks, Post), each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            // Server and client tick in lockstep on one thread, one client tick per server tick.
            // In the game they run on separate threads at their own pace.
            Minecraft.getInstance().tick();
        }
    }

    /** Runs a console line as an operator (level 4) and returns what the command answered. */
    public List<String> command(String line) {
        List<String> answers = new ArrayList<>();
        commands.performPrefixedCommand(new CommandSourceStack(server, 4, c -> answers.add(c.getString())), line);
        return answers;
    }

    /** Stops the server (keeping its saved data) and starts a new one from that data. */
    public void restart() {
        stop();
        startServer();
    }

    public void stop() {
        if (server == null) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stop();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        playAs(null);
        Minecraft.getInstance().disconnect();
        Minecraft.getInstance().setScreen(null);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = boot();
        System.out.println("Caravans & Convoys stand-in server ready (mods: " + String.join(", ", ModList.get().getModIds())
                + "); type a command, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("stop") || line.equals("/stop")) break;
            if (!line.isEmpty()) launcher.command(line).forEach(System.out::println);
        }
        launcher.stop();
    }
}
