package nl.zenvaro.securityfilter;

/**
 * Names the log category of the user/password parameter login (IPZenmedorUP).
 */
public class SecurityInterfaceParameter
{
}
