/*
 * Checks that PayloadStreamParser turns the test resource payload.xml into the JAXB Payload tree,
 * copies the cipher data to an optional output stream, and reports unreadable XML as an
 * InvalidPayloadException. Each test opens its own resource stream, since parsing consumes it.
 */
package de.drariren.ozgpp.validation.upload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.ozgpp.validation.upload.exception.InvalidPayloadException;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.oasis_open.docs.bdxr.ns.xhe._1.aggregatecomponents.Payload;
import org.w3._2001._04.xmlenc_.EncryptedData;
import org.w3._2001._04.xmlenc_.EncryptedKey;
import org.w3._2001._04.xmlenc_.EncryptionProperty;

class PayloadStreamParserTest {

  private InputStream payloadDocument() {
    return getClass().getResourceAsStream("/payload.xml");
  }

  @Test
  void parsesPayloadDocument() throws IOException {
    Payload payload = new PayloadStreamParser().parse(payloadDocument());

    assertEquals("LetterBody", payload.getID().getValue());
    assertEquals("text/plain", payload.getContentTypeCode().getValue());
    assertTrue(payload.getInstanceEncryptionIndicator().isValue());
    // Payload content and key info are untyped lists, so the first entry is cast to the type this
    // document puts there; any other first element would end in a ClassCastException.
    EncryptedData encryptedData = (EncryptedData) payload.getPayloadContent().getContent().get(0);
    assertEquals("data", encryptedData.getId());
    assertEquals("text/plain", encryptedData.getMimeType());
    assertEquals("http://www.w3.org/2009/xmlenc11#aes256-gcm", encryptedData.getEncryptionMethod().getAlgorithm());
    EncryptedKey encryptedKey = (EncryptedKey) encryptedData.getKeyInfo().getContent().get(0);
    assertEquals("https://eprint.iacr.org/2018/1136", encryptedKey.getEncryptionMethod().getAlgorithm());
    // The first key info entry of the encrypted key arrives wrapped in a JAXBElement, and its
    // value is compared as unconverted text.
    assertEquals("cHJlLXB1YmxpYy1rZXk=", ((JAXBElement<?>) encryptedKey.getKeyInfo().getContent().get(0)).getValue());
    // The cipher value comes back as bytes, which are turned into UTF-8 text only for the
    // comparison.
    assertEquals("encrypted-symmetric-key", new String(encryptedKey.getCipherData().getCipherValue(), UTF_8));
    EncryptionProperty property = encryptedData.getEncryptionProperties().getEncryptionProperties().get(0);
    assertEquals("compressed", property.getId());
    assertEquals("content", property.getTarget());
  }

  @Test
  void writesDecodedCipherDataToTheGivenStream() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new PayloadStreamParser().parse(payloadDocument(), Optional.<OutputStream>of(out));

    // Only the cipher data reaches the stream, not the rest of the document.
    assertEquals("cipher data", out.toString(UTF_8));
  }

  @Test
  void refusesUnreadableXml() {
    // A lone start tag with an undeclared prefix and no end tag cannot be parsed.
    InputStream unreadable = new ByteArrayInputStream("<xha:Payload>".getBytes(UTF_8));

    InvalidPayloadException e = assertThrows(InvalidPayloadException.class,
                                             () -> new PayloadStreamParser().parse(unreadable));
    assertEquals("xml body can't read.", e.getMessage());
  }
}
