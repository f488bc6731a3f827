// Stand-in for Minecraft's InteractionResultHolder (an outcome with the resulting object): only the members bsp_core calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {

    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** sidedSuccess. */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), object);
    }

    /** getResult. */
    public InteractionResult result() { return result; }

    /** getObject. */
    public T object() { return object; }
}
