package lib.common.model;

/**
 * Keeps the logged-in account and its session id, stored through the subclass's key-value hooks.
 * Logged in means a session id is held.
 */
public abstract class LoginComponent
{
	private static final String KEY_ACCOUNT    = "login.component.account";
	private static final String KEY_SESSION_ID = "login.component.session_id";

	private volatile String loginAccount;
	private volatile String account;
	private volatile String sessionId;

	/**
	 * Restores a stored login and, if there is one, calls init.
	 */
	public void onStartUp()
	{
		if (containsKey(KEY_SESSION_ID))
		{
			account   = getValue(KEY_ACCOUNT);
			sessionId = getValue(KEY_SESSION_ID);
			init(account);
		}
	}

	/**
	 * Remembers the account being logged in with; the login state does not change.
	 */
	public void onClickLoginButton(String account)
	{
		loginAccount = account;
	}

	/**
	 * Stores the account of the last onClickLoginButton with this session, then calls init.
	 */
	public void onSuccessLogin(String sessionId)
	{
		account = loginAccount;
		this.sessionId = sessionId;
		save(KEY_ACCOUNT, account);
		save(KEY_SESSION_ID, sessionId);
		init(account);
	}

	public void logout()
	{
		removeEntry(KEY_SESSION_ID);
		removeEntry(KEY_ACCOUNT);
		sessionId = null;
		account   = null;
	}

	public boolean isLogined()
	{
		return sessionId != null;
	}

	public String getAccount()
	{
		return account;
	}

	/** null when logged out. */
	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Called once logged in (isLogined() true, account and session set).
	 */
	protected abstract void init(String account);

	protected abstract boolean containsKey(String key);

	protected abstract String getValue(String key);

	protected abstract void save(String key, String value);

	protected abstract void removeEntry(String key);
}
