/*
 * Holds the SIAM server address and shared secret, plus the rid, credentials, attributes and
 * authentication level of one login, each as a plain field with a getter and a setter.
 */
package nl.zenvaro.SiamClient;

import java.io.Serializable;

import nl.zenvaro.securityfilter.SSO.SSOContext;

/**
 * Stand-in for the maker's SIAM client library: the state of one SIAM login, kept in the session.
 */
public class SiamContext implements SSOContext, Serializable
{
	private static final long serialVersionUID = 1L;

	private String iServerProtocol;
	private String iServerHost;
	private int iServerPort;
	private String iServerPath;
	private String iSharedSecret;
	private String iASelectServer;
	private String iAppUrl;
	private String iAppId;
	private String iRID;
	private String iCredentials;
	private String iAttributes;
	private String iAuthSpLevel;

	public String getServerProtocol() { return iServerProtocol; }
	public void setServerProtocol(String pServerProtocol) { iServerProtocol = pServerProtocol; }
	public String getServerHost() { return iServerHost; }
	public void setServerHost(String pServerHost) { iServerHost = pServerHost; }
	public int getServerPort() { return iServerPort; }
	public void setServerPort(int pServerPort) { iServerPort = pServerPort; }
	public String getServerPath() { return iServerPath; }
	public void setServerPath(String pServerPath) { iServerPath = pServerPath; }
	public String getSharedSecret() { return iSharedSecret; }
	public void setSharedSecret(String pSharedSecret) { iSharedSecret = pSharedSecret; }
	public String getASelectServer() { return iASelectServer; }
	public void setASelectServer(String pASelectServer) { iASelectServer = pASelectServer; }
	public String getAppUrl() { return iAppUrl; }
	public void setAppUrl(String pAppUrl) { iAppUrl = pAppUrl; }
	public String getAppId() { return iAppId; }
	public void setAppId(String pAppId) { iAppId = pAppId; }
	public String getRID() { return iRID; }
	public void setRID(String pRID) { iRID = pRID; }
	public String getCredentials() { return iCredentials; }
	public void setCredentials(String pCredentials) { iCredentials = pCredentials; }
	public String getAttributes() { return iAttributes; }
	public void setAttributes(String pAttributes) { iAttributes = pAttributes; }
	public String getAuthSpLevel() { return iAuthSpLevel; }
	public void setAuthSpLevel(String pAuthSpLevel) { iAuthSpLevel = pAuthSpLevel; }
}
