/*
 * Holds process-wide identification for the application: the constructor copies three version
 * strings from AppConfig, and the certificate and JVM-argument fields stay null until a caller
 * sets them. getInstance returns one shared instance that the nested holder class creates lazily,
 * so its version values reflect AppConfig at first access.
 */
package com.galnevel.stats;

import com.galnevel.cert.device.DeviceType;
import com.galnevel.config.AppConfig;

import java.util.List;

public class MdgwAppQuota {
	private String mdgwVersion;
	private String protocolVersion;
	private String vssApplVersion;
	private DeviceType certDeviceType;
	private String certIdentifier;
	private List<String> jvmArgument;
	

	public String getCertIdentifier() {
		return certIdentifier;
	}

	public void setCertIdentifier(String certIdentifier) {
		this.certIdentifier = certIdentifier;
	}

	public static MdgwAppQuota getInstance(){
		return InstanceHolder.instance;
	}
	
	public List<String> getJvmArgument() {
		return jvmArgument;
	}

	public void setJvmArgument(List<String> jvmArgument) {
		this.jvmArgument = jvmArgument;
	}

	public String getMdgwVersion() {
		return mdgwVersion;
	}

	public void setMdgwVersion(String mdgwVersion) {
		this.mdgwVersion = mdgwVersion;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public DeviceType getCertDeviceType() {
		return certDeviceType;
	}

	public void setCertDeviceType(DeviceType certDeviceType) {
		this.certDeviceType = certDeviceType;
	}

	public String getVssApplVersion() {
		return vssApplVersion;
	}

	public void setVssApplVersion(String vssApplVersion) {
		this.vssApplVersion = vssApplVersion;
	}

	/**
	 * Reads AppConfig only here, at construction; an existing instance does not see later changes
	 * to those config values.
	 */
	public MdgwAppQuota(){
		this.mdgwVersion = AppConfig.getMdgwVersion();
		this.protocolVersion = AppConfig.getMdgwProtocolVersion();
		this.vssApplVersion = AppConfig.getVssApplVerId();
	}
	
	/**
	 * The JVM initializes this holder when getInstance first reads the field, which builds the
	 * shared instance exactly once.
	 */
	private static class InstanceHolder{
		private static MdgwAppQuota instance = new MdgwAppQuota();
	}
}
