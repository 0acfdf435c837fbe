package lib.common.entity;

/**
 * Shows messages to the user.
 */
public abstract class InfoHandler
{
	public abstract void showMessage(String msg);
}
