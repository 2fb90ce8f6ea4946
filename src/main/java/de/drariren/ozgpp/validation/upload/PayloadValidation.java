package de.drariren.ozgpp.validation.upload;

import de.drariren.ozgpp.messagelibrary.PayloadTypes;
import de.drariren.ozgpp.validation.upload.exception.InvalidPayloadException;

import jakarta.xml.bind.JAXBElement;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.oasis_open.docs.bdxr.ns.xhe._1.aggregatecomponents.Payload;
import org.oasis_open.docs.bdxr.ns.xhe._1.basiccomponents.ContentTypeCode;
import org.oasis_open.docs.bdxr.ns.xhe._1.basiccomponents.ID;
import org.w3._2000._09.xmldsig_.KeyInfo;
import org.w3._2001._04.xmlenc_.CipherData;
import org.w3._2001._04.xmlenc_.EncryptedData;
import org.w3._2001._04.xmlenc_.EncryptedKey;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3._2001._04.xmlenc_.EncryptionProperties;
import org.w3._2001._04.xmlenc_.EncryptionProperty;

/**
 * PayloadValidation provides a method to validate a {@link Payload}.
 * <p>
 * During the validation a {@link ValidatedPayload} is created, which can be used further.
 * </p>
 */
@Slf4j
public class PayloadValidation {

  /**
   * Whitelists compared by exact, case-sensitive match after trimming; any other URI is rejected.
   */
  private static final Set<String> ALLOWED_SYMMETRIC_ALGORITHM = Set.of("http://www.w3.org/2009/xmlenc11#aes256-gcm");
  private static final Set<String> ALLOWED_KEY_ALGORITHM = Set.of("https://eprint.iacr.org/2018/1136");


  /**
   * Validates Payload and creates a {@link ValidatedPayload} object, which is used further.
   * <p>
   * To validate the algorithms and the payload id, there is a white list {@link #ALLOWED_SYMMETRIC_ALGORITHM},
   * {@link #ALLOWED_KEY_ALGORITHM} and {@link PayloadTypes}.
   * </p>
   *
   * @param payload - payload to validate.
   * @return - {@link ValidatedPayload} object.
   */
  public ValidatedPayload validate(Payload payload) {
    // Only the first EncryptedData in the payload content is used; later entries are ignored.
    EncryptedData encryptedContent = findFirstClassEntry(EncryptedData.class, payload.getPayloadContent().getContent());
    // The key is extracted and its algorithm checked before the builder runs, so an unknown key
    // algorithm fails ahead of every other check.
    EncryptedKey encryptedKey = this.getEncryptedKey(encryptedContent);
    this.validateKeyAlgorithm(encryptedKey);

    // Builder arguments are evaluated top to bottom, so the first failing check decides which
    // InvalidPayloadException message the caller sees.
    return ValidatedPayload.builder()
                           .isCipherDataCompressed(this.isCipherDataCompressed(encryptedContent))
                           .encryptedSymmetricKey(this.getEncryptedSymmetricKey(encryptedKey))
                           .preKeyByte(this.getPreKeyByte(encryptedKey))
                           .xhePayloadId(this.getXhePayloadId(payload))
                           .symmetricAlgorithm(this.getSymmetricAlgorithm(encryptedContent))
                           .build();
  }


  /**
   * Validates key algorithm.
   */
  private void validateKeyAlgorithm(EncryptedKey encryptedKey) {
    EncryptionMethodType encryptionMethod = encryptedKey.getEncryptionMethod();
    // trimToNull turns a whitespace-only algorithm into null, so it counts as missing rather than
    // unknown.
    if (encryptionMethod == null || StringUtils.isBlank(StringUtils.trimToNull(encryptionMethod.getAlgorithm()))) {
      throw new InvalidPayloadException("PayloadContent.EncryptedData.KeyInfo.EncryptedKey.EncryptionMethod must not be empty!");
    }
    // The trimmed value is used so surrounding whitespace in the XML does not break the whitelist
    // lookup.
    String algorithm = StringUtils.trimToNull(encryptionMethod.getAlgorithm());
    if (!ALLOWED_KEY_ALGORITHM.contains(algorithm)) {
      log.error("PayloadContent.EncryptedData.KeyInfo.EncryptedKey.EncryptionMethod, "
                + "Unknown or Wrong key algorithm '{}'", algorithm);
      throw new InvalidPayloadException("Unknown or wrong key algorithm is used!");
    }
  }


  /**
   * Validates symmetric algorithm.
   */
  private String getSymmetricAlgorithm(EncryptedData encryptedContent) {
    EncryptionMethodType encryptionMethod = encryptedContent.getEncryptionMethod();
    // Whitespace-only algorithms are reported as missing, the same as an absent EncryptionMethod.
    if (encryptionMethod == null || StringUtils.isBlank(StringUtils.trimToNull(encryptionMethod.getAlgorithm()))) {
      throw new InvalidPayloadException("PayloadContent.EncryptedData.EncryptionMethod must not be empty!");
    }
    String algorithm = StringUtils.trimToNull(encryptionMethod.getAlgorithm());
    if (!ALLOWED_SYMMETRIC_ALGORITHM.contains(algorithm)) {
      log.error("PayloadContent.EncryptedData.EncryptionMethod, "
                + "Unknown or Wrong symmetric algorithm '{}'", algorithm);
      throw new InvalidPayloadException("Unknown or wrong algorithm is used!");
    }
    return algorithm;
  }


