// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();
        String alias();
        String[] arguments();
    }
}
