package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

/**
 * The API for services that make use of a cloud service.
 */
interface ThermaLibAPI_Cloud
{
	
	/**
	 * Results arrive through ClientCallbacks.onRequestServiceComplete.
	 */
	public void requestService(int transportType, String credentials) throws ThermaLibException;
	
	/**
	 * Requests access to a device.
	 * @param dev The device to change.
	 * @param token The token provides authorisation from the user.
	 * @throws ThermaLibException if the request fails.
	 */
	public void requestDeviceAccess( @NonNull Device  dev, Object token) throws ThermaLibException;
	
	/**
	 * Revokes access to a device.
	 * @param dev The device to revoke
	 * @throws ThermaLibException if the request fails.
	 */
	public void revokeDeviceAccess( @NonNull Device  dev) throws ThermaLibException;
	
	/**
	 * Whether the cloud service for the given transport is connected, checked per transport.
	 */
	public boolean isServiceConnected(int transportType);
}
