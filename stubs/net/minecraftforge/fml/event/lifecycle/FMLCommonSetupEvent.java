// Stand-in for Forge's FMLCommonSetupEvent: posted on the mod bus by the stand-in host after registration and configs.
package net.minecraftforge.fml.event.lifecycle;

/** Common (both sides) setup. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
