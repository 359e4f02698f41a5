/*
 * Binds base task fields, a SecondaryTaskConfig entity and a TcpEzeiAddress into one task
 * configuration. loadFromWrapper and createWrapper move all three parts between this object and a
 * TaskConfigWrapper in the same order: base fields, entity, address. checkIntegrity accepts only a
 * task with a name, TaskTypes' second service code and first transport code, and two parts that
 * each pass their own check.
 */
package com.galnevel.config.task;

import com.galnevel.ChannelType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpSecondaryTaskConfig extends BaseTask
{
	private static final Logger logger = LogManager.getLogger(TcpSecondaryTaskConfig.class);
	/**
	 * Read once when the class is initialised, and every instance shares this port template.
	 */
	private static final String envPort = AppConfig.getMdTcpPort();
	private SecondaryTaskConfig commonConfig;
	private TcpEzeiAddress tcpAddress;
	
	public TcpSecondaryTaskConfig()
	{
		this.commonConfig = new SecondaryTaskConfig();
		this.tcpAddress = new TcpEzeiAddress(envPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry> config) 
	{
		// The address loader reads config without a null check, so a null wrapper is stopped here
		// and the constructor defaults stay in place.
		if(null == config)
		{
			logger.error("wrapper is null.");
			return;
		}
		super.readFrom(config);
		commonConfig.loadFromWrapper(config);
		tcpAddress.loadFromWrapper(config);
	}
	
	@Override
	public TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry> config = new TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
		// When isMaskPassword is true, the wrapper carries the mask text instead of the stored
		// password.
		tcpAddress.saveToWrapper(config, isMaskPassword);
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
		if(TaskTypes.getSecondServiceCode() != serviceType || TaskTypes.getFirstTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		// The && short-circuits, so the address is neither checked nor logged when the entity
		// already fails.
		return commonConfig.checkIntegrity() && tcpAddress.checkIntegrity();
	}

	public SecondaryTaskConfig getCommonConfig() 
	{
		return commonConfig;
	}

	public TcpEzeiAddress getTcpAddress() 
	{
		return tcpAddress;
	}

	@Override
	public Object getAddress()
	{
		return this.getTcpAddress();
	}
	
	@Override
	public Object getEntity()
	{
		return this.getCommonConfig();
	}
}
