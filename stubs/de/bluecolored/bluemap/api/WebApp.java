// Stand-in for BlueMap's web app (not the real map): each player's visibility on the live map, visible
// until set otherwise; each one it is given is printed.
package de.bluecolored.bluemap.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WebApp {
    private final Map<UUID, Boolean> playerVisibility = new HashMap<>();

    public void setPlayerVisibility(UUID player, boolean visible) {
        playerVisibility.put(player, visible);
        System.out.println("[BlueMap] " + player + (visible ? " visible" : " hidden") + " on the map");
    }

    public boolean getPlayerVisibility(UUID player) {
        return playerVisibility.getOrDefault(player, true);
    }
}
