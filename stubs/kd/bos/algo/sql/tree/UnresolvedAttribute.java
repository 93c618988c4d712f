// Stand-in for the platform's algo SQL field reference: the dot-separated parts of the field path.
package kd.bos.algo.sql.tree;

import java.util.List;

public class UnresolvedAttribute extends Expr {

    private final List<String> nameParts;

    public UnresolvedAttribute(List<String> nameParts) {
        super(null);
        this.nameParts = nameParts;
    }

    public List<String> getNameParts() {
        return nameParts;
    }
}
