/* Stand-in for the database server (the real one cannot be had): the tokenizer and the
   recursive-descent parser of the SQL and PL/SQL shapes the project sends. Statements: select
   (unique, into, from one table or view with an alias, where, order by, for update), insert
   (values, returning into), update (set columns or object attributes, where, returning into),
   delete, create table (columns, or "of" an object type), drop table, commit, rollback, and PL/SQL
   blocks (declare, begin ... end, nested blocks, assignments, procedure calls, if/elsif/else,
   null, the SQL statements above). Expressions: literals, ? binds, attribute paths with calls
   (a.col.rasterid, pkg.fn(x), v(1), x.metadata.getClobVal()), arithmetic, ||, comparisons,
   is [not] null, and, or, not. */
package standin.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.sql.NUMBER;

/**
 * Any text outside the shapes listed above is rejected with ORA-00900, or with ORA-00911 for a
 * character the tokenizer lacks, even where the Oracle server would accept and run it.
 */
final class Sql {

    // ---- syntax tree ----

    interface Node {
    }

    static final class Lit implements Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }
    }

    static final class Bind implements Node {
        final int index;

        Bind(int index) {
            this.index = index;
        }
    }

    static final class Star implements Node {
    }

    /** One part of a dotted name, with call arguments when followed by parentheses (else null). */
    static final class Seg {
        final String name;
        final List<Node> args;

        Seg(String name, List<Node> args) {
            this.name = name;
            this.args = args;
        }
    }

    static final class Path implements Node {
        final List<Seg> segs;

        Path(List<Seg> segs) {
            this.segs = segs;
        }

        String text() {
            StringBuilder b = new StringBuilder();
            for (Seg s : segs) {
                b.append(b.length() > 0 ? "." : "").append(s.name);
            }
            return b.toString();
        }
    }

    /** op: OR AND = <> < > <= >= + - * / || NOT NEG ISNULL ISNOTNULL (unary ones have right null). */
    static final class Op implements Node {
        final String op;
        final Node left;
        final Node right;

        Op(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }
    }

    static final class Select implements Node {
        boolean unique;
        final List<Node> items = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<Node> into = new ArrayList<>();
        String table;
        String alias;
        Node where;
        final List<Node> order = new ArrayList<>();
        final List<Boolean> descending = new ArrayList<>();
        boolean forUpdate;
    }

    static final class Insert implements Node {
        String table;
        final List<String> columns = new ArrayList<>();
        final List<Node> values = new ArrayList<>();
        final List<Node> returning = new ArrayList<>();
        final List<Node> into = new ArrayList<>();
    }

    static final class Update implements Node {
        String table;
        String alias;
        final List<Path> targets = new ArrayList<>();
        final List<Node> values = new ArrayList<>();
        Node where;
        final List<Node> returning = new ArrayList<>();
        final List<Node> into = new ArrayList<>();
    }

    static final class Delete implements Node {
        String table;
        String alias;
        Node where;
    }

    static final class Create implements Node {
        String table;
        String ofType;
        final List<String> columns = new ArrayList<>();
        final List<String> types = new ArrayList<>();
    }

    static final class Drop implements Node {
        String table;
    }

    static final class Commit implements Node {
    }

    static final class Rollback implements Node {
    }

    static final class Block implements Node {
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<Node> inits = new ArrayList<>();
        final List<Node> body = new ArrayList<>();
    }

    static final class Assign implements Node {
        final Node target;
        final Node value;

        Assign(Node target, Node value) {
            this.target = target;
            this.value = value;
        }
    }

    static final class Call implements Node {
        final Path call;

        Call(Path call) {
            this.call = call;
        }
    }

    static final class If implements Node {
        final List<Node> conditions = new ArrayList<>();
        final List<List<Node>> branches = new ArrayList<>();
        List<Node> otherwise;
    }

    static final class Nothing implements Node {
    }

    // ---- tokens ----

    private static final int ID = 0, QID = 1, NUM = 2, STR = 3, BIND = 4, OP = 5, EOF = 6;

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE", "INTO",
        "ORDER", "BY", "FOR", "AND", "OR", "NOT", "IS", "NULL", "SET", "VALUES", "RETURNING", "RETURN", "UNIQUE",
        "DISTINCT", "INSERT", "UPDATE", "DELETE", "BEGIN", "END", "DECLARE", "IF", "THEN", "ELSE", "ELSIF",
        "CREATE", "DROP", "TABLE", "OF", "AS", "ASC", "DESC", "GROUP", "HAVING", "UNION"));

    private static final class Tok {
        final int kind;
        final String text;
        final int pos;

        Tok(int kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    private final String sql;
    private final List<Tok> toks = new ArrayList<>();
    private int at;
    private int binds;

    private Sql(String sql) {
        this.sql = sql;
    }

    /** Parses one statement: a SQL statement (an ending ; is allowed) or a PL/SQL block. */
    static Node parse(String sql) throws SQLException {
        Sql p = new Sql(sql);
        p.tokenize();
        if (p.peek().kind == EOF) {
            throw new SQLException("ORA-00900: invalid SQL statement (empty): \"" + sql + "\"");
        }
        Node n;
        if (p.isWord("DECLARE") || p.isWord("BEGIN")) {
            n = p.block();
            // The ; after a PL/SQL block is optional here, unlike Oracle, which raises a compile
            // error when a block does not end with END followed by ;.
            p.accept(";");
        } else {
            n = p.sqlStatement();
            // A trailing ; after a plain SQL statement is accepted here, unlike Oracle, which
            // raises an error for it when the statement is sent through a client call.
            p.accept(";");
        }
        if (p.peek().kind != EOF) {
            throw p.error("unexpected text");
        }
        return n;
    }

    private void tokenize() throws SQLException {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (Character.isLetter(c)) {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                toks.add(new Tok(ID, sql.substring(s, i).toUpperCase(), s));
            } else if (c == '"') {
                int e = sql.indexOf('"', i + 1);
                if (e < 0) {
                    throw new SQLException("ORA-01740: missing double quote in identifier: \"" + sql + "\"");
                }
                toks.add(new Tok(QID, sql.substring(i + 1, e), i));
                i = e + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))
                    && (toks.isEmpty() || toks.get(toks.size() - 1).kind == OP)) {
                int s = i;
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(sql.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(sql.charAt(i))) {
                            i++;
                        }
                    }
                }
                toks.add(new Tok(NUM, sql.substring(s, i), s));
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                int s = i++;
                while (true) {
                    if (i >= n) {
                        throw new SQLException("ORA-01756: quoted string not properly terminated: \"" + sql + "\"");
                    }
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    b.append(sql.charAt(i++));
                }
                toks.add(new Tok(STR, b.toString(), s));
            } else if (c == '?') {
                toks.add(new Tok(BIND, "?", i++));
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (Arrays.asList(":=", "<=", ">=", "<>", "!=", "||").contains(two)) {
                    // Only != is mapped to <>, so ^= raises ORA-00911 here, unlike Oracle, which
                    // also reads ^= as not-equal.
                    toks.add(new Tok(OP, two.equals("!=") ? "<>" : two, i));
                    i += 2;
                } else if ("(),.;=<>+-*/".indexOf(c) >= 0) {
                    toks.add(new Tok(OP, String.valueOf(c), i++));
                } else {
                    throw new SQLException("ORA-00911: invalid character '" + c + "' in statement: \"" + sql + "\"");
                }
            }
        }
        toks.add(new Tok(EOF, "", n));
    }

    // ---- token helpers ----

    private Tok peek() {
        return toks.get(at);
    }

    private Tok peek(int ahead) {
        return toks.get(Math.min(at + ahead, toks.size() - 1));
    }

    private boolean isWord(String w) {
        return peek().kind == ID && peek().text.equals(w);
    }

    private boolean isOp(String o) {
        return peek().kind == OP && peek().text.equals(o);
    }

    private boolean accept(String w) {
        if (isWord(w) || isOp(w)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String w) throws SQLException {
        if (!accept(w)) {
            throw error("expected " + w);
        }
    }

    private SQLException error(String what) {
        Tok t = peek();
        String near = t.kind == EOF ? "end of statement" : "\"" + t.text + "\" at position " + t.pos;
        return new SQLException("ORA-00900: invalid SQL statement (" + what + ", near " + near + "): \"" + sql + "\"");
    }

    /** An identifier (not a reserved word unless allowed) or a quoted identifier. */
    private String ident() throws SQLException {
        Tok t = peek();
        if (t.kind == QID || t.kind == ID && !RESERVED.contains(t.text)) {
            at++;
            return t.text;
        }
        throw error("expected a name");
    }

    private boolean isIdent() {
        return peek().kind == QID || peek().kind == ID && !RESERVED.contains(peek().text);
    }

    /** name or schema.name */
    private String tableName() throws SQLException {
        String n = ident();
        if (accept(".")) {
            n = n + "." + ident();
        }
        return n;
    }

    /** A type: name[.name][(n[,n])] */
    private String typeName() throws SQLException {
        String t = ident();
        if (accept(".")) {
            t = t + "." + ident();
        }
        if (accept("(")) {
            while (!accept(")")) {
                if (peek().kind == EOF) {
                    throw error("expected )");
                }
                at++;
            }
        }
        return t;
    }

    // ---- statements ----

    private Node sqlStatement() throws SQLException {
        if (isWord("SELECT")) {
            return select();
        }
        if (accept("INSERT")) {
            return insert();
        }
        if (accept("UPDATE")) {
            return update();
        }
        if (accept("DELETE")) {
            Delete d = new Delete();
            accept("FROM");
            d.table = tableName();
            if (isIdent()) {
                d.alias = ident();
            }
            if (accept("WHERE")) {
                d.where = expr();
            }
            return d;
        }
        if (accept("CREATE")) {
            expect("TABLE");
            Create c = new Create();
            c.table = tableName();
            if (accept("OF")) {
                c.ofType = typeName();
            } else {
                expect("(");
                do {
                    // Column constraints and defaults after the type, such as NOT NULL, PRIMARY
                    // KEY or DEFAULT, raise "expected )" here, unlike Oracle, which accepts them;
                    // typeName also drops the size given in parentheses.
                    c.columns.add(ident());
                    c.types.add(typeName());
                } while (accept(","));
                expect(")");
            }
            return c;
        }
        if (accept("DROP")) {
            expect("TABLE");
            Drop d = new Drop();
            d.table = tableName();
            // Only PURGE may follow the table name, so DROP TABLE t CASCADE CONSTRAINTS raises
            // "unexpected text" here, unlike Oracle, which accepts it.
            accept("PURGE");
            return d;
        }
        if (accept("COMMIT")) {
            accept("WORK");
            return new Commit();
        }
        if (accept("ROLLBACK")) {
            accept("WORK");
            return new Rollback();
        }
        throw error("unknown statement");
    }

    private Select select() throws SQLException {
        expect("SELECT");
        Select s = new Select();
        s.unique = accept("UNIQUE") || accept("DISTINCT");
        do {
            Node e;
            if (accept("*")) {
                e = new Star();
            } else {
                e = expr();
            }
            s.items.add(e);
            String label = null;
            if (accept("AS") || isIdent()) {
                label = ident();
            } else if (e instanceof Path) {
                Seg last = ((Path) e).segs.get(((Path) e).segs.size() - 1);
                // An unaliased item that is not a plain column path, such as count(*) or 1+1, gets
                // a null label here, unlike Oracle, which names the column by the expression text.
                label = last.args == null ? last.name : null;
            }
            s.labels.add(label);
        } while (accept(","));
        if (accept("INTO")) {
            do {
                s.into.add(target());
            } while (accept(","));
        }
        expect("FROM");
        s.table = tableName();
        if (isIdent()) {
            s.alias = ident();
        }
        if (accept("WHERE")) {
            s.where = expr();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                s.order.add(expr());
                boolean desc = accept("DESC");
                if (!desc) {
                    accept("ASC");
                }
                s.descending.add(desc);
            } while (accept(","));
        }
        // Nothing may follow FOR UPDATE, so OF columns, NOWAIT, WAIT n or SKIP LOCKED raise
        // "unexpected text" here, unlike Oracle, which accepts them.
        if (accept("FOR")) {
            expect("UPDATE");
            s.forUpdate = true;
        }
        return s;
    }

    private Insert insert() throws SQLException {
        expect("INTO");
        Insert ins = new Insert();
        ins.table = tableName();
        if (accept("(")) {
            do {
                ins.columns.add(ident());
            } while (accept(","));
            expect(")");
        }
        expect("VALUES");
        expect("(");
        do {
            ins.values.add(expr());
        } while (accept(","));
        expect(")");
        returning(ins.returning, ins.into);
        return ins;
    }

    private Update update() throws SQLException {
        Update u = new Update();
        u.table = tableName();
        if (isIdent()) {
            u.alias = ident();
        }
        expect("SET");
        do {
            Node t = primary();
            if (!(t instanceof Path)) {
                throw error("expected a column");
            }
            u.targets.add((Path) t);
            expect("=");
            u.values.add(expr());
        } while (accept(","));
        if (accept("WHERE")) {
            u.where = expr();
        }
        returning(u.returning, u.into);
        return u;
    }

    private void returning(List<Node> exprs, List<Node> into) throws SQLException {
        if (accept("RETURNING") || accept("RETURN")) {
            do {
                exprs.add(expr());
            } while (accept(","));
            expect("INTO");
            do {
                into.add(target());
            } while (accept(","));
        }
    }

    /** An assignment target: ? or a variable path. */
    private Node target() throws SQLException {
        if (peek().kind == BIND) {
            at++;
            return new Bind(++binds);
        }
        Node n = primary();
        if (!(n instanceof Path)) {
            throw error("expected a variable");
        }
        return n;
    }

    // ---- PL/SQL ----

    private Block block() throws SQLException {
        Block b = new Block();
        if (accept("DECLARE")) {
            while (!isWord("BEGIN")) {
                if (isWord("CURSOR") || isWord("TYPE") || isWord("PROCEDURE") || isWord("FUNCTION")) {
                    throw error("declaration not supported");
                }
                b.names.add(ident());
                b.types.add(typeName());
                // Only name, type and an optional := value are read, so CONSTANT, NOT NULL and
                // DEFAULT raise here, as does %TYPE (ORA-00911 from the tokenizer), unlike Oracle,
                // which accepts all of them.
                b.inits.add(accept(":=") ? expr() : null);
                expect(";");
            }
        }
        expect("BEGIN");
        b.body.addAll(statements("END"));
        // Only END ends the body, so an EXCEPTION section fails at its WHEN, and a label after END
        // raises "unexpected text", unlike Oracle, which accepts both.
        expect("END");
        return b;
    }

    /** PL/SQL statements up to (not including) one of the given words. */
    private List<Node> statements(String... until) throws SQLException {
        List<Node> list = new ArrayList<>();
        while (true) {
            for (String u : until) {
                if (isWord(u)) {
                    return list;
                }
            }
            if (peek().kind == EOF) {
                throw error("expected " + until[0]);
            }
            list.add(plsqlStatement());
        }
    }

    private Node plsqlStatement() throws SQLException {
        Node n;
        if (isWord("SELECT") || isWord("INSERT") || isWord("UPDATE") || isWord("DELETE") || isWord("COMMIT")
                || isWord("ROLLBACK")) {
            n = sqlStatement();
        } else if (isWord("DECLARE") || isWord("BEGIN")) {
            n = block();
        } else if (accept("NULL")) {
            n = new Nothing();
        } else if (accept("IF")) {
            If f = new If();
            do {
                f.conditions.add(expr());
                expect("THEN");
                f.branches.add(statements("ELSIF", "ELSE", "END"));
            } while (accept("ELSIF"));
            if (accept("ELSE")) {
                f.otherwise = statements("END");
            }
            expect("END");
            expect("IF");
            n = f;
        } else {
            // LOOP and WHILE are read as procedure call paths and then fail at the expected ;, and
            // FOR and RETURN fail as reserved words, so loops and RETURN raise here, unlike
            // Oracle, which runs them.
            Node t = target();
            if (accept(":=")) {
                n = new Assign(t, expr());
            } else if (t instanceof Path) {
                n = new Call((Path) t);
            } else {
                throw error("expected :=");
            }
        }
        expect(";");
        return n;
    }

    // ---- expressions ----

    private Node expr() throws SQLException {
        Node l = and();
        while (accept("OR")) {
            l = new Op("OR", l, and());
        }
        return l;
    }

    private Node and() throws SQLException {
        Node l = not();
        while (accept("AND")) {
            l = new Op("AND", l, not());
        }
        return l;
    }

    private Node not() throws SQLException {
        if (accept("NOT")) {
            return new Op("NOT", not(), null);
        }
        return comparison();
    }

    private Node comparison() throws SQLException {
        Node l = additive();
        // LIKE, IN and BETWEEN are not read, so the text after them raises "unexpected text" or
        // "expected THEN" here, unlike Oracle, which supports these conditions.
        for (String o : new String[] {"=", "<>", "<=", ">=", "<", ">"}) {
            if (accept(o)) {
                return new Op(o, l, additive());
            }
        }
        if (accept("IS")) {
            boolean neg = accept("NOT");
            expect("NULL");
            return new Op(neg ? "ISNOTNULL" : "ISNULL", l, null);
        }
        return l;
    }

    private Node additive() throws SQLException {
        Node l = multiplicative();
        while (isOp("+") || isOp("-") || isOp("||")) {
            String o = peek().text;
            at++;
            l = new Op(o, l, multiplicative());
        }
        return l;
    }

    private Node multiplicative() throws SQLException {
        Node l = unary();
        while (isOp("*") || isOp("/")) {
            String o = peek().text;
            at++;
            l = new Op(o, l, unary());
        }
        return l;
    }

    private Node unary() throws SQLException {
        if (accept("-")) {
            return new Op("NEG", unary(), null);
        }
        accept("+");
        return primary();
    }

    private Node primary() throws SQLException {
        Tok t = peek();
        if (t.kind == NUM) {
            at++;
            try {
                return new Lit(new NUMBER(new BigDecimal(t.text)));
            } catch (NumberFormatException e) {
                throw error("bad number");
            }
        }
        if (t.kind == STR) {
            at++;
            return new Lit(t.text);
        }
        if (t.kind == BIND) {
            at++;
            return new Bind(++binds);
        }
        if (accept("(")) {
            Node e = expr();
            expect(")");
            return e;
        }
        if (accept("NULL")) {
            return new Lit(null);
        }
        if (t.kind == ID && (t.text.equals("TRUE") || t.text.equals("FALSE"))
                && !(peek(1).kind == OP && (peek(1).text.equals(".") || peek(1).text.equals("(")))) {
            at++;
            return new Lit(Boolean.valueOf(t.text.equals("TRUE")));
        }
        if (t.kind == QID || t.kind == ID && !RESERVED.contains(t.text)) {
            List<Seg> segs = new ArrayList<>();
            do {
                Tok n = peek();
                if (n.kind != ID && n.kind != QID) {
                    throw error("expected a name");
                }
                at++;
                List<Node> args = null;
                if (accept("(")) {
                    args = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            args.add(accept("*") ? new Star() : expr());
                        } while (accept(","));
                        expect(")");
                    }
                }
                segs.add(new Seg(n.text, args));
            } while (accept("."));
            return new Path(segs);
        }
        throw error("expected an expression");
    }
}
