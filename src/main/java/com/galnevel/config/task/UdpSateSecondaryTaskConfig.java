/*
 * Binds base task fields, a SecondaryTaskConfig entity and a UdpSateEzeiAddress, built from
 * AppConfig's UDP Sate port template, into one task configuration. Loading from a
 * TaskConfigWrapper and exporting to one take the parts in the order base fields, entity, address.
 * checkIntegrity requires a non-blank name, TaskTypes' second service code and third transport
 * code, and two valid parts.
 */
package com.galnevel.config.task;

import com.galnevel.ChannelType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpSateSecondaryTaskConfig extends BaseTask
{
	private static final Logger logger = LogManager.getLogger(UdpSateSecondaryTaskConfig.class);
	/**
	 * If the template has no @@, the address uses it unchanged as the port.
	 */
	private static final String envPort = AppConfig.getMdUdpSatePort();
	private SecondaryTaskConfig commonConfig;
	private UdpSateEzeiAddress udpSateAddress;

	public UdpSateSecondaryTaskConfig()
	{
		this.commonConfig = new SecondaryTaskConfig();
		this.udpSateAddress = new UdpSateEzeiAddress(envPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry> config) 
	{
		if(null == config)
		{
			logger.error("wrapper is null.");
			return;
		}
		super.readFrom(config);
		commonConfig.loadFromWrapper(config);
		udpSateAddress.loadFromWrapper(config);
	}
	
	@Override
	public TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry> config = new TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
		// Only cacheBackFlow and the address list are exported here, and isMaskPassword plays no
		// part.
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
		if(TaskTypes.getSecondServiceCode() != serviceType || TaskTypes.getThirdTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		// Only the first failing check is logged, because && skips the rest.
		return commonConfig.checkIntegrity() && udpSateAddress.checkIntegrity();
	}
	

	public SecondaryTaskConfig getCommonConfig() 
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
		// Returned as Object to satisfy the interface's generic getAddress.
		return this.getUdpSateAddress();
	}
	
	@Override
	public Object getEntity()
	{
		return this.getCommonConfig();
	}

}
