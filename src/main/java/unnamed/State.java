/*
 * The pick of the planner that ran last, read by its executor.
 */
package unnamed;

public final class State {
    // AiPlayer
    public General primary;
    public General secondary;
    public Officer officer;
    public byte action;

    // WarAi
    public General actor;
    public General target;
    public Officer targetOfficer;
    public byte command;
}