  /**
   * Validates and returns XHE Payload-ID.
   *
   * @param payload XHE payload
   * @return Xhp payload Id
   */
  private String getXhePayloadId(Payload payload) {
    ID id = payload.getID();
    // A whitespace-only ID is treated as missing.
    if (id == null || StringUtils.isBlank(StringUtils.trimToNull(id.getValue()))) {
      throw new InvalidPayloadException("Payload Id missing.");
    }
    // The trimmed ID is both checked against PayloadTypes and returned.
    String idValue = StringUtils.trimToNull(id.getValue());
    ContentTypeCode contentTypeCode = payload.getContentTypeCode();
    // The content type code only has to be present; its value is not compared with anything.
    if (contentTypeCode == null || StringUtils.isBlank(StringUtils.trimToNull(contentTypeCode.getValue()))) {
      throw new InvalidPayloadException("Payload contentTypeCode missing.");
    }

    if (!this.checkPayloadType(idValue)) {
      throw new InvalidPayloadException("Payload type is invalid.");
    }
    return idValue;
  }


  /**
   * Returns public Pre Key.
   *
   * @param encryptedKey container
   * @return Pre key
   */
  private byte[] getPreKeyByte(EncryptedKey encryptedKey) {
    try {
      // Takes the first JAXBElement in KeyInfo and reads its value as the Base64-encoded key.
      JAXBElement<String> keyName = findFirstClassEntry(JAXBElement.class, encryptedKey.getKeyInfo().getContent());
      byte[] preKeyByte = Base64.getDecoder().decode(keyName.getValue());
      // The logged length is the Base64 string length, not the decoded byte count.
      log.debug("AttachmentDto.publicPreKey: {}, length: {}", keyName.getValue(), keyName.getValue().length());

      // An empty string decodes to an empty array and is rejected here.
      if (ArrayUtils.isEmpty(preKeyByte)) {
        throw new InvalidPayloadException("Public PRE Key is missing!");
      }
      return preKeyByte;
    }
    catch (RuntimeException e) {
      // Malformed Base64, a missing KeyInfo, a non-String element value and the empty-key case all
      // end up with this same message.
      throw new InvalidPayloadException("Public PRE Key is missing!");
    }
  }


  /**
   * Extracts EncryptedKey from the KeyInfo of the encrypted data.
   *
   * @param encryptedContent container
   * @return EncryptedKey
   */
  private EncryptedKey getEncryptedKey(EncryptedData encryptedContent) {
    KeyInfo keyInfo = encryptedContent.getKeyInfo();
    if (keyInfo == null) {
      throw new InvalidPayloadException("KeyInfo must not be empty!");
    }
    return findFirstClassEntry(EncryptedKey.class, keyInfo.getContent());
  }


  /**
   * Extracts EncryptedSymmetricKey from Payload.
   *
   * @param encryptedKey container
   * @return Encrypted symmetric key
   */
  private byte[] getEncryptedSymmetricKey(EncryptedKey encryptedKey) {
    CipherData cipherData = encryptedKey.getCipherData();
    if (cipherData == null) {
      throw new InvalidPayloadException("Encrypted symmetric key must not be empty!");
    }
    byte[] encryptedSymmetricKey = cipherData.getCipherValue();
    if (ArrayUtils.isEmpty(encryptedSymmetricKey)) {
      throw new InvalidPayloadException("Encrypted symmetric key must not be empty!");
    }
    log.debug("AttachmentDto.encryptedSymmetricKey: {}, length: {}", encryptedSymmetricKey,
              encryptedSymmetricKey.length);
    return encryptedSymmetricKey;
  }


  /**
   * Finds first entry from list.
   *
   * @param clazz - clazz to find
   * @param list - a list to search in
   * @param <T> - type of entry
   * @return - found object
   */
  private <T> T findFirstClassEntry(Class<T> clazz, List<?> list) {
    // The first instance of the class wins; an empty list throws with the simple class name in the
    // message.
    return list.stream().filter(clazz::isInstance).map(clazz::cast).findFirst()
               .orElseThrow(() -> new InvalidPayloadException(clazz.getSimpleName() + " not found in payload"));
  }


  /**
   * Checks whether the cihper data is compressed.
   *
   * @param encryptedContent container
   * @return flag, which indicates, if the cipher data is compressed
   */
  private boolean isCipherDataCompressed(EncryptedData encryptedContent) {
    boolean compressed = false;

    EncryptionProperties encryptionProperties = encryptedContent.getEncryptionProperties();
    // Only the first encryption property is examined; without properties the data counts as
    // uncompressed.
    if (encryptionProperties != null && !encryptionProperties.getEncryptionProperties().isEmpty()) {
      EncryptionProperty prop = encryptionProperties.getEncryptionProperties().get(0);

      // Both id and target must match, ignoring case; a null id or target yields false.
      if ("compressed".equalsIgnoreCase(prop.getId()) && "content".equalsIgnoreCase(prop.getTarget())) {
        compressed = true;
      }
    }

    log.debug("AttachmentEntity.compressed: {}", compressed);
    return compressed;
  }


  /**
   * Checks, if the id is allowed.
   *
   * @param id Payload id
   * @return true, if id is is allowed
   */
  private boolean checkPayloadType(String id) {
    return Arrays.stream(PayloadTypes.values())
                 .anyMatch(p -> p.isId(id));
  }

  /**
   * Class, which represent validated payload.
   */
  @Builder
  @Getter
  public static class ValidatedPayload {

    /**
     * Lombok keeps the name, so the getter and builder method are isCipherDataCompressed.
     */
    private boolean isCipherDataCompressed;
    private byte[] encryptedSymmetricKey;
    private byte[] preKeyByte;
    private String xhePayloadId;
    private String symmetricAlgorithm;
  }
}
