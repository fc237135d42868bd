package com.talbetia.server.nodes;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** Test helper: finds the components of a dialog or panel. */
public final class SwingComponents {

    private SwingComponents() {
    }

    /** @return the components of the type inside the container, at any depth, in the order they were added */
    public static <T extends Component> List<T> find(final Container container, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container)c, type));
            }
        }
        return found;
    }
}
