/*
 * Tests PayloadValidation by editing the resource payload.xml with one regex replacement, then
 * parsing and validating the result. The unedited document yields a compressed LetterBody payload.
 * Each row of the parameterized table breaks one element and expects the exact message of the
 * check that refuses it.
 */
package de.drariren.ozgpp.validation.upload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.ozgpp.validation.upload.PayloadValidation.ValidatedPayload;
import de.drariren.ozgpp.validation.upload.exception.InvalidPayloadException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PayloadValidationTest {

  /**
   * The payload document of the test resources with the first match of regex replaced.
   */
  private String document(String regex, String replacement) throws IOException {
    // The resource is read afresh on every call, so edits from one case never carry into another.
    String document = new String(getClass().getResourceAsStream("/payload.xml").readAllBytes(), UTF_8);
    // replaceFirst changes only the first match; the empty regex matches at the start, so
    // document("", "") returns the file unchanged.
    return document.replaceFirst(regex, replacement);
  }

  private ValidatedPayload validate(String document) throws IOException {
    ByteArrayInputStream stream = new ByteArrayInputStream(document.getBytes(UTF_8));
    return new PayloadValidation().validate(new PayloadStreamParser().parse(stream));
  }

  @Test
  void validatesPayload() throws IOException {
    ValidatedPayload payload = validate(document("", ""));

    assertTrue(payload.isCipherDataCompressed());
    assertEquals("encrypted-symmetric-key", new String(payload.getEncryptedSymmetricKey(), UTF_8));
    assertEquals("pre-public-key", new String(payload.getPreKeyByte(), UTF_8));
    assertEquals("LetterBody", payload.getXhePayloadId());
    assertEquals("http://www.w3.org/2009/xmlenc11#aes256-gcm", payload.getSymmetricAlgorithm());
  }

  @Test
  void acceptsEveryPayloadTypeInAnyCaseAndUncompressedData() throws IOException {
    assertEquals("CONFIDENTIALMETADATA", validate(document("LetterBody", "CONFIDENTIALMETADATA")).getXhePayloadId());
    assertEquals("letterbody", validate(document("LetterBody", "letterbody")).getXhePayloadId());
    // (?s) lets . match line breaks, so the whole EncryptionProperties block is removed, and
    // without it the cipher data counts as uncompressed.
    String uncompressed = document("(?s)<xenc:EncryptionProperties>.*</xenc:EncryptionProperties>", "");
    assertFalse(validate(uncompressed).isCipherDataCompressed());
  }

  /**
   * Each row reads regex, replacement and message; '' is an empty replacement, and ' ' leaves a
   * blank id that still counts as missing. The two EncryptionMethod rows are told apart by whether
   * their algorithm starts with http or https. The lazy .*? stops the CipherData match at its
   * nearest closing tag.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', textBlock = """
    <xhb:ID>.*</xhb:ID>                                | ''         | Payload Id missing.
    LetterBody                                         | ' '        | Payload Id missing.
    <xhb:ContentTypeCode>.*</xhb:ContentTypeCode>      | ''         | Payload contentTypeCode missing.
    LetterBody                                         | Invoice    | Payload type is invalid.
    <xenc:EncryptionMethod Algorithm="http://[^"]*"/>  | ''         | PayloadContent.EncryptedData.EncryptionMethod must not be empty!
    aes256-gcm                                         | aes128-cbc | Unknown or wrong algorithm is used!
    <xenc:EncryptionMethod Algorithm="https://[^"]*"/> | ''         | PayloadContent.EncryptedData.KeyInfo.EncryptedKey.EncryptionMethod must not be empty!
    2018/1136                                          | 2018/1137  | Unknown or wrong key algorithm is used!
    (?s)<ds:KeyInfo>.*</ds:KeyInfo>                    | ''         | KeyInfo must not be empty!
    <xenc:CipherData>.*?</xenc:CipherData>             | ''         | Encrypted symmetric key must not be empty!
    <ds:KeyName>.*</ds:KeyName>                        | ''         | Public PRE Key is missing!
    """)
  void refusesInvalidPayload(String regex, String replacement, String message) {
    // The assertion wraps parsing as well as validation, so only the message shows which check
    // failed.
    InvalidPayloadException e = assertThrows(InvalidPayloadException.class,
                                             () -> validate(document(regex, replacement)));
    assertEquals(message, e.getMessage());
  }
}
