package de.drariren.ozgpp.validation.exception;

/**
 * Basis validation exception for upload messages
 */
public class BaseUploadValidationException extends RuntimeException
{

  /**
   * Unchecked, so callers need no throws clause to let validation failures propagate.
   */
  public BaseUploadValidationException(String message)
  {
    super(message);
  }
}
