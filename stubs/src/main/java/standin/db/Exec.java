/* Stand-in for the database server (the real one cannot be had): the evaluator that runs one
   parsed statement against a session, with the client's bind values and OUT parameters. Names
   resolve as in the real server: inside a SQL statement a table alias or column first, then a
   PL/SQL variable, then a function (longest dotted prefix registered in Functions). */
package standin.db;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;

final class Exec {
    private final Session s;
    private final Map<Integer, Object> in;
    private final Map<Integer, Object> out;
    private final Map<String, Ref.Var> vars = new HashMap<>();

    /** Row scope of the SQL statement being evaluated (table null outside one). */
    private Table table;
    private String alias;
    private Object[] row;
    /** Rows of the group while an aggregate (count) is evaluated. */
    private List<Object[]> group;

    /** Result of a top-level query (null when the statement is not one). */
    List<String> labels;
    List<Object[]> rows;
    int updateCount = -1;

    Exec(Session s, Map<Integer, Object> in, Map<Integer, Object> out) {
        this.s = s;
        this.in = in;
        this.out = out;
    }

    void run(Sql.Node n) throws SQLException {
        run(n, true);
    }

    private void run(Sql.Node n, boolean top) throws SQLException {
        if (n instanceof Sql.Select) {
            select((Sql.Select) n, top);
        } else if (n instanceof Sql.Insert) {
            insert((Sql.Insert) n);
        } else if (n instanceof Sql.Update) {
            update((Sql.Update) n);
        } else if (n instanceof Sql.Delete) {
            delete((Sql.Delete) n);
        } else if (n instanceof Sql.Create) {
            create((Sql.Create) n);
        } else if (n instanceof Sql.Drop) {
            s.drop(((Sql.Drop) n).table);
        } else if (n instanceof Sql.Commit) {
            s.commit();
        } else if (n instanceof Sql.Rollback) {
            s.rollback();
        } else if (n instanceof Sql.Block) {
            block((Sql.Block) n);
        } else if (n instanceof Sql.Assign) {
            Sql.Assign a = (Sql.Assign) n;
            Object v = eval(a.value);
            target(a.target).set(v);
        } else if (n instanceof Sql.Call) {
            Sql.Path p = ((Sql.Call) n).call;
            if (p.segs.size() == 1 && p.segs.get(0).args == null && vars.containsKey(p.segs.get(0).name)) {
                throw new SQLException("ORA-06550: " + p.text() + " is not a procedure");
            }
            ref(p);
        } else if (n instanceof Sql.If) {
            Sql.If f = (Sql.If) n;
            for (int i = 0; i < f.conditions.size(); i++) {
                if (Boolean.TRUE.equals(eval(f.conditions.get(i)))) {
                    runAll(f.branches.get(i));
                    return;
                }
            }
            if (f.otherwise != null) {
                runAll(f.otherwise);
            }
        } else if (!(n instanceof Sql.Nothing)) {
            throw new SQLException("ORA-00900: invalid statement");
        }
    }

    private void runAll(List<Sql.Node> list) throws SQLException {
        for (Sql.Node n : list) {
            run(n, false);
        }
    }

    private void block(Sql.Block b) throws SQLException {
        Map<String, Ref.Var> saved = new HashMap<>(vars);
        try {
            for (int i = 0; i < b.names.size(); i++) {
                Ref.Var v = new Ref.Var(Values.typeName(b.types.get(i)), s);
                vars.put(b.names.get(i), v);
                if (b.inits.get(i) != null) {
                    v.set(eval(b.inits.get(i)));
                }
            }
            runAll(b.body);
        } finally {
            vars.clear();
            vars.putAll(saved);
        }
    }

    // ---- SQL statements ----

    private void scope(Table t, String a, Object[] r) {
        table = t;
        alias = a;
        row = r;
    }

    private boolean matches(Sql.Node where) throws SQLException {
        return where == null || Boolean.TRUE.equals(eval(where));
    }

