package nl.zenvaro.securityfilter.SSO;

/**
 * The state of one login at an SSO server, as the SIAM handlers fill and read it.
 */
public interface SSOContext
{
	void setServerProtocol(String pServerProtocol);

	void setServerHost(String pServerHost);

	void setServerPort(int pServerPort);

	void setServerPath(String pServerPath);

	void setSharedSecret(String pSharedSecret);

	void setASelectServer(String pASelectServer);

	void setAppUrl(String pAppUrl);

	void setAppId(String pAppId);

	String getRID();

	void setCredentials(String pCredentials);

	String getAttributes();

	String getAuthSpLevel();
}
