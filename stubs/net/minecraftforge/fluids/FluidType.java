// Stand-in for Forge's FluidType (a fluid's shared settings: name, light, density...): only the members bsp_core calls.
package net.minecraftforge.fluids;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundActions;

public class FluidType {

    private final String descriptionId;
    private final int temperature;
    private final int lightLevel;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.temperature = properties.temperature;
        this.lightLevel = properties.lightLevel;
    }

    public String getDescriptionId() { return descriptionId; }

    public int getTemperature() { return temperature; }

    public int getLightLevel() { return lightLevel; }

    /** Hands the client's view (textures) to the consumer; the stand-in's client draws nothing. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {}

    /** The settings; only the name, temperature and light are kept. */
    public static final class Properties {
        private String descriptionId = "fluid_type.unnamed";
        private int temperature = 300;
        private int lightLevel;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) {
            this.descriptionId = id;
            return this;
        }

        /**
         * Ignored here: Forge's FluidType.Properties stores swimming, drowning, path types,
         * sounds, density and viscosity, and the type reports them back, but this stub keeps none
         * of them.
         */
        public Properties canSwim(boolean b) { return this; }

        public Properties canDrown(boolean b) { return this; }

        public Properties pathType(@Nullable BlockPathTypes type) { return this; }

        public Properties adjacentPathType(@Nullable BlockPathTypes type) { return this; }

        public Properties sound(SoundActions action, SoundEvent sound) { return this; }

        public Properties lightLevel(int level) {
            this.lightLevel = level;
            return this;
        }

        public Properties density(int density) { return this; }

        public Properties viscosity(int viscosity) { return this; }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }
    }
}
