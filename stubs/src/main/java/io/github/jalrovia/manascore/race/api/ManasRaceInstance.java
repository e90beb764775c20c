// Stand-in for ManasCore's ManasRaceInstance: the race an entity has.
package io.github.jalrovia.manascore.race.api;

public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }
}
