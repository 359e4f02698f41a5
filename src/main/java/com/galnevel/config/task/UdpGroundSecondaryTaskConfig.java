/*
 * Binds base task fields, a SecondaryTaskConfig entity and a UdpGroundEzeiAddress into one task
 * configuration. The address takes two port templates from AppConfig, a Cert one and a UDP ground
 * one. Loading from a wrapper and exporting to one move the base fields, the entity and the
 * address in that order. checkIntegrity requires a non-blank name, TaskTypes' second service code
 * and second transport code, and two valid parts.
 */
package com.galnevel.config.task;

import com.galnevel.ChannelType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpGroundSecondaryTaskConfig extends BaseTask 
{
	private static final Logger logger = LogManager.getLogger(UdpGroundSecondaryTaskConfig.class);
	/**
	 * Both templates are static, so they are read from AppConfig once and shared by all instances.
	 */
	private static final String envCertPort = AppConfig.getMdUdpCertPort();
	private static final String envUdpPort = AppConfig.getMdUdpGroundPort();
	private SecondaryTaskConfig commonConfig;
	private UdpGroundEzeiAddress udpGroundAddress;

	public UdpGroundSecondaryTaskConfig()
	{
		this.commonConfig = new SecondaryTaskConfig();
		this.udpGroundAddress = new UdpGroundEzeiAddress(envCertPort, envUdpPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry> config)
	{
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
	public TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry> config = new TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
		// isMaskPassword is unused here, because the UDP ground address stores no user name or
		// password, only addresses and cacheBackFlow.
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
		if(TaskTypes.getSecondServiceCode() != serviceType || TaskTypes.getSecondTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		// The entity is checked first, and the address check runs only if the entity passes.
		return commonConfig.checkIntegrity() && udpGroundAddress.checkIntegrity();
	}
	

	public SecondaryTaskConfig getCommonConfig() 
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
