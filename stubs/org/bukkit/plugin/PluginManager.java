// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Keeps the loaded plugins and the @EventHandler methods of registered listeners.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, int priority) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation.priority().ordinal()));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /** Calls every handler whose parameter takes the event, in priority order. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
                }
            }
        }
    }
}
