// Stand-in for the platform's algo SQL expression parser: hands the text on to JSqlParser and keeps
// its field references and function calls as the algo expression tree.
package kd.bos.algo.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;

public class Parser {

    /**
     * A field or a function call at the top is returned as it is. Any other expression becomes a
     * node whose children are the fields and function calls found in it; operators and literals are
     * not kept as nodes.
     */
    public Expr parseExpr(String exprStr) {
        Expression expression;
        try {
            expression = CCJSqlParserUtil.parseExpression(exprStr, false);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException(String.format("Failed to parse expression: %s", exprStr), e);
        }
        List<Expr> nodes = convert(expression);
        if (expression instanceof Column || expression instanceof Function) {
            return nodes.get(0);
        }
        return new Expr(nodes);
    }

    private static List<Expr> convert(Expression expression) {
        List<Expr> nodes = new ArrayList<>();
        expression.accept(new ExpressionVisitorAdapter<Void>() {
            @Override
            public <S> Void visit(Column column, S context) {
                nodes.add(new UnresolvedAttribute(Arrays.asList(column.getFullyQualifiedName().split("\\."))));
                return null;
            }

            @Override
            public <S> Void visit(Function function, S context) {
                List<Expr> args = function.getParameters() == null ? new ArrayList<>() : convert(function.getParameters());
                nodes.add(new UnresolvedFuncall(function.getName(), args));
                return null;
            }
        }, null);
        return nodes;
    }
}
