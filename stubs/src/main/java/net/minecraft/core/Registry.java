// Stand-in for Minecraft's Registry (caravansconvoys test host): an ordered id <-> value map; tags come from data/<ns>/tags/<registry>/*.json on the classpath.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Only the id is checked for duplicates, and there is no freezing; the game's registry also
     * rejects a value registered twice and any registration made after it is frozen.
     */
    public T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, String path, T value) {
        return register(registry, ResourceLocation.withDefaultNamespace(path), value);
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, ResourceKey<T> id, T value) {
        return register(registry, id.location(), value);
    }

    @Nullable
    public T get(@Nullable ResourceLocation id) { return id == null ? null : byId.get(id); }

    @Nullable
    public ResourceLocation getKey(T value) { return byValue.get(value); }

    public Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(get(id)); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    public Stream<T> stream() { return byId.values().stream(); }

    /** Whether the value is in the tag, as listed by the tag files on the classpath (a missing tag is empty). */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = getKey(value);
        return id != null && tagMembers(tag.location()).contains(id);
    }

    private Set<ResourceLocation> tagMembers(ResourceLocation tag) {
        Set<ResourceLocation> members = tags.get(tag);
        if (members != null) return members;
        members = new HashSet<>();
        tags.put(tag, members);
        // Tags are read lazily from classpath files on first query and then cached. Every matching
        // file is merged and its replace flag is ignored, whereas the game binds tags from loaded
        // data packs and honours replace.
        String file = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> urls = Registry.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader in = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values")) {
                        String ref = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (ref.startsWith("#")) members.addAll(tagMembers(ResourceLocation.parse(ref.substring(1))));
                        else members.add(ResourceLocation.parse(ref));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad tag file " + file, e);
        }
        return members;
    }
}
