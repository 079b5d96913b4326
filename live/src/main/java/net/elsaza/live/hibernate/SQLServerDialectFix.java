package net.elsaza.live.hibernate;

import org.hibernate.NullPrecedence;
import org.hibernate.dialect.SQLServer2008Dialect;

public class SQLServerDialectFix extends SQLServer2008Dialect {
    @Override
    public String renderOrderByElement(String expression, String collation, String order, NullPrecedence nulls) {
        StringBuilder orderByElement = new StringBuilder();
        orderByElement.append(super.renderOrderByElement(expression, collation, order, NullPrecedence.NONE));
        return orderByElement.toString();
    }
}
