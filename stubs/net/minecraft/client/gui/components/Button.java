// Stand-in for Minecraft's Button (a clickable button): keeps its action; nothing is drawn or clicked.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A button. */
public class Button extends AbstractWidget {

    /** DEFAULT_NARRATION. */
    protected static final CreateNarration f_252438_ = message -> message.get();

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        /** onPress. */
        void m_93750_(Button button);
    }

    /** How the button is read out. */
    @FunctionalInterface
    public interface CreateNarration {
        /** createNarrationMessage. */
        MutableComponent m_253229_(Supplier<MutableComponent> message);
    }
}
