package com.google.firebase.j;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h_2 {
    private final String a;
    private final d_2 b;

    /**
     * Formats the registered set once; only the store's part is rebuilt on each call to a().
     */
    c_2(Set<f_2> set, d_2 store) {
        this.a = d(set);
        this.b = store;
    }

    public static com.google.firebase.components.d_2<h_2> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(h_2.class);
        builder.b(n.g(f_2.class));
        builder.f(b_2.b());
        return builder.d();
    }

    // Factory body: builds the instance from the container's registered records.
    static h_2 access$700(com.google.firebase.components.e_2 container) {
        return new c_2(container.b(f_2.class), d_2.a());
    }

    /**
     * Entries join as "b()/c()" separated by single spaces with no trailing space, so (p,q),(r,s)
     * gives "p/q r/s". An empty set gives "", and order follows the set's iterator.
     */
    private static String d(Set<f_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f_2> it = set.iterator();
        while (it.hasNext()) {
            f_2 next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        // An empty store returns the cached string unchanged.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.b());
    }
}
