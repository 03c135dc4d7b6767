package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
    private final String a;
    private final GlobalLibraryVersionRegistrar b;

    /**
     * Formats the registered set once; only the store's part is rebuilt on each call to
     * getUserAgent().
     */
    c_2(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar store) {
        this.a = d(set);
        this.b = store;
    }

    public static Component<UserAgentPublisher> b() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(c_2::access$700);
        return builder.build();
    }

    // Factory body: builds the instance from the container's registered records.
    static UserAgentPublisher access$700(ComponentContainer container) {
        return new c_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }

    /**
     * Entries join as "getLibraryName()/getVersion()" separated by single spaces with no trailing
     * space, so (p,q),(r,s) gives "p/q r/s". An empty set gives "", and order follows the set's iterator.
     */
    private static String d(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // An empty store returns the cached string unchanged.
        if (this.b.getRegisteredVersions().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.getRegisteredVersions());
    }
}
