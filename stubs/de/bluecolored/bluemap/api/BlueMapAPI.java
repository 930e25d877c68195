// Stand-in for the BlueMap API and, in enable and disable, for BlueMap itself (not the real map).
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> enableListeners = new ArrayList<>();
    private static final List<Consumer<BlueMapAPI>> disableListeners = new ArrayList<>();
    private static BlueMapAPI instance;

    private final WebApp webApp = new WebApp();

    /**
     * A listener added while the API is enabled is not called at once here, unlike BlueMap.
     */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        enableListeners.add(listener);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) {
        disableListeners.add(listener);
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public WebApp getWebApp() {
        return webApp;
    }

    // BlueMap's part: it starts with a new web app, after the server
    public static void enable() {
        instance = new BlueMapAPI();
        enableListeners.forEach(listener -> listener.accept(instance));
    }

    public static void disable() {
        disableListeners.forEach(listener -> listener.accept(instance));
        instance = null;
    }
}
