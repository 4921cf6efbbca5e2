/*
 * Receives thermometer device events through the thermalib client callback base and relays each
 * one to a managed .NET peer. The static block registers seven native bindings, and the
 * constructor activates the peer. Every overridden callback passes its arguments unchanged to the
 * matching native method, so all handling, including any state, lives on the managed side. refList
 * holds Java objects that the peer asks to keep alive until it clears them.
 */
package cyretro;

public class ThermalDeviceService
	extends uk.co.galnorio.thermalib.ThermaLib.ClientCallbacksBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDeviceReady:(Luk/co/galnorio/thermalib/Device;J)V:GetOnDeviceReady_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onDeviceConnectionStateChanged:(Luk/co/galnorio/thermalib/Device;Luk/co/galnorio/thermalib/Device$ConnectionState;J)V:GetOnDeviceConnectionStateChanged_Luk_co_galnorio_thermalib_Device_Luk_co_galnorio_thermalib_Device_ConnectionState_JHandler\n" +
			"n_onNewDevice:(Luk/co/galnorio/thermalib/Device;J)V:GetOnNewDevice_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onScanComplete:(ILuk/co/galnorio/thermalib/ThermaLib$ScanResult;ILjava/lang/String;)V:GetOnScanComplete_ILuk_co_galnorio_thermalib_ThermaLib_ScanResult_ILjava_lang_String_Handler\n" +
			"n_onDeviceNotificationReceived:(Luk/co/galnorio/thermalib/Device;I[BJ)V:GetOnDeviceNotificationReceived_Luk_co_galnorio_thermalib_Device_IarrayBJHandler\n" +
			"n_onDeviceUpdated:(Luk/co/galnorio/thermalib/Device;J)V:GetOnDeviceUpdated_Luk_co_galnorio_thermalib_Device_JHandler\n" +
			"n_onUnexpectedDeviceDisconnection:(Luk/co/galnorio/thermalib/Device;Ljava/lang/String;Luk/co/galnorio/thermalib/ThermaLib$ClientCallbacks$DeviceDisconnectionReason;J)V:GetOnUnexpectedDeviceDisconnection_Luk_co_galnorio_thermalib_Device_Ljava_lang_String_Luk_co_galnorio_thermalib_ThermaLib_ClientCallbacks_DeviceDisconnectionReason_JHandler\n" +
			"";
		// Registration must run before any native method on this class is called; as a static
		// initializer it happens once, when the class is first initialized.
		mono.android.Runtime.register ("PennFoodSafety.Droid.Services.ThermalDeviceService, PennFoodSafety.Android", ThermalDeviceService.class, __md_methods);
	}


	public ThermalDeviceService ()
	{
		super ();
		// The exact-class check skips activation for subclasses, so a subclass instance is not
		// activated as this type here.
		if (this.getClass () == ThermalDeviceService.class) {
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Services.ThermalDeviceService, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onDeviceReady (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onDeviceReady (device, timestamp);
	}

	private native void n_onDeviceReady (uk.co.galnorio.thermalib.Device device, long timestamp);


	@Override
	public void onDeviceConnectionStateChanged (uk.co.galnorio.thermalib.Device device, uk.co.galnorio.thermalib.Device.ConnectionState state, long timestamp)
	{
		n_onDeviceConnectionStateChanged (device, state, timestamp);
	}

	private native void n_onDeviceConnectionStateChanged (uk.co.galnorio.thermalib.Device device, uk.co.galnorio.thermalib.Device.ConnectionState state, long timestamp);


	@Override
	public void onNewDevice (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onNewDevice (device, timestamp);
	}

	private native void n_onNewDevice (uk.co.galnorio.thermalib.Device device, long timestamp);


	@Override
	public void onScanComplete (int transport, uk.co.galnorio.thermalib.ThermaLib.ScanResult result, int deviceCount, java.lang.String message)
	{
		n_onScanComplete (transport, result, deviceCount, message);
	}

	private native void n_onScanComplete (int transport, uk.co.galnorio.thermalib.ThermaLib.ScanResult result, int deviceCount, java.lang.String message);


	@Override
	public void onDeviceNotificationReceived (uk.co.galnorio.thermalib.Device device, int notificationType, byte[] payload, long timestamp)
	{
		// The payload array is passed on as the same reference with no copy made here, so the
		// managed side receives exactly what the caller supplied.
		n_onDeviceNotificationReceived (device, notificationType, payload, timestamp);
	}

	private native void n_onDeviceNotificationReceived (uk.co.galnorio.thermalib.Device device, int notificationType, byte[] payload, long timestamp);


	@Override
	public void onDeviceUpdated (uk.co.galnorio.thermalib.Device device, long timestamp)
	{
		n_onDeviceUpdated (device, timestamp);
	}

	private native void n_onDeviceUpdated (uk.co.galnorio.thermalib.Device device, long timestamp);


	@Override
	public void onUnexpectedDeviceDisconnection (uk.co.galnorio.thermalib.Device device, java.lang.String message, uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason, long timestamp)
	{
		n_onUnexpectedDeviceDisconnection (device, message, reason, timestamp);
	}

	private native void n_onUnexpectedDeviceDisconnection (uk.co.galnorio.thermalib.Device device, java.lang.String message, uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason, long timestamp);

	/**
	 * Created lazily on the first added reference, so a peer that never adds one carries no list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list for reuse; if no list exists yet,
		// the call does nothing.
		if (refList != null)
			refList.clear ();
	}
}
