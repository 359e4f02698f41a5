/*
 * Keeps the TCP endpoints, user name and password of one task, and hands the endpoints out in
 * rotation. loadFromWrapper turns each wrapper entry into a validated TcpAddressEntry whose port
 * is the envPort template with @@ replaced by the wrapper's envNum. saveToWrapper writes the same
 * data back and can mask the password. nextAddress and currentAddress index the list with the
 * counter inherited from BaseEzeiAddress.
 */
package com.galnevel.config.task.entity;

import com.galnevel.compress.AddressValidator;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.TaskConfigWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpEzeiAddress extends BaseEzeiAddress
{
	private static final Logger logger = LogManager.getLogger(TcpEzeiAddress.class);
	/**
	 * This is the port template with its @@ marker, and a blank value makes checkIntegrity fail.
	 */
	private String envPort;
	private String userName;
	private String password;
	private List<TcpAddressEntry> addressList;
	
	public TcpEzeiAddress(String envPort)
	{
		this.envPort = envPort;
		addressList = new ArrayList<>();
	}
	
	public void loadFromWrapper(TaskConfigWrapper<?, TcpAddressEntry> config)
	{
		if(null == config.getEnvNum())
		{
			// Without envNum no port can be built, so nothing is loaded, not even the credentials.
			logger.error("task {} envNum is null.", config.getTaskName(), config);
			return;
		}
		
		this.userName = config.getUserName();
		this.password = config.getPassword();
		
		// 端口模板中的“@@”替换为envNum
		String port = envPort.replaceFirst("@@", config.getEnvNum());
		// Only the remote and local IPs are taken from the wrapper entries; any port they carry is
		// replaced by the templated one.
		for(TcpAddressEntry entry : config.getAddressList())
		{
			addEntry(entry.getRemoteIp(), port, entry.getLocalIp());
		}
	}
	
	public void saveToWrapper(TaskConfigWrapper<?, TcpAddressEntry> config, boolean isMaskPassword)
	{
		config.setUserName(userName);
		if(isMaskPassword)
			config.setPassword(MessageConstant.getMask());
		else
			config.setPassword(password);
		// This is a read-only view of the live list, not a copy, so later additions show through
		// it.
		config.setAddressList(Collections.unmodifiableList(addressList));
	}
	
	public boolean checkIntegrity()
	{
		if(CommonUtils.isBlank(envPort))
		{
			logger.error("not integrity. envPort {}", envPort);
			return false;
		}
		if(CommonUtils.isBlank(userName) || CommonUtils.isBlank(password))
		{
			// This line logs only whether the password is blank, not its value.
			logger.error("not integrity. userName {}, password blank {}", userName, CommonUtils.isBlank(password));
			return false;
		}
		if(CommonUtils.isEmptyList(addressList))
		{
			logger.error("not integrity. addressList is null.");
			return false;
		}
		return true;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public List<TcpAddressEntry> getAddressList()
	{
		return Collections.unmodifiableList(addressList);
	}
	
	public synchronized TcpEzeiAddress.TcpAddressEntry nextAddress()
	{
		if(addressList.size() == 0)
			throw new IllegalStateException("EzeiInfoList is empty");
		// Advances the shared counter and wraps it by the list size: with 3 entries and the
		// counter at 4, the counter becomes 5 and entry 5 % 3 = 2 is returned.
		int index = this.index.incrementAndGet() % addressList.size();
		return addressList.get(index);
	}
	
	public synchronized TcpEzeiAddress.TcpAddressEntry currentAddress()
	{
		if(addressList.size() == 0)
			throw new IllegalStateException("EzeiInfoList is empty");
		// Reads the counter without moving it, so while the list size is unchanged it returns the
		// entry that the last nextAddress picked.
		int index = this.index.get() % addressList.size();
		return addressList.get(index);
	}
	
	@Override
	public int size()
	{
		return addressList.size();
	}
	
	@Override
	public boolean isEmpty()
	{
		return addressList.size() == 0;
	}
	
	@Override
	public String toString() 
	{
		return "TcpEzeiAddress [addressList=" + addressList + "]";
	}
	
	private void addEntry(String ip, String port, String localIp)
	{
		// An entry with an invalid remote IP, port or local IP is logged and dropped, and the rest
		// of the list still loads.
		if(!(AddressValidator.isValidIp(ip) && AddressValidator.isValidPort(port) && AddressValidator.isValidIp(localIp)))
		{
			logger.error("port is illegal. remoteIp:{}, port:{}, localIp:{}", ip, port, localIp);
			return;
		}
		addressList.add(new TcpAddressEntry(ip, port, localIp));
	}

	public static class TcpAddressEntry implements BaseEzeiAddress.AddressEntry
	{
		private final String remoteIp;
		/**
		 * Marked transient, so serializers that honor that modifier leave the parsed port out.
		 */
		private final transient int remotePort;
		private final String localIp;
		
		public TcpAddressEntry(String remoteIp, String remotePortText, String localIp)
		{
			this.remoteIp = remoteIp;
			this.remotePort = Integer.parseInt(remotePortText);
			this.localIp = localIp;
		}

		public String getRemoteIp() 
		{
			return remoteIp;
		}

		public int getRemotePort() 
		{
			return remotePort;
		}

		public String getLocalIp() 
		{
			return localIp;
		}

		@Override
		public String toString() {
			return "TcpAddressEntry [remoteIp=" + remoteIp + ", remotePort=" + remotePort + ", localIp=" + localIp
					+ "]";
		}
		

	}
	
	@Override
	public Object currentEntry()
	{
		return this.currentAddress();
	}
	
	@Override
	public Object nextEntry()
	{
		return this.nextAddress();
	}
}
