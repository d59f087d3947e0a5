// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
// It keeps the enabled plug-ins by name and calls the @EventHandler methods of the listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.setEnabled(true);
    }

    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<JavaPlugin>(plugins.values());
        // Plug-ins are disabled in the reverse order of loading, so a plug-in goes before those it
        // depends on.
        for (int i = loaded.size() - 1; i >= 0; i--) {
            loaded.get(i).setEnabled(false);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.put(method, listener);
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, not by Bukkit's priorities.
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            Method method = handler.getKey();
            boolean skipCancelled = method.getAnnotation(EventHandler.class).ignoreCancelled();
            if (!method.getParameterTypes()[0].isInstance(event)
                    || (skipCancelled && event instanceof Cancellable && event.isCancelled())) {
                continue;
            }
            try {
                method.invoke(handler.getValue(), event);
            } catch (InvocationTargetException ex) {
                // Rethrown here; Bukkit logs a handler's exception and calls the rest.
                throw new IllegalStateException("Event handler " + method + " failed.", ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
