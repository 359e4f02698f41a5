/*
 * Keeps a cacheBackFlow flag and one task's UDP ground endpoint entries, each holding a Cert IP,
 * port and local IP plus a UDP ground IP, port and local IP. The entries are handed out in
 * rotation. loadFromWrapper fills the ports from two templates by replacing @@ with the wrapper's
 * envNum, and keeps only entries whose six parts all validate. saveToWrapper writes back the flag
 * and a read-only view of the list. nextAddress advances the counter inherited from
 * BaseEzeiAddress, and currentAddress only reads it.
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

public class UdpGroundEzeiAddress extends BaseEzeiAddress
{
	private static final Logger logger = LogManager.getLogger(UdpGroundEzeiAddress.class);
	private String envCertPort;
	private String envUdpPort;
	/**
	 * Stays false unless a wrapper supplies a non-null value.
	 */
	private boolean cacheBackFlow = false;
	private List<UdpGroundAddressEntry> addressList;
	
	public UdpGroundEzeiAddress(String envCertPort, String envUdpPort)
	{
		this.envCertPort = envCertPort;
		this.envUdpPort = envUdpPort;
		addressList = new ArrayList<>();
	}
	
	public void loadFromWrapper(TaskConfigWrapper<?, UdpGroundAddressEntry> config) 
	{
		// A missing envNum aborts the whole load, including cacheBackFlow.
		if(null == config.getEnvNum())
		{
			logger.error("task {} envNum is null.", config.getTaskName(), config);
			return;
		}
		// Checked for null because the wrapper value is a reference type, and unboxing null would
		// throw.
		if(null != config.getCacheBackFlow())
			cacheBackFlow = config.getCacheBackFlow();
		
		// 端口模板中的“@@”替换为envNum
		String certPort = envCertPort.replaceFirst("@@", config.getEnvNum());
		String udpGroundPort = envUdpPort.replaceFirst("@@", config.getEnvNum());
		// Both ports come from the templates, so every entry loaded from one wrapper shares the
		// same Cert port and the same UDP ground port.
		for(UdpGroundAddressEntry entry : config.getAddressList())
		{
			addEntry(entry.getTcpCertIp(), certPort, entry.getTcpCertLocalIp(),
					entry.getUdpGroundIp(), udpGroundPort, entry.getUdpGroundLocalIp());
		}
	}
	
	public void saveToWrapper(TaskConfigWrapper<?, UdpGroundAddressEntry> config)
	{
		// Always written, so after a load that found a null flag the export carries false.
		config.setCacheBackFlow(cacheBackFlow);
		config.setAddressList(Collections.unmodifiableList(addressList));
	}
	
	public boolean checkIntegrity()
	{
		// A missing template is enough to fail, whatever the list holds.
		if(CommonUtils.isBlank(envCertPort) || CommonUtils.isBlank(envUdpPort))
		{
			logger.error("not integrity. envCertPort {}, envUdpGroundPort {}", envCertPort, envUdpPort);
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

	public List<UdpGroundAddressEntry> getAddressList()
	{
		return Collections.unmodifiableList(addressList);
	}
	
	public synchronized UdpGroundAddressEntry nextAddress()
	{
		if(addressList.size() == 0)
			throw new IllegalStateException("ezeiInfoList is emtpy");
		// With 2 entries and the counter at 7, the counter moves to 8 and entry 8 % 2 = 0 is
		// returned.
		int index = this.index.incrementAndGet() % addressList.size();
		return addressList.get(index);
	}
	
	public synchronized UdpGroundAddressEntry currentAddress()
	{
		if(addressList.size() == 0)
			throw new IllegalStateException("ezeiInfoList is emtpy");
		// Uses the same modulo as nextAddress but does not move the counter.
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
		return "UdpGroundEzeiAddress [addressList=" + addressList + "]";
	}
	
	private void addEntry(String certIp, String certPort, String certLocalIp, 
						String udpGroundIp, String udpGroundPort, String localIp)
	{
		// All six parts must pass, and one bad value drops the whole entry, not just that half.
		if(!(AddressValidator.isValidIp(certIp) && AddressValidator.isValidPort(certPort) && AddressValidator.isValidIp(certLocalIp)
				&& AddressValidator.isValidIp(udpGroundIp) && AddressValidator.isValidPort(udpGroundPort) && AddressValidator.isValidIp(localIp)))
		{
			logger.error("ip or port is illegal. certIp:{}, certPort:{}, certLocalIp:{}, udpIp:{}, udpPort:{}, localIp:{}",
					certIp, certPort, certLocalIp, udpGroundIp, udpGroundPort, localIp);
			return;
		}
		addressList.add(new UdpGroundAddressEntry(certIp, certPort, certLocalIp, udpGroundIp, udpGroundPort, localIp));
	}
	
	public static class UdpGroundAddressEntry implements BaseEzeiAddress.AddressEntry
	{
		private final String tcpCertIp, tcpCertLocalIp;
		/**
		 * The ports are transient while the IPs are not, so a serializer that honors the modifier
		 * keeps only the IP text.
		 */
		private final transient int tcpCertPort;
		private final String udpGroundIp, udpGroundLocalIp;
		private final transient int udpGroundPort;
		
		public UdpGroundAddressEntry(String tcpCertIp, String tcpCertPortText, String tcpCertLocalIp, 
								String udpGroundIp, String udpGroundPortText, String udpGroundLocalIp)
		{
			this.tcpCertIp = tcpCertIp;
			// The port texts are parsed to int here, after addEntry has validated them.
			this.tcpCertPort = Integer.parseInt(tcpCertPortText);
			this.tcpCertLocalIp = tcpCertLocalIp;
			this.udpGroundIp = udpGroundIp;
			this.udpGroundPort = Integer.parseInt(udpGroundPortText);
			this.udpGroundLocalIp = udpGroundLocalIp;
		}

		public String getTcpCertIp() 
		{
			return tcpCertIp;
		}

		public int getTcpCertPort() 
		{
			return tcpCertPort;
		}

		public String getTcpCertLocalIp() 
		{
			return tcpCertLocalIp;
		}

		public String getUdpGroundIp() 
		{
			return udpGroundIp;
		}

		public int getUdpGroundPort() 
		{
			return udpGroundPort;
		}

		public String getUdpGroundLocalIp() 
		{
			return udpGroundLocalIp;
		}

		@Override
		public String toString() 
		{
			return "UdpGroundAddressEntry [tcpCertIp=" + tcpCertIp + ", tcpCertPort=" + tcpCertPort
					+ ", tcpCertLocalIp=" + tcpCertLocalIp + ", udpGroundIp=" + udpGroundIp + ", udpGroundPort="
					+ udpGroundPort + ", udpGroundLocalIp=" + udpGroundLocalIp + "]";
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
