// Stand-in for the platform's data set field: a selected column.
package kd.bos.algo;

public class Field {

    private final String alias;

    public Field(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
