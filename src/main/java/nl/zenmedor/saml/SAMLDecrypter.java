/*
 * Loads a private key and the public key of its certificate from a PKCS12 keystore file, then
 * wraps them in an OpenSAML Decrypter that turns EncryptedAssertion elements into Assertions. The
 * constructor stores the four settings and calls init at once. As a result, a bad path, password
 * or alias fails construction rather than the first decrypt. The setters only store values; they
 * do not rebuild the decrypter.
 */
package nl.zenmedor.saml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoProvider;
import org.opensaml.xml.security.keyinfo.LocalKeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.provider.InlineX509DataProvider;
import org.opensaml.xml.security.keyinfo.provider.RSAKeyValueProvider;

public class SAMLDecrypter {
	private static Logger log4j = Log4jUtil.createLogger();

	private Decrypter iDecrypter = null;
	private String iKeyStore = null;
	private String iKeyStorePassword = null;
	private String iKeyAlias = null;
	private String iKeyPassword = null;

	public SAMLDecrypter(String pKeyStore, String pKeystorePassword,
			String pKeyAlias, String pKeyPassword)
			throws GeneralSecurityException {
		iKeyStore = pKeyStore;
		iKeyStorePassword = pKeystorePassword;
		iKeyAlias = pKeyAlias;
		iKeyPassword = pKeyPassword;
		init();
	}

	private void init() throws GeneralSecurityException {
		KeyStore store = null;
		try {
			if (log4j.isDebugEnabled())
				log4j.debug("Load keystore: " + getKeyStore());

			store = KeyStore.getInstance("PKCS12");
			// try-with-resources closes the file even when load fails, for example on a wrong
			// keystore password.
			try (FileInputStream lKeyStoreStream = new FileInputStream(getKeyStore())) {
				store.load(lKeyStoreStream, getKeyStorePassword().toCharArray());
			}
			if (log4j.isDebugEnabled())
				log4j.debug("Load key with alias: " + getKeyAlias());
			// Key and certificate are read under the same alias, so the entry must hold both. A
			// wrong key password raises an UnrecoverableKeyException, which leaves init as a
			// GeneralSecurityException without being logged here.
			PrivateKey lPrivateKey = (PrivateKey) store.getKey(getKeyAlias(),
					getKeyPassword().toCharArray());
			PublicKey lPublicKey = store.getCertificate(getKeyAlias())
					.getPublicKey();

			BasicCredential lPrivateCredential = new BasicCredential();
			lPrivateCredential.setPrivateKey(lPrivateKey);
			lPrivateCredential.setPublicKey(lPublicKey);

			// The static resolver offers only this one credential, so every encrypted key is
			// opened with this private key.
			StaticKeyInfoCredentialResolver lStaticCredResolver = new StaticKeyInfoCredentialResolver(
					lPrivateCredential);
			List<KeyInfoProvider> lKeyInfoProviders = new ArrayList<KeyInfoProvider>();
			lKeyInfoProviders.add(new RSAKeyValueProvider());
			lKeyInfoProviders.add(new InlineX509DataProvider());

			// The providers read an RSA key value or inline X509 data from the message's KeyInfo
			// and match it against the local credential.
			KeyInfoCredentialResolver lKeyInfoCredResolver = new LocalKeyInfoCredentialResolver(
					lKeyInfoProviders, lStaticCredResolver);
			// Resolvers are tried in order: an EncryptedKey inside the EncryptedData KeyInfo, one
			// beside it in the EncryptedAssertion, then one referenced through a RetrievalMethod.
			ChainingEncryptedKeyResolver lEncryptedKeyResolver = new ChainingEncryptedKeyResolver();
			lEncryptedKeyResolver.getResolverChain().add(
					new InlineEncryptedKeyResolver());
			lEncryptedKeyResolver.getResolverChain().add(
					new EncryptedElementTypeEncryptedKeyResolver());
			lEncryptedKeyResolver.getResolverChain().add(
					new SimpleRetrievalMethodEncryptedKeyResolver());
			// No data-key resolver is given, so the content key must come from unwrapping an
			// EncryptedKey with the keystore credential.
			Decrypter lDecrypter = new Decrypter(null, lKeyInfoCredResolver,
					lEncryptedKeyResolver);
			// The decrypted assertion gets a document of its own, so its signature can be checked
			lDecrypter.setRootInNewDocument(true);
			setDecrypter(lDecrypter);
		} catch (KeyStoreException e) {
			log4j.error("Could not load keystore." + getKeyStore(), e);
			throw new GeneralSecurityException("Could not load keystore.", e);
		} catch (FileNotFoundException e) {
			// This handler comes before the IOException handler because FileNotFoundException is
			// its subclass, so a missing file ends here.
			log4j.error("keystore not found." + getKeyStore(), e);
			throw new GeneralSecurityException("Keystore not found.", e);
		} catch (IOException e) {
			log4j.error("Error loading keystore." + getKeyStore(), e);
			throw new GeneralSecurityException("Error loading keystore.", e);
		}
	}

	public Assertion decrypt(EncryptedAssertion pEncryptedAssertion)
			throws GeneralSecurityException {
		Decrypter lDecrypter = getDecrypter();
		try {
			// A DecryptionException, for example when no resolver yields a key this credential
			// opens, becomes a GeneralSecurityException for the caller.
			return lDecrypter.decrypt(pEncryptedAssertion);
		} catch (DecryptionException e) {
			log4j.error("Error decrypting assertion", e);
			throw new GeneralSecurityException("Error decrypting assertion", e);
		}
	}

	protected Decrypter getDecrypter() {
		return iDecrypter;
	}

	protected void setDecrypter(Decrypter pDecrypter) {
		iDecrypter = pDecrypter;
	}

	protected String getKeyStore() {
		return iKeyStore;
	}

	protected void setKeyStore(String pKeyStore) {
		iKeyStore = pKeyStore;
	}

	protected String getKeyStorePassword() {
		return iKeyStorePassword;
	}

	protected void setKeyStorePassword(String pKeyStorePassword) {
		iKeyStorePassword = pKeyStorePassword;
	}

	protected String getKeyAlias() {
		return iKeyAlias;
	}

	protected void setKeyAlias(String pKeyAlias) {
		iKeyAlias = pKeyAlias;
	}

	protected String getKeyPassword() {
		return iKeyPassword;
	}

	protected void setKeyPassword(String pKeyPassword) {
		iKeyPassword = pKeyPassword;
	}

}
