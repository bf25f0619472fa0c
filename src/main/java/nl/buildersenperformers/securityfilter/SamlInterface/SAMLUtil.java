package nl.buildersenperformers.securityfilter.SamlInterface;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;

/**
 * Reads the attributes of a SAML assertion.
 */
public class SAMLUtil
{
	private final Assertion iAssertion;

	public SAMLUtil(Assertion pAssertion)
	{
		iAssertion = pAssertion;
	}

	/**
	 * @return the first value of the named attribute, or null when the assertion has none
	 */
	public String getAttribute(String pName)
	{
		for (AttributeStatement lStatement : iAssertion.getAttributeStatements())
		{
			for (Attribute lAttribute : lStatement.getAttributes())
			{
				if (pName.equals(lAttribute.getName()) && !lAttribute.getAttributeValues().isEmpty())
				{
					XMLObject lValue = lAttribute.getAttributeValues().get(0);
					if (lValue instanceof XSString)
						return ((XSString) lValue).getValue();
					if (lValue instanceof XSAny)
						return ((XSAny) lValue).getTextContent();
				}
			}
		}
		return null;
	}
}
