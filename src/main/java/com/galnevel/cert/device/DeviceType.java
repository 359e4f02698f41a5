/*
 * Names where the loaded certificate came from, with a byte code and a description that toString
 * returns. Gson writes each constant as its @SerializedName string, "0", "1" or "2", matching the
 * byte code; fromName takes the constant name, such as DISK.
 */
package com.galnevel.cert.device;

import com.google.gson.annotations.SerializedName;

public enum DeviceType {

    /**
     * 证书不存在，无可用证书.
     */
    @SerializedName("0")
    NOT_FOUND((byte) 0x00, "NotFoundCertification"),

    /**
     * 系统证书.
     */
    @SerializedName("1")
    SYSTEM((byte) 0x01, "SystemCertification"),

    /**
     * 硬盘证书.
     */
    @SerializedName("2")
    DISK((byte) 0x02, "DiskCertification");

    public static DeviceType fromName(String deviceTypeName) {
        return DeviceType.valueOf(DeviceType.class, deviceTypeName);
    }

    private final byte deviceType;

    private final String desc;

    DeviceType(byte deviceType, String desc) {
        this.deviceType = deviceType;
        this.desc = desc;
    }

    public byte getCode() {
        return deviceType;
    }

    public String getDescription() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
