// Stand-in for Forge's FMLClientSetupEvent: posted on the mod bus by the stand-in host only when a client is asked for.
package net.minecraftforge.fml.event.lifecycle;

/** Client-only setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
