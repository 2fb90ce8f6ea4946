/*
 * Parses and validates each payload file given as an argument, then validates all of them together
 * as one provisioning order. For each file the parser writes the payload's cipher data into a
 * fresh in-memory buffer, the payload is validated, a summary line is printed and the result is
 * wrapped as an attachment. The order check runs only after every file has passed, on a lambda
 * order that returns the collected list. The first validation exception ends the run with its
 * class name, its message and exit status 1, while other exceptions, such as a missing file, leave
 * main uncaught.
 */
import de.drariren.ozgpp.validation.exception.BaseUploadValidationException;
import de.drariren.ozgpp.validation.provisioning.Attachment;
import de.drariren.ozgpp.validation.provisioning.ProvisioningOrder;
import de.drariren.ozgpp.validation.provisioning.ProvisioningOrderValidation;
import de.drariren.ozgpp.validation.upload.PayloadStreamParser;
import de.drariren.ozgpp.validation.upload.PayloadValidation;
import de.drariren.ozgpp.validation.upload.PayloadValidation.ValidatedPayload;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.oasis_open.docs.bdxr.ns.xhe._1.aggregatecomponents.Payload;

/**
 * Validates the payload documents named on the command line, then the provisioning order made of them.
 */
public class UploadExample
{

  /**
   * The caller's attachment: here just a validated payload.
   */
  record UploadedAttachment(ValidatedPayload payload) implements Attachment
  {

    /**
     * Each getter forwards to the validated payload, so the order check compares exactly the
     * values that PayloadValidation extracted.
     */
    public String getPayloadId()
    {
      return payload.getXhePayloadId();
    }

    public byte[] getEncryptedSymmetricKey()
    {
      return payload.getEncryptedSymmetricKey();
    }

    public String getSymmetricAlgorithm()
    {
      return payload.getSymmetricAlgorithm();
    }

    public byte[] getPublicPreKey()
    {
      return payload.getPreKeyByte();
    }
  }

  public static void main(String[] args) throws Exception
  {
    List<Attachment> attachments = new ArrayList<>();
    try
    {
      for (String file : args)
      {
        // A new buffer for each file, so out.size() counts only this file's cipher data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
          Payload payload = new PayloadStreamParser().parse(in, Optional.<OutputStream>of(out));
          ValidatedPayload validated = new PayloadValidation().validate(payload);
          System.out.printf("%s: id %s, algorithm %s, compressed %s, %d bytes of cipher data%n", file,
                            validated.getXhePayloadId(), validated.getSymmetricAlgorithm(),
                            validated.isCipherDataCompressed(), out.size());
          attachments.add(new UploadedAttachment(validated));
        }
      }
      ProvisioningOrder<Attachment> order = () -> attachments;
      ProvisioningOrderValidation.ValidationInfos infos = new ProvisioningOrderValidation<>().validate(order);
      System.out.printf("order: algorithm %s, encrypted symmetric key of %d bytes%n", infos.getSymmetricAlgorithm(),
                        infos.getEncryptedSymmetricKey().length);
    }
    catch (BaseUploadValidationException e)
    {
      System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
      System.exit(1);
    }
  }
}
