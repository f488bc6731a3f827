// Stand-in for Minecraft's @GameTest: marks a GameTest method (GameTests do not run in the stand-in).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A GameTest: its structure template, batch and time limit in ticks. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template */
    String m_177046_() default "";

    /** batch */
    String m_177043_() default "defaultBatch";

    /** timeoutTicks */
    int m_177042_() default 100;
}
