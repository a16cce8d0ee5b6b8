// Stand-in for the Paper server API: a named set of scores, one per entry.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard scoreboard;
    private String displayName;
    final Map<String, Integer> scores = new HashMap<>();

    Objective(Scoreboard scoreboard, String displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        // A null slot throws here, since EnumMap rejects null keys, whereas Paper treats null as
        // clearing the slot.
        scoreboard.slots.put(slot, this);
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }
}
