/*
 * SQL Server 2008 dialect that drops any requested null ordering, so ORDER BY items are rendered
 * without NULLS FIRST or NULLS LAST.
 */
package net.elsaza.live.hibernate;

import org.hibernate.NullPrecedence;
import org.hibernate.dialect.SQLServer2008Dialect;

public class SQLServerDialectFix extends SQLServer2008Dialect {
    @Override
    public String renderOrderByElement(String expression, String collation, String order, NullPrecedence nulls) {
        return super.renderOrderByElement(expression, collation, order, NullPrecedence.NONE);
    }
}