    private void select(Sql.Select q, boolean top) throws SQLException {
        Table src = s.source(q.table, q.forUpdate);
        Table t0 = table;
        String a0 = alias;
        Object[] r0 = row;
        List<Object[]> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            List<Object[]> matched = new ArrayList<>();
            for (Object[] r : new ArrayList<>(src.rows())) {
                scope(src, q.alias, r);
                if (matches(q.where)) {
                    matched.add(r);
                }
            }
            if (!q.order.isEmpty()) {
                Map<Object[], Object[]> keys = new HashMap<>();
                for (Object[] r : matched) {
                    scope(src, q.alias, r);
                    Object[] k = new Object[q.order.size()];
                    for (int i = 0; i < k.length; i++) {
                        k[i] = eval(q.order.get(i));
                    }
                    keys.put(r, k);
                }
                SQLException[] failure = new SQLException[1];
                matched.sort((x, y) -> {
                    for (int i = 0; i < q.order.size(); i++) {
                        Object a = keys.get(x)[i];
                        Object b = keys.get(y)[i];
                        int c;
                        if (a == null || b == null) {
                            c = a == null ? (b == null ? 0 : 1) : -1;
                        } else {
                            try {
                                c = Values.compare(a, b);
                            } catch (SQLException e) {
                                failure[0] = e;
                                c = 0;
                            }
                        }
                        if (c != 0) {
                            return q.descending.get(i) ? -c : c;
                        }
                    }
                    return 0;
                });
                if (failure[0] != null) {
                    throw failure[0];
                }
            }
            for (int i = 0; i < q.items.size(); i++) {
                if (q.items.get(i) instanceof Sql.Star) {
                    names.addAll(src.columns());
                } else {
                    String l = q.labels.get(i);
                    names.add(l != null ? l : isCount(q.items.get(i)) ? "COUNT(*)" : "EXPR" + (i + 1));
                }
            }
            boolean aggregate = false;
            for (Sql.Node item : q.items) {
                aggregate |= isCount(item);
            }
            if (aggregate) {
                group = matched;
                scope(src, q.alias, matched.isEmpty() ? new Object[src.columns().size()] : matched.get(0));
                result.add(items(q, src));
                group = null;
            } else {
                for (Object[] r : matched) {
                    scope(src, q.alias, r);
                    result.add(items(q, src));
                }
            }
            if (q.unique) {
                Map<String, Object[]> seen = new LinkedHashMap<>();
                for (Object[] r : result) {
                    StringBuilder k = new StringBuilder();
                    for (Object v : r) {
                        k.append(Values.key(v)).append('\u0000');
                    }
                    seen.putIfAbsent(k.toString(), r);
                }
                result = new ArrayList<>(seen.values());
            }
        } finally {
            group = null;
            scope(t0, a0, r0);
        }
        if (!q.into.isEmpty()) {
            if (result.isEmpty()) {
                throw new SQLException("ORA-01403: no data found");
            }
            if (result.size() > 1) {
                throw new SQLException("ORA-01422: exact fetch returns more than requested number of rows");
            }
            assignInto(q.into, result.get(0));
        } else if (top) {
            labels = names;
            rows = result;
        } else {
            throw new SQLException("PLS-00428: an INTO clause is expected in this SELECT statement");
        }
    }

    private static boolean isCount(Sql.Node n) {
        return n instanceof Sql.Path && ((Sql.Path) n).segs.size() == 1
                && ((Sql.Path) n).segs.get(0).name.equals("COUNT") && ((Sql.Path) n).segs.get(0).args != null;
    }

    private Object[] items(Sql.Select q, Table src) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Sql.Node item : q.items) {
            if (item instanceof Sql.Star) {
                for (Object v : row) {
                    values.add(v);
                }
            } else {
                values.add(eval(item));
            }
        }
        return values.toArray();
    }

    private void assignInto(List<Sql.Node> into, Object[] values) throws SQLException {
        if (into.size() != values.length) {
            throw new SQLException(into.size() < values.length ? "ORA-00947: not enough values" : "ORA-00913: too many values");
        }
        for (int i = 0; i < values.length; i++) {
            target(into.get(i)).set(values[i]);
        }
    }

    private void insert(Sql.Insert q) throws SQLException {
        Table t = s.table(q.table, true);
        Table t0 = table;
        String a0 = alias;
        Object[] r0 = row;
        scope(null, null, null);
        try {
            Object[] v = new Object[q.values.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = eval(q.values.get(i));
            }
            if (t.objectType() != null && v.length == 1 && v[0] instanceof STRUCT
                    && t.objectType().equals(((STRUCT) v[0]).getSQLTypeName())) {
                v = ((STRUCT) v[0]).getAttributes();
            }
            if (!q.columns.isEmpty()) {
                if (q.columns.size() != v.length) {
                    throw new SQLException(v.length < q.columns.size() ? "ORA-00947: not enough values" : "ORA-00913: too many values");
                }
                Object[] full = new Object[t.columns().size()];
                for (int i = 0; i < v.length; i++) {
                    int c = t.column(q.columns.get(i));
                    if (c < 0) {
                        throw new SQLException("ORA-00904: \"" + q.columns.get(i) + "\": invalid identifier");
                    }
                    full[c] = v[i];
                }
                v = full;
            }
            Object[] r = t.insert(v, s.connection());
            updateCount = 1;
            if (!q.returning.isEmpty()) {
                scope(t, null, r);
                returning(q.returning, q.into);
            }
        } finally {
            scope(t0, a0, r0);
        }
    }

    private void returning(List<Sql.Node> exprs, List<Sql.Node> into) throws SQLException {
        Object[] v = new Object[exprs.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = eval(exprs.get(i));
        }
        scope(null, null, null);
        assignInto(into, v);
    }

    private void update(Sql.Update q) throws SQLException {
        Table t = s.table(q.table, true);
        Table t0 = table;
        String a0 = alias;
        Object[] r0 = row;
        try {
            List<Object[]> matched = new ArrayList<>();
            for (Object[] r : t.rows()) {
                scope(t, q.alias, r);
                if (matches(q.where)) {
                    matched.add(r);
                }
            }
            for (Object[] r : matched) {
                scope(t, q.alias, r);
                Object[] v = new Object[q.values.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = eval(q.values.get(i));
                }
                for (int i = 0; i < v.length; i++) {
                    Ref target = ref(q.targets.get(i));
                    if (!target.isAssignable()) {
                        throw new SQLException("ORA-00904: \"" + q.targets.get(i).text() + "\": invalid identifier");
                    }
                    target.set(v[i]);
                }
            }
            updateCount = matched.size();
            if (!q.returning.isEmpty()) {
                for (Object[] r : matched) {
                    scope(t, q.alias, r);
                    returning(q.returning, q.into);
                }
            }
        } finally {
            scope(t0, a0, r0);
        }
    }

    private void delete(Sql.Delete q) throws SQLException {
        Table t = s.table(q.table, true);
        Table t0 = table;
        String a0 = alias;
        Object[] r0 = row;
        int n = 0;
        try {
            for (int i = 0; i < t.rows().size(); i++) {
                scope(t, q.alias, t.rows().get(i));
                if (matches(q.where)) {
                    t.rows().remove(i--);
                    n++;
                }
            }
        } finally {
            scope(t0, a0, r0);
        }
        updateCount = n;
    }

    private void create(Sql.Create q) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<String> types = new ArrayList<>();
        String ofType = null;
        if (q.ofType != null) {
            ofType = Values.typeName(q.ofType);
            cols.addAll(Values.attributes(ofType));
            types.addAll(Values.attributeTypes(ofType));
        } else {
            for (int i = 0; i < q.columns.size(); i++) {
                if (cols.contains(q.columns.get(i))) {
                    throw new SQLException("ORA-00957: duplicate column name " + q.columns.get(i));
                }
                cols.add(q.columns.get(i));
                types.add(Values.typeName(q.types.get(i)));
            }
        }
        s.create(q.table, ofType, cols, types);
    }

    // ---- expressions ----

    Object eval(Sql.Node n) throws SQLException {
        if (n instanceof Sql.Lit) {
            return ((Sql.Lit) n).value;
        }
        if (n instanceof Sql.Bind) {
            return in.get(((Sql.Bind) n).index);
        }
        if (n instanceof Sql.Path) {
            return ref((Sql.Path) n).get();
        }
        if (n instanceof Sql.Op) {
            return op((Sql.Op) n);
        }
        throw new SQLException("ORA-00936: missing expression");
    }

    private Object op(Sql.Op o) throws SQLException {
        switch (o.op) {
            case "AND": {
                Object l = eval(o.left);
                if (Boolean.FALSE.equals(l)) {
                    return false;
                }
                Object r = eval(o.right);
                return Boolean.FALSE.equals(r) ? Boolean.FALSE : l == null || r == null ? null : Boolean.TRUE;
            }
            case "OR": {
                Object l = eval(o.left);
                if (Boolean.TRUE.equals(l)) {
                    return true;
                }
                Object r = eval(o.right);
                return Boolean.TRUE.equals(r) ? Boolean.TRUE : l == null || r == null ? null : Boolean.FALSE;
            }
            case "NOT": {
                Object v = eval(o.left);
                return v == null ? null : !Boolean.TRUE.equals(v);
            }
            case "ISNULL":
                return eval(o.left) == null;
            case "ISNOTNULL":
                return eval(o.left) != null;
            case "NEG": {
                BigDecimal v = Values.num(eval(o.left));
                return v == null ? null : new NUMBER(v.negate());
            }
            case "||": {
                String l = Values.str(eval(o.left));
                String r = Values.str(eval(o.right));
                return l == null && r == null ? null : (l == null ? "" : l) + (r == null ? "" : r);
            }
            default:
                break;
        }
        Object l = eval(o.left);
        Object r = eval(o.right);
        if ("+-*/".contains(o.op)) {
            BigDecimal a = Values.num(l);
            BigDecimal b = Values.num(r);
            if (a == null || b == null) {
                return null;
            }
            switch (o.op) {
                case "+":
                    return new NUMBER(a.add(b));
                case "-":
                    return new NUMBER(a.subtract(b));
                case "*":
                    return new NUMBER(a.multiply(b));
                default:
                    if (b.signum() == 0) {
                        throw new SQLException("ORA-01476: divisor is equal to zero");
                    }
                    return new NUMBER(a.divide(b, MathContext.DECIMAL128));
            }
        }
        Integer c = Values.compare(l, r);
        if (c == null) {
            return null;
        }
        switch (o.op) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }

    /** An assignment target: a bind marker (OUT parameter) or a variable path. */
    private Ref target(Sql.Node n) throws SQLException {
        if (n instanceof Sql.Bind) {
            return bind(((Sql.Bind) n).index);
        }
        Ref r = ref((Sql.Path) n);
        if (!r.isAssignable()) {
            throw new SQLException("PLS-00201: identifier '" + ((Sql.Path) n).text() + "' must be declared");
        }
        return r;
    }

    private Ref bind(int index) {
        return new Ref(null) {
            @Override
            public Object get() {
                return out.containsKey(index) ? out.get(index) : in.get(index);
            }

            @Override
            public void set(Object v) {
                out.put(index, v);
            }

            @Override
            public boolean isAssignable() {
                return true;
            }
        };
    }

    /** A function argument: binds and variables (and their attributes) are assignable. */
    private Ref argument(Sql.Node n) throws SQLException {
        if (n instanceof Sql.Bind) {
            return bind(((Sql.Bind) n).index);
        }
        if (n instanceof Sql.Path) {
            return ref((Sql.Path) n);
        }
        if (n instanceof Sql.Star) {
            return new Ref("*");
        }
        return new Ref(eval(n));
    }

    private Ref column(Table t, Object[] r, String name) {
        int i = t.column(name);
        return new Ref(null) {
            @Override
            public Object get() {
                return r[i];
            }

            @Override
            public void set(Object v) throws SQLException {
                r[i] = Values.coerce(v, t.type(i), s.connection());
            }

            @Override
            public boolean isAssignable() {
                return true;
            }
        };
    }

    private Ref ref(Sql.Path p) throws SQLException {
        List<Sql.Seg> segs = p.segs;
        Sql.Seg s0 = segs.get(0);
        Ref cur = null;
        int i = 0;
        if (table != null) {
            if (segs.size() > 1 && s0.args == null && segs.get(1).args == null
                    && (s0.name.equals(alias) || alias == null && s0.name.equals(table.name()))
                    && table.column(segs.get(1).name) >= 0) {
                cur = column(table, row, segs.get(1).name);
                i = 2;
            } else if (s0.args == null && table.column(s0.name) >= 0) {
                cur = column(table, row, s0.name);
                i = 1;
            }
        }
        if (cur == null && vars.containsKey(s0.name)) {
            cur = vars.get(s0.name);
            i = 1;
            if (s0.args != null) {
                cur = element(cur, s0);
            }
        }
        if (cur == null) {
            if (segs.size() == 1 && s0.name.equals("COUNT") && s0.args != null) {
                if (group == null) {
                    throw new SQLException("ORA-00934: group function is not allowed here");
                }
                int n = 0;
                for (Object[] r : group) {
                    if (s0.args.size() == 1 && s0.args.get(0) instanceof Sql.Star) {
                        n++;
                    } else {
                        Object[] keep = row;
                        row = r;
                        n += eval(s0.args.get(0)) != null ? 1 : 0;
                        row = keep;
                    }
                }
                return new Ref(new NUMBER(n));
            }
            StringBuilder name = new StringBuilder();
            DbFunction f = null;
            int k = -1;
            for (int j = 0; j < segs.size(); j++) {
                name.append(j > 0 ? "." : "").append(segs.get(j).name);
                DbFunction g = Functions.find(name.toString());
                if (g != null) {
                    f = g;
                    k = j;
                }
                if (segs.get(j).args != null) {
                    break;
                }
            }
            if (f == null) {
                throw new SQLException("ORA-00904: \"" + p.text() + "\": invalid identifier");
            }
            List<Sql.Node> args = segs.get(k).args;
            Ref[] refs = new Ref[args == null ? 0 : args.size()];
            for (int j = 0; j < refs.length; j++) {
                refs[j] = argument(args.get(j));
            }
            cur = new Ref(f.call(s, refs));
            i = k + 1;
        }
        for (; i < segs.size(); i++) {
            cur = step(cur, segs.get(i));
        }
        return cur;
    }

    private Ref element(Ref collection, Sql.Seg seg) throws SQLException {
        if (seg.args.size() != 1) {
            throw new SQLException("PLS-00306: wrong number of arguments for " + seg.name);
        }
        Object c = collection.get();
        if (c == null) {
            throw new SQLException("ORA-06531: Reference to uninitialized collection");
        }
        if (!(c instanceof ARRAY)) {
            throw new SQLException("PLS-00222: no function with name '" + seg.name + "' exists in this scope");
        }
        Datum[] e = ((ARRAY) c).getOracleArray();
        BigDecimal n = Values.num(eval(seg.args.get(0)));
        if (n == null || n.intValue() < 1 || n.intValue() > e.length) {
            throw new SQLException("ORA-06533: Subscript beyond count");
        }
        Object v = e[n.intValue() - 1];
        return new Ref(v);
    }

    private Ref step(Ref parent, Sql.Seg seg) throws SQLException {
        Object v = parent.get();
        if (seg.args != null) {
            if (seg.name.equals("GETCLOBVAL") || seg.name.equals("GETSTRINGVAL")) {
                if (v == null) {
                    return new Ref(null);
                }
                if (!(v instanceof XMLType)) {
                    throw new SQLException("ORA-00904: \"" + seg.name + "\": invalid identifier");
                }
                String text = ((XMLType) v).getStringVal();
                return new Ref(seg.name.equals("GETCLOBVAL") ? new CLOB(text) : text);
            }
            return element(parent, seg);
        }
        if (v != null && !(v instanceof STRUCT)) {
            throw new SQLException("ORA-00904: \"" + seg.name + "\": invalid identifier");
        }
        if (v != null) {
            Values.attribute((STRUCT) v, seg.name);
        }
        return new Ref(null) {
            @Override
            public Object get() throws SQLException {
                Object o = parent.get();
                return o == null ? null : Values.attribute((STRUCT) o, seg.name);
            }

            @Override
            public void set(Object x) throws SQLException {
                Object o = parent.get();
                if (o == null) {
                    throw new SQLException("ORA-06530: Reference to uninitialized composite");
                }
                parent.set(Values.withAttribute((STRUCT) o, seg.name, x, s.connection()));
            }

            @Override
            public boolean isAssignable() {
                return parent.isAssignable();
            }
        };
    }
}
