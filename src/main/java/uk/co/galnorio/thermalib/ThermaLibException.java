package uk.co.galnorio.thermalib;

/**
 * Checked exception thrown by the library's API when a request cannot be carried out.
 */
public class ThermaLibException extends Exception
{
	/**
	 * The message is the only detail this exception carries; it has no cause and no error code.
	 */
	public ThermaLibException(String message)
	{
		super(message);
	}
}
