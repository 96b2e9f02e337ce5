/*
 * Builds Spring contexts the way a calling application would. The secret is added as the first
 * property source, the given DataSource is registered as a bean, and then three packages are
 * scanned before refresh. The one-argument form uses an in-memory H2 database.
 */
package com.dalvarel;

import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Joins the library's components as a calling application does: scans its packages, supplies
 * LICENSE_SECRET_KEY as a property and a DataSource bean.
 */
public final class TestContexts {
    private TestContexts() {
    }

    public static DataSource h2(String url) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url);
        return dataSource;
    }

    public static AnnotationConfigApplicationContext context(String secret, DataSource dataSource) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst before refresh gives this value precedence over any system or environment
        // property of the same name.
        context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("test", Map.of("LICENSE_SECRET_KEY", secret)));
        context.registerBean(DataSource.class, () -> dataSource);
        context.scan("com.dalvarel", "com.properties", "com.service");
        context.refresh();
        return context;
    }

    public static AnnotationConfigApplicationContext context(String secret) {
        // An in-memory H2 database named security; without DB_CLOSE_DELAY, H2 discards it once its
        // last connection closes.
        return context(secret, h2("jdbc:h2:mem:security"));
    }
}
