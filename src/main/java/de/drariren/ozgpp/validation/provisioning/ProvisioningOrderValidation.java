package de.drariren.ozgpp.validation.provisioning;

import de.drariren.ozgpp.messagelibrary.PayloadTypes;
import de.drariren.ozgpp.validation.provisioning.exception.InvalidProvisioningOrderException;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Validation for provisioning order
 */
@Slf4j
public class ProvisioningOrderValidation<P extends ProvisioningOrder<A>, A extends Attachment>
{

  /**
   * executes base validation and returns specific extracted values for delivery to the follow service
   *
   * @param provisioningOrder provisioning order to validate
   * @return extracted values of validated provisioning order
   */
  public ValidationInfos validate(@NonNull P provisioningOrder)
  {
    // With these defaults the pre check does nothing and the post check returns empty, so the pre
    // public key is only compared among the attachments themselves.
    return validate(provisioningOrder, new CustomerChecks<>()
    {
    });
  }

  /**
   * executes base validation and returns specific extracted values for delivery to the follow service
   *
   * @param provisioningOrder provisioning order to validate
   * @param customerChecks customer specific checks to execute
   * @return extracted values of validated provisioning order
   */
  public ValidationInfos validate(@NonNull P provisioningOrder, CustomerChecks<P, A> customerChecks)
  {
    Objects.requireNonNull(provisioningOrder, "the provisioning order must not be null");
    List<A> attachments = provisioningOrder.getAttachments();
    // Empty lists must be rejected here, because the key and algorithm checks below read index 0.
    if (attachments == null || attachments.isEmpty())
    {
      throw new InvalidProvisioningOrderException("No Attachments found.");
    }

    // Runs before the built-in checks, so it may see duplicate ids or missing bodies;
    // customerChecks must not be null.
    customerChecks.preChecks(provisioningOrder, attachments);

    checkOfDuplicatePayloadIds(attachments);
    // Ids are matched against the type id ignoring case, while the duplicate check is
    // case-sensitive: two ids differing only in case pass that check but give a count of 2 here.
    checkExactlyOneBodyCountOf(PayloadTypes.LETTER_BODY,
                               attachments,
                               "Exactly one payload for letter body is mandatory.");
    checkExactlyOneBodyCountOf(PayloadTypes.CONFIDENTIAL_META_DATA,
                               attachments,
                               "Exactly one payload for confidential meta data body is mandatory.");

    // Each of these takes the first attachment's value as the reference.
    byte[] symmetricKey = checkSymmetricKeysIfTheyAreEqualAndReturnOne(attachments);
    String symmetricAlgorithm = checkSymmetricAlgorithmIfTheyAreEqualAndReturnOne(attachments);
    byte[] attachmentsPrePublicKey = checkForPrePublicKeyIfTheyAreEqualAndReturnOne(attachments);

    // Receives the pre key the attachments agreed on; returning a present value forces a match
    // against it.
    Optional<byte[]> prePublicKeyOptional = customerChecks.postChecks(provisioningOrder,
                                                                      attachments,
                                                                      attachmentsPrePublicKey);
    checkPrePublicKey(attachmentsPrePublicKey, prePublicKeyOptional);

    return ValidationInfos.builder()
      .encryptedSymmetricKey(symmetricKey)
      .symmetricAlgorithm(symmetricAlgorithm)
      .build();
  }

  private void checkOfDuplicatePayloadIds(List<A> attachments)
  {
    // List size against set size: ids [a, b, a] give 3 against 2 and are rejected. Two null ids
    // collapse in the set as well.
    List<String> xhePayloadIdList = attachments.stream()
      .map(Attachment::getPayloadId)
      .toList();
    Set<String> xhePayloadIdSet = attachments.stream()
      .map(Attachment::getPayloadId)
      .collect(Collectors.toSet());

    if (xhePayloadIdSet.size() < xhePayloadIdList.size())
    {
      throw new InvalidProvisioningOrderException("Duplicate Xhe payloadIds found.");
    }
  }

