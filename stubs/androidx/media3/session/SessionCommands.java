// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

/** The custom commands a controller may send, by their custom action. */
public final class SessionCommands {
    static final SessionCommands EMPTY = new SessionCommands(new HashSet<>());

    private final Set<String> actions;

    private SessionCommands(Set<String> actions) { this.actions = actions; }

    boolean contains(SessionCommand command) { return actions.contains(command.customAction); }

    public Builder buildUpon() { return new Builder(actions); }

    public static final class Builder {
        private final Set<String> actions;

        Builder(Set<String> actions) { this.actions = new HashSet<>(actions); }

        public Builder add(SessionCommand command) { actions.add(command.customAction); return this; }
        public SessionCommands build() { return new SessionCommands(actions); }
    }
}
