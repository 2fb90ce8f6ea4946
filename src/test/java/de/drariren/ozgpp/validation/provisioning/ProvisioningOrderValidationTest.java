/*
 * Tests ProvisioningOrderValidation on minimal attachments and orders whose getters Lombok
 * generates. Every attachment from attachment() shares one key, one algorithm and one pre key, so
 * an order is refused only where a test changes the id or a single field. Each refusal is checked
 * by its exception type and its exact message. The customer hooks are tested too: a preChecks that
 * throws, and a postChecks that returns the pre key it expects.
 */
package de.drariren.ozgpp.validation.provisioning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.ozgpp.validation.provisioning.ProvisioningOrderValidation.CustomerChecks;
import de.drariren.ozgpp.validation.provisioning.ProvisioningOrderValidation.ValidationInfos;
import de.drariren.ozgpp.validation.provisioning.exception.InvalidProvisioningOrderException;

import java.util.List;
import java.util.Optional;

import lombok.Value;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ProvisioningOrderValidationTest
{

  private static final byte[] KEY = {1, 2, 3};

  private static final byte[] PRE_KEY = {4, 5, 6};

  private static final String ALGORITHM = "http://www.w3.org/2009/xmlenc11#aes256-gcm";

  /**
   * The lower-case letterBody still counts as the letter body, so ids are matched ignoring case.
   */
  private static final TestOrder VALID_ORDER = order(attachment("letterBody"), attachment("ConfidentialMetaData"));

  @Value
  static class TestAttachment implements Attachment
  {
    String payloadId;

    byte[] encryptedSymmetricKey;

    String symmetricAlgorithm;

    byte[] publicPreKey;
  }

  @Value
  static class TestOrder implements ProvisioningOrder<TestAttachment>
  {
    List<TestAttachment> attachments;
  }

  private final ProvisioningOrderValidation<TestOrder, TestAttachment> validation = new ProvisioningOrderValidation<>();

  private static TestAttachment attachment(String payloadId)
  {
    return new TestAttachment(payloadId, KEY, ALGORITHM, PRE_KEY);
  }

  private static TestOrder order(TestAttachment... attachments)
  {
    return new TestOrder(List.of(attachments));
  }

  private static void assertRefused(String message, Executable executable)
  {
    // assertThrows hands back the exception, so the message must match exactly.
    assertEquals(message, assertThrows(InvalidProvisioningOrderException.class, executable).getMessage());
  }

  private void assertOrderRefused(String message, TestAttachment... attachments)
  {
    assertRefused(message, () -> validation.validate(order(attachments)));
  }

  /**
   * Overrides only postChecks, and the key it returns is compared with the pre key the attachments
   * share.
   */
  private static CustomerChecks<TestOrder, TestAttachment> expectingPreKey(Optional<byte[]> preKey)
  {
    return new CustomerChecks<>()
    {
      @Override
      public Optional<byte[]> postChecks(TestOrder order, List<TestAttachment> attachments, byte[] attachmentsPreKey)
      {
        return preKey;
      }
    };
  }

  @Test
  void validatesOrder()
  {
    ValidationInfos infos = validation.validate(VALID_ORDER);

    assertArrayEquals(KEY, infos.getEncryptedSymmetricKey());
    assertEquals(ALGORITHM, infos.getSymmetricAlgorithm());
  }

  @Test
  void refusesInvalidOrders()
  {
    TestAttachment letterBody = attachment("LetterBody");
    TestAttachment metaData = attachment("ConfidentialMetaData");

    assertOrderRefused("No Attachments found.");
    // Two letter bodies here also break the exactly-one rule, yet the duplicate message is
    // expected, so the duplicate check runs first.
    assertOrderRefused("Duplicate Xhe payloadIds found.", letterBody, letterBody, metaData);
    // LetterBody and LETTERBODY pass the duplicate check as different strings, but both count as
    // letter bodies when case is ignored.
    assertOrderRefused("Exactly one payload for letter body is mandatory.",
                       letterBody, attachment("LETTERBODY"), metaData);
    assertOrderRefused("Exactly one payload for confidential meta data body is mandatory.", letterBody);
    // Each of these orders differs from a valid one in a single field of the meta data attachment.
    assertOrderRefused("All encrypted symmetric keys within a message must be the same.",
                       letterBody, new TestAttachment("ConfidentialMetaData", new byte[]{9}, ALGORITHM, PRE_KEY));
    assertOrderRefused("All symmetric algorithm within a message must be the same.",
                       letterBody, new TestAttachment("ConfidentialMetaData", KEY, "other", PRE_KEY));
    assertOrderRefused("All public keys within a message must be the same.",
                       letterBody, new TestAttachment("ConfidentialMetaData", KEY, ALGORITHM, new byte[]{9}));
  }

  @Test
  void runsCustomerChecks()
  {
    CustomerChecks<TestOrder, TestAttachment> preChecks = new CustomerChecks<>()
    {
      @Override
      public void preChecks(TestOrder order, List<TestAttachment> attachments)
      {
        throw new InvalidProvisioningOrderException("refused by the customer");
      }
    };
    // A letter body alone would fail the meta data check, so getting the customer's message shows
    // that preChecks runs before the built-in checks.
    assertRefused("refused by the customer", () -> validation.validate(order(attachment("LetterBody")), preChecks));

    assertRefused("Invalid Public key was used.",
                  () -> validation.validate(VALID_ORDER, expectingPreKey(Optional.of(new byte[]{9}))));
    // An empty expected key is reported as missing, not as a mismatch.
    assertRefused("Public key not found.",
                  () -> validation.validate(VALID_ORDER, expectingPreKey(Optional.of(new byte[0]))));
    // A clone holds equal bytes in another array, so passing shows that the keys are compared by
    // content.
    assertDoesNotThrow(() -> validation.validate(VALID_ORDER, expectingPreKey(Optional.of(PRE_KEY.clone()))));
    // No expected key means the pre key is not compared at all.
    assertDoesNotThrow(() -> validation.validate(VALID_ORDER, expectingPreKey(Optional.empty())));
  }
}