  private void checkExactlyOneBodyCountOf(PayloadTypes payloadType, List<A> attachments, String errorMessage)
  {
    // A null payload id never equals the type id, so it never counts.
    if (attachments.stream()
      .filter(a -> payloadType.getId().equalsIgnoreCase(a.getPayloadId()))
      .count() != 1)
    {
      throw new InvalidProvisioningOrderException(errorMessage);
    }
  }

  private byte[] checkSymmetricKeysIfTheyAreEqualAndReturnOne(List<A> attachments)
  {
    List<byte[]> symmKeyList = attachments.stream()
      .map(Attachment::getEncryptedSymmetricKey)
      .toList();
    // Keys are compared by content; if every key is null they count as equal and null is returned.
    byte[] firstKey = symmKeyList.get(0);

    if (!symmKeyList.stream().allMatch(a -> Arrays.equals(firstKey, a)))
    {
      throw new InvalidProvisioningOrderException("All encrypted symmetric keys within a message must be the same.");
    }
    return firstKey;
  }

  private String checkSymmetricAlgorithmIfTheyAreEqualAndReturnOne(List<A> attachments)
  {
    List<String> symmetricAlgorithmList = attachments.stream()
      .map(Attachment::getSymmetricAlgorithm)
      .toList();
    String symmetricAlgorithm = symmetricAlgorithmList.get(0);

    // The comparison is case-sensitive. A null first algorithm throws NullPointerException when
    // this reference is bound, not a validation exception.
    if (!symmetricAlgorithmList.stream().allMatch(symmetricAlgorithm::equals))
    {
      throw new InvalidProvisioningOrderException("All symmetric algorithm within a message must be the same.");
    }
    return symmetricAlgorithm;
  }

  private byte[] checkForPrePublicKeyIfTheyAreEqualAndReturnOne(List<A> attachments)
  {
    List<byte[]> publicKeyList = attachments.stream()
      .map(Attachment::getPublicPreKey)
      .toList();
    byte[] firstPublicKey = publicKeyList.get(0);

    if (!publicKeyList.stream().allMatch(a -> Arrays.equals(firstPublicKey, a)))
    {
      throw new InvalidProvisioningOrderException("All public keys within a message must be the same.");
    }
    return firstPublicKey;
  }

  private void checkPrePublicKey(byte[] attachmentsPrePublicKey, Optional<byte[]> prePublicKeyOptional)
  {
    // An empty Optional skips the check; a present but empty array is rejected as a missing key
    // before any comparison.
    if (prePublicKeyOptional.isPresent())
    {
      byte[] prePublicKey = prePublicKeyOptional.get();
      if (prePublicKey.length == 0)
      {
        throw new InvalidProvisioningOrderException("Public key not found.");
      }
      if (!Arrays.equals(attachmentsPrePublicKey, prePublicKey))
      {
        throw new InvalidProvisioningOrderException("Invalid Public key was used.");
      }
    }
  }

  /**
   * Carries only the key and algorithm; the pre public key is checked but not passed on.
   */
  @Getter
  @Builder
  public static class ValidationInfos
  {
    private byte[] encryptedSymmetricKey;

    private String symmetricAlgorithm;
  }

  public interface CustomerChecks<P extends ProvisioningOrder<A>, A extends Attachment>
  {
    /**
     * this method is called before the default checks
     *
     * @param provisioningOrder to check
     * @param attachments of the provisioning order to check
     */
    default void preChecks(P provisioningOrder, List<A> attachments)
    {

    }

    /**
     * this method is called after the default checks and if they are successful this method will be called
     *
     * @param provisioningOrder to check
     * @param attachments of the provisioning order to check
     * @param attachmentsPrePublicKey corresponding pre public key from the attachments which will be validated
     * @return the expected pre public key; if present it must match the pre public key of the attachments
     */
    default Optional<byte[]> postChecks(P provisioningOrder, List<A> attachments, byte[] attachmentsPrePublicKey)
    {
      // No expected key, so checkPrePublicKey does nothing.
      return Optional.empty();
    }
  }
}
