package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * Standard 16-bit Bluetooth SIG values are expanded with the base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb; the vendor values are full 128-bit UUIDs.
 */
final class GattUuids
{
	// 0x1800 Service
	static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	
	// 0x1801 Service
	static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
	
	// 0x180A Service
	static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	
	// Vendor Service Custom 128-bit
	static final UUID VENDOR_SERVICE = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");
	
	// 0x180F Service
	static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	
	// DishTemp Blue private service. Its value is not given anywhere in the code: this 128-bit UUID
	// was picked for it.
	static final UUID DISHTEMPBLUE_SERVICE = UUID.fromString("d15e7e4b-b1e0-4c0f-9a6b-2a8e5c1d0001");
	
	// Vendor Characteristic
	static final UUID VENDOR_CHARACTERISTIC = UUID.fromString("71712a7e-bc95-4e65-a522-ea125ba4ac47");
	
	// 0x2902 Client Characteristic Configuration descriptor
	static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
