/*
 * Default transport order, Bluetooth LE before simulated, as a fixed-size list.
 */
package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

final class TransportDefaults
{
	@NonNull
	static List<Integer> defaultTransports()
	{
		return Arrays.asList(
				ThermaLib.Transport.BLUETOOTH_LE,
				ThermaLib.Transport.SIMULATED
		);
	}
}
