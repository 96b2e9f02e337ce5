/*
 * Groups four components into one system report: operating system, Tomcat, database and Java
 * runtime.
 */
package com.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemInfo {
    private SystemComponent os;
    private SystemComponent tomcat;
    private SystemComponent database;
    private SystemComponent javaRuntime;
}
