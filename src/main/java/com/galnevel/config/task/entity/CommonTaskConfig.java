/*
 * Holds a file task's environment number, flush flag, store directory and subscribed file types,
 * copied in from and out to a TaskConfigWrapper. The common fields are shared with other task
 * configs through the package-private load, save and check helpers.
 */
package com.galnevel.config.task.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.FileType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.TaskConfigWrapper;

/**
 * Settings of a file task: environment, subscribed file types and where the files are stored.
 */
public class CommonTaskConfig
{
	private static final Logger logger = LogManager.getLogger(CommonTaskConfig.class);
	private String envNum;
	private Boolean flushFile;
	private String fileStoreDir;
	/**
	 * Empty by default, so checkIntegrity fails until types are loaded.
	 */
	private List<FileType> fileTypes = new ArrayList<>();
	
	public void loadFromWrapper(TaskConfigWrapper<FileType, ?> config)
	{
		loadCommon(config);
		// The list is copied, and null becomes empty, so later changes to the wrapper do not reach
		// this config.
		this.fileTypes = null == config.getSubTypeList() ? new ArrayList<>() : new ArrayList<>(config.getSubTypeList());
	}
	
	public void saveToWrapper(TaskConfigWrapper<FileType, ?> config)
	{
		saveCommon(config);
		// A copy is given out, so the wrapper cannot change this config's list.
		config.setSubTypeList(new ArrayList<>(fileTypes));
	}
	
	public boolean checkIntegrity()
	{
		// Only the environment number and the type list are checked; flushFile and fileStoreDir
		// may be null.
		return checkEnvNum() && checkTypes(fileTypes);
	}
	
	boolean checkEnvNum()
	{
		if(CommonUtils.isBlank(envNum))
		{
			logger.error("not integrity. envNum {}", envNum);
			return false;
		}
		return true;
	}
	
	/**
	 * Takes List<?> so any list of subscription types can be checked; a null list counts as empty.
	 */
	static boolean checkTypes(List<?> types)
	{
		if(CommonUtils.isEmptyList(types))
		{
			logger.error("not integrity. subTypeList is empty.");
			return false;
		}
		return true;
	}
	
	void loadCommon(TaskConfigWrapper<?, ?> config)
	{
		this.envNum = config.getEnvNum();
		this.flushFile = config.getFlushFile();
		this.fileStoreDir = config.getFileStoreDir();
	}
	
	void saveCommon(TaskConfigWrapper<?, ?> config)
	{
		config.setEnvNum(envNum);
		config.setFlushFile(flushFile);
		config.setFileStoreDir(fileStoreDir);
	}
	
	public List<FileType> getFileTypes()
	{
		return fileTypes;
	}
	
	public boolean isFlushFile()
	{
		// A null flag reads as false.
		return Boolean.TRUE.equals(flushFile);
	}
	
	public String getFileStoreDir()
	{
		return fileStoreDir;
	}
}
