/*
 * Mutable bean carrying the outcome of a license check; Lombok supplies the accessors and both
 * constructors.
 */
package com.dalvarel;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LicenseInfo {
    /**
     * Explicit name makes JSON use isActivated rather than activated, the name Jackson derives
     * from Lombok's boolean getter.
     */
    @JsonProperty("isActivated")
    private boolean activated;
    private String activeKey;
    private String licenseKey;
    private String licenseType;
    private String version;
    private int maxUsers;
    private String activationDate;
    private String expiryDate;
    private String message;
}
