package nl.zenmedor.SSO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * A base class for GZM specific SSO handlers
 *
 */
public abstract class GZMSSOHandler extends SSOHandler
{
        public static final String SOURCECODE_VERSION    = "$Revision: 1.2 $";

        /**
	 * Session attribute holding the SSO configuration name
	 */
	final static String SESSION_ATTRIBUTE_SSO_CONTEXT =
    "SSO_CONTEXT";


        /**
         * Used to retrieve the configuration name
         */
	private static final String ATTRIBUTE_SSO_CONFIG =
    "configname";

        /**
         * The name to use for the main connectionpool
         */
	private String iMainJdbcPoolName = null;

        /**
         * The name to use for the connection pool
         */
        private  String iJdbcPoolName;

       /**
         * What to do if an unknow user logs in. Depending on the actual redirect method, this parameter can be either a URL
         */
        protected   String iOnUnkownUser;
        /**
         * What to do on sign up. Depending on the actual redirect method, this parameter can be either a URL
         */
        protected   String iOnSignUp;
        /**
         * What to do if an error occurs. Depending on the actual redirect method, this parameter can be either a URL
         */
        protected   String iOnError;

    private static Logger log4j = nl.zenvaro.util.Log4jUtil.createLogger();



	/**
	 * Configure the component.
	 *
         * @param pConfig
         *    The new config of type Map.
	 */
        @Override
	public void setConfig(Map<String,String> pConfig) {
            if(log4j.isDebugEnabled()) log4j.debug("setConfig called");
            // The base class is configured first; the keys below are then read from the same map,
            // and a missing key leaves the field null.
            super.setConfig(pConfig);

            iJdbcPoolName = pConfig.get("JdbcPoolName");
            iMainJdbcPoolName = pConfig.get("MainJdbcPoolName");
            iOnUnkownUser = pConfig.get("OnUnkownUser");
            iOnSignUp = pConfig.get("OnSignUp");
            iOnError = pConfig.get("OnError");
            if(log4j.isDebugEnabled()) {
                log4j.debug("JdbcPoolName=" + iJdbcPoolName);
                log4j.debug("MainJdbcPoolName=" + iMainJdbcPoolName);
                log4j.debug("JdbcPoolName=" + iJdbcPoolName);
                log4j.debug("OnUnkownUser=" + iOnUnkownUser);
                log4j.debug("OnSignUp=" + iOnSignUp);
                log4j.debug("OnError=" + iOnError);
                log4j.debug("setConfig returned");
            }
	}

   /**
    * Gets the GZM User ID if we can find the extUserID
    * @param pSession
    * @param pUser
    * @param role
    * @return
    * @throws ServletException
    */
	protected String getExtUserID(HttpSession pSession, String pUser, Role role)
      throws ServletException {
            if(log4j.isDebugEnabled()) log4j.debug("getExtUserID called, user="+ pUser);
		Map<String,String>         lConfig	 = getConfig();

		// A null role returns null before any connection is borrowed, so no pool is touched.
		if(role == null)
      return null;

		String lConfigName  = lConfig.get(ATTRIBUTE_SSO_CONFIG);
		String lGzmUser   = null;
      Connection lConnection = null;
      ResultSet lResultSet = null;
      PreparedStatement lStatement  = null;
      try {
          // getConnection returns null when JdbcPoolName is not configured, which turns into a
          // ServletException here.
          lConnection = getConnection();
          if( lConnection == null )
              throw new ServletException("No JDBC Connection");

          String lStmt = " SELECT   p.prs_init"
                  + " FROM   prs_persoon p"
                  + "   INNER JOIN prs_sso_config c"
                  + "       ON p.prs_persoon_nr = c.prs_persoon_nr"
                  + "       AND c.ext_user_id = ?"
                  + "      AND c.ssoconfig = ?"
                  + " WHERE   p.ref_prs_type = ?";
          if(log4j.isDebugEnabled()) log4j.debug("SQL: " + lStmt);

          lStatement = lConnection.prepareStatement(lStmt);

          lStatement.setString(1, pUser );
          lStatement.setString(2, lConfigName);
          // The role is matched against ref_prs_type by its toString() value, so that text must
          // equal the stored type code.
          lStatement.setString(3, role.toString());
          if(log4j.isDebugEnabled()) log4j.debug("Statement: "+ lStatement.toString());

          lResultSet = lStatement.executeQuery();

          // Only the first row is used; if several persons match the external id, configuration
          // and type, the one returned depends on the database's row order.
          if( lResultSet.next() ) {
              lGzmUser = lResultSet.getString(1);
              if(log4j.isDebugEnabled()) log4j.debug("Authenticating user '"+ pUser +"', user found: "
                    + lGzmUser);

          }
          else {
              if(log4j.isDebugEnabled()) log4j.debug("Authenticating user '"+ pUser +"', user not found");
              if(log4j.isDebugEnabled()) log4j.debug("getExtUserID returned, value=" + null);
              return null;
          }
      }
		catch(SQLException lE) {
			throw new ServletException("Could not execute query", lE);
		}
		finally {
          JdbcUtil.close(lResultSet);
          JdbcUtil.close(lStatement);
          // The connection is released only when it was actually borrowed, so a failing borrow
          // does not release a null.
          if( lConnection != null )
              releaseConnection( lConnection );
		}
            if(log4j.isDebugEnabled()) log4j.debug("getExtUserID returned, value=" + lGzmUser);
      return lGzmUser;
	}


