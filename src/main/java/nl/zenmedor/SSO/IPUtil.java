/*
 * Tests whether an IPv4 address lies in a subnet written as "address/bits" by turning both
 * addresses into 32-bit ints and comparing them under a mask built from the prefix length.
 */
package nl.zenmedor.SSO;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class IPUtil {
  /**
   * Versie van de broncode
   */
  public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

  private static Logger log4j = Log4jUtil.createLogger();

  public static boolean check(String ipaddress, String subnet) throws UnknownHostException {
    if (log4j.isDebugEnabled())
      log4j.debug("check called, ip:[" + ipaddress + "], subnet=[" + subnet + "]");
    String[] fields = null;
    // Een IPv6-adres valt nooit binnen een IPv4-subnet
    if (!(InetAddress.getByName(ipaddress) instanceof Inet4Address))
      return false;
    int numaddr = IpToInt(ipaddress);
    // The subnet must contain "/" followed by a prefix length from 0 to 32, otherwise fields[1] or
    // parseInt throws.
    fields = subnet.split("/");
    int numsubnet = IpToInt(fields[0]);
    int subnetbits = Integer.parseInt(fields[1]);
    // Een shift van 32 bits verschuift in Java niets, dus /0 apart afhandelen
    int subnetmask = subnetbits == 0 ? 0 : (0xffffffff << (32 - subnetbits));
    boolean val = ((numsubnet & subnetmask) == (numaddr & subnetmask));

    if (log4j.isDebugEnabled())
      log4j.debug("check returned, value=" + val);

    return val;
  }

  private static int IpToInt(String host) throws UnknownHostException {
    Inet4Address inet = (Inet4Address)InetAddress.getByName(host);
    byte[] bytes = inet.getAddress();
    // The & 0xFF stops sign extension, so an octet such as 192 does not fill the higher octets
    // with ones.
    int result = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | ((bytes[3] & 0xFF) << 0);

    return result;
  }
}
