// Stand-in for Minecraft's RegistryAccess (the world's registries, handed to recipes): only the members bsp_core calls.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * All instances share Data's static registries: damage types, two biomes and an empty structure
 * registry; any other key throws IllegalStateException.
 */
public interface RegistryAccess {

    /** Stand-in-only: the built-in registries are all there is. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    /** registryOrThrow: one of the world's data registries (damage types, biomes, structures). */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = Data.REGISTRIES.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) registry;
    }

    /**
     * Stand-in-only: the data registries of the stand-in's world. Damage types are the vanilla
     * ones the code names and every {@code data/<ns>/damage_type/<path>.json} on the class path;
     * the Overworld is plains and the Nether nether wastes, each with a few mobs to spawn; no
     * structures are generated.
     */
    final class Data {
        static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new HashMap<>();

        static {
            Registry<DamageType> damage = new Registry<>(Registries.f_268580_);
            for (String id : List.of("fall", "lava", "in_fire", "on_fire", "generic")) {
                damage.register(new ResourceLocation(id), new DamageType(id));
            }
            // A file whose id equals one of the five ids registered above makes register throw
            // IllegalStateException; a file without message_id takes the id's text as its message.
            dataFiles("damage_type").forEach((id, json) -> damage.register(id, new DamageType(
                    json.has("message_id") ? json.get("message_id").getAsString() : id.toString())));
            Registry<Biome> biomes = new Registry<>(Registries.f_256952_);
            biomes.register(Biomes.f_48202_.m_135782_(), new Biome(new MobSpawnSettings(Map.of(
                    MobCategory.MONSTER, List.of(spawn(EntityType.f_20501_, 95), spawn(EntityType.f_20524_, 100),
                            spawn(EntityType.SLIME, 100), spawn(EntityType.f_20566_, 10)),
                    MobCategory.CREATURE, List.of(spawn(EntityType.f_20557_, 8), spawn(EntityType.f_20555_, 10))))));
            biomes.register(Biomes.NETHER_WASTES.m_135782_(), new Biome(new MobSpawnSettings(Map.of(
                    MobCategory.MONSTER, List.of(spawn(EntityType.f_20497_, 5), spawn(EntityType.f_20566_, 1))))));
            REGISTRIES.put(Registries.f_268580_, damage);
            REGISTRIES.put(Registries.f_256952_, biomes);
            REGISTRIES.put(Registries.f_256944_, new Registry<Structure>(Registries.f_256944_));
        }

        private Data() {}

        private static MobSpawnSettings.SpawnerData spawn(EntityType<?> type, int weight) {
            return new MobSpawnSettings.SpawnerData(type, weight, 1, 4);
        }

        /** The JSON files under {@code data/<ns>/<dir>/} in the class path's folders, by id. */
        private static Map<ResourceLocation, JsonObject> dataFiles(String dir) {
            Map<ResourceLocation, JsonObject> out = new HashMap<>();
            try {
                for (URL url : Collections.list(Data.class.getClassLoader().getResources("data"))) {
                    // Only folder entries are read; data inside a jar is skipped.
                    if (!url.getProtocol().equals("file")) continue;
                    Path data = Path.of(url.toURI());
                    try (Stream<Path> namespaces = Files.list(data)) {
                        for (Path ns : namespaces.toList()) {
                            Path folder = ns.resolve(dir);
                            if (!Files.isDirectory(folder)) continue;
                            try (Stream<Path> files = Files.list(folder)) {
                                for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                                    String name = f.getFileName().toString();
                                    try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                                        // The last five characters, .json, are cut:
                                        // ns/damage_type/x.json gives ns:x; a later root with the
                                        // same id replaces an earlier one.
                                        out.put(new ResourceLocation(ns.getFileName().toString(),
                                                name.substring(0, name.length() - 5)), JsonParser.parseReader(r).getAsJsonObject());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }
}
