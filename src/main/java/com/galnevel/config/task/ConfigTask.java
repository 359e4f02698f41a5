/*
 * Task configuration contract: export to a wrapper, check its own integrity, and expose entity,
 * address, type codes and description.
 */
package com.galnevel.config.task;

public interface ConfigTask 
{
	public <S, A> TaskConfigWrapper<S, A> createWrapper(boolean isMaskPassword);
	
	public boolean checkIntegrity();
	
	public <E> E getEntity();
	
	public <D> D getAddress();
	
	public int getTransportType();
	
	public int getServiceType();
	
	public String getDescription();
}
