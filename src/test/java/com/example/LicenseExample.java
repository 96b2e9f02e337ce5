/*
 * Command-line walk-through of the library against a real database. It builds a context with
 * strict placeholder resolution and a DataSource from DB_URL, then makes this machine's active key
 * and a license key from the arguments. Next it activates that key, checks the license saved by
 * activation, and prints the version. It ends with one line for each system component.
 */
package com.example;

import com.dalvarel.LicenseInfo;
import com.dalvarel.LicenseManager;
import com.response.SystemComponent;
import com.response.SystemInfo;
import com.service.SystemStatusService;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The README's example: plays the calling application's part and runs each job of the library.
 * Run it in example/, with LICENSE_SECRET_KEY and DB_URL in the environment; arguments:
 * {@code <expiryDays> <licenseType> <maxUsers>}.
 */
public class LicenseExample {

    public static void main(String[] args) {
        // Three arguments are required; a missing one or a non-number throws here, before any
        // context exists.
        int expiryDays = Integer.parseInt(args[0]);
        String licenseType = args[1];
        int maxUsers = Integer.parseInt(args[2]);

        // try-with-resources closes the context once all output is printed.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Strict placeholders, as Spring Boot resolves them: a missing LICENSE_SECRET_KEY stops here.
            context.registerBean(PropertySourcesPlaceholderConfigurer.class, PropertySourcesPlaceholderConfigurer::new);
            // DB_URL is read when the bean is created during refresh, not here.
            context.registerBean(DataSource.class, () -> new DriverManagerDataSource(System.getenv("DB_URL")));
            // The same packages that TestContexts scans.
            context.scan("com.dalvarel", "com.properties", "com.service");
            context.refresh();

            LicenseManager licenseManager = context.getBean(LicenseManager.class);
            // The active key is made statically, so it needs no bean.
            String activeKey = LicenseManager.generateActiveKey();
            System.out.println("Active key:     " + activeKey);
            String licenseKey = licenseManager.generateLicenseKey(activeKey, expiryDays, licenseType, maxUsers);
            System.out.println("License key:    " + licenseKey);
            System.out.println("Activation:     " + describe(licenseManager.activateLicense(activeKey, licenseKey)));
            // Activation has just written license/license.lic in the working directory, so this
            // checks what that call saved.
            System.out.println("Local license:  " + describe(licenseManager.checkLocalLicense()));
            System.out.println("Version:        " + licenseManager.getCurrentVersion());

            SystemInfo info = context.getBean(SystemStatusService.class).getSystemInfo();
            // Fixed order: OS, Tomcat, database, Java runtime.
            for (SystemComponent component : new SystemComponent[] {
                    info.getOs(), info.getTomcat(), info.getDatabase(), info.getJavaRuntime()}) {
                System.out.println("System status:  " + component.getName() + " " + component.getVersion()
                        + " (" + component.getStatus() + ")");
            }
        }
    }

    /**
     * String concatenation prints any null field as "null", which shows in refused results.
     */
    private static String describe(LicenseInfo info) {
        return "activated=" + info.isActivated() + ", message=" + info.getMessage()
                + ", type=" + info.getLicenseType() + ", maxUsers=" + info.getMaxUsers()
                + ", activationDate=" + info.getActivationDate() + ", expiryDate=" + info.getExpiryDate()
                + ", version=" + info.getVersion();
    }
}
