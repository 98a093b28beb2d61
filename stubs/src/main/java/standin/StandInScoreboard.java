// Stand-in for the Paper server: the main scoreboard and its teams; team names, prefixes, colours and entries are kept.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    /**
     * A null name gives null here, whereas Bukkit throws IllegalArgumentException.
     */
    @Override
    public Team getTeam(String teamName) { return teams.get(teamName); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    /** The team holding the entry, or null. */
    StandInTeam entryTeam(String entry) {
        for (StandInTeam team : teams.values()) if (team.entries.contains(entry)) return team;
        return null;
    }

    final class StandInTeam implements Team {
        final String name;
        final Set<String> entries = new LinkedHashSet<>();
        Component prefix;
        NamedTextColor color;

        StandInTeam(String name) { this.name = name; }

        @Override
        public void prefix(Component prefix) { this.prefix = prefix; }
        @Override
        public void color(NamedTextColor color) { this.color = color; }
        /**
         * The setting is dropped in this stub, whereas a Bukkit team keeps it.
         */
        @Override
        public void setAllowFriendlyFire(boolean enabled) { }

        /** An entry is on one team at a time, as in vanilla. */
        @Override
        public void addEntry(String entry) {
            for (StandInTeam team : teams.values()) team.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) { return entries.remove(entry); }
        @Override
        public boolean hasEntry(String entry) { return entries.contains(entry); }
    }
}
