// Stand-in for ManasCore's ManasSkillInstance: a skill held by an entity, with its mastery (negative: only
// learnable yet) and remove time (positive: a temporary skill).
package io.github.jalrovia.manascore.skill.api;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private final int mastery;
    private final int removeTime;

    public ManasSkillInstance(ManasSkill skill, int mastery, int removeTime) {
        this.skill = skill;
        this.mastery = mastery;
        this.removeTime = removeTime;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public int getMastery() {
        return mastery;
    }

    public boolean isTemporarySkill() {
        return removeTime > 0;
    }
}
