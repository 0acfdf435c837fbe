package lib.common.model.json;

/**
 * Unchecked, so getters can be used outside try blocks.
 */
public class JSONException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
