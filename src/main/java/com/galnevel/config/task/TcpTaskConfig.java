/*
 * Binds base task fields, a CommonTaskConfig entity and a TcpEzeiAddress built from the file TCP
 * port template into one task configuration. Loading from a TaskConfigWrapper and exporting to one
 * both take the parts in the order base fields, entity, address. checkIntegrity requires a
 * non-blank name, TaskTypes' first service code and first transport code, and two valid parts.
 */
package com.galnevel.config.task;

import com.galnevel.FileType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpTaskConfig extends BaseTask
{
	private static final Logger logger = LogManager.getLogger(TcpTaskConfig.class);
	/**
	 * Static, so AppConfig is read once at class initialisation and not once per task.
	 */
	private static final String envPort = AppConfig.getFileTcpPort();
	private CommonTaskConfig commonConfig;
	private TcpEzeiAddress tcpAddress;
	
	public TcpTaskConfig()
	{
		this.commonConfig = new CommonTaskConfig();
		this.tcpAddress = new TcpEzeiAddress(envPort);
	}
	
	public void loadFromWrapper(TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry> config) 
	{
		if(null == config)
		{
			logger.error("wrapper is null.");
			return;
		}
		// The address loader appends to its list without clearing it, so loading twice into one
		// instance repeats the entries.
		super.readFrom(config);
		commonConfig.loadFromWrapper(config);
		tcpAddress.loadFromWrapper(config);
	}
	
	@Override
	public TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry> createWrapper(boolean isMaskPassword)
	{
		TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry> config = new TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry>();
		super.writeTo(config);
		commonConfig.saveToWrapper(config);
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
		if(TaskTypes.getFirstServiceCode() != serviceType || TaskTypes.getFirstTransportCode() != transportType)
		{
			logger.error("not integrity. serviceType {}, transportType {}", serviceType, transportType);
			return false;
		}
		return commonConfig.checkIntegrity() && tcpAddress.checkIntegrity();
	}
	public CommonTaskConfig getCommonConfig() 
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
		// The return type is Object, so callers get the TcpEzeiAddress by a cast or through the
		// interface's inferred type parameter.
		return this.getTcpAddress();
	}
	
	@Override
	public Object getEntity()
	{
		return this.getCommonConfig();
	}
}
