// Stand-in for Forge's ModelEvent: extra models to bake, and the baked models to change (none are baked here).
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {

    /** Models baked though no block state or item names them. */
    public static class RegisterAdditional extends ModelEvent {

        private final Set<ResourceLocation> models = new LinkedHashSet<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }
    }

    /** The baked models, by model location, to be changed before use. */
    public static class ModifyBakingResult extends ModelEvent {

        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public ModifyBakingResult() {
            this(new HashMap<>());
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
