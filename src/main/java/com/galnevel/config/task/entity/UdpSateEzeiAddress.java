/*
 * Keeps a cacheBackFlow flag and one task's UDP Sate endpoints, each holding a remote IP, port and
 * local IP, and hands the endpoints out in rotation. loadFromWrapper builds each entry's port from
 * the envPort template with @@ replaced by the wrapper's envNum, and drops entries that fail
 * validation. saveToWrapper returns the flag and a read-only view of the list. nextAddress and
 * currentAddress pick an entry by taking the counter inherited from BaseEzeiAddress modulo the
 * list size.
 */
package com.galnevel.config.task.entity;

import com.galnevel.compress.AddressValidator;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.TaskConfigWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpSateEzeiAddress extends BaseEzeiAddress
{
	private static final Logger logger = LogManager.getLogger(UdpSateEzeiAddress.class);
	private String envPort;
	/**
	 * Stays false until a load finds a non-null wrapper value.
	 */
	private boolean cacheBackFlow = false;
	private List<UdpSateAddressEntry> addressList;

	public UdpSateEzeiAddress(String envPort)
	{
		this.envPort = envPort;
		addressList = new ArrayList<>();
	}

	public void loadFromWrapper(TaskConfigWrapper<?, UdpSateAddressEntry> config) 
	{
		// Checked before anything else, so a missing envNum leaves both the flag and the list
		// untouched.
		if(null == config.getEnvNum())
		{
			logger.error("task {} envNum is null.", config.getTaskName(), config);
			return;
		}
		
		if(null != config.getCacheBackFlow())
			cacheBackFlow = config.getCacheBackFlow();
		
		// 端口模板中的“@@”替换为envNum
		String port = envPort.replaceFirst("@@", config.getEnvNum());
		// New entries are appended and the list is not cleared first, so a second load adds to the
		// first.
		for(UdpSateAddressEntry entry : config.getAddressList())
		{
			addEntry(entry.getUdpSateIp(), port, entry.getUdpLocalIp());
		}
	}
	
	public void saveToWrapper(TaskConfigWrapper<?, UdpSateAddressEntry> config)
	{
		config.setCacheBackFlow(cacheBackFlow);
		config.setAddressList(Collections.unmodifiableList(addressList));
	}
	
	public boolean checkIntegrity()
	{
		if(CommonUtils.isBlank(envPort))
		{
			logger.error("not integrity. envPort {}", envPort);
			return false;
		}
		if(CommonUtils.isEmptyList(addressList))
		{
			logger.error("not integrity. addressList is null.");
			return false;
		}
		return true;
	}

	public boolean getCacheBackFlow() 
	{
		return cacheBackFlow;
	}

	public List<UdpSateAddressEntry> getAddressList() 
	{
		// A read-only view: callers cannot change the list, but they do see entries added later.
		return Collections.unmodifiableList(this.addressList);
	}
	
	public synchronized UdpSateAddressEntry nextAddress()
	{
		if(addressList.size() == 0)
			throw new IllegalStateException("ezeiInfoList is emtpy");
		// For example, with 4 entries and the counter at 9, the counter becomes 10 and entry 10 %
		// 4 = 2 is returned.
		int index = this.index.incrementAndGet() % addressList.size();
		return addressList.get(index);
	}
	
	public synchronized UdpSateAddressEntry currentAddress()
	{
		// Throws on an empty list, as nextAddress does, instead of returning null.
		if(addressList.size() == 0)
			throw new IllegalStateException("ezeiInfoList is emtpy");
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
	public String toString() {
		return "UdpSateEzeiAddress [addressList=" + addressList + "]";
	}

	private void addEntry(String udpSateIp, String port, String udpLocalIp)
	{
		// Validation runs before the entry is built, because the constructor parses the port with
		// Integer.parseInt.
		if(!(AddressValidator.isValidIp(udpSateIp) && AddressValidator.isValidPort(port) && AddressValidator.isValidIp(udpLocalIp)))
		{
			logger.error("ip or port is illegal. udpIp:{}, udpPort:{}, localIp:{}", udpSateIp, port, udpLocalIp);
			return;
		}
		addressList.add(new UdpSateAddressEntry(udpSateIp, port, udpLocalIp));
	}
	
	public static class UdpSateAddressEntry implements BaseEzeiAddress.AddressEntry
	{
		private final String udpSateIp;
		/**
		 * Marked transient, unlike the two IP fields, so serializers that honor the modifier omit
		 * the port.
		 */
		private final transient int udpSatePort;
		private final String udpLocalIp;
		
		public UdpSateAddressEntry(String udpSateIp, String udpSatePortText, String udpLocalIp) 
		{
			this.udpSateIp = udpSateIp;
			this.udpSatePort = Integer.parseInt(udpSatePortText);
			this.udpLocalIp = udpLocalIp;
		}

		public String getUdpSateIp() 
		{
			return udpSateIp;
		}

		public int getUdpSatePort() 
		{
			return udpSatePort;
		}

		public String getUdpLocalIp() 
		{
			return udpLocalIp;
		}

		@Override
		public String toString() 
		{
			return "UdpSateAddressEntry [udpSateIp=" + udpSateIp + ", udpSatePort=" + udpSatePort + ", udpLocalIp="
					+ udpLocalIp + "]";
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
