/*
 * Describes the device inside the login and auto login bodies, where LoginEntity and
 * AutoLoginEntity each hold one under device_info. It is write-only and is set field by field
 * before the body is serialized.
 */
package com.fenvozo.stovesdkcore.models;

public class DeviceInfo {
    private String device_id;
    private String device_model;
    private String os_type;
    private String os_version;
    private String language;
    private String country;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public void setOs_type(String os_type) {
        this.os_type = os_type;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
