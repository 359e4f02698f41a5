/*
 * Holds a market-data task's settings: the shared ones in a CommonTaskConfig, the subscribed
 * channel list, and the encoding, IP and port of the downstream server. loadFromWrapper copies
 * values in from a TaskConfigWrapper and saveToWrapper copies them back, and each hands the shared
 * part to the common config. checkIntegrity then checks the environment, the channels and the
 * server address before the config is used.
 */
package com.galnevel.config.task.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.ChannelType;
import com.galnevel.ProtocolEnums;
import com.galnevel.compress.AddressValidator;
import com.galnevel.config.task.TaskConfigWrapper;

/**
 * Settings of a market-data task: environment, subscribed channels, where the market-data files
 * go and the downstream server it republishes through.
 */
public class SecondaryTaskConfig
{
	private static final Logger logger = LogManager.getLogger(SecondaryTaskConfig.class);
	private final CommonTaskConfig common = new CommonTaskConfig();
	private List<ChannelType> securityTypes = new ArrayList<>();
	private ProtocolEnums.EncodingMode vssDataFlowPattern;
	private String vssIp;
	private Integer vssPort;
	
	public void loadFromWrapper(TaskConfigWrapper<ChannelType, ?> config)
	{
		common.loadCommon(config);
		// A null sub-type list becomes an empty list; any other list is copied, so later changes
		// to the wrapper's list do not reach this config.
		this.securityTypes = null == config.getSubTypeList() ? new ArrayList<>() : new ArrayList<>(config.getSubTypeList());
		this.vssDataFlowPattern = config.getVssDataFlowPattern();
		this.vssIp = config.getVssIp();
		this.vssPort = config.getVssPort();
	}
	
	public void saveToWrapper(TaskConfigWrapper<ChannelType, ?> config)
	{
		common.saveCommon(config);
		// Hands the wrapper a copy, so the wrapper cannot change this config's list.
		config.setSubTypeList(new ArrayList<>(securityTypes));
		config.setVssDataFlowPattern(vssDataFlowPattern);
		config.setVssIp(vssIp);
		config.setVssPort(vssPort);
	}
	
	public boolean checkIntegrity()
	{
		// A failed environment or channel check returns false here, before the server fields are
		// checked or logged.
		if(!common.checkEnvNum() || !CommonTaskConfig.checkTypes(securityTypes))
		{
			return false;
		}
		// The null checks come first because String.valueOf on a null Integer gives the text
		// "null" rather than throwing.
		if(null == vssDataFlowPattern || !AddressValidator.isValidIp(vssIp)
				|| null == vssPort || !AddressValidator.isValidPort(String.valueOf(vssPort)))
		{
			logger.error("not integrity. vssDataFlowPattern {}, vssIp {}, vssPort {}", vssDataFlowPattern, vssIp, vssPort);
			return false;
		}
		return true;
	}
	
	public List<ChannelType> getSecurityTypes()
	{
		return securityTypes;
	}
	
	public boolean isFlushFile()
	{
		return common.isFlushFile();
	}
	
	public String getFileStoreDir()
	{
		return common.getFileStoreDir();
	}
	
	public ProtocolEnums.EncodingMode getVssDataFlowPattern()
	{
		return vssDataFlowPattern;
	}
	
	public String getVssIp()
	{
		return vssIp;
	}
	
	public Integer getVssPort()
	{
		return vssPort;
	}
}
