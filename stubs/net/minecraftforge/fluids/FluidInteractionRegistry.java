// Stand-in for Forge's FluidInteractionRegistry: what block forms where two fluids meet (kept, not simulated).
package net.minecraftforge.fluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class FluidInteractionRegistry {

    private static final Map<FluidType, List<InteractionInformation>> INTERACTIONS = new HashMap<>();

    private FluidInteractionRegistry() {}

    public static synchronized void addInteraction(FluidType source, InteractionInformation interaction) {
        INTERACTIONS.computeIfAbsent(source, k -> new ArrayList<>()).add(interaction);
    }

    /** Stand-in-only: the interactions added for a fluid type. */
    public static synchronized List<InteractionInformation> of(FluidType source) {
        return List.copyOf(INTERACTIONS.getOrDefault(source, List.of()));
    }

    /** The fluid met and the block that forms from the flowing fluid's state. */
    public record InteractionInformation(FluidType with, Function<FluidState, BlockState> result) {}
}
