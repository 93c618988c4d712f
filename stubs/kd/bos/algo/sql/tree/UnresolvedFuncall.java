// Stand-in for the platform's algo SQL function call, resolved by name against a RegisterSchema.
package kd.bos.algo.sql.tree;

import java.util.List;

import kd.bos.algo.dataset.schema.RegisterSchema;

public class UnresolvedFuncall extends Expr {

    private final String name;

    public UnresolvedFuncall(String name, List<Expr> args) {
        super(args);
        this.name = name;
    }

    /**
     * Fails when the schema knows no function of this name.
     */
    public void resolve(RegisterSchema schema) {
        if (!schema.containsFunction(name)) {
            throw new IllegalArgumentException(String.format("Function %s is not supported.", name));
        }
    }
}
