package net.minecraft.world.entity.monster.warden;

/** Stand-in for net.minecraft.world.entity.monster.warden.AngerLevel, the host's warden anger band. */
public enum AngerLevel {
    CALM(0), AGITATED(40), ANGRY(80);

    private final int minimumAnger;

    AngerLevel(int min) { minimumAnger = min; }
    public int getMinimumAnger() { return minimumAnger; }
    public boolean isAngry() { return this == ANGRY; }
    public static AngerLevel byAnger(int anger) { return anger >= ANGRY.minimumAnger ? ANGRY : anger >= AGITATED.minimumAnger ? AGITATED : CALM; }
}