   /**
    * Checks for a valid ZVL/Patient combination, based on allowed Patient list, so no check of
    protocols in regios is needed
    The connection should be obtained from getMainConnection()!
    * @param pConnection
    * @param pPatNr
    * @param pZVLNr
    * @return true if the patient is linked to the ZVL otherwise false
    */
   protected boolean checkPatZVL(Connection pConnection, int pPatNr, int pZVLNr)
   {
        String lStmt = "SELECT ACL.ZVL_Has_Patient(?,?,null) FROM DUAL";
        PreparedStatement lCallStmt = null;
        ResultSet lResultSet = null;
        try
        {
            // the ZVL_Has_Patient function will give an error if there is no match
            lCallStmt = pConnection.prepareStatement(lStmt);
            lCallStmt.setInt(1, pPatNr);
            lCallStmt.setInt(2, pZVLNr);
            lResultSet = lCallStmt.executeQuery();
            // Any returned row counts as a match and the selected value is not inspected.
            if (lResultSet.next())
            {
                if (log4j.isDebugEnabled()) log4j.debug("Pat: " + pPatNr + ", ZVL: " + pZVLNr +
                        " have a match");
                return true;
            }
            else
              return false;
        }
        catch (SQLException ex)
        {
            // Every SQLException, not only the no-match error, is logged as a warning and reported
            // as false rather than thrown.
            log4j.warn("ZVL check PAT, pat: " + pPatNr + ", zvl: " + pZVLNr + " no match", ex);
            return false;
        }
        finally
        {
            // Only the statement and result set are closed; pConnection stays open for the caller
            // to release.
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lCallStmt);
        }

    }

    /**
     * Gets the PRS_Persoon_Nr
     * @param pSession
     * @param pConnection
     * @param pUser
     * @return
     * @throws ServletException
     */
   protected int getUserID(HttpSession pSession, Connection pConnection, String pUser)
      throws ServletException {
            if(log4j.isDebugEnabled()) log4j.debug("getUserID called, user="+ pUser);
		Map<String,String>         lConfig	 = getConfig();
		String lConfigName  = lConfig.get(ATTRIBUTE_SSO_CONFIG);
		int lGzmUser   = 0;
      // The SSO configuration name is stored in the session before the connection check and the
      // query run, so it is set even when this method throws or returns 0.
      pSession.setAttribute(SESSION_ATTRIBUTE_SSO_CONTEXT, lConfigName);
      ResultSet lResultSet = null;
      PreparedStatement lStatement  = null;
        try
        {
            if (pConnection == null)
                throw new ServletException("No JDBC Connection");

            String lStmt = " SELECT   to_number(to_char(p.prs_persoon_nr,'J')) prs_persoon_nr"
                + " FROM   prs_persoon p"
                + " WHERE   p.prs_init = ?";

          if(log4j.isDebugEnabled()) log4j.debug("SQL: " + lStmt);

          // pConnection is owned by the caller: statement and result set are closed here, but the
          // connection is never released.
          lStatement = pConnection.prepareStatement(lStmt);

          lStatement.setString(1, pUser );
          if(log4j.isDebugEnabled()) log4j.debug("Statement: "+ lStatement.toString());

          lResultSet = lStatement.executeQuery();

          // Only the first matching row is read; any further persons with the same prs_init are
          // ignored.
          if( lResultSet.next() ) {
              lGzmUser = lResultSet.getInt(1);
              if(log4j.isDebugEnabled()) log4j.debug("Authenticating user '"+ pUser +"', user found: "
                    + lGzmUser);

          }
          else {
              if(log4j.isDebugEnabled()) log4j.debug("Finding user '"+ pUser + "', user not found");
              if(log4j.isDebugEnabled()) log4j.debug("getUserID returned, value=0");
              // 0 is the not-found result, so callers must treat 0 as "no such user" rather than
              // as a person number.
              return 0;
          }
        }
        catch (SQLException ex)
        {
            throw new ServletException("Could not execute query", ex);
        } finally
        {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
        }
        if (log4j.isDebugEnabled()) log4j.debug("getUserID returned, value=" + lGzmUser);
        return lGzmUser;
    }
    /**
     * Gets a connection to the JdbcPool named iJdbcPoolName or null
     * @return
     * @throws SQLException
     */
   protected Connection getConnection() throws SQLException {
      if(log4j.isDebugEnabled()) log4j.debug("getConnection called");
        // Without a JdbcPoolName this returns null instead of throwing; callers must check for
        // null.
        if( iJdbcPoolName != null ) {


            JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName);

            // The borrowed connection must be handed back through releaseConnection, not closed
            // directly.
            Connection lConnection = lPool.borrowConnection();
            if(log4j.isDebugEnabled()) log4j.debug("getConnection returned, value=" + lConnection);
            return lConnection;
        }
        else
        {
            if(log4j.isDebugEnabled()) log4j.debug("getConnection returned, value=" + null);
            return null;
        }
    }

    /**
     * Gets a connection to the JdbcPool named iMainJdbcPoolName or null
     * @return
     * @throws SQLException
     */
   protected Connection getMainConnection(HttpServletRequest pRequest) throws SQLException {

          if(log4j.isDebugEnabled()) log4j.debug("getMainConnection called");
       if (iMainJdbcPoolName != null)
       {



           JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool(
                   iMainJdbcPoolName);

           // Connections from this pool must be handed back through releaseMainConnection, not
           // releaseConnection, which returns to the other pool.
           Connection lConnection = lPool.borrowConnection();
          if(log4j.isDebugEnabled()) log4j.debug("getMainConnection returned, value=" + lConnection);
           return lConnection;
       }
       else
       {
           if(log4j.isDebugEnabled()) log4j.debug("getMainConnection returned, value=" + null);
           return null;
       }
   }

    /**
     * returns the connection to the ConnectionPool
     * @param pConnection
     */
   protected void releaseConnection( Connection pConnection ) {
      if(log4j.isDebugEnabled()) log4j.debug("releaseConnection called");
        // The pool is looked up again by name, so iJdbcPoolName must not change between borrowing
        // and returning a connection.
        if( iJdbcPoolName != null ) {
            JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName);
            lPool.returnConnection( pConnection );
        }
        if(log4j.isDebugEnabled()) log4j.debug("releaseConnection returned");
    }

   protected void releaseMainConnection(HttpServletRequest pRequest, Connection pConnection)
    {
        if(log4j.isDebugEnabled()) log4j.debug("releaseMainConnection called");
          // The pool is looked up again by name, so iMainJdbcPoolName must not change between
          // borrowing and returning a connection.
          if( iMainJdbcPoolName != null )
          {
              JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool( iMainJdbcPoolName);
              lPool.returnConnection( pConnection );
          }
        if(log4j.isDebugEnabled()) log4j.debug("releaseMainConnection returned");
    }
}
