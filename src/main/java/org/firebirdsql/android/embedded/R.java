package org.firebirdsql.android.embedded;

public final class R {

    private R() {
        // empty
    }
}
