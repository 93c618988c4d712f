package kd.mmc.mrp.framework.fomula;

/**
 * Field-mapping formula.
 *
 * <p>Grammar, from the lowest precedence; words are case-insensitive:
 * <pre>
 * or      := and (("||" | "or") and)*
 * and     := compare (("&amp;&amp;" | "and") compare)*
 * compare := sum [("==" | "!=" | "&lt;&gt;" | "&lt;=" | "&gt;=" | "=" | "&lt;" | "&gt;") sum]
 * sum     := product (("+" | "-") product)*
 * product := unary (("*" | "/" | "%") unary)*
 * unary   := ("-" | "!" | "not") unary | primary
 * primary := number | 'text' | "text" | "(" or ")" | "[" [or ("," or)*] "]"
 *          | "@" name | name ["(" [or ("," or)*] ")"]
 * name    := ["#"] identifier ("." ["#"] identifier)*
 * </pre>
 * "@requireData.QTY" names a field of a predefined parameter (MRPRuntimeConsts.PREDEFINED_PARAM_*),
 * "#" marks a calculated field such as "@requireData.#IS_NULL_SUPPLY_MATCH", a name followed by
 * "(" calls a method, and a quote inside text is written twice.
 */
public class Expr {

    private final String formula;
    private int pos;
    private boolean wellFormatted;

    /** Parses the formula; throws IllegalArgumentException when it is malformed. */
    public Expr(String formula) {
        this.formula = formula;
        parseOr();
        skipSpaces();
        if (pos < formula.length()) {
            throw error();
        }
        wellFormatted = true;
    }

    /** Whether the formula parsed. */
    public boolean isWellFormatted() {
        return wellFormatted;
    }

    private void parseOr() {
        do {
            parseAnd();
        } while (accept("||") || acceptWord("or"));
    }

    private void parseAnd() {
        do {
            parseCompare();
        } while (accept("&&") || acceptWord("and"));
    }

    private void parseCompare() {
        parseSum();
        if (accept("==") || accept("!=") || accept("<>") || accept("<=") || accept(">=") || accept("=")
            || accept("<") || accept(">")) {
            parseSum();
        }
    }

    private void parseSum() {
        do {
            parseProduct();
        } while (accept("+") || accept("-"));
    }

    private void parseProduct() {
        do {
            parseUnary();
        } while (accept("*") || accept("/") || accept("%"));
    }

    private void parseUnary() {
        if (accept("-") || accept("!") || acceptWord("not")) {
            parseUnary();
        } else {
            parsePrimary();
        }
    }

    private void parsePrimary() {
        skipSpaces();
        if (pos >= formula.length()) {
            throw error();
        }
        char c = formula.charAt(pos);
        if (accept("(")) {
            parseOr();
            expect(")");
        } else if (accept("[")) {
            parseList("]");
        } else if (c == '\'' || c == '"') {
            parseText(c);
        } else if (Character.isDigit(c)) {
            while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
                pos++;
            }
        } else if (accept("@")) {
            parseName();
        } else {
            parseName();
            if (accept("(")) {
                parseList(")");
            }
        }
    }

    private void parseList(String close) {
        if (accept(close)) {
            return;
        }
        do {
            parseOr();
        } while (accept(","));
        expect(close);
    }

    private void parseText(char quote) {
        pos++;
        while (true) {
            int end = formula.indexOf(quote, pos);
            if (end < 0) {
                throw error();
            }
            pos = end + 1;
            if (pos >= formula.length() || formula.charAt(pos) != quote) {
                return;
            }
            pos++;
        }
    }

    private void parseName() {
        do {
            accept("#");
            int start = pos;
            while (pos < formula.length() && Character.isJavaIdentifierPart(formula.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                throw error();
            }
        } while (accept("."));
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw error();
        }
    }

    private boolean accept(String s) {
        skipSpaces();
        if (formula.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        skipSpaces();
        int end = pos + word.length();
        if (formula.regionMatches(true, pos, word, 0, word.length())
            && (end >= formula.length() || !Character.isJavaIdentifierPart(formula.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException(String.format("formula error at %d: %s", pos, formula));
    }
}
