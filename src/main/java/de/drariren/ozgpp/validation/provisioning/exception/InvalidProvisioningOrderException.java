package de.drariren.ozgpp.validation.provisioning.exception;

import de.drariren.ozgpp.validation.exception.BaseUploadValidationException;

import lombok.ToString;

/**
 * exception which will be thrown if the provisioning order is not valid
 */
@ToString
public class InvalidProvisioningOrderException extends BaseUploadValidationException
{

  /**
   * Extends the upload base exception, so handlers of that type also catch this one.
   */
  public InvalidProvisioningOrderException(String message)
  {
    super(message);
  }
}
