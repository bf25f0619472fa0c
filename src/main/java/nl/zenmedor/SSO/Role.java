package nl.zenmedor.SSO;

/**
 * The role a user logs in with. toString gives the person type code stored in
 * prs_persoon.ref_prs_type.
 */
public enum Role
{
	PATIENT("Patient"),
	CAREGIVER("Zorgverlener");

	private final String iPersonType;

	Role(String pPersonType)
	{
		iPersonType = pPersonType;
	}

	@Override
	public String toString()
	{
		return iPersonType;
	}
}
