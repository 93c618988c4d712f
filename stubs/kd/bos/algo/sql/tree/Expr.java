// Stand-in for the platform's algo SQL expression tree node: a node with its child expressions.
package kd.bos.algo.sql.tree;

import java.util.List;

public class Expr {

    private final List<Expr> children;

    public Expr(List<Expr> children) {
        this.children = children;
    }

    public List<Expr> getChildren() {
        return children;
    }
}
