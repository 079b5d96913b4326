/*
 * Configures Spring's Hibernate 4 session factory bean from a JDBC URL. It finds the driver for
 * the URL, picks a dialect when none is given, sets fixed Hibernate properties, scans the model
 * package for entities and installs a naming strategy chosen by driver.
 */
package net.elsaza.live.hibernate;

import java.sql.DriverManager;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import net.elsaza.live.model.User;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.stat.Statistics;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

public class HibernateSessionFactory extends LocalSessionFactoryBean {
    public HibernateSessionFactory(String url, String dialect, DataSource dataSource) throws Exception {
        this(url, dialect, dataSource, false);
    }

    public HibernateSessionFactory(String url, String dialect, DataSource dataSource, Boolean generateStats) throws Exception {
        // The lowercased driver class name drives both the dialect choice and the naming strategy;
        // getDriver throws SQLException when no registered driver accepts the URL.
        String driver = DriverManager.getDriver(url).getClass().getName().toLowerCase(Locale.ROOT);

        Properties properties = new Properties();
        properties.put("hibernate.show_sql", false);
        properties.put("hibernate.format_sql", true);
        properties.put("hibernate.dialect", decideDialect(driver, dialect));
        properties.put("hibernate.generate_statistics", generateStats);
        properties.put("hibernate.use_sql_comments", true);

        // Every entity in the package that holds User is mapped.
        setPackagesToScan(User.class.getPackage().getName());
        setDataSource(dataSource);
        setHibernateProperties(properties);
        setNamingStrategy(new WorkaroundNamingStrategy(driver));
    }

    private String decideDialect(String driver, String dialect) {
        // A null or empty dialect means detect it from the driver; for example, a driver class
        // name containing "sqlserver" gets SQLServerDialectFix, while an explicit dialect always
        // wins.
        if (dialect == null) { dialect = ""; }
        if (!dialect.isEmpty()) return dialect;

        if (driver.contains("maria")) return MySQLDialect.class.getName();
        if (driver.contains("sqlserver")) return SQLServerDialectFix.class.getName();

        return dialect;
    }

    public void setProperty(String key, String value){
        getHibernateProperties().put(key, value);
    }

    public Object getProperty(String key){
        return getHibernateProperties().get(key);
    }

    public Statistics getStatistics() {
        // Expects the Boolean the constructor stored under this key; returns null when statistics
        // generation is off.
        Boolean enabled = (Boolean)getProperty("hibernate.generate_statistics");
        return enabled ? getObject().getStatistics() : null;
    }
}
