package nl.zenmedor.SSO;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityInterfaceParameter;

import org.apache.log4j.Logger;

/*
 * Authenticatie op basis van IP-adres en username/password parameters
 * 
 */
public class IPZenmedorUP extends IPZenmedor {

  /**
	 * Versie van de broncode
	 */
  public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

  private static Logger log4j = Logger.getLogger(SecurityInterfaceParameter.class.getName());


  // Naam van de variabele waarde de username in zit
  private static String iUserParameter = "_username";

  // Naam van de variabele waarde de password in zit
  private static String iPasswordParameter = "_passwd";


  /*
   * Interface to implement. Return null if user/password combination not
   * correct. May return newly allocated Principal
   */
  public Principal verify(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException {
    if(log4j.isDebugEnabled())
      log4j.debug("verify called");

    // getSession() creates a session when none exists, so the patient attributes below always have
    // somewhere to go.
    HttpSession lSess = pRequest.getSession();

    // Controleer of de user/password van de request overeen komt.
    String lUser = pRequest.getParameter(iUserParameter);
    String lPassword = pRequest.getParameter(iPasswordParameter);

    // Controleer password
    Principal lZvlPrin = pSecurityFilter.authenticate(pRequest, lUser, lPassword, null);

    // Als user geauthenticeerd is
    // Dan kijken of we een patientnr hebben.
    if (lZvlPrin != null) {
      // Session attributes are set only for an authenticated user; when authentication fails, null
      // is returned and the session is left as it was.
      log4j.debug("User authenticated: " + lZvlPrin);

      // Zoek patientnr uit variabelen
      int lPatId = this.getPatientFromRequest(pRequest);

      Connection lConn = null;
      Connection lMainConn = null;
      try
      {
        // Connectie naar de database
        lConn = this.getConnection(pRequest);

        // Connectie naar de hoofddatabase
        lMainConn = this.getMainConnection(pRequest);


        // Zoek ZvlNr op voor ingelogde user
        int lZvlNr = getUserID(lSess, lConn, lUser);

        // Controleer of ZVL nr bij gespecificeerde patient mag
        if (!this.checkPatZVL(lMainConn, lPatId, lZvlNr))
        {
          log4j.debug("No patient en zvl match");

          // A patient the care provider may not see is dropped. The user then gets the patient
          // list instead of the requested patient.
          lPatId = 0;
        }

        if(log4j.isDebugEnabled())
          log4j.debug("Patient from request: " + lPatId);

        // Patientnr opgehaald, zet in session
        if (lPatId > 0) {
          // The number is stored as a String, so readers of S_PRS_PERSOON_NR must parse it back.
          lSess.setAttribute("S_PRS_PERSOON_NR", ""+lPatId);
        } else if(lPatId == 0) {
          // Patienten lijst opvragen
          lSess.setAttribute("S_NEXT_CDDID", "patienten_list");
        }

      } catch (SQLException e) {
        // SQL failures surface as ServletException because verify may only throw that.
        throw new ServletException("Error getting connection", e);
      } finally {
        this.releaseConnection(pRequest, lConn);
        this.releaseMainConnection(pRequest, lMainConn);
      }
    }

    if(log4j.isDebugEnabled())
      log4j.debug("verify returned value=" + lZvlPrin);

    return lZvlPrin;
  }

  public boolean canHandleAuthentication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse)
  {
    // Call base, kijken of IP is goed
    boolean lIpOk = super.canHandleAuthentication(pSecurityFilter, pRequest, pResponse);
    // The IP check runs first. User and password parameters are only looked at for addresses the
    // base class accepts.
    if (lIpOk)
    {
      // Controleer of de user/password van de request overeen komt.
      String lUser = pRequest.getParameter(iUserParameter);
      String lPassword = pRequest.getParameter(iPasswordParameter);

      if(log4j.isDebugEnabled())
        log4j.debug("User=" + lUser);

      // Only the presence of the password is logged, never its value.
      if(log4j.isDebugEnabled())
        log4j.debug("Password present: " + (lPassword == null ? "no" : "yes"));

      // Controleer of user/pass ingevuld zijn
      if(lUser != null && lPassword != null)
      {
        // User parameters ingevuld, op deze manier mag deze module
        // de authenticatie doen
        return true;
      }
      else
        return false;
    }
    else
    {
      // IP verkeerd, we mogen dit niet
      return false;
    }
  }

  public void updateTimeout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse) throws ServletException
  {
    if(log4j.isDebugEnabled())
      log4j.debug("updateTimeout called");

    // Session
    HttpSession lSess = lRequest.getSession();

    // Principal opvragen
    Principal lSessionUser = lRequest.getUserPrincipal();

    // Patienten ID halen en kijken of we nog ok zijn
    int lPatId = this.getPatientFromRequest(lRequest);

    // -1 means the request carries no patient parameter. Returning here keeps the current session
    // patient and opens no connections.
    if (lPatId == -1)
    {
      // Doe niks, -1 is niet geparametriseerd
      return;
    }

    // Both start as null so the finally block can hand them back even when opening one of them
    // fails.
    Connection lConn = null;
    Connection lMainConn = null;

    try
    {
      // Connectie naar de database
      lConn = this.getConnection(lRequest);

      // Connectie naar de hoofddatabase
      lMainConn = this.getMainConnection(lRequest);

      // Zoek ZvlNr op voor ingelogde user
      int lZvlNr = getUserID(lSess, lConn, lSessionUser.getName());

      // Controleer of ZVL nr bij gespecificeerde patient mag
      if (!this.checkPatZVL(lMainConn, lPatId, lZvlNr))
      {
        log4j.debug("No patient en zvl match");

        lPatId = 0;
      }

      if(log4j.isDebugEnabled())
        log4j.debug("Patient from request: " + lPatId);

      // Patientnr opgehaald, zet in session
      if (lPatId > 0)
      {
        lSess.setAttribute("S_PRS_PERSOON_NR", ""+lPatId);
      }
      else if(lPatId == 0)
      {
        // Patienten lijst opvragen
        lSess.setAttribute("S_NEXT_CDDID", "patienten_list");
      }

      this.releaseConnection(lRequest, lConn);

    }
    catch (SQLException e)
    {
      throw new ServletException("Error getting connection", e);
    }
    finally
    {
      this.releaseConnection(lRequest, lConn);
      this.releaseMainConnection(lRequest, lMainConn);
    }
  }
}
