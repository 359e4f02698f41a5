/*
 * Binds base task fields, a CommonTaskConfig entity and a UdpSateEzeiAddress, built from the file
 * UDP Sate port template, into one task configuration. Loading from a TaskConfigWrapper and
 * exporting to one take the parts in the order base fields, entity, address. checkIntegrity
 * requires a non-blank name, TaskTypes' first service code and third transport code, and two valid
 * parts.
 */
package com.galnevel.config.task;

import com.galnevel.FileType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpSateTaskConfig extends BaseTask 
{
	private static final Logger logger = LogManager.getLogger(UdpSateTaskConfig.class);
	/**
	 * Evaluated at class initialisation, so a later AppConfig change does not reach this field.
	 */
	private static final String envPort = AppConfig.getFileUdpSatePort();
	private CommonTaskConfig commonConfig;
	private UdpSateEzeiAddress udpSateAddress;

	public UdpSateTaskConfig()
	{
		this.commonConfig = new CommonTaskConfig();
		this.udpSateAddress = new UdpSateEzeiAddress(envPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry> config) 
	{
		if(null == config)
		{
			logger.error("wrapper is null.");
			return;
		}
		// The base fields, the entity and the address load in the same order that createWrapper
		// writes them.
		super.readFrom(config);
		commonConfig.loadFromWrapper(config);
		udpSateAddress.loadFromWrapper(config);
	}
	
	@Override
	public TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry> config = new TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
		udpSateAddress.saveToWrapper(config);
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
		// For example, a task loaded with the second service code fails here even if its address
		// list is valid.
		if(TaskTypes.getFirstServiceCode() != serviceType || TaskTypes.getThirdTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		return commonConfig.checkIntegrity() && udpSateAddress.checkIntegrity();
	}
	

	public CommonTaskConfig getCommonConfig() 
	{
		return commonConfig;
	}

	public UdpSateEzeiAddress getUdpSateAddress() 
	{
		return udpSateAddress;
	}

	@Override
	public Object getAddress()
	{
		return this.getUdpSateAddress();
	}
	
	@Override
	public Object getEntity()
	{
		return this.getCommonConfig();
	}
}
