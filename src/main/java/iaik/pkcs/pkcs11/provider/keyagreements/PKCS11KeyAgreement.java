/*
 * Adapts a PKCS#11 token's key-derivation mechanism to the JCE key agreement engine, with a
 * software engine as fallback for keys the token does not hold. Each engine call first passes the
 * key through the global key handler. A token key is set up through pkcs11Init, and a software key
 * goes to a delegate KeyAgreement, with currentKeyIsSoftwareKey_ recording which path the later
 * doPhase and generateSecret calls take. On the token path, init opens a session from the token
 * manager, a single last phase records the peer key, and generateSecret derives a key on that
 * session from the init key object and a template. Subclasses supply the mechanism, algorithm
 * name, key checks and maximum secret length.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

abstract public class PKCS11KeyAgreement
  extends KeyAgreementSpi
  implements PKCS11EngineClass
{

  /**
   * Source of sessions and of the delegate provider; taken from the spec when init gets
   * parameters, otherwise from the current provider instance.
   */
  protected TokenManager tokenManager_;

  /**
   * Session used for derivation; null after finalizePkcs11Operation or after a session key took it
   * over.
   */
  protected Session session_;

  /**
   * Session and template settings; its key template, if any, replaces the template deriveKey would
   * otherwise build.
   */
  protected PKCS11KeyAgreementSpec keyAgreementSpec_;

  /**
   * Set to true by pkcs11DoPhase once a valid phase key is accepted.
   */
  protected boolean keyAgreementSpecChanged_;

  /**
   * Becomes true after a token-path init; pkcs11DoPhase and the derivation methods refuse to run
   * while it is false.
   */
  protected boolean initialized_;

  /**
   * True from initializePkcs11Operation until finalizePkcs11Operation.
   */
  protected boolean pkcs11OperationInitialized_;

  protected IAIKPKCS11Key initKey_;

  /**
   * Token object of initKey_, passed as the base key to every derivation.
   */
  protected Key initKeyObject_;

  /**
   * Peer key from the last phase; its key object sizes the generic secret template.
   */
  protected IAIKPKCS11Key phaseKey_;

  /**
   * Chooses the delegate or the token path for doPhase and generateSecret; it keeps its previous
   * value when an init attempt throws.
   */
  protected boolean currentKeyIsSoftwareKey_;

  protected KeyAgreement softwareDelegate_;

  /**
   * Built lazily from getMechanism and reused for every support check.
   */
  protected Mechanism usedMechanisms_[];

  protected MechanismInfo usedMechanismInfos_[][];

  
  /**
   * The clone has its parameters cleared, so the support check compares only the mechanism type
   * and leaves the subclass's mechanism untouched.
   */
  protected Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      Mechanism mechanism = (Mechanism)getMechanism().clone();
      mechanism.setParameters(null);
      usedMechanisms_ = (new Mechanism[] { mechanism });
    }
    return usedMechanisms_;
  }// getUsedMechanisms

  
  /**
   * One row with one entry, matching the single mechanism, and it requires only the derive
   * capability.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDerive(true);
      usedMechanismInfos_ = (new MechanismInfo[][] { { mechanismInfo } });
    }
    return usedMechanismInfos_;
  }// getUsedMechanismFeatures

  
  /**
   * A TokenException during the query counts as not supported rather than being passed on.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    boolean supported;
    try {
      supported = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }// isSupportedBy

  
  /**
   * Called by both pkcs11Init variants before initKeyObject_ is replaced, so a rejected key leaves
   * the previous key object in place.
   */
  abstract protected void checkInitKeyObject(Key key)
      throws InvalidKeyException;

  
  /**
   * Called by pkcs11DoPhase with the peer key's token object.
   */
  abstract protected void checkPhaseKeyObject(Key key)
      throws InvalidKeyException;

  /**
   * The global key handler may convert the key; only a result of type IAIKPKCS11Key stays on the
   * token, and any other key needs software delegation enabled.
   */
  protected void engineInit(java.security.Key key, SecureRandom random)
      throws InvalidKeyException
  {
    java.security.Key handledKey = IAIKPkcs11.getGlobalKeyHandler()
        .handleKeyAgreementKey(getAlgorithmName(), key, null);
    if (handledKey instanceof IAIKPKCS11Key) {
      pkcs11Init(handledKey, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // The delegate is created once and reused across later inits.
        if (softwareDelegate_ == null)
          initializeSoftwareDelegate();
        softwareDelegate_.init(handledKey, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }// engineInit

  
  /**
   * An existing session is kept; a new one gets the negated read-only flag of the spec as its
   * argument.
   */
  protected void initializeSession()
  {
    try {
      if (session_ == null)
        session_ = keyAgreementSpec_.isUseROSession() ? tokenManager_
            .getSession(false) : tokenManager_.getSession(true);
      // Authorization is requested on every call when the spec asks for a user session, also for a
      // reused session.
      if (keyAgreementSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      // TokenException is wrapped in the runtime IAIKPkcs11Exception, so callers see no checked
      // token error.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }// initializeSession

  
  protected void initializePkcs11Operation()
  {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }// initializePkcs11Operation

  
  /**
   * Hands the session back to the token manager and drops the reference, so the next
   * initializeSession opens a new one.
   */
  protected void finalizePkcs11Operation()
  {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }// finalizePkcs11Operation

  
  /**
   * Prefers the delegate provider of the token manager's provider and falls back to the global one
   * when no token manager was set yet.
   */
  protected void initializeSoftwareDelegate()
  {
    DelegateProvider provider;
    if (tokenManager_ != null) {
      provider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      provider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithm = getAlgorithmName();
    softwareDelegate_ = provider.getKeyAgreement(algorithm);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate key agreement engine for " + algorithm);
    }
  }// initializeSoftwareDelegate

  
  /**
   * Name passed to the key handler and used to look up the software delegate.
   */
  abstract protected String getAlgorithmName();

  
  /**
   * Init without parameters: the token manager comes from the current provider instance, and a
   * default spec with the user role switched off is used.
   */
  protected void pkcs11Init(java.security.Key key, SecureRandom random)
      throws InvalidKeyException
  {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof IAIKPKCS11Key))
      throw new InvalidKeyException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    // initKey_ is assigned before the subclass check runs, while initKeyObject_ is only assigned
    // after it passes.
    initKey_ = (IAIKPKCS11Key) key;
    Key keyObject = initKey_.getKeyObject();
    checkInitKeyObject(keyObject);
    initKeyObject_ = keyObject;
    tokenManager_ = provider.getTokenManager();

    // The spec is built without a token manager, which is why tokenManager_ is taken from the
    // provider here.
    keyAgreementSpec_ = (PKCS11KeyAgreementSpec) new PKCS11KeyAgreementSpec(
        null).setUseUserRole(false);
    // Opens the session now, so doPhase and generateSecret can run without further setup.
    initializePkcs11Operation();

    initialized_ = true;
  }// pkcs11Init

  
  protected void engineInit(java.security.Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    java.security.Key handledKey = IAIKPkcs11.getGlobalKeyHandler()
        .handleKeyAgreementKey(getAlgorithmName(), key, params);
    if (handledKey instanceof IAIKPKCS11Key) {
      pkcs11Init(handledKey, params, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (softwareDelegate_ == null)
          initializeSoftwareDelegate();
        softwareDelegate_.init(handledKey, params, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }// engineInit

  
  /**
   * Init with parameters: the spec supplies both the settings and the token manager.
   */
  protected void pkcs11Init(java.security.Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof IAIKPKCS11Key))
      throw new InvalidKeyException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    // A null params argument is rejected here as well.
    if (params == null || !(params instanceof PKCS11KeyAgreementSpec))
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyAgreementSpec");
    initKey_ = (IAIKPKCS11Key) key;
    Key keyObject = initKey_.getKeyObject();
    checkInitKeyObject(keyObject);
    initKeyObject_ = keyObject;
    keyAgreementSpec_ = (PKCS11KeyAgreementSpec) params;
    tokenManager_ = keyAgreementSpec_.getTokenManager();

    initializePkcs11Operation();

    initialized_ = true;
  }// pkcs11Init  

  
  /**
   * The phase key goes through the key handler as well; the branch follows the path chosen at
   * init, not the type of this key.
   */
  protected java.security.Key engineDoPhase(java.security.Key key,
      boolean lastPhase) throws InvalidKeyException, IllegalStateException
  {
    java.security.Key handledKey = IAIKPkcs11.getGlobalKeyHandler()
        .handleKeyAgreementPhaseKey(getAlgorithmName(), key);
    java.security.Key result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.doPhase(handledKey, lastPhase);
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11DoPhase(handledKey, lastPhase);
    }
    return result;
  }// engineDoPhase

  
  /**
   * Supports exactly one phase: lastPhase false throws, and no intermediate key is ever returned.
   */
  protected java.security.Key pkcs11DoPhase(java.security.Key key,
      boolean lastPhase) throws InvalidKeyException, IllegalStateException
  {
    if (!initialized_)
      throw new IllegalStateException("Key agreement not initialized!");
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof IAIKPKCS11Key))
      throw new InvalidKeyException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    if (!lastPhase)
      throw new IllegalStateException("Multiple phases are unsupported");
    // Only stored here; the derivation happens later in generateSecret.
    phaseKey_ = (IAIKPKCS11Key) key;
    checkPhaseKeyObject(phaseKey_.getKeyObject());
    keyAgreementSpecChanged_ = true;
    return null;
  }// pkcs11DoPhase

  
  /**
   * Dispatches on the init path; the token path may return null when the derived value cannot be
   * read.
   */
  protected byte[] engineGenerateSecret() throws IllegalStateException
  {
    byte[] result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret();
      } else {
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret();
    }
    return result;
  }// engineGenerateSecret

  
  /**
   * Derives with no algorithm and sensitive false, so deriveKey builds a generic secret template
   * sized by getMaxSecretLength and the token may expose the value. The result is null unless the
   * VALUE attribute is known, present and not sensitive.
   */
  protected byte[] pkcs11GenerateSecret() throws IllegalStateException
  {
    if (!initialized_)
      throw new IllegalStateException("Key agreement not initialized!");
    byte[] result = null;
    Key key = deriveKey(null, false);
    Hashtable attributeTable = key.getAttributeTable();
    ByteArrayAttribute byteArrayAttribute = (ByteArrayAttribute) attributeTable
        .get(Attribute.VALUE);
    if (byteArrayAttribute != null && byteArrayAttribute.isStateKnown() &&
        byteArrayAttribute.isPresent() && !byteArrayAttribute.isSensitive()) {
      result = byteArrayAttribute.getByteArrayValue();
    }
    return result;
  }// pkcs11GenerateSecret

  
  /**
   * Same dispatch as the no-argument form, but it writes the secret into the caller's buffer.
   */
  protected int engineGenerateSecret(byte[] sharedSecret, int offset)
      throws IllegalStateException, ShortBufferException
  {
    int result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret(sharedSecret, offset);
      } else {
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret(sharedSecret, offset);
    }
    return result;
  }// engineGenerateSecret

  
  protected int pkcs11GenerateSecret(byte[] sharedSecret, int offset)
      throws IllegalStateException, ShortBufferException
  {
    // Goes back through engineGenerateSecret, which on the token path ends in
    // pkcs11GenerateSecret().
    byte[] secret = engineGenerateSecret();
    int result = -1;
    // When the value could not be read, -1 is returned and the buffer is neither checked nor
    // written.
    if (secret != null) {
      result = secret.length;
      if (sharedSecret == null)
        throw new NullPointerException(
            "Argument \"sharedSecret\" must not be null.");
      // Example: a 32-byte buffer with offset 20 has 12 bytes free, so a 16-byte secret throws
      // ShortBufferException before any copy.
      if (result > sharedSecret.length - offset)
        throw new ShortBufferException("Buffer too small. Bytes available: " +
            (sharedSecret.length - offset) + ", bytes needed: " + result);
      System.arraycopy(secret, 0, sharedSecret, offset, result);
    }
    return result;
  }// pkcs11GenerateSecret

  
  protected SecretKey engineGenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
  {
    SecretKey result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret(algorithm);
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret(algorithm);
    }
    return result;
  }// engineGenerateSecret

  
  /**
   * Derives a sensitive key of the requested algorithm and wraps the token object as a provider
   * secret key.
   */
  protected SecretKey pkcs11GenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
  {
    if (!initialized_)
      throw new IllegalStateException("Key agreement not initialized!");
    Key key = deriveKey(algorithm, true);
    if (key instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      IAIKPKCS11SecretKey secretKey = IAIKPKCS11SecretKey.create(tokenManager_,
          (iaik.pkcs.pkcs11.objects.SecretKey) key);
      // A session (non-token) key lives only as long as its session, so the session is handed over
      // to the returned key and a fresh one is taken for further use; finalize will then not
      // dispose the handed-over one.
      if (!key.getToken().getBooleanValue()) {
        secretKey.setSession(session_);
        session_ = null;
        initializePkcs11Operation();
      }
      // Key stores are notified after each new derived key.
      tokenManager_.notifyKeyStores();
      return secretKey;
    } else {
      // A derived object that is not a secret key releases the session before the error is thrown.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(
          "Expected a secret key, key derivation returned key: " + key);
    }
  }// pkcs11GenerateSecret

  
  /**
   * Derives the shared key on the token. Without a template in the key agreement
   * spec, a session secret key template matching the given algorithm is built.
   */
  private Key deriveKey(String algorithm, boolean sensitive)
  {
    // The mechanism comes from the subclass and is used with initKeyObject_ as the base key; the
    // phase key enters only through the template length in the generic case.
    Mechanism mechanism = getMechanism();
    Key template = keyAgreementSpec_ != null ? keyAgreementSpec_
        .getKeyTemplate() : null;
    if (template == null) {
      if (algorithm != null && !algorithm.equals("")) {
        // Algorithm names are compared case-insensitively; AES, RC2, RC4, RC5, Blowfish, Twofish
        // and CAST128/CAST5 get a value length of 16, CAST3 and CAST get 8, and DES, DESede and
        // IDEA get no length set.
        if (algorithm.equalsIgnoreCase("AES")) {
          template = new AESSecretKey();
          ((AESSecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("DESede")) {
          template = new DES3SecretKey();
        } else if (algorithm.equalsIgnoreCase("RC4")) {
          template = new RC4SecretKey();
          ((RC4SecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("DES")) {
          template = new DESSecretKey();
        } else if (algorithm.equalsIgnoreCase("IDEA")) {
          template = new IDEASecretKey();
        } else if (algorithm.equalsIgnoreCase("RC2")) {
          template = new RC2SecretKey();
          ((RC2SecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("RC5")) {
          template = new RC5SecretKey();
          ((RC5SecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("BLOWFISH")) {
          template = new BlowfishSecretKey();
          ((BlowfishSecretKey) template).getValueLen().setLongValue(new Long(
              16));
        } else if (algorithm.equalsIgnoreCase("TWOFISH")) {
          template = new TwofishSecretKey();
          ((TwofishSecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("CAST128") ||
            algorithm.equalsIgnoreCase("CAST5")) {
          template = new CAST128SecretKey();
          ((CAST128SecretKey) template).getValueLen().setLongValue(new Long(16));
        } else if (algorithm.equalsIgnoreCase("CAST3")) {
          template = new CAST3SecretKey();
          ((CAST3SecretKey) template).getValueLen().setLongValue(new Long(8));
        } else if (algorithm.equalsIgnoreCase("CAST")) {
          template = new CASTSecretKey();
          ((CASTSecretKey) template).getValueLen().setLongValue(new Long(8));
        } else {
          // An unknown name, like a null or empty one below, gets a generic secret whose length
          // comes from getMaxSecretLength of the phase key, so pkcs11DoPhase must have run first.
          template = new GenericSecretKey();
          ((GenericSecretKey) template).getValueLen().setLongValue(
              new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
        }
      } else {
        template = new GenericSecretKey();
        ((GenericSecretKey) template).getValueLen().setLongValue(
            new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
      }
      // These flags are set only on a built template; a template from the spec is used exactly as
      // given.
      iaik.pkcs.pkcs11.objects.SecretKey secretKey = (iaik.pkcs.pkcs11.objects.SecretKey) template;
      secretKey.getSensitive().setBooleanValue(sensitive);
      // The derived key is a session object, not stored on the token, and it is private.
      secretKey.getToken().setBooleanValue(Boolean.FALSE);
      secretKey.getPrivate().setBooleanValue(Boolean.TRUE);

    }
    try {
      return session_.deriveKey(mechanism, initKeyObject_, template);
    } catch (TokenException ex) {
      // A failed derivation releases the session before the wrapped exception is thrown, so a new
      // init is needed before another attempt.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }// deriveKey

  
  /**
   * Reads the VALUE attribute with the same rules as pkcs11GenerateSecret(), returning null when
   * the value is unknown, absent or sensitive.
   */
  protected byte[] extractValue(
      iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject)
  {
    if (secretKeyObject == null)
      throw new NullPointerException(
          "Argument \"secretKeyObject\" must not be null.");
    byte[] result = null;
    Hashtable attributeTable = secretKeyObject.getAttributeTable();
    ByteArrayAttribute byteArrayAttribute = (ByteArrayAttribute) attributeTable
        .get(Attribute.VALUE);
    if (byteArrayAttribute != null && byteArrayAttribute.isStateKnown() &&
        byteArrayAttribute.isPresent() && !byteArrayAttribute.isSensitive()) {
      result = byteArrayAttribute.getByteArrayValue();
    }
    return result;
  }// extractValue

  
  /**
   * Supplies the derive mechanism for deriveKey and the support check.
   */
  abstract protected Mechanism getMechanism();

  
  /**
   * Gives the value length of the generic secret template for the given phase key object.
   */
  abstract protected int getMaxSecretLength(Key keyObject);

  
  /**
   * Releases a session still held when the engine is collected; a session handed to a returned key
   * is no longer referenced here and is left alone.
   */
  protected void finalize()
      throws Throwable
  {
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    super.finalize();
  }// finalize

}// PKCS11KeyAgreement
