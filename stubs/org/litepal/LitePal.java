/*
 * Stand-in for LitePal (org.litepal, an Android ORM not on Maven Central): only initialize(Context),
 * which keeps the application context for the database. The database part adds the rest.
 */
package org.litepal;

import android.content.Context;

public class LitePal {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
