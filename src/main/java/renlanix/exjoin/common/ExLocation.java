/*
 * A world name plus x, y and z coordinates, used for player positions.
 */
package renlanix.exjoin.common;

public record ExLocation(String world, double x, double y, double z) {}
