package nl.curavista.jwt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's JWT library: a compact JWT (header.payload.signature) whose RS256
 * signature is checked against a PEM public key file.
 */
public class JWT
{
	private final String[] iParts;

	public JWT(String pToken)
	{
		iParts = pToken.trim().split("\\.");
	}

	/**
	 * @return true when the token is signed with RS256 by the private key of the given public key
	 */
	public boolean checkSignatureWithPubKey(String pPublicKeyPath) throws IOException, GeneralSecurityException
	{
		if (iParts.length != 3 || !"RS256".equals(decode(0).path("alg").asText()))
			return false;
		String lPem = new String(Files.readAllBytes(Paths.get(pPublicKeyPath)), StandardCharsets.US_ASCII);
		byte[] lKey = Base64.getMimeDecoder().decode(lPem.replaceAll("-----[A-Z ]+-----", ""));
		PublicKey lPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(lKey));
		Signature lSignature = Signature.getInstance("SHA256withRSA");
		lSignature.initVerify(lPublicKey);
		lSignature.update((iParts[0] + "." + iParts[1]).getBytes(StandardCharsets.US_ASCII));
		return lSignature.verify(Base64.getUrlDecoder().decode(iParts[2]));
	}

	public JsonNode getDecodedPayloadObject() throws IOException
	{
		return decode(1);
	}

	private JsonNode decode(int pPart) throws IOException
	{
		return new ObjectMapper().readTree(Base64.getUrlDecoder().decode(iParts[pPart]));
	}
}
