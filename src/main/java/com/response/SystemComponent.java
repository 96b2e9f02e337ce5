/*
 * Plain holder for one reported component's name, version and status, with Lombok-made accessors.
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
public class SystemComponent {
    private String name;
    private String version;
    private String status;
}
