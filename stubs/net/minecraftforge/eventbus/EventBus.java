// Stand-in for Forge's EventBus (listeners by event class hierarchy, priority order, cancellation respected).
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    /** One listener; type null means "whatever the consumer's parameter accepts" (found out on first call). */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Object owner,
            Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class;
        Set<String> seen = new HashSet<>();
        for (Class<?> c = statics ? (Class<?>) target : target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                }
                // A method overridden lower down is registered once.
                if (!seen.add(m.getName() + m.getParameterTypes()[0].getName())) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + (statics
                            ? " must be static to be registered by class" : " must not be static to be registered by instance"));
                }
                m.setAccessible(true);
                Object on = statics ? null : target;
                add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], target, e -> invoke(m, on, e)));
            }
        }
    }

    private static void invoke(Method m, Object on, Event e) {
        try {
            m.invoke(on, e);
        } catch (InvocationTargetException x) {
            if (x.getCause() instanceof RuntimeException r) throw r;
            if (x.getCause() instanceof Error r) throw r;
            throw new RuntimeException(x.getCause());
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    private synchronized void add(Listener l) {
        int at = 0;
        while (at < listeners.size() && listeners.get(at).priority().ordinal() <= l.priority().ordinal()) at++;
        listeners.add(at, l);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<?> type = declaredType(consumer);
        if (type != null) {
            addListener(priority, receiveCanceled, (Class<T>) type, consumer);
            return;
        }
        Consumer<Event> call = (Consumer<Event>) consumer;
        Map<Class<?>, Boolean> fits = new ConcurrentHashMap<>();
        add(new Listener(priority, receiveCanceled, null, consumer, e -> guarded(call, fits, e)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, eventType, consumer, (Consumer<Event>) consumer));
    }

    /** The event type of a consumer class that names it (Consumer<X>); null for lambdas and method references. */
    private static Class<?> declaredType(Consumer<?> consumer) {
        for (Type t : consumer.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls a lambda listener whose event type is unknown. A lambda casts the event to its parameter type on entry:
     * a ClassCastException thrown right there (the lambda's own frame is hidden, so the top frame is this bus)
     * means the event is not for it, and that is remembered per event class.
     */
    private static void guarded(Consumer<Event> call, Map<Class<?>, Boolean> fits, Event e) {
        Boolean fit = fits.get(e.getClass());
        if (Boolean.FALSE.equals(fit)) return;
        try {
            call.accept(e);
            fits.putIfAbsent(e.getClass(), true);
        } catch (ClassCastException x) {
            StackTraceElement[] at = x.getStackTrace();
            // (A stack-less exception, as the JIT may throw, is taken as the entry cast too.)
            if (fit == null && (at.length == 0 || at[0].getClassName().equals(EventBus.class.getName())
                    || at[0].getClassName().contains("$$Lambda"))) {
                fits.put(e.getClass(), false);
                return;
            }
            throw x;
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner() == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type() != null && !l.type().isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.call().accept(event);
        }
        return event.isCanceled();
    }
}
