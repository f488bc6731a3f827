// Stand-in for Minecraft's TagKey (a named set of registry entries, from data/<ns>/tags/): only the members bsp_core calls.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The members of a tag are read once from every {@code data/<ns>/tags/<registry>s/<path>.json} on
 * the class path: "values" lists ids (or {"id": ...}), and "#ns:path" takes in another tag.
 */
public final class TagKey<T> {

    private static final Map<String, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create. */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Stand-in-only: whether the entry {@code id} is in this tag. */
    public boolean contains(ResourceLocation id) {
        return members(registry.m_135782_().m_135815_() + "s", location, new HashSet<>()).contains(id);
    }

    private static Set<ResourceLocation> members(String dir, ResourceLocation tag, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return Set.of();
        Set<ResourceLocation> cached = MEMBERS.get(dir + "/" + tag);
        if (cached != null) return cached;
        Set<ResourceLocation> out = new HashSet<>();
        String path = "data/" + tag.m_135827_() + "/tags/" + dir + "/" + tag.m_135815_() + ".json";
        try {
            Enumeration<URL> files = TagKey.class.getClassLoader().getResources(path);
            for (URL url : Collections.list(files)) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) out.addAll(members(dir, new ResourceLocation(id.substring(1)), seen));
                        else out.add(new ResourceLocation(id));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read tag " + tag, e);
        }
        MEMBERS.put(dir + "/" + tag, out);
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.registry == registry && t.location.equals(location);
    }

    @Override
    public int hashCode() { return location.hashCode(); }

    @Override
    public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
