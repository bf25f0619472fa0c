-- The tables and functions of the Oracle database that the handlers use, for H2 in Oracle mode
-- (the stand-in). Run on every connection (INIT=RUNSCRIPT), so every statement is re-runnable.
-- A person number is a DATE; the handlers read it as its Julian day number.
CREATE TABLE IF NOT EXISTS prs_persoon (
  prs_persoon_nr  DATE PRIMARY KEY,
  prs_init        VARCHAR2(30),
  ref_prs_type    VARCHAR2(20),
  bsn_hash        VARCHAR2(64),
  prs_naam        VARCHAR2(100),
  prs_voorletters VARCHAR2(20),
  prs_geslacht    VARCHAR2(1),
  prs_geb_dat     DATE,
  prs_sso         VARCHAR2(50),
  prs_instelling  VARCHAR2(50)
);

CREATE TABLE IF NOT EXISTS prs_sso_config (
  prs_persoon_nr  DATE,
  ext_user_id     VARCHAR2(100),
  ssoconfig       VARCHAR2(50)
);

CREATE TABLE IF NOT EXISTS saml_used_ids (
  id              VARCHAR2(100) PRIMARY KEY
);

-- The patients a caregiver may see.
CREATE TABLE IF NOT EXISTS acl_zvl_patient (
  zvl_persoon_nr  DATE,
  pat_persoon_nr  DATE
);

CREATE ALIAS IF NOT EXISTS TO_NUMBER AS $$
long toNumber(String pValue) { return Long.parseLong(pValue.trim()); } $$;

CREATE SCHEMA IF NOT EXISTS CRYPTWRAPPER;
-- The SHA-256 of the text as lowercase hex.
CREATE ALIAS IF NOT EXISTS CRYPTWRAPPER.HASH AS $$ import java.security.MessageDigest; @CODE
String hash(String pValue) throws Exception {
  StringBuilder lHex = new StringBuilder();
  for (byte lByte : MessageDigest.getInstance("SHA-256").digest(pValue.getBytes("UTF-8")))
    lHex.append(String.format("%02x", lByte));
  return lHex.toString();
} $$;

CREATE SCHEMA IF NOT EXISTS ACL;
-- 1 when the caregiver (Julian day number of prs_persoon_nr) may see the patient, else an error.
CREATE ALIAS IF NOT EXISTS ACL.ZVL_HAS_PATIENT AS $$ import java.sql.*; @CODE
int zvlHasPatient(Connection pConnection, int pPatNr, int pZvlNr, String pProtocol) throws SQLException {
  PreparedStatement lStatement = pConnection.prepareStatement("SELECT 1 FROM acl_zvl_patient"
      + " WHERE pat_persoon_nr = TO_DATE(?, 'J') AND zvl_persoon_nr = TO_DATE(?, 'J')");
  lStatement.setString(1, String.valueOf(pPatNr));
  lStatement.setString(2, String.valueOf(pZvlNr));
  if (!lStatement.executeQuery().next())
    throw new SQLException("Caregiver " + pZvlNr + " has no patient " + pPatNr);
  return 1;
} $$;
