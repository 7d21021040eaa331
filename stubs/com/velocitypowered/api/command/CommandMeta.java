// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.command;

import java.util.Set;

public class CommandMeta {
    private final Set<String> aliases;

    private CommandMeta(Set<String> aliases) { this.aliases = aliases; }

    public Set<String> getAliases() { return aliases; }

    public static class Builder {
        private final Set<String> aliases;

        Builder(String alias) { this.aliases = Set.of(alias.toLowerCase()); }

        public CommandMeta build() { return new CommandMeta(aliases); }
    }
}
