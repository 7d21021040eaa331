// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.command;

public interface Command {
}
