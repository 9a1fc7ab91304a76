// Stand-in for LitePal's org.litepal.FluentQuery (the Android ORM library, not on Maven Central):
// a WHERE clause with its bind values, run by find().
package org.litepal;

import java.util.List;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, conditions);
    }
}
