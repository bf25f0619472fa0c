/*
 * Holds the values of one OpenID Connect login as plain serializable fields with getters and
 * setters. Issuer and login hint can be read and set from anywhere. Authorization code, state and
 * access token can be reached only from this package and from subclasses.
 */
package nl.zenmedor.SSO;

import java.io.Serializable;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class OpenIDContext implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $"; 

    @Override
    public String toString() {
        // Each of the five fields is printed by its value, so a field that was never set shows as
        // "null".
        return "OpenIDContext [iIssuer=" + iIssuer + ", iLoginHint=" + iLoginHint + ", iAuthorizationCode=" + iAuthorizationCode + ", iState=" + iState + ", iAccessToken=" + iAccessToken + "]";
    }

    /**
     * Every field starts as null and no setter checks its argument, so a getter returns null until
     * its setter has been called.
     */
    private String        iIssuer = null;
    private String        iLoginHint = null;
    private String        iAuthorizationCode = null;
    private String        iState = null;
    private String        iAccessToken = null;

    private static Logger log4j = Log4jUtil.createLogger();

    public String getIssuer() {
        return iIssuer;
    }
    public void setIssuer(String pIssuer) {
        iIssuer = pIssuer;
    }
    public String getLoginHint() {
        return iLoginHint;
    }
    public void setLoginHint(String pLoginHint) {
        iLoginHint = pLoginHint;
    }
    protected String getAuthorizationCode() {
        return iAuthorizationCode;
    }
    protected void setAuthorizationCode(String pAuthorizationCode) {
        iAuthorizationCode = pAuthorizationCode;
    }
    protected String getState() {
        return iState;
    }
    protected void setState(String pState) {
        iState = pState;
    }
    protected String getAccessToken() {
        return iAccessToken;
    }
    protected void setAccessToken(String pAccessToken) {
        iAccessToken = pAccessToken;
    }
}
