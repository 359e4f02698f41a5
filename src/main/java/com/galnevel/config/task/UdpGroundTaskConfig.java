/*
 * Binds base task fields, a CommonTaskConfig entity and a UdpGroundEzeiAddress, built from the
 * file Cert and UDP ground port templates, into one task configuration. Loading from a wrapper and
 * exporting to one handle the base fields, the entity and the address in that order.
 * checkIntegrity requires a non-blank name, TaskTypes' first service code and second transport
 * code, and two valid parts.
 */
package com.galnevel.config.task;

import com.galnevel.FileType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpGroundTaskConfig extends BaseTask 
{
	private static final Logger logger = LogManager.getLogger(UdpGroundTaskConfig.class);
	private static final String envCertPort = AppConfig.getFileUdpCertPort();
	private static final String envUdpPort = AppConfig.getFileUdpGroundPort();
	private CommonTaskConfig commonConfig;
	private UdpGroundEzeiAddress udpGroundAddress;
	
	public UdpGroundTaskConfig()
	{
		this.commonConfig = new CommonTaskConfig();
		this.udpGroundAddress = new UdpGroundEzeiAddress(envCertPort, envUdpPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry> config) 
	{
		// A null wrapper is logged and ignored, which leaves the address list empty, so
		// checkIntegrity will later return false.
		if(null == config)
		{
			logger.error("wrapper is null.");
			return;
		}
		super.readFrom(config);
		commonConfig.loadFromWrapper(config);
		udpGroundAddress.loadFromWrapper(config);
	}
	
	@Override
	public TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry> config = new TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
		// The isMaskPassword flag is not passed on, because this address type has no password to
		// hide.
		udpGroundAddress.saveToWrapper(config);
		return config;
	}
	
	@Override
	public boolean checkIntegrity()
	{
		if(CommonUtils.isBlank(taskName))
		{
			logger.error("not integrity. taskName {}", taskName);
			return false;
		}
		// The codes are compared with !=, so both must equal the TaskTypes values exactly; there
		// is no range and no fallback.
		if(TaskTypes.getFirstServiceCode() != serviceType || TaskTypes.getSecondTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		return commonConfig.checkIntegrity() && udpGroundAddress.checkIntegrity();
	}
	
	public CommonTaskConfig getCommonConfig() 
	{
		return commonConfig;
	}

	public UdpGroundEzeiAddress getUdpGroundAddress() 
	{
		return udpGroundAddress;
	}

	@Override
	public Object getAddress()
	{
		return this.getUdpGroundAddress();
	}
	
	@Override
	public Object getEntity()
	{
		return this.getCommonConfig();
	}
}
