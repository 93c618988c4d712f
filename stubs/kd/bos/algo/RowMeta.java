// Stand-in for the platform's row meta: the fields of a data set; names match ignoring case.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int index) {
        return fields[index].getAlias();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * The index of the field, or -1 when there is none and {@code throwIfMissing} is false.
     */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("No field " + name);
        }
        return -1;
    }
}
