/*
 * Builds a SystemInfo snapshot with one name, version and status entry each for the operating
 * system, Tomcat, the database and the Java runtime. OS and Java names are reduced to short family
 * labels taken from system properties. The Tomcat version comes from its ServerInfo string.
 * Database details come from the metadata of a connection borrowed from the injected DataSource
 * and closed at once. A failure for Tomcat or the database produces a placeholder entry instead of
 * an exception.
 */
package com.service;

import com.response.SystemComponent;
import com.response.SystemInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.apache.catalina.util.ServerInfo;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SystemStatusService {
    private final DataSource dataSource;

    public SystemInfo getSystemInfo() {
        SystemInfo info = new SystemInfo();

        // Normalize OS
        String rawOsName = System.getProperty("os.name", "").toLowerCase();
        String rawOsVersion = System.getProperty("os.version", "").trim();

        String osName;
        // The checks run in order, so the first match wins; for example, 'Linux' lowercases to
        // text containing 'nux' and is labelled Linux.
        if (rawOsName.contains("win")) {
            osName = "Windows";
        } else if (rawOsName.contains("mac")) {
            osName = "MacOS";
        } else if (rawOsName.contains("nix") || rawOsName.contains("nux") || rawOsName.contains("aix")) {
            osName = "Linux";
        } else {
            // Keeps the original casing of os.name and gives 'Unknown' only when the property is
            // absent.
            osName = System.getProperty("os.name", "Unknown"); // fallback
        }

        // Drops one trailing '.0', so '10.0' becomes '10' and '6.1.0' becomes '6.1', while
        // '5.15.0-91' is unchanged.
        String osVersion = rawOsVersion.replaceFirst("\\.0$", "");
        info.setOs(new SystemComponent(osName, osVersion, "Running"));

        // Tomcat
        try {
            // Without catalina.base the version stays Unknown. Otherwise everything after the
            // first slash is kept, so 'Name/1.2.3' gives '1.2.3'.
            String serverInfo = System.getProperty("catalina.base") != null ? ServerInfo.getServerInfo() : "Unknown";
            String version = "Unknown";
            if (serverInfo != null && serverInfo.contains("/")) {
                version = serverInfo.substring(serverInfo.indexOf("/") + 1);
            }
            info.setTomcat(new SystemComponent("Apache Tomcat", version, "Running"));
        } catch (NoClassDefFoundError e) {
            // Reached when the Tomcat ServerInfo class is absent at run time.
            info.setTomcat(new SystemComponent("Apache Tomcat", "Unknown", "Not detected"));
        }

        // MySQL
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            String dbVersion = meta.getDatabaseProductVersion(); // e.g. 8.0.33-0ubuntu0.22.04.2
            String dbName = meta.getDatabaseProductName(); // e.g. MySQL

            info.setDatabase(new SystemComponent(dbName, dbVersion, "Running"));
        } catch (Exception e) {
            // Any failure, including an unreachable database, reports this fixed MySQL label
            // whatever the actual product is.
            info.setDatabase(new SystemComponent("MySQL Database", "Unknown", "Not running or unreachable"));
        }
        // Normalize JDK Type
        String runtimeName = System.getProperty("java.runtime.name"); // e.g. "OpenJDK Runtime Environment"
        String javaVersion = System.getProperty("java.version"); // e.g. "17.0.10"

        String jdkType;
        // 'OpenJDK Runtime Environment' gives OpenJDK, while a name containing 'Java' but not
        // 'openjdk' gives Oracle JDK.
        if (runtimeName.toLowerCase().contains("openjdk")) {
            jdkType = "OpenJDK";
        } else if (runtimeName.toLowerCase().contains("java")) {
            jdkType = "Oracle JDK";
        } else {
            jdkType = runtimeName;
        }

        // Gives, for example, 'OpenJDK 17.0.10'.
        String fullJavaInfo = jdkType + " " + javaVersion;
        info.setJavaRuntime(new SystemComponent("Java Runtime", fullJavaInfo, "Running"));
        return info;
    }
}
